/*
 * Runnable that calls one of four static hooks on the given activity, chosen by an integer code
 * fixed at construction.
 */
package app;

import com.solsarex.port.NarutoActivity;

public final class ActivityAction implements Runnable {
    public final int action;
    public final NarutoActivity activity;

    public ActivityAction(NarutoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Codes 0, 1 and 2 pick start, refresh and resume; any other value, negative ones
        // included, falls through to the done hook.
        switch (action) {
            case 0:
                NarutoActivity.onActionStart(activity);
                return;
            case 1:
                NarutoActivity.onActionRefresh(activity);
                return;
            case 2:
                NarutoActivity.onActionResume(activity);
                return;
            default:
                NarutoActivity.onActionDone(activity);
                return;
        }
    }
}
