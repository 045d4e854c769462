package app;

import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.LauncherActivity;

/** Efeito de toque do botão de jogar: encolhe e marca o desenho como pressionado. */
public final class TouchFeedbackListener implements View.OnTouchListener {
    public final LauncherActivity activity;

    public TouchFeedbackListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Release is ACTION_UP or ACTION_CANCEL, so a cancelled touch also restores the button.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            PlayButtonDrawable playButtonDrawable = activity.playButtonDrawable;
            playButtonDrawable.pressed = true;
            playButtonDrawable.invalidateSelf();
            view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90L).start();
            // Every branch returns false, so the click listener still receives the events.
            return false;
        } else if (motionEvent.getActionMasked() != MotionEvent.ACTION_UP && motionEvent.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            return false;
        } else {
            PlayButtonDrawable playButtonDrawable = activity.playButtonDrawable;
            playButtonDrawable.pressed = false;
            playButtonDrawable.invalidateSelf();
            // The release animation runs 160 ms, slower than the 90 ms press.
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(160L).start();
            return false;
        }
    }
}
