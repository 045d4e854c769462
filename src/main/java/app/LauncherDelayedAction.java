/*
 * Runs one of two actions chosen by mode: mode 0 reposts itself on the launcher activity's handler
 * every 6500 ms, and any other mode fades the shadow emblem view.
 */
package app;

import android.view.KeyEvent;

import com.solsarex.port.LauncherActivity;

public final class LauncherDelayedAction implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;

    public LauncherDelayedAction(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LauncherActivity launcherActivity = (LauncherActivity) this.target;
                launcherActivity.handler.postDelayed(this, 6500L);
                return;
            default:
                ShadowEmblemHolder shadowEmblemHolder = (ShadowEmblemHolder) this.target;
                // The hidden preference gives alpha 0, and its default of false gives a faint 0.2,
                // faded over 400 ms.
                shadowEmblemHolder.emblemView.animate().alpha(shadowEmblemHolder.prefs.getBoolean("shadow_emblem_hidden", false) ? 0.0f : 0.2f).setDuration(400L).start();
                return;
        }
    }
}
