/*
 * An on/off switch drawn entirely in onDraw as a rounded track, a glow and a sliding knob, with
 * every color blended between its off and on values by position. on holds the logical state, while
 * position is the animated value that a ValueAnimator, handled by ValueUpdateListener, moves from
 * its current value toward 0 or 1. A tap flips the state, gives haptic feedback and notifies the
 * listener. setOn changes the state quietly, with no haptics, overshoot or callback.
 */
package app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solsarex.port.LauncherActivity;

public final class ToggleSwitch extends View {
    public final float density;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // track
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);   // track outline
    public final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // on-state glow
    public final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // movable knob
    public final Paint knobDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // knob center dot
    public final RectF trackRect = new RectF();
    public boolean on;
    public float position;   // 0 = off (left), 1 = on (right)
    public ToggleListener2 listener;

    public ToggleSwitch(LauncherActivity activity, boolean initialOn) {
        super(activity);
        this.on = initialOn;
        this.position = initialOn ? 1f : 0f;
        this.density = activity.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density * 1.2f));
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeWidth(density * 5f);
        knobPaint.setStyle(Paint.Style.FILL);
        knobDotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 54x30 dp; the parent's measure specs are ignored.
        setMeasuredDimension((int) (54f * density), (int) (30f * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        // position is clamped because the overshoot interpolator pushes it a little past 0 or 1;
        // this keeps the colors and the knob within the track.
        float p = Math.max(0f, Math.min(1f, position));
        float pad = 4f * density;
        // The track is inset 4 dp at the sides and 5 dp at top and bottom. At density 2 in a
        // 108x60 view it spans x 8..100 and y 10..50, with radius 20.
        trackRect.set(pad, pad + density, width - pad, height - pad - density);
        float radius = trackRect.height() / 2f;

        // outer glow, drawn only once the switch is partly on
        if (p > .02f) {
            // Glow strength grows with p, up to a factor of 0.3 when fully on.
            haloPaint.setColor(Palette2.scaleAlpha(Palette2.paperColor, .3f * p));
            canvas.drawRoundRect(trackRect, radius, radius, haloPaint);
        }
        fillPaint.setColor(Palette2.blendColor(Palette2.ochreColor, Palette2.inkColor, p));
        canvas.drawRoundRect(trackRect, radius, radius, fillPaint);
        strokePaint.setColor(Palette2.blendColor(Palette2.scaleAlpha(Palette2.mistColor, .67f), Palette2.sandColor, p));
        canvas.drawRoundRect(trackRect, radius, radius, strokePaint);

        // sliding knob
        float knobRadius = trackRect.height() / 2f - 2f * density;
        // The knob center moves between the centers of the two rounded ends, from x 28 at p = 0 to
        // x 80 at p = 1 in the example above.
        float knobX = trackRect.left + radius + (trackRect.width() - 2f * radius) * p;
        float cy = height / 2f;
        knobPaint.setColor(Palette2.blendColor(0xff6B5A7A, 0xff1A0A00, p));
        canvas.drawCircle(knobX, cy, knobRadius, knobPaint);
        knobDotPaint.setColor(Palette2.blendColor(Palette2.deepRedColor, Palette2.shadowColor, p));
        canvas.drawCircle(knobX, cy, knobRadius * .38f, knobDotPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state changes only when the finger lifts, so any down-up sequence, including a drag,
        // counts as a tap.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            on = !on;
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // Starting from the current position lets a tap during a running slide reverse it
            // smoothly, and the overshoot adds a small bounce past the end.
            ValueAnimator slide = ValueAnimator.ofFloat(position, on ? 1f : 0f);
            slide.setDuration(280L);
            slide.setInterpolator(new OvershootInterpolator(1.6f));
            slide.addUpdateListener(new ValueUpdateListener(this, 2));
            slide.start();
            // The listener gets the new state right after the animation starts, before the slide
            // has finished.
            if (listener != null) listener.onStateChanged(on);
        }
        // Always returns true, so the view receives the whole gesture, including ACTION_UP.
        return true;
    }

    public void setOn(boolean value) {
        // Does nothing if the state already matches. Unlike a tap, it gives no haptics and does
        // not call the listener, so code can set the switch without triggering its callback.
        if (on == value) return;
        on = value;
        ValueAnimator slide = ValueAnimator.ofFloat(position, on ? 1f : 0f);
        slide.setDuration(280L);
        slide.addUpdateListener(new ValueUpdateListener(this, 2));
        slide.start();
    }

    public void setListener(ToggleListener2 listener) {
        this.listener = listener;
    }
}
