/*
 * One listener class drives the GPU driver menus and one button of the update dialog, with id
 * choosing the action. outerRef and payload are cast per id: ids 0 and 1 take the activity and the
 * list of installed DriverInfo, and any other id takes an UpdateChecker and a version string.
 * Choosing remove in the main menu opens a second dialog that reuses this class with id 1 and the
 * same list.
 */
package app;

import android.content.DialogInterface;
import android.content.Intent;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/** {@link DialogInterface.OnClickListener} whose action depends on {@code id}. */
public final class DriverListClick implements DialogInterface.OnClickListener {
	public final int id;
	public final Object outerRef;
	public final Serializable payload;

	public DriverListClick(Object outerRef, Serializable payload, int id) {
		this.id = id;
		this.outerRef = outerRef;
		this.payload = payload;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (id) {
			// driver chooser: system driver, installed drivers, import, remove
			case 0 -> {
				LauncherActivity outer = (LauncherActivity) outerRef;
				// Menu layout: position 0 is the system driver, 1..n are the n installed drivers,
				// n+1 is import, and anything after that is remove. With 2 drivers, which = 2
				// picks the second driver, 3 imports and 4 opens removal.
				if (which == 0) {
					outer.setGpuDriver("");
					return;
				}
				ArrayList<DriverInfo> installed = (ArrayList<DriverInfo>) payload;
				if (which <= installed.size()) {
					// which - 1 turns the menu position into a list index, because the system
					// entry takes position 0.
					outer.setGpuDriver(installed.get(which - 1).fileName);
				} else if (which == installed.size() + 1) {
					// import a driver zip through the document picker
					Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					// octet-stream is listed alongside the zip types, so zips with a generic type
					// still appear in the picker.
					i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
					// Request code 2 marks the returned document as a driver import.
					outer.startActivityForResult(i, 2);
				} else {
					// list the installed drivers for removal
					String[] names = new String[installed.size()];
					for (int j = 0; j < names.length; j++) names[j] = installed.get(j).displayName();
					outer.createDialogBuilder()
							.setTitle("Remover driver")
							.setItems(names, new DriverListClick(outer, installed, 1))
							.show();
				}
			}
			// remove submenu item
			case 1 -> {
				LauncherActivity outer = (LauncherActivity) outerRef;
				ArrayList<DriverInfo> installed = (ArrayList<DriverInfo>) payload;
				// In the removal dialog, positions match list indexes directly because that dialog
				// has no system entry.
				DriverInfo target = installed.get(which);
				String fileName = target.fileName;
				// Deletion is skipped for a null or empty name, which would otherwise point at the
				// drivers directory itself.
				if (fileName != null && !fileName.isEmpty()) {
					SaveManager.deleteTree(new File(SaveManager.getDriversDir(outer), fileName));
				}
								// If the removed driver was the active one, the setting falls back
								// to the system driver.
								if (fileName.equals(outer.prefs.getString("gpu_driver", ""))) { outer.setGpuDriver(""); }
				// The label is refreshed in every case, after any deletion and fallback.
				outer.updateGpuDriverLabel();
			}
			// update dialog "Pular esta"
			default -> {
				UpdateChecker outer = (UpdateChecker) outerRef;
				String version = (String) payload;
				// Stores the version the user chose to skip under update_skip_version; apply saves
				// it without blocking.
				outer.prefs.edit().putString("update_skip_version", version).apply();
			}
		}
	}
}
