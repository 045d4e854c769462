package app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips the trailer panel to a rounded rect with TrailerView's 12 dp frame radius. */
public final class OutlineProvider extends ViewOutlineProvider {
    public final TrailerPlayerView view;

    public OutlineProvider(TrailerPlayerView view) {
        this.view = view;
    }

    @Override
    public void getOutline(View v, Outline outline) {
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 12f * view.density);
    }
}
