package app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Segmented chooser: the labels in equal slots and a highlight that slides to the tapped slot.
 * fraction is the highlight's position in slot units (2 = over the third slot), moved by a
 * ValueAnimator through ValueUpdateListener kind 1.
 */
public final class AnimatedView extends View {

    public interface IntChoiceListener {
        void onOptionSelected(int value);
    }

    public final String[] labels;
    public final float density;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public float fraction;
    public IntChoiceListener listener;

    public AnimatedView(Context context, String[] labels, int selected) {
        super(context);
        this.labels = labels;
        this.fraction = selected;
        this.density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * density);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    }

    public void setListener(IntChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent gives the width; the height is always 34 dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.round(34f * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = 8f * density;
        float slot = w / labels.length;
        rect.set(0, 0, w, h);
        trackPaint.setColor(Palette2.darkGlowB);
        canvas.drawRoundRect(rect, r, r, trackPaint);
        float inset = 2f * density;
        rect.set(fraction * slot + inset, inset, (fraction + 1) * slot - inset, h - inset);
        highlightPaint.setColor(Palette2.inkColor);
        canvas.drawRoundRect(rect, r - inset, r - inset, highlightPaint);
        float baseline = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < labels.length; i++) {
            // A label lights up as the highlight comes within one slot of it.
            float near = Math.max(0f, 1f - Math.abs(fraction - i));
            textPaint.setColor(Palette2.blendColor(Palette2.mistColor, Palette2.highlightColor, near));
            canvas.drawText(labels[i], (i + 0.5f) * slot, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The choice is made when the finger lifts, on the slot under it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = (int) (event.getX() / (getWidth() / (float) labels.length));
            index = Math.max(0, Math.min(labels.length - 1, index));
            ValueAnimator slide = ValueAnimator.ofFloat(fraction, index);
            slide.setDuration(220L);
            slide.setInterpolator(new DecelerateInterpolator());
            slide.addUpdateListener(new ValueUpdateListener(this, 1));
            slide.start();
            if (listener != null) listener.onOptionSelected(index);
        }
        return true;
    }
}
