package app;

/**
 * Only onTouchState must be implemented. The other callbacks default to doing nothing.
 */
public interface StatusListener {
    default void onSelectionChanged(String name, float centerY, boolean selected, boolean rightHalf) {
    }

    default void onToggle(boolean on) {
    }

    void onTouchState(int buttons, int leftTrigger, int rightTrigger, int leftX, int leftY, int rightX, int rightY);
}
