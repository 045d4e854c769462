/*
 * Hands the end of the veil's fade animation to a Runnable, and the platform calls onAnimationEnd
 * after a cancel as well as after a normal finish.
 */
package app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Runs onEnd when the veil's fade animation ends. */
public final class FadeAnimListener extends AnimatorListenerAdapter {
    public final DriverPreviewView preview;
    public final Runnable onEnd;

    public FadeAnimListener(DriverPreviewView preview, Runnable onEnd) {
        this.preview = preview;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onEnd.run();
    }
}
