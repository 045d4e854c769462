/*
 * Runnable wrapper around the activity class's static start method.
 */
package app;

import com.solsarex.port.NarutoActivity;

public final class ActivityStarter implements Runnable {
    @Override
    public final void run() {
        NarutoActivity.start();
    }
}
