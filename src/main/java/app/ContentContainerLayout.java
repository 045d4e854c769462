/*
 * A ScrollView styled as a rounded card, with a translucent dark fill, a faint outline, inner
 * padding and no visible scroll bar.
 */
package app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ScrollView;

/** Cartão que guarda a coluna de uma tela; rola quando ela é mais alta que ele. */
public final class ContentContainerLayout extends ScrollView {

    public ContentContainerLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Palette2.scaleAlpha(Palette2.darkGlowB, 0.8f));
        bg.setCornerRadius(14f * density);
        // The outline is at least 1 px wide, because a low density such as 0.4 would otherwise
        // round it to 0.
        bg.setStroke(Math.max(1, Math.round(density)), Palette2.scaleAlpha(Palette2.mistColor, 0.2f));
        setBackground(bg);
        int pad = Math.round(14f * density);
        setPadding(pad, Math.round(10f * density), pad, Math.round(10f * density));
        setVerticalScrollBarEnabled(false);
    }
}
