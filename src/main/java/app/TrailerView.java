/*
 * Draws a decorative overlay for the trailer video: a vertical darkening gradient, a radial
 * vignette, a double rounded frame, corner brackets and a pill-shaped badge with a pulsing dot and
 * the word TRAILER. onSizeChanged builds the shaders, paths and badge size, and onDraw reuses them
 * on every frame, so drawing depends on a size pass having run first. Each frame advances its own
 * clock and asks for the next animation frame, so the view redraws for as long as it is attached.
 * Every dimension scales by the host's density, and touches pass through to the views below.
 */
package app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.LauncherActivity;

public final class TrailerView extends View {
    public final TrailerPlayerView host;
    public final Paint backgroundPaint = new Paint();
    public final Paint vignettePaint = new Paint();
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path borderPath = new Path();
    public final Path arrowPath = new Path();
    public final RectF rect = new RectF();
    public float buttonWidth;
    public float buttonHeight;
    public float arrowSize;
    /**
     * Seconds of animation time, built from clamped per-frame deltas; it drives only the dot
     * pulse.
     */
    public float elapsedTime;
    /**
     * Timestamp of the previous frame from System.nanoTime; zero means no frame has been drawn
     * yet, so the first frame adds no time.
     */
    public long lastFrameNanos;

    public TrailerView(TrailerPlayerView host, LauncherActivity activity) {
        super(activity);
        this.host = host;
        borderPaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.4f * host.density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xb8_08_06_10);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // Kept at one pixel or more, so the outline stays visible on screens whose density is
        // below 1.
        outlinePaint.setStrokeWidth(Math.max(1f, host.density));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xff_ff_3b_3b);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setLetterSpacing(.18f);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Shader coordinates are absolute pixels, so the gradient is rebuilt for each new height;
        // it runs top to bottom with stops at 0, 25, 50, 78 and 100 percent of h.
        backgroundPaint.setShader(new LinearGradient(0f, 0f, 0f, h, new int[]{0x8c_08_06_0e, 0x1a_08_06_0e, 0x33_08_06_0e, 0xe6_08_06_0e, 0xff_0b_0a_12}, new float[]{0f, .25f, .5f, .78f, 1f}, Shader.TileMode.CLAMP));
        // The center sits mid-width at 40% of the height, and the radius is three quarters of the
        // larger side; the first half of the radius stays transparent. Example: a 1000x600 view
        // gives center (500, 240) and radius 750.
        vignettePaint.setShader(new RadialGradient(w / 2f, h * .4f, Math.max(w, h) * .75f, new int[]{0, 0, 0xb0_08_06_0e}, new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
        // Each bracket sits edge pixels in from its corner, and each arm is len long; at density 2
        // that is 16 and 28 pixels.
        float edge = 8f * host.density, len = 14f * host.density;
        // The path is reset because this method can run more than once, and old corners would
        // otherwise pile up.
        borderPath.reset();
        // Each moveTo starts a separate L-shaped bracket, drawn as arm, corner, arm, in the order
        // top-left, top-right, bottom-left, bottom-right.
        borderPath.moveTo(edge, edge + len);
        borderPath.lineTo(edge, edge);
        borderPath.lineTo(edge + len, edge);
        borderPath.moveTo(w - edge - len, edge);
        borderPath.lineTo(w - edge, edge);
        borderPath.lineTo(w - edge, edge + len);
        borderPath.moveTo(edge, h - edge - len);
        borderPath.lineTo(edge, h - edge);
        borderPath.lineTo(edge + len, h - edge);
        borderPath.moveTo(w - edge - len, h - edge);
        borderPath.lineTo(w - edge, h - edge);
        borderPath.lineTo(w - edge, h - edge - len);
        textPaint.setTextSize(9.5f * host.density);
        buttonHeight = 20f * host.density;
        // Badge width is the measured label plus 30 dp for the dot and margins; it must come after
        // setTextSize, or the old text size would be measured.
        buttonWidth = textPaint.measureText("TRAILER") + 30f * host.density;
        arrowSize = 12f * host.density;
        arrowPath.reset();
        float size = arrowSize;
        // The arrow outline is centered on the origin, spanning -0.45 to 0.18 of arrowSize across
        // and the full size top to bottom, so it can be translated into place.
        arrowPath.moveTo(-size * .45f, -size * .22f);
        arrowPath.lineTo(-size * .15f, -size * .22f);
        arrowPath.lineTo(size * .18f, -size * .5f);
        arrowPath.lineTo(size * .18f, size * .5f);
        arrowPath.lineTo(-size * .15f, size * .22f);
        arrowPath.lineTo(-size * .45f, size * .22f);
        arrowPath.close();
    }

    @Override
    public void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The frame delta is capped at 0.05 s, so a long gap moves the pulse forward only a
        // little; for example, a 2 s pause adds just 0.05.
        float deltaSeconds = lastFrameNanos == 0L ? 0f : Math.min((now - lastFrameNanos) / 1_000_000_000f, .05f);
        lastFrameNanos = now;
        elapsedTime += deltaSeconds;
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0f, 0f, width, height, backgroundPaint);
        canvas.drawRect(0f, 0f, width, height, vignettePaint);
        float radius = 12f * host.density;
        int accent = Palette2.accentColor;
        // Both frames share borderPaint, so width and color are set again before each. The 5 dp
        // stroke, inset 2.5 dp, has its outer edge exactly on the view's edge, and a 2 dp stroke
        // inset 1 dp is drawn over it.
        borderPaint.setStrokeWidth(5f * host.density);
        borderPaint.setColor(0xff_1a_12_10);
        rect.set(2.5f * host.density, 2.5f * host.density, width - 2.5f * host.density, height - 2.5f * host.density);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        borderPaint.setStrokeWidth(2f * host.density);
        borderPaint.setColor(Palette2.paperColor);
        rect.set(host.density, host.density, width - host.density, height - host.density);
        canvas.drawRoundRect(rect, radius, radius, borderPaint);
        strokePaint.setColor(Palette2.scaleAlpha(Palette2.paperColor, .9f));
        canvas.drawPath(borderPath, strokePaint);
        // The badge's top-left corner sits 14 dp from the top and left edges; a corner radius of
        // half the height makes both ends semicircles.
        float x = 14f * host.density;
        float y = 14f * host.density;
        rect.set(x, y, x + buttonWidth, y + buttonHeight);
        canvas.drawRoundRect(rect, buttonHeight / 2f, buttonHeight / 2f, fillPaint);
        outlinePaint.setColor(Palette2.scaleAlpha(accent, .55f));
        canvas.drawRoundRect(rect, buttonHeight / 2f, buttonHeight / 2f, outlinePaint);
        // The alpha factor swings between 0.2 and 1.0, with a period of about 2.86 s (2π / 2.2).
        float pulse = .6f + .4f * (float) Math.sin(elapsedTime * 2.2f);
        dotPaint.setColor(Palette2.scaleAlpha(0xff_ff_3b_3b, pulse));
        canvas.drawCircle(x + 11f * host.density, y + buttonHeight / 2f, 3.2f * host.density, dotPaint);
        textPaint.setColor(accent);
        // Shifting the baseline by minus half of (descent + ascent) centers the text on the
        // badge's middle line; ascent is negative, so this moves the baseline down.
        canvas.drawText("TRAILER", x + 19f * host.density, y + buttonHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        // Always schedules another frame, which keeps the pulse moving.
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, so it reaches the views underneath.
        return false;
    }
}
