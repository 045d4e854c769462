package app;

import android.graphics.drawable.GradientDrawable;

/** Fundo arredondado (8 dp) de uma célula: escuro normal, ou nas cores do tema quando pressionado. */
public final class PressStateDrawable extends GradientDrawable {

    public PressStateDrawable(float density, boolean pressed) {
        super(Orientation.TOP_BOTTOM, pressed
                ? new int[]{Palette2.inkColor, Palette2.rubyColor}
                : new int[]{Palette2.darkGlowA, Palette2.darkGlowB});
        setCornerRadius(8f * density);
        // At least 1 px, as ControllerMapActivity.makeButton does.
        setStroke(Math.max(1, Math.round((pressed ? 2f : 1f) * density)),
                pressed ? Palette2.accentColor : 0x88D9B15C);
    }
}
