package app;

import android.view.MotionEvent;
import android.view.View;

/** Efeito de toque dos botões; id 0 encolhe o botão enquanto está pressionado. */
public final class PressFeedbackListener implements View.OnTouchListener {
    public final int id;

    public PressFeedbackListener(int id) {
        this.id = id;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(90L).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(160L).start();
        }
        // false, so the click listener still receives the touch.
        return false;
    }
}
