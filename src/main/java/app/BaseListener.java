package app;

/**
 * The type that TrailerPlayerView.setListener takes; it declares no callbacks.
 */
public interface BaseListener {
}
