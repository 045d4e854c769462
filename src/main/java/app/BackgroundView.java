/*
 * Draws an animated full-screen backdrop: a vertical gradient, a pulsing radial glow with
 * concentric rings, five translucent gourd shapes drifting right, and 140 falling diagonal
 * streaks. onSizeChanged builds the gradient and seeds every streak and gourd from the fixed-seed
 * random. onDraw advances them all by the clamped frame time, draws them in that order, then
 * requests the next frame, so it redraws continuously. Streak and gourd state lives in parallel
 * arrays indexed by the same i. While burstTime is non-negative, onDraw also expands a flash ring
 * for 0.9 s and pushes the streaks inside it outward.
 */
package app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.solsarex.port.LauncherActivity;

import java.util.Random;

public final class BackgroundView extends AnimatedBackgroundView {
    public final Paint backgroundPaint = new Paint();
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gourdFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gourdStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path gourdPath = new Path();
    public final Path gourdScratchPath = new Path();
    /**
     * The fixed seed 7 gives the same sequence of streak and gourd placements each time the view
     * is created.
     */
    public final Random random = new Random(7L);
    /**
     * Parallel arrays with one slot per streak: the head position, the length in pixels and the
     * fall speed in pixels per second.
     */
    public final float[] particleX = new float[140];
    public final float[] particleY = new float[140];
    public final float[] particleSize = new float[140];
    public final float[] particleSpeed = new float[140];
    /**
     * Parallel arrays for the five gourds; gourdY is the rest height, and the drawn height adds a
     * time-based sine term.
     */
    public final float[] gourdX = new float[5];
    public final float[] gourdY = new float[5];
    public final float[] gourdSize = new float[5];
    public final float[] gourdSpeed = new float[5];
    /**
     * Zero means no frame has been drawn yet, which makes the first frame's time step zero.
     */
    public long lastFrameNanos;
    public float elapsedTime;
    /**
     * Seconds since the flash burst started, where any negative value means no burst; onDraw only
     * advances it and resets it to -1.
     */
    public float burstTime = -1f;

