/*
 * The UI-thread follow-up to Save100Task. On error it moves the switch back to its state before
 * the tap; in every case it then refreshes save info and shows the message in an OK dialog, unless
 * the activity is finishing.
 */
package app;

import com.solsarex.port.LauncherActivity;

public final class SaveToggleResultRunnable implements Runnable {
	public final LauncherActivity activity;
	public final boolean errored;
	public final ToggleSwitch toggle;
	public final boolean enable;
	public final String message;

	public SaveToggleResultRunnable(LauncherActivity activity, boolean errored, ToggleSwitch toggle, boolean enable, String message) {
		this.activity = activity;
		this.errored = errored;
		this.toggle = toggle;
		this.enable = enable;
		this.message = message;
	}

	@Override
	public void run() {
		if (errored) {
			// setOn animates without calling the switch's listener, so this revert does not fire
			// the toggle callback again.
			toggle.setOn(!enable);
		}
		activity.updateSaveInfo();
		if (!activity.isFinishing()) {
			activity.createDialogBuilder().setMessage(message).setPositiveButton("OK", null).show();
		}
	}
}
