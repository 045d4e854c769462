/*
 * Holds global theme colors as static fields, plus two ARGB helpers. setTheme writes every named
 * color at once, choosing the alternate set for 1 and the default set for anything else. The
 * static block calls it with 0, so the fields hold the default set as soon as the class loads.
 * TitleView copies these values when it is constructed, so a later setTheme affects only objects
 * built or values read afterwards. Nothing in this class reads the palettes table.
 */
package app;

public abstract class Palette2 {

    // 1 selects the alternate color set, anything else the default one
    public static int theme;

    public static int paperColor;
    public static int accentColor;
    public static int shadowColor;
    public static int inkColor;
    public static int goldColor;
    public static int rubyColor;
    public static int flameColor;
    public static int amberColor;
    public static int sandColor;
    public static int deepRedColor;
    public static int ochreColor;
    /**
     * The darkGlow colors carry alpha 0xF2 (242 of 255), so they are slightly see-through.
     */
    public static int darkGlowA;
    public static int darkGlowB;
    public static int darkGlowC;
    public static int darkGlowD;
    public static int darkGlowE;
    public static int highlightColor;
    public static int mistColor;
    public static int gloomColor;

    static {
        setTheme(0);
    }

    /**
     * Three Palette entries of ten ARGB colors each, at indices 0 to 2.
     */
    public static final Palette[] palettes = {
            new Palette(
                    0xFFFFA94D,
                    0xFFC2410C,
                    0xFFFF7A1A,
                    0xFFFF9A3C,
                    0xFFFF8A2B,
                    0xFFFFC24D,
                    0xFF3A1F4A,
                    0xFFFF7A1A,
                    0xFF3FB6FF,
                    0xFFFFE2B8
            ),
            new Palette(
                    0xFF8FD8FF,
                    0xFF1F6FB8,
                    0xFF3FB6FF,
                    0xFF8FD8FF,
                    0xFF3FB6FF,
                    0xFF8E6BFF,
                    0xFF13244A,
                    0xFF3FB6FF,
                    0xFFFF8A2B,
                    0xFFD2F0FF
            ),

            new Palette(
                    0xFFD2203A,
                    0xFF5A0A1C,
                    0xFFE0304F,
                    0xFFFF6A80,
                    0xFFFF3050,
                    0xFF8E3BFF,
                    0xFF2A0830,
                    0xFFE0304F,
                    0xFFFFB347,
                    0xFFFFC2D0
            )
    };

    /**
     * Blends each channel linearly from colorA at blend 0 to colorB at blend 1, and values outside
     * 0..1 return the nearer end unchanged. Each channel is truncated, so 0x00 to 0xFF at 0.25
     * gives 63.
     */
    public static int blendColor(int colorA, int colorB, float blend) {
        if (blend <= 0f) return colorA;
        if (blend >= 1f) return colorB;

        int a0 = (colorA >>> 24) & 0xFF;
        int r0 = (colorA >> 16) & 0xFF;
        int g0 = (colorA >> 8) & 0xFF;
        int b0 = colorA & 0xFF;
        int a1 = (colorB >>> 24) & 0xFF;
        int r1 = (colorB >> 16) & 0xFF;
        int g1 = (colorB >> 8) & 0xFF;
        int b1 = colorB & 0xFF;
        // Each channel stays within 0..255 because blend lies strictly between 0 and 1, so the
        // shifted parts never overlap.
        return (int) (a0 + (a1 - a0) * blend) << 24
                | (int) (r0 + (r1 - r0) * blend) << 16
                | (int) (g0 + (g1 - g0) * blend) << 8
                | (int) (b0 + (b1 - b0) * blend);
    }

    /**
     * Multiplies the alpha by a scale clamped to 0..1 and keeps the RGB; alpha 0xFF at 0.80
     * becomes 204.
     */
    public static int scaleAlpha(int color, float alphaScale) {
        int a = (int) (Math.max(0f, Math.min(1f, alphaScale)) * (color >>> 24));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Only 1 picks the alternate set, and every other value, negatives included, picks the
     * default; theme records the raw argument.
     */
    public static void setTheme(int which) {
        theme = which;
        if (which == 1) {
            paperColor     = 0xFFE0304F;
            accentColor    = 0xFFFF6A80;
            shadowColor    = 0xFFFF4A66;
            inkColor       = 0xFFC8102E;
            goldColor      = 0xFF8A0C14;
            rubyColor      = 0xFF4A0610;
            flameColor     = 0xFFFF2A4D;
            amberColor     = 0xFFFFB0A8;
            sandColor      = 0xFFFF8A9A;
            deepRedColor   = 0xFF2E1A30;
            ochreColor     = 0xFF2A2033;
            darkGlowA      = 0xF21D1826;
            darkGlowB      = 0xF215121D;
            darkGlowC      = 0xF2A3101A;
            darkGlowD      = 0xF25A0A14;
            darkGlowE      = 0xF2260610;
            highlightColor = 0xFFFFE9EE;
            mistColor      = 0xFFC9B4C4;
            gloomColor     = 0xFFFFF4EE;
        } else {
            paperColor     = 0xFFFF7A1A;
            accentColor    = 0xFFFFB347;
            shadowColor    = 0xFFFFB347;
            inkColor       = 0xFFFF7A1A;
            goldColor      = 0xFFE65C00;
            rubyColor      = 0xFF8A3400;
            flameColor     = 0xFFFF7A1A;
            amberColor     = 0xFFFFD08A;
            sandColor      = 0xFFFFD08A;
            deepRedColor   = 0xFF26324A;
            ochreColor     = 0xFF2A2033;
            darkGlowA      = 0xF21D1826;
            darkGlowB      = 0xF215121D;
            darkGlowC      = 0xF2B8520C;
            darkGlowD      = 0xF2602808;
            darkGlowE      = 0xF2281004;
            highlightColor = 0xFFF5EAD6;
            mistColor      = 0xFFB9A98D;
            gloomColor     = 0xFF1A0A00;
        }
    }
}
