/*
 * One listener class serves several dialog buttons, with id choosing the action and deciding how
 * outerRef is cast. Ids 0 and 1 need the LauncherActivity; any other id needs a boolean array, and
 * sets its first slot. The which argument is ignored.
 */
package app;

import android.content.DialogInterface;
import android.content.Intent;

import com.solsarex.port.LauncherActivity;

/** {@link DialogInterface.OnClickListener} whose action depends on {@code id}. */
public final class DriverDialogClick implements DialogInterface.OnClickListener {
	public final int id;
	public final Object outerRef;

	public DriverDialogClick(int id, Object outerRef) {
		this.id = id;
		this.outerRef = outerRef;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (id) {
			// open the document picker for any file (request code 3)
			case 0 -> {
				LauncherActivity outer = (LauncherActivity) outerRef;
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				outer.startActivityForResult(i, 3);
			}
			// back to the system driver
			case 1 -> {
				LauncherActivity outer = (LauncherActivity) outerRef;
				// An empty file name selects the system driver.
				outer.setGpuDriver("");
			}
			// set the shared flag
			default -> ((boolean[]) outerRef)[0] = true;
		}
	}
}
