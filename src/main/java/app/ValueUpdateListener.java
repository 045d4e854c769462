/*
 * Copies each animated Float from a ValueAnimator into a target chosen by kind and requests a
 * redraw. Kind 0 casts the target to LauncherActivity and sets its play button drawable's
 * progress, 1 sets an AnimatedView's fraction, and any other value sets a ToggleSwitch's position.
 */
package app;

import android.animation.ValueAnimator;
import android.view.KeyEvent;

import com.solsarex.port.LauncherActivity;

/** Repassa o valor animado ao alvo escolhido por kind e pede o redesenho. */
public final class ValueUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ValueUpdateListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (kind) {
            case 0:
                // The target must match kind and the animator must yield Float values, otherwise
                // these casts throw ClassCastException.
                LauncherActivity activity = (LauncherActivity) target;
                PlayButtonDrawable playButtonDrawable = activity.playButtonDrawable;
                playButtonDrawable.progress = ((Float) valueAnimator.getAnimatedValue());
                playButtonDrawable.invalidateSelf();
                return;
            case 1:
                AnimatedView animatedView = (AnimatedView) target;
                animatedView.fraction = ((Float) valueAnimator.getAnimatedValue());
                animatedView.invalidate();
                return;
            default:
                ToggleSwitch toggleSwitch = (ToggleSwitch) target;
                toggleSwitch.position = ((Float) valueAnimator.getAnimatedValue());
                toggleSwitch.invalidate();
                return;
        }
    }
}
