/*
 * Performs the save swap chosen by enable through SaveManager: resetSave when turning it on,
 * restoreOriginalSave when turning it off. Either way it logs a message and posts a
 * SaveToggleResultRunnable, which receives an error flag it can use to move the switch back.
 */
package app;

import android.util.Log;

import com.solsarex.port.LauncherActivity;

/** Turns the 100% save on or off and reports the result on the UI thread. */
public final class Save100Task implements Runnable {
	public final LauncherActivity activity;
	public final boolean enable;
	public final ToggleSwitch toggle;

	public Save100Task(LauncherActivity activity, boolean enable, ToggleSwitch toggle) {
		this.activity = activity;
		this.enable = enable;
		this.toggle = toggle;
	}

	@Override
	public void run() {
		boolean errorResult = false;
		String resultMessage;
		String directionDesc = enable ? "ligar" : "desligar";
		try {
			if (enable) {
				SaveManager.resetSave(activity);
				resultMessage = "Save 100% ligado. Seu save anterior ficou guardado e volta quando você desligar.";
			} else {
				SaveManager.restoreOriginalSave(activity);
				resultMessage = "Save 100% desligado. Seu save anterior voltou.";
			}
		} catch (Exception e) {
			errorResult = true;
			resultMessage = "Não deu para " + directionDesc + " o save 100%: " + e.getMessage();
		}
		Log.i("naruto", "save100: " + resultMessage);
		// The dialog and the toggle are touched only through this posted runnable on the UI
		// thread.
		activity.runOnUiThread(new SaveToggleResultRunnable(activity, errorResult, toggle, enable, resultMessage));
	}
}
