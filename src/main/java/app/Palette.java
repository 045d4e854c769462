/*
 * Holds one theme's ten colors as mutable ints. The copy constructor clones a palette, and blend
 * overwrites all ten fields with a mix of two other palettes through Palette2.blendColor, so one
 * instance can hold any point between two themes.
 */
package app;

/**
 * One theme's ten colors, in the order Palette2.palettes lists them.
 */
public final class Palette {
    public int accent;
    public int accentDark;
    public int glowColor;
    public int ringColor;
    public int flameColor;
    public int sparkColor;
    // The one dark color, tinting the top of the background gradient.
    public int backgroundTint;
    public int particleColor;
    public int particleAltColor;
    public int textColor;

    public Palette(int accent, int accentDark, int glowColor, int ringColor, int flameColor, int sparkColor,
                   int backgroundTint, int particleColor, int particleAltColor, int textColor) {
        this.accent = accent;
        this.accentDark = accentDark;
        this.glowColor = glowColor;
        this.ringColor = ringColor;
        this.flameColor = flameColor;
        this.sparkColor = sparkColor;
        this.backgroundTint = backgroundTint;
        this.particleColor = particleColor;
        this.particleAltColor = particleAltColor;
        this.textColor = textColor;
    }

    /**
     * The copy shares nothing with other, because the colors are ints, so blending into the copy
     * later leaves the source unchanged.
     */
    public Palette(Palette other) {
        this(other.accent, other.accentDark, other.glowColor, other.ringColor, other.flameColor, other.sparkColor,
                other.backgroundTint, other.particleColor, other.particleAltColor, other.textColor);
    }

    /** Sets every color to the blend of a and b at t (0 gives a, 1 gives b). */
    public void blend(Palette a, Palette b, float t) {
        // a or b may be this palette itself, because each field reads both of its inputs before it
        // is written, so p.blend(p, q, t) still mixes every color correctly.
        accent = Palette2.blendColor(a.accent, b.accent, t);
        accentDark = Palette2.blendColor(a.accentDark, b.accentDark, t);
        glowColor = Palette2.blendColor(a.glowColor, b.glowColor, t);
        ringColor = Palette2.blendColor(a.ringColor, b.ringColor, t);
        flameColor = Palette2.blendColor(a.flameColor, b.flameColor, t);
        sparkColor = Palette2.blendColor(a.sparkColor, b.sparkColor, t);
        backgroundTint = Palette2.blendColor(a.backgroundTint, b.backgroundTint, t);
        particleColor = Palette2.blendColor(a.particleColor, b.particleColor, t);
        particleAltColor = Palette2.blendColor(a.particleAltColor, b.particleAltColor, t);
        textColor = Palette2.blendColor(a.textColor, b.textColor, t);
    }
}
