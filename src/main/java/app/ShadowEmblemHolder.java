/*
 * A FrameLayout with a single child: a centred 36 dp ring, stroked in the accent color and shown
 * at 20% alpha. refresh only schedules the work, with this holder as the action's target.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the game screen's faint emblem mark. refresh() fades it in or out after a short delay,
 * as "shadow_emblem_hidden" says (LauncherDelayedAction 1).
 */
public final class ShadowEmblemHolder extends FrameLayout {
    public final SharedPreferences prefs;
    public final View emblemView;

    public ShadowEmblemHolder(Context context, SharedPreferences prefs) {
        super(context);
        this.prefs = prefs;
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        // The stroke is 2 dp rounded to whole pixels, and never less than 1 px.
        mark.setStroke(Math.max(1, Math.round(2 * density)), Palette2.accentColor);
        emblemView = new View(context);
        emblemView.setBackground(mark);
        emblemView.setAlpha(0.2f);
        int size = Math.round(36 * density);
        addView(emblemView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    }

    public void refresh() {
        // Each call posts another action without removing any that are still pending, so several
        // quick calls each run 300 ms after their own call.
        postDelayed(new LauncherDelayedAction(this, 1), 300);
    }
}
