/*
 * Stateless static arithmetic helpers.
 */
package app;

public abstract class MathUtil {
    public static float multiplyAdd(float value, float scale, float bias, float offset) {
        return value * scale * bias + offset;
    }

    public static int decrement(int value) {
        // throw null raises a NullPointerException, so zero is rejected; e.g. 5 yields 4.
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }
}
