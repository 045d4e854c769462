/*
 * Paints an animated backdrop in layers: a dark gradient, rotating wedges, a radial glow, a
 * counter-rotating spiral, an outlined emblem, drifting leaf-shaped particles, a vignette and a
 * fading white flash. onSizeChanged derives every position from the view size and builds the
 * paths; onDraw advances time by the real frame interval and requests the next frame itself.
 * Shaders that depend on the palette are rebuilt only while the dirty flag is set.
 */
package app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

public class AnimatedBackgroundView extends View {
    private static final int MAX_PARTICLES = 34;
    public final Paint bgPaint = new Paint();
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint rayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint vignettePaint = new Paint();
    public final Paint flashPaint = new Paint();

    public final Path rayPath = new Path();
    public final Path ringPath = new Path();
    public final Path emblemPath = new Path();
    public final Path particlePath = new Path();

    /**
     * A fixed seed gives the same initial particle layout and the same respawn sequence on every
     * run.
     */
    public final Random random = new Random(11);
    /**
     * Parallel per-particle arrays; X and Y are fractions of the view's width and height, not
     * pixels.
     */
    public final float[] particleX = new float[MAX_PARTICLES];
    public final float[] particleY = new float[MAX_PARTICLES];
    public final float[] particleSpeed = new float[MAX_PARTICLES];
    public final float[] particleScale = new float[MAX_PARTICLES];
    public final float[] particlePhase = new float[MAX_PARTICLES];
    public final float[] particleRotation = new float[MAX_PARTICLES];
    public final float[] particleSpin = new float[MAX_PARTICLES];
    public final float[] particleAlpha = new float[MAX_PARTICLES];

    public final Palette palette;

    /**
     * Set by size and palette changes; onDraw rebuilds the gradient shaders and paint colours
     * once, then clears it, instead of allocating shaders every frame.
     */
    public boolean dirty = true;
    /**
     * Wedge rotation in degrees, growing 2.2 degrees per second of frame time; the spiral turns at
     * -0.4 times this, so in the opposite direction and slower.
     */
    public float angle;
    public float time;
    public long lastFrameNanos;

    public int width;
    public int height;
    public final float density;
    public float centerX;
    public float centerY;
    public float glowRadius;
    public float emblemX;
    public float emblemY;
    public float emblemScale;
    public float wheelX;
    public float wheelY;
    public float wheelScale;
    public float flashAlpha;

    public final int flashColor = 0xFFFFFFFF;

