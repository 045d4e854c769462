/*
 * Surface callback that reapplies the activity's surfaceFrameRate as a frame-rate hint on every
 * surface change; creation and destruction are ignored.
 */
package app;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.solsarex.port.NarutoActivity;

public final class SurfaceFrameRateCallback implements SurfaceHolder.Callback {
    public final NarutoActivity activity;

    public SurfaceFrameRateCallback(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int sdk;
        try {
            sdk = Build.VERSION.SDK_INT;
        } catch (RuntimeException e) {
            return;
        }
        // Both paths pass the same rate; the pre-31 branch calls Surface.setFrameRate with
        // FIXED_SOURCE compatibility. Runtime exceptions are swallowed so a rejected hint does not
        // disturb surface handling.
        try {
            // API 31 and up go through SurfaceCompat.
            if (sdk >= 31) {
                SurfaceCompat.setFrameRate(holder.getSurface(), activity.surfaceFrameRate);
            } else {
                holder.getSurface().setFrameRate(activity.surfaceFrameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            }
        } catch (RuntimeException e) {
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}
}
