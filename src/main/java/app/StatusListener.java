package app;

/**
 * Only onLayout must be implemented. The other callbacks default to doing nothing.
 */
public interface StatusListener {
    default void onStringFloat(String path, float cy, boolean split, boolean rightHalf) {
    }

    default void onToggle(boolean on) {
    }

    void onLayout(int width, int height, int screenW, int screenH, int selX0, int selX1, int scroll);
}
