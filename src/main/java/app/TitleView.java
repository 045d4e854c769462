/*
 * Draws an animated title header: a small centered top line, a row of large neon-style words that
 * flicker, and an English subtitle flanked by fading lines with diamond marks. The constructor
 * picks the words, colors and titles from Palette2.theme, then chooses between a cursive font and
 * a skewed sans-serif fallback. onMeasure and onSizeChanged both call layout to size the fonts
 * from the width. onSizeChanged then renders each word into a glow bitmap and a fill bitmap and
 * places the subtitle and lines. onDraw blits those bitmaps with per-word flicker and pulse alpha
 * and redraws every frame.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import com.solsarex.port.LauncherActivity;

import java.util.Random;

public final class TitleView extends View {
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glyphPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint diamondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path diamondPath = new Path();
    /**
     * Holds two or three words depending on theme; the glyph arrays below have three slots, so the
     * third slot stays unused when there are two words.
     */
    public final String[] words;
    public final int[] wordColors;
    public final Bitmap[] glyphShadows = new Bitmap[3];
    public final Bitmap[] glyphHighlights = new Bitmap[3];
    public final float[] glyphX = new float[3];
    /**
     * Per-word flicker schedule in seconds of elapsedTime: when the next flicker starts and when
     * the current dim window ends.
     */
    public final float[] nextFlickerTime = new float[3];
    public final float[] flickerUntil = new float[3];
    /**
     * The current flicker level of each word: 1 normally, 0.28 on dimmed steps.
     */
    public final float[] glyphAlpha = new float[]{1f, 1f, 1f};
    /**
     * The fixed seed 17 makes the flicker timings repeat identically from run to run.
     */
    public final Random random = new Random(17L);
    public final String japaneseTitle;
    public final String englishTitle;
    public final String joinedTitle;
    public final Typeface titleTypeface;
    /**
     * True when the cursive font was not detected; createPaint then adds a fake slant.
     */
    public final boolean skewItalic;
    public final float density;

    public LinearGradient leftLineShader;
    public LinearGradient rightLineShader;
    public float titleX;
    public float lineY;
    public float baselineY;
    public float titleWidth;
    public float titleFontSize;
    public float mainTextSize;
    public float subtitleY;
    public float subtitleSize;
    public float lineHeight;
    public float bitmapPadding;
    public float textBlockHeight;
    public float contentHeight;
    public float elapsedTime;
    public long lastFrameNanos;

    public TitleView(LauncherActivity ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        // Theme is read only once, here, so Palette2.setTheme must run before construction to
        // change this view's text and colors.
        if (Palette2.theme == 1) {
            words = new String[]{"Storm", "Revolution"};
            wordColors = new int[]{0xFFFFF4EA, 0xFFFF2A4D};
            englishTitle = "NARUTO SHIPPUDEN";
            japaneseTitle = "\u75be\u98a8\u4f1d \u30ca\u30eb\u30c8";
        } else {
            words = new String[]{"Naruto", "\u00d7", "Boruto"};
            wordColors = new int[]{0xFFFF7A1A, 0xFFFFF1D6, 0xFF3FB6FF};
            englishTitle = "STORM CONNECTIONS";
            japaneseTitle = "\u30ca\u30eb\u30c8 \u00d7 \u30dc\u30eb\u30c8";
        }
        titlePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setLetterSpacing(0.45f);
        titlePaint.setColor(Palette2.accentColor);
        // The glow around the top line uses paperColor at 80% of its alpha.
        titlePaint.setShadowLayer(6f * density, 0f, 0f, Palette2.scaleAlpha(Palette2.paperColor, 0.80f));

        // Words are joined with single spaces, and layout and the glyph positions measure this
        // string as one line.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                joined.append(" ");
            }
            joined.append(words[i]);
        }
        joinedTitle = joined.toString();
        // Font detection measures the text at 100 px with the cursive bold face and with
        // sans-serif bold. If the widths differ by more than 1 px, the cursive family is taken as
        // a distinct font; otherwise the black bold-italic sans-serif is used together with the
        // skew.
        Typeface preferred = Typeface.create("cursive", Typeface.BOLD);
        Paint measure = new Paint();
        measure.setTextSize(100f);
        measure.setTypeface(preferred);
        float preferredWidth = measure.measureText(joinedTitle);
        measure.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        boolean hasPreferredFont = Math.abs(preferredWidth - measure.measureText(joinedTitle)) > 1f;
        titleTypeface = hasPreferredFont ? preferred : Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC);
        skewItalic = !hasPreferredFont;

        subtitlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        subtitlePaint.setColor(0xFFF5EAD6);
        subtitlePaint.setLetterSpacing(0.42f);
        subtitlePaint.setShadowLayer(3f * density, 0f, density, 0xCC000000);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1f, 1.1f * density));
        diamondPaint.setStyle(Paint.Style.FILL);
        diamondPaint.setColor(Palette2.accentColor);
        // Each word's first flicker falls 1.5–4.5 s after start.
        for (int i = 0; i < words.length; i++) {
            nextFlickerTime[i] = 1.5f + random.nextFloat() * 3f;
        }
    }

    /**
     * Picks the title font size that makes the joined words fill 90% of the width, clamped to
     * 20–68 dp, then derives the padding and other sizes from it. At width 1080 and density 3,
     * joined text 500 px wide at 100 px gives 972/500·100 = 194.4 px, inside the 60–204 px range.
     */
    public final void layout(int width) {
        float measureUnit = createPaint(100f).measureText(joinedTitle);
        float available = width * 0.90f;
        titleFontSize = Math.max(20f * density,
                Math.min(68f * density, available / Math.max(1f, measureUnit) * 100f));
        // A padding of 26% of the font size surrounds each word inside its bitmap, next to the 20%
        // blur radius used for the glow.
        bitmapPadding = titleFontSize * 0.26f;
        Paint fontMetrics = createPaint(titleFontSize);
        // The glyph bitmap height is the font's ascent-to-descent span plus the padding above and
        // below.
        textBlockHeight = (fontMetrics.descent() - fontMetrics.ascent()) + bitmapPadding * 2f;
        // The subtitle size is 20% of the title size within 8–11.5 dp; the top line size is 22%
        // within 9–13 dp.
        subtitleSize = Math.max(8f * density, Math.min(11.5f * density, titleFontSize * 0.20f));
        mainTextSize = Math.max(9f * density, Math.min(13f * density, titleFontSize * 0.22f));
        lineHeight = mainTextSize * 1.15f;
        // This equals subtitleY from onSizeChanged plus 5 dp, since baselineY is lineHeight, so
        // the two formulas must be changed together.
        contentHeight = lineHeight + textBlockHeight - bitmapPadding * 0.5f + subtitleSize + 5f * density;
    }

    /**
     * Returns a new paint on each call with the chosen title face, adding a −0.26 skew when the
     * cursive face was not detected.
     */
    public final Paint createPaint(float size) {
        Paint measure = new Paint(Paint.ANTI_ALIAS_FLAG);
        measure.setTypeface(titleTypeface);
        measure.setTextSize(size);
        if (skewItalic) {
            measure.setTextSkewX(-0.26f);
        }
        return measure;
    }

    /**
     * Only rebuilds diamondPath as a square rotated 45° around the given center with the given
     * half-diagonal; the caller draws it.
     */
    public final void drawDiamond(float x, float y, float radius) {
        diamondPath.reset();
        diamondPath.moveTo(x, y - radius);
        diamondPath.lineTo(x + radius, y);
        diamondPath.lineTo(x, y + radius);
        diamondPath.lineTo(x - radius, y);
        diamondPath.close();
    }

    @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Zero sizes are skipped because Bitmap.createBitmap rejects zero dimensions.
        if (w <= 0 || h <= 0) {
            return;
        }
        layout(w);
        Paint measure = createPaint(titleFontSize);
        float ascent = measure.ascent();
        // The word bitmaps are placed just below the top line, whose height is lineHeight.
        baselineY = lineHeight;
        titlePaint.setTextSize(mainTextSize);
        float totalWidth = measure.measureText(joinedTitle);
        // The whole joined line is centered, and each word's X is this left edge plus the width of
        // the text before it.
        float left = (w - totalWidth) / 2f;
        for (int i = 0; i < words.length; i++) {
            // Old bitmaps are recycled before they are replaced; both arrays are filled together,
            // so a non-null shadow implies a non-null highlight.
            if (glyphShadows[i] != null) {
                glyphShadows[i].recycle();
                glyphHighlights[i].recycle();
            }
            // indexOf finds the first occurrence, so this relies on no word also appearing earlier
            // in the joined string.
            String before = joinedTitle.substring(0, joinedTitle.indexOf(words[i]));
            float x = left + (before.isEmpty() ? 0f : measure.measureText(before));
            float glyphW = measure.measureText(words[i]);
            // Each bitmap is the word width plus padding on both sides, and glyphX is shifted left
            // by that padding so the text itself lands at x.
            float cellW = glyphW + bitmapPadding * 2f;
            glyphX[i] = x - bitmapPadding;
            glyphShadows[i] = Bitmap.createBitmap(
                    (int) Math.ceil(cellW), (int) Math.ceil(textBlockHeight), Bitmap.Config.ARGB_8888);
            glyphHighlights[i] = Bitmap.createBitmap(
                    (int) Math.ceil(cellW), (int) Math.ceil(textBlockHeight), Bitmap.Config.ARGB_8888);
            int color = wordColors[i];
            Canvas shadowCanvas = new Canvas(glyphShadows[i]);
            Paint shadowPaint = createPaint(titleFontSize);
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setStrokeJoin(Paint.Join.ROUND);
            // Glow bitmap: dark outline, blurred passes in the word color, then a lighter blurred pass.
            shadowPaint.setColor(0xD0050206);
            // The dark outline stroke is 11% of the font size, so it reaches about 5.5% beyond the
            // glyph edges beneath the colored passes.
            shadowPaint.setStrokeWidth(titleFontSize * 0.11f);
            // Drawing the baseline at padding minus ascent puts the top of the ascent exactly one
            // padding below the bitmap top.
            shadowCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, shadowPaint);
            shadowPaint.setColor(color);
            shadowPaint.setStrokeWidth(titleFontSize * 0.05f);
            shadowPaint.setMaskFilter(new BlurMaskFilter(titleFontSize * 0.20f, BlurMaskFilter.Blur.NORMAL));
            // Alpha 210 applies to both blurred color passes, and the second identical pass
            // doubles their build-up.
            shadowPaint.setAlpha(210);
            shadowCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, shadowPaint);
            // second glow pass for the neon bloom around each letter
            shadowCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, shadowPaint);
            shadowPaint.setMaskFilter(new BlurMaskFilter(titleFontSize * 0.075f, BlurMaskFilter.Blur.NORMAL));
            // setColor replaces the earlier 210 alpha with this blended color's opaque alpha; the
            // color is 25% of the way to white.
            shadowPaint.setColor(Palette2.blendColor(color, 0xFFFFFFFF, 0.25f));
            shadowCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, shadowPaint);
            Canvas highlightCanvas = new Canvas(glyphHighlights[i]);
            Paint fillPaint = createPaint(titleFontSize);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            fillPaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setColor(color);
            fillPaint.setStrokeWidth(titleFontSize * 0.05f);
            highlightCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
            // The inner fill, 82% toward white, covers the word-colored fill and stroke except for
            // a rim half the 5% stroke width, giving a pale core with a colored edge.
            fillPaint.setColor(Palette2.blendColor(color, 0xFFFFFFFF, 0.82f));
            highlightCanvas.drawText(words[i], bitmapPadding, bitmapPadding - ascent, fillPaint);
        }
        subtitlePaint.setTextSize(subtitleSize);
        // The subtitle width drops one letter-spacing step (text size times the spacing in ems).
        // If the result exceeds 62% of the width, the text size is scaled down in proportion and
        // remeasured: w=1000 allows 620 px, so 700 px at 30 px shrinks the size to about 26.6 px.
        float maxWidth = w * 0.62f;
        titleWidth = subtitlePaint.measureText(englishTitle)
                - subtitlePaint.getTextSize() * subtitlePaint.getLetterSpacing();
        if (titleWidth > maxWidth) {
            subtitlePaint.setTextSize(subtitleSize * maxWidth / titleWidth);
            titleWidth = subtitlePaint.measureText(englishTitle)
                    - subtitlePaint.getTextSize() * subtitlePaint.getLetterSpacing();
        }
        titleX = (w - titleWidth) / 2f;
        // The subtitle baseline sits half a padding above the bottom of the glyph bitmaps plus one
        // subtitle size, and the flanking lines sit 0.36 of the final subtitle size above that
        // baseline.
        subtitleY = baselineY + textBlockHeight - bitmapPadding * 0.5f + subtitleSize;
        lineY = subtitleY - subtitlePaint.getTextSize() * 0.36f;

        // The shader endpoints use the same 6 dp margin and 9 dp gap as onDraw's lines, so each
        // line fades from transparent at the screen edge to opaque beside the subtitle; change
        // both places together.
        float nearGap = 9f * density;
        leftLineShader = new LinearGradient(
                6f * density, 0f, titleX - nearGap, 0f, 0x00FFB347, 0xFFFFB347, Shader.TileMode.CLAMP);
        rightLineShader = new LinearGradient(
                titleX + titleWidth + nearGap, 0f, w - 6f * density, 0f,
                0xFFFFB347, 0x00FFB347, Shader.TileMode.CLAMP);
    }

    /**
     * The height always follows contentHeight for the given width, whatever the height spec says.
     */
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        layout(width);
        setMeasuredDimension(width, (int) Math.ceil(contentHeight));
    }

    @Override public final void onDraw(Canvas c) {
        long now = System.nanoTime();
        // The time step is capped at 0.05 s, and the first frame uses zero.
        float delta = lastFrameNanos == 0L ? 0f
                : Math.min((now - lastFrameNanos) / 1_000_000_000f, 0.05f);
        lastFrameNanos = now;
        elapsedTime += delta;
        // Until onSizeChanged has built the bitmaps, nothing is drawn and no next frame is
        // requested, though the clock still advances.
        if (glyphShadows[0] == null) {
            return;
        }

        float centerX = getWidth() / 2f;
        // The top line is centered by titlePaint's CENTER alignment, with its baseline at 95% of
        // its text size from the top.
        float textY = mainTextSize * 0.95f;
        c.drawText(japaneseTitle, centerX, textY, titlePaint);
        for (int i = 0; i < words.length; i++) {
            // A new flicker starts only once its scheduled time has come and the previous window
            // is over. It lasts 0.12–0.34 s, and the next one is set 1.2–3.8 s (last word) or 3–8
            // s (other words) after it ends.
            if (elapsedTime >= nextFlickerTime[i] && elapsedTime >= flickerUntil[i]) {
                flickerUntil[i] = elapsedTime + 0.12f + random.nextFloat() * 0.22f;
                // the last word flickers more often than the others
                nextFlickerTime[i] = flickerUntil[i]
                        + (i == words.length - 1
                        ? 1.2f + random.nextFloat() * 2.6f
                        : 3.0f + random.nextFloat() * 5f);
            }
            if (elapsedTime < flickerUntil[i]) {
                // Inside a window the word dims on one of every three 1/28 s steps, with the phase
                // shifted by index. For i=0, t=1.00 gives 31%3=1 (full) and t=1.08 gives 33%3=0
                // (dimmed to 0.28).
                glyphAlpha[i] = (3 + (int) (28f * elapsedTime + i)) % 3 == 0 ? 0.28f : 1f;
            } else {
                glyphAlpha[i] = 1f;
            }
            // Slow pulse multiplied with the current flicker level.
            float pulse = 0.94f + 0.06f * (float) Math.sin(1.7f * i + elapsedTime * 2.2f);
            float alpha = glyphAlpha[i] * pulse;
            // The glow alpha is the level times pulse, cut further to 55% while dimmed, so
            // 0.28·0.55 at full pulse gives 39 of 255. The fill bitmap ignores pulse and drops to
            // 127 only while dimmed.
            int coverAlpha = (int) (Math.min(1f, alpha * (glyphAlpha[i] < 1f ? 0.55f : 1f)) * 255f);
            glyphPaint.setAlpha(coverAlpha);
            c.drawBitmap(glyphShadows[i], glyphX[i], baselineY, glyphPaint);
            int highlightAlpha = (int) (Math.min(1f, glyphAlpha[i] < 1f ? 0.50f : 1f) * 255f);
            glyphPaint.setAlpha(highlightAlpha);
            c.drawBitmap(glyphHighlights[i], glyphX[i], baselineY, glyphPaint);
        }

        // The lines stop 9 dp short of the subtitle and 6 dp from the view edges, matching the
        // shader endpoints from onSizeChanged.
        float lineGap = 9f * density;
        float lineMargin = 6f * density;
        float leftStart = titleX - lineGap;
        float rightEnd = titleX + titleWidth + lineGap;
        linePaint.setShader(leftLineShader);
        c.drawLine(lineMargin, lineY, leftStart, lineY, linePaint);
        linePaint.setShader(rightLineShader);
        c.drawLine(rightEnd, lineY, getWidth() - lineMargin, lineY, linePaint);
        linePaint.setShader(null);
        drawDiamond(leftStart - 2f * density, lineY, 2.6f * density);
        c.drawPath(diamondPath, diamondPaint);
        drawDiamond(rightEnd + 2f * density, lineY, 2.6f * density);
        c.drawPath(diamondPath, diamondPaint);

        // Drawn left-aligned from titleX, which centers the subtitle using the width measured in
        // onSizeChanged.
        c.drawText(englishTitle, titleX, subtitleY, subtitlePaint);
        postInvalidateOnAnimation();
    }
}
