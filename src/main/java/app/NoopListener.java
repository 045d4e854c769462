/*
 * An empty StatusListener for callers that need one but have nothing to do with the touch state.
 */
package app;

/** {@link StatusListener} that ignores every callback. */
public final class NoopListener implements StatusListener {
	@Override
	public void onTouchState(int buttons, int leftTrigger, int rightTrigger, int leftX, int leftY, int rightX, int rightY) {
	}
}