    public BackgroundView(LauncherActivity context) {
        super(context);
        // Fixed styles and the gourd colors are set once here; the other colors and widths are set
        // again every frame in onDraw.
        ringPaint.setStyle(Paint.Style.STROKE);
        particlePaint.setStrokeCap(Paint.Cap.ROUND);
        gourdFillPaint.setColor(0xFFB3121F);
        gourdStrokePaint.setStyle(Paint.Style.STROKE);
        gourdStrokePaint.setColor(0xFFF2E6E6);
        flashPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Ignores the requested palette, since every color in this view is a fixed constant.
     */
    @Override public final void setPalette(int whichPalette) {
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The vertical gradient spans exactly the new height, so it has to be rebuilt on each size
        // change.
        backgroundPaint.setShader(new LinearGradient(
                0f, 0f, 0f, h, new int[]{0xFF0B0F17, 0xFF161C28, 0xFF231019},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // Streaks are scattered over the whole screen on resize so the first frames already show
        // them.
        for (int i = 0; i < particleX.length; i++) {
            resetStreak(i, true);
        }
        for (int i = 0; i < gourdX.length; i++) {
            // Gourd size is 10–18% of the shorter side, Y stays within 8–92% of the height, and
            // speed is 6–16 dp per second; a 1080×1920 view gives sizes from 108 to about 194 px.
            gourdSize[i] = Math.min(w, h) * (0.10f + random.nextFloat() * 0.08f);
            gourdX[i] = random.nextFloat() * w;
            gourdY[i] = h * (0.08f + random.nextFloat() * 0.84f);
            gourdSpeed[i] = (6f + random.nextFloat() * 10f) * getResources().getDisplayMetrics().density;
        }
    }

    // Places a streak anywhere on screen when anyAltitude is set, otherwise just above the top edge.
    public final void resetStreak(int i, boolean anyAltitude) {
        // Width and height are floored at 1 so a view not yet laid out still gets finite
        // positions.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        float density = getResources().getDisplayMetrics().density;
        // X spans from 0.15h left of the screen to 0.15h past the right edge, so streaks that
        // start left of the screen can drift into view; w=1080 and h=1920 give X from -288 to
        // 1368.
        particleX[i] = random.nextFloat() * (w + h * 0.30f) - h * 0.15f;
        // Respawned streaks start up to 0.2h above the top edge so they fall into view instead of
        // appearing mid-screen.
        particleY[i] = anyAltitude ? random.nextFloat() * h : -random.nextFloat() * h * 0.2f;
        // Length is 10–32 dp and speed is 520–940 dp per second, both scaled by display density.
        particleSize[i] = (10f + random.nextFloat() * 22f) * density;
        particleSpeed[i] = (520f + random.nextFloat() * 420f) * density;
    }

    @Override public final void onDraw(Canvas c) {
        long now = System.nanoTime();
        // The frame step in seconds is capped at 0.05, so a 200 ms pause advances the scene by
        // only 50 ms instead of jumping.
        float delta = lastFrameNanos == 0L ? 0f
                : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;
        elapsedTime += delta;
        int w = getWidth();
        int h = getHeight();
        float density = getResources().getDisplayMetrics().density;

        c.drawRect(0f, 0f, w, h, backgroundPaint);

        float glowCenterX = w * 0.70f;
        float glowCenterY = h * 0.46f;
        float radius = Math.min(w, h) * 0.62f;
        // pulse swings between 0 and 1 with a period of about 5.7 s (2π/1.1).
        float pulse = 0.5f + 0.5f * (float) Math.sin(elapsedTime * 1.1f);
        // The gradient is recreated every frame because its center alpha follows pulse: 70 +
        // 40·pulse, which runs from 70 to 110.
        glowPaint.setShader(new RadialGradient(
                glowCenterX, glowCenterY, radius,
                new int[]{(int) (40f * pulse + 70f) << 24 | 0x9C7BFF, 0x225A3FA8, 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(glowCenterX, glowCenterY, radius, glowPaint);
        // Six rings sit near radius·i/6.5, with pulse mixed in through MathUtil.multiplyAdd. Outer
        // rings are thinner and fainter: ring 1 has base alpha 80 and width 2.02 dp, ring 6 has
        // alpha 30 and width 1.12 dp, and each alpha is scaled by 0.7–1.0 with pulse.
        for (int i = 1; i <= 6; i++) {
            float ringRadius = MathUtil.multiplyAdd(radius, 0.02f, pulse, radius * i / 6.5f);
            ringPaint.setStrokeWidth((2.2f - i * 0.18f) * density);
            ringPaint.setColor((int) ((90 - i * 10) * (0.7f + 0.3f * pulse)) << 24 | 0xC9B8FF);
            c.drawCircle(glowCenterX, glowCenterY, ringRadius, ringPaint);
        }
        // The shader must be cleared before the flat dark core is drawn, because a set shader
        // would override the paint color.
        glowPaint.setShader(null);
        glowPaint.setColor(0x55100A1E);
        c.drawCircle(glowCenterX, glowCenterY, radius * 0.06f, glowPaint);

        for (int i = 0; i < gourdX.length; i++) {
            gourdX[i] += gourdSpeed[i] * delta;
            // A gourd wraps only once its left edge passes the right side, and it reappears 1.2
            // sizes left of zero so it slides back in.
            if (gourdX[i] - gourdSize[i] > w) {
                gourdX[i] = -gourdSize[i] * 1.2f;
            }
            // The drawn height comes from MathUtil.multiplyAdd with a sine of elapsed time whose
            // phase is offset by index i; the stored gourdY itself is never changed here.
            float drift = MathUtil.multiplyAdd((float) Math.sin(elapsedTime * 0.5f + i), h, 0.01f, gourdY[i]);
            drawGourd(c, gourdX[i], drift, gourdSize[i]);
        }

        // Expanding flash ring while a burst is running; -1 when none is shown.
        float ringR = -1f;
        if (burstTime >= 0f) {
            burstTime += delta;
            // t runs from 0 to 1 over 0.9 s, and the burst ends when t reaches 1; at t=0.5 the
            // radius is 0.55·max(w,h), the stroke is 15 dp and the alpha is 110.
            float t = burstTime / 0.9f;
            if (t >= 1f) {
                burstTime = -1f;
            } else {
                ringR = Math.max(w, h) * 1.1f * t;
                flashPaint.setStrokeWidth((2f + 26f * (1f - t)) * density);
                flashPaint.setColor((int) (220f * (1f - t)) << 24 | 0xF4F0FF);
                c.drawCircle(glowCenterX, glowCenterY, ringR, flashPaint);
            }
        }

        for (int i = 0; i < particleX.length; i++) {
            // The X update passes speed, 0.22, delta and the old X to MathUtil.multiplyAdd; the
            // tail offset drawn below uses the same 0.22 ratio.
            particleY[i] += particleSpeed[i] * delta;
            particleX[i] = MathUtil.multiplyAdd(particleSpeed[i], 0.22f, delta, particleX[i]);
            // A streak respawns once it is fully below the bottom or past the right edge, and the
            // respawn goes above the top rather than anywhere on screen.
            if (particleY[i] - particleSize[i] > h || particleX[i] > w + particleSize[i]) {
                resetStreak(i, false);
            }
            float drawX = particleX[i];
            float drawY = particleY[i];
            // Streaks inside the flash ring are pushed outward from its center.
            if (ringR > 0f) {
                float dx = drawX - glowCenterX;
                float dy = drawY - glowCenterY;
                float dist = (float) Math.hypot(dx, dy);
                if (dist < ringR) {
                    // push is 1 at the ring center and 0 at its edge, so a streak moves by up to a
                    // quarter of ringR; max(…, 1) guards against dividing by zero. Only the drawn
                    // copy moves, and the stored positions are left untouched.
                    float push = (ringR - dist) / Math.max(ringR, 1f);
                    drawX += (dx / Math.max(dist, 1f)) * ringR * 0.25f * push;
                    drawY += (dy / Math.max(dist, 1f)) * ringR * 0.25f * push;
                }
            }
            // Opacity cycles through five levels by index, from 70 to 142 (i=7 gives 106), and
            // every third streak is drawn thicker.
            int alpha = 70 + (i % 5) * 18;
            particlePaint.setStrokeWidth((i % 3 == 0 ? 1.6f : 1.0f) * density);
            particlePaint.setColor(alpha << 24 | 0xA9C4E8);
            // The tail points up and 0.22 of the length to the left, opposite the fall direction.
            c.drawLine(drawX, drawY, drawX - particleSize[i] * 0.22f, drawY - particleSize[i], particlePaint);
        }
        // The next frame is scheduled unconditionally, which keeps the animation running while the
        // view is drawn.
        postInvalidateOnAnimation();
    }

    private void drawGourd(Canvas c, float x, float y, float size) {
        // The four shapes are unioned with Path.op so their overlaps merge and the stroke traces
        // only the combined outline; gourdScratchPath is reused for each added shape.
        gourdPath.reset();
        gourdPath.addCircle(x - size * 0.55f, y + size * 0.10f, size * 0.38f, Path.Direction.CW);
        gourdScratchPath.reset();
        gourdScratchPath.addCircle(x, y - size * 0.12f, size * 0.50f, Path.Direction.CW);
        gourdPath.op(gourdScratchPath, Path.Op.UNION);
        gourdScratchPath.reset();
        gourdScratchPath.addCircle(x + size * 0.58f, y + size * 0.08f, size * 0.36f, Path.Direction.CW);
        gourdPath.op(gourdScratchPath, Path.Op.UNION);
        gourdScratchPath.reset();
        gourdScratchPath.addRoundRect(
                x - size * 0.62f, y + size * 0.02f, x + size * 0.66f, y + size * 0.46f,
                size * 0.20f, size * 0.20f, Path.Direction.CW);
        gourdPath.op(gourdScratchPath, Path.Op.UNION);
        // setAlpha keeps each paint's RGB from the constructor; the stroke is drawn first so the
        // translucent fill lies over its inner half.
        gourdFillPaint.setAlpha(70);
        gourdStrokePaint.setAlpha(70);
        gourdStrokePaint.setStrokeWidth(size * 0.07f);
        c.drawPath(gourdPath, gourdStrokePaint);
        c.drawPath(gourdPath, gourdFillPaint);
    }
}