    public AnimatedBackgroundView(Activity activity) {
        super(activity);
        palette = new Palette(Palette2.palettes[0]);
        density = activity.getResources().getDisplayMetrics().density;

        rayPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringStrokePaint.setStyle(Paint.Style.STROKE);
        ringStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        ringStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        particlePaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < MAX_PARTICLES; i++) {
            resetParticle(i, true);
        }
    }

    /**
     * scatter true spreads the particle over the whole height for the first layout, false respawns
     * it just above the top at y = -0.05. Speed is 0.035 to 0.085 view heights per second, size 7
     * to 16 dp in pixels, spin -45 to 45 degrees per second, alpha 0.25 to 0.75.
     */
    public final void resetParticle(int index, boolean scatter) {
        particleX[index] = random.nextFloat();
        particleY[index] = scatter ? random.nextFloat() : -0.05f;
        particleSpeed[index] = 0.035f + (random.nextFloat() * 0.05f);
        particleScale[index] = (7.0f + (random.nextFloat() * 9.0f)) * density;
        particlePhase[index] = random.nextFloat() * 6.28f;
        particleRotation[index] = random.nextFloat() * 360.0f;
        particleSpin[index] = (random.nextFloat() - 0.5f) * 90.0f;
        particleAlpha[index] = 0.25f + (random.nextFloat() * 0.5f);
    }

    public void setPalette(int index) {
        Palette[] palettes = Palette2.palettes;
        // Out-of-range indexes are clamped, e.g. -3 selects the first palette and 99 the last; the
        // new colours reach the shaders on the next draw through the dirty flag.
        Palette palette = palettes[Math.max(0, Math.min(palettes.length - 1, index))];
        this.palette.blend(palette, palette, 0.0f);
        dirty = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Width stays zero until onSizeChanged runs; returning here also skips
        // postInvalidateOnAnimation, so no frame loop runs before layout.
        if (width == 0) {
            return;
        }

        long now = System.nanoTime();
        // The step is the real time since the last frame in seconds, zero on the first frame and
        // capped at 0.05, so a 2 s pause advances the animation by only 0.05 s instead of jumping.
        float delta = lastFrameNanos == 0L ? 0.0f : Math.min((now - lastFrameNanos) / 1_000_000_000.0f, 0.05f);
        lastFrameNanos = now;
        time += delta;

        if (dirty) {
            bgPaint.setShader(new LinearGradient(
                    0.0f,
                    0.0f,
                    0.0f,
                    height,
                    new int[] {
                            Palette2.blendColor(0xFF120F1C, palette.backgroundTint, 0.35f),
                            0xFF0B0A12,
                            0xFF070610
                    },
                    new float[] {0.0f, 0.6f, 1.0f},
                    Shader.TileMode.CLAMP));
            glowPaint.setShader(new RadialGradient(
                    centerX,
                    centerY,
                    glowRadius,
                    new int[] {
                            Palette2.scaleAlpha(palette.glowColor, 0.3f),
                            Palette2.scaleAlpha(palette.glowColor, 0.1f),
                            0
                    },
                    new float[] {0.0f, 0.45f, 1.0f},
                    Shader.TileMode.CLAMP));
            rayPaint.setColor(Palette2.scaleAlpha(palette.glowColor, 0.065f));
            ringPaint.setColor(Palette2.scaleAlpha(palette.ringColor, 0.13f));
            ringStrokePaint.setColor(Palette2.scaleAlpha(palette.ringColor, 0.07f));
            dirty = false;
        }

        canvas.drawRect(0.0f, 0.0f, width, height, bgPaint);

        // Raios girando
        angle += delta * 2.2f;
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(angle);
        canvas.drawPath(rayPath, rayPaint);
        canvas.restore();

        canvas.drawRect(0.0f, 0.0f, width, height, glowPaint);

        // Espiral girando
        float ringStroke = 7.0f * density;
        ringPaint.setStrokeWidth(ringStroke);
        canvas.save();
        canvas.translate(wheelX, wheelY);
        canvas.rotate(-angle * 0.4f);
        canvas.scale(wheelScale, wheelScale);
        // The spiral path is in unit coordinates scaled by wheelScale, so dividing keeps the
        // on-screen stroke at 7 dp; e.g. at density 2 and wheelScale 700 the path stroke is 0.02.
        ringPaint.setStrokeWidth(ringStroke / wheelScale);
        canvas.drawPath(ringPath, ringPaint);
        canvas.restore();

        // O emblema
        canvas.save();
        canvas.translate(emblemX, emblemY);
        canvas.scale(emblemScale, emblemScale);
        // The width is in the emblem's unit space, so on screen it is 0.09 times emblemScale,
        // about 41 px for a 1000 px tall view (scale 460).
        ringStrokePaint.setStrokeWidth(0.09f);
        canvas.drawPath(emblemPath, ringStrokePaint);
        canvas.restore();

        // Particulas flutuando
        for (int i = 0; i < MAX_PARTICLES; i++) {
            particleY[i] += particleSpeed[i] * delta;
            particleRotation[i] += particleSpin[i] * delta;
            // Past 1.08 the particle is wholly below the bottom edge and is reused above the top,
            // so the count stays at MAX_PARTICLES.
            if (particleY[i] > 1.08f) {
                resetParticle(i, false);
            }

            // Horizontal sway is a sine of plus or minus 2.5% of the width at 1.3 radians per
            // second, offset per particle by its phase.
            float px = (particleX[i] + (float) Math.sin((time * 1.3f) + particlePhase[i]) * 0.025f) * width;
            float py = particleY[i] * height;
            particlePaint.setShader(null);
            // The colour mix cycles by index: particles 0, 1 and 2 use weights 0, 1/3 and 2/3
            // toward the alternate colour, then the pattern repeats.
            particlePaint.setColor(Palette2.scaleAlpha(Palette2.blendColor(palette.particleColor, palette.particleAltColor, (i % 3) / 3.0f), particleAlpha[i]));

            canvas.save();
            canvas.translate(px, py);
            canvas.rotate(particleRotation[i]);
            canvas.scale(particleScale[i], particleScale[i] * 0.55f);
            canvas.drawPath(particlePath, particlePaint);
            canvas.restore();
        }

        canvas.drawRect(0.0f, 0.0f, width, height, vignettePaint);

        // Flash sobre a tela, apagando aos poucos
        if (flashAlpha > 0.001f) {
            flashPaint.setColor(Palette2.scaleAlpha(flashColor, flashAlpha * 0.85f));
            canvas.drawRect(0.0f, 0.0f, width, height, flashPaint);
            flashAlpha = Math.max(0.0f, flashAlpha - (delta * 2.4f));
        }

        postInvalidateOnAnimation();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        
        // Everything is proportional to the view size; e.g. at 1920x1080 emblemScale is about 497
        // with its origin near (1647, 906) in the bottom-right area, and the spiral centre sits at
        // x about 998, 108 px above the top edge.
        centerX = width * 0.2f;
        centerY = height * 0.45f;
        glowRadius = Math.max(width, height) * 0.62f;
        
        emblemScale = height * 0.46f;
        emblemX = width - (emblemScale * 0.55f);
        emblemY = height - (emblemScale * 0.35f);
        
        wheelScale = height * 0.7f;
        wheelX = width * 0.52f;
        wheelY = -height * 0.1f;

        // Raios em leque ao redor do centro.
        rayPath.reset();
        // 26 wedges start every 2π/26, about 0.242 rad, and each spans a fixed 0.101 rad, leaving
        // gaps; tips at 1.4 times the longer side reach past every edge from the glow centre at
        // any rotation.
        float rayTip = Math.max(width, height) * 1.4f;
        int spokes = 13 * 2;
        for (int i = 0; i < spokes; i++) {
            double angleStart = (Math.PI * 2.0 * i) / (double) spokes;
            double angleEnd = 0.10149760880828562 + angleStart;
            rayPath.moveTo(0.0f, 0.0f);
            rayPath.lineTo((float) Math.cos(angleStart) * rayTip, (float) Math.sin(angleStart) * rayTip);
            rayPath.lineTo((float) Math.cos(angleEnd) * rayTip, (float) Math.sin(angleEnd) * rayTip);
            rayPath.close();
        }

        ringPath.reset();
        // 161 points trace 3.1 turns, the radius rising linearly from 0.04 to 1.0 in unit space
        // before wheelScale is applied.
        int steps = 160;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double angVal = t * Math.PI * 2.0 * 3.1;
            float rad = (float) (0.04 + (t * 0.96));
            float ex = (float) Math.cos(angVal) * rad;
            float ey = (float) Math.sin(angVal) * rad;
            if (i == 0) {
                ringPath.moveTo(ex, ey);
            } else {
                ringPath.lineTo(ex, ey);
            }
        }

        emblemPath.reset();
        if (Palette2.theme == 1) {
            EmblemPaths.buildAlternate(emblemPath, 1.0f);
        } else {
            EmblemPaths.buildDefault(emblemPath, 1.0f);
        }

        particlePath.reset();
        particlePath.moveTo(-1.0f, 0.0f);
        particlePath.quadTo(-0.3f, -0.62f, 1.0f, 0.0f);
        particlePath.quadTo(-0.3f, 0.62f, -1.0f, 0.0f);
        particlePath.close();

        // The vignette is clear out to 55% of its radius, then darkens toward translucent black at
        // 0.75 times the longer side.
        vignettePaint.setShader(new RadialGradient(
                width * 0.5f,
                height * 0.45f,
                Math.max(width, height) * 0.75f,
                new int[] {0, 0, 0xA0000000},
                new float[] {0.0f, 0.55f, 1.0f},
                Shader.TileMode.CLAMP));

        // The glow and background shaders use the new centre, radius and height, so they must be
        // rebuilt on the next draw.
        dirty = true;
    }
}
