/*
 * An empty StatusListener for callers that need one but have nothing to do on layout changes.
 */
package app;

/** {@link StatusListener} that ignores every callback. */
public final class NoopListener implements StatusListener {
	@Override
	public void onLayout(int width, int height, int oldLeft, int oldTop, int oldRight, int oldBottom, int visibility) {
	}
}
