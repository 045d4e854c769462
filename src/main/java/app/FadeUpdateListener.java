package app;

import android.animation.ValueAnimator;

/** Moves the launch veil with the animator and runs midpoint once, when the fade first reaches 0.5. */
public final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final DriverPreviewView preview;
    public final Runnable midpoint;

    public FadeUpdateListener(DriverPreviewView preview, Runnable midpoint) {
        this.preview = preview;
        this.midpoint = midpoint;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        float fade = (Float) animator.getAnimatedValue();
        preview.fade = fade;
        preview.invalidate();
        if (fade >= 0.5f && !preview.fadeDone) {
            preview.fadeDone = true;
            midpoint.run();
        }
    }
}
