package app;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** The launch veil over the whole launcher: a dark layer at the level in fade, 0 clear to 1 covered. */
public final class DriverPreviewView extends View {
    public float fade;
    // Set once the fade has passed its midpoint, so that step runs once per launch.
    public boolean fadeDone;

    public DriverPreviewView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (fade > 0f) canvas.drawColor(Palette2.scaleAlpha(0xFF07050A, fade));
    }
}
