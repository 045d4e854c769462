/*
 * Self-rescheduling poller on the activity's statsHandler: mode 0 tracks native shader preparation
 * every 250 ms, any other mode refreshes the stats view every second. Each run posts itself again,
 * so the loop ends only by returning early, when the native library is missing or the prepare
 * panel is hidden.
 */
package app;

import android.os.SystemClock;
import android.view.View;

import com.solsarex.port.NarutoActivity;

public final class StatsPoller implements Runnable {
    public final int mode;
    public final NarutoActivity activity;

    public StatsPoller(NarutoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int[] progress;
                try {
                    progress = NarutoActivity.nativeShaderPrepare();
                } catch (UnsatisfiedLinkError e) {
                    return;
                }
                // progress holds done and total; e.g. 37 of 120 shows "37 de 120  (30%)", and the
                // long cast keeps done times 100 from overflowing int.
                if (progress != null && progress[1] > 0) {
                    activity.prepareSeen = true;
                    activity.preparePanel.setVisibility(View.VISIBLE);
                    activity.prepareBar.setMax(progress[1]);
                    activity.prepareBar.setProgress(progress[0]);
                    activity.prepareCount.setText(progress[0] + " de " + progress[1]
                            + "  (" + ((long) progress[0] * 100) / progress[1] + "%)");
                } else if (activity.prepareSeen || SystemClock.uptimeMillis() - activity.prepareStarted > 20000) {
                    activity.preparePanel.setVisibility(View.GONE);
                    return;
                }
                activity.statsHandler.postDelayed(this, 250);
                return;
            }
            default: {
                float[] values;
                try {
                    values = NarutoActivity.nativeStatsValues();
                } catch (UnsatisfiedLinkError e) {
                    return;
                }
                activity.statsView.setValues(values);
                activity.statsHandler.postDelayed(this, 1000);
                return;
            }
        }
    }
}
