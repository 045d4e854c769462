package app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The play button's background: a rounded gradient with a sheen that loops across it as progress
 * runs from 0 to 1. Pressed draws it darker.
 */
public final class PlayButtonDrawable extends Drawable {
    public final float density;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public boolean pressed;
    public float progress;

    public PlayButtonDrawable(float density) {
        this.density = density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, 1.5f * density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        rect.set(b);
        float radius = 10f * density;
        // Pressed blends both ends 30% toward black.
        float dark = pressed ? 0.3f : 0f;
        fillPaint.setShader(new LinearGradient(0f, rect.top, 0f, rect.bottom,
                Palette2.blendColor(Palette2.paperColor, 0xFF000000, dark),
                Palette2.blendColor(Palette2.goldColor, 0xFF000000, dark), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        // The sheen band runs from one band width left of the button to its right edge.
        float band = rect.width() * 0.25f;
        float x = rect.left - band + (rect.width() + band) * progress;
        sheenPaint.setShader(new LinearGradient(x, 0f, x + band, 0f,
                new int[]{0, 0x55FFFFFF, 0}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, sheenPaint);
        strokePaint.setColor(Palette2.accentColor);
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
