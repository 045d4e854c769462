package app;

import android.graphics.Path;

/**
 * The background's stroked emblem in unit space, about -1..1 times scale.
 */
public abstract class EmblemPaths {
    /** Default theme: a circle with a smaller circle inside. */
    public static void buildDefault(Path path, float scale) {
        path.addCircle(0f, 0f, 0.9f * scale, Path.Direction.CW);
        path.addCircle(0f, 0f, 0.45f * scale, Path.Direction.CW);
    }

    /** Alternate theme: a diamond. */
    public static void buildAlternate(Path path, float scale) {
        path.moveTo(0f, -scale);
        path.lineTo(0.8f * scale, 0f);
        path.lineTo(0f, scale);
        path.lineTo(-0.8f * scale, 0f);
        path.close();
    }
}
