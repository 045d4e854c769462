package app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Drawn over a whole screen: a small cursor mark and, after pulseAt, a ring with sparks that grows
 * and fades there in about half a second. It is not clickable, so touches pass to the views below.
 */
public final class CursorOverlay extends View implements ValueAnimator.AnimatorUpdateListener {
    public final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public int accent = Palette2.accentColor;
    public boolean placed;
    public float cursorX;
    public float cursorY;
    public int sparks;
    public float progress = 1f;   // 0 = pulse starts, 1 = pulse over
    public ValueAnimator animator;

    public CursorOverlay(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setAccent(int color) {
        accent = color;
        invalidate();
    }

    public void pulseAt(int sparks, float x, float y) {
        this.sparks = sparks;
        cursorX = x;
        cursorY = y;
        placed = true;
        // A new pulse restarts from the beginning at the new point.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500L);
        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        progress = (Float) valueAnimator.getAnimatedValue();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!placed) return;
        float d = density;
        markPaint.setColor(Palette2.scaleAlpha(accent, 0.85f));
        canvas.drawCircle(cursorX, cursorY, 3f * d, markPaint);
        if (progress >= 1f) return;
        float fade = 1f - progress;
        // The ring grows from 8 dp to 44 dp while it fades out and thins.
        float radius = (8f + 36f * progress) * d;
        ringPaint.setColor(Palette2.scaleAlpha(accent, fade));
        ringPaint.setStrokeWidth((1f + 2f * fade) * d);
        canvas.drawCircle(cursorX, cursorY, radius, ringPaint);
        // Sparks: short rays evenly spread around the ring, flying a little ahead of it.
        for (int i = 0; i < sparks; i++) {
            double a = 2 * Math.PI * i / sparks;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            float r0 = radius + 3f * d, r1 = radius + (3f + 8f * fade) * d;
            canvas.drawLine(cursorX + cos * r0, cursorY + sin * r0, cursorX + cos * r1, cursorY + sin * r1, ringPaint);
        }
    }
}
