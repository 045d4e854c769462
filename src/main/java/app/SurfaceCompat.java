/*
 * Marks a surface's content as a fixed-rate source, and lets the display change its rate even when
 * the switch is not seamless.
 */
package app;

import android.view.Surface;

/** The API 31+ form of Surface.setFrameRate. */
public abstract class SurfaceCompat {
    public static void setFrameRate(Surface surface, float rate) {
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }
}
