package app;

/** Receives the new state when the user flips a {@link ToggleSwitch}. */
public interface ToggleListener2 {
	void onStateChanged(boolean on);
}
