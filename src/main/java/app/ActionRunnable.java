/*
 * A Runnable whose id chooses the job: 0 installs a GPU driver read from a content Uri, 1 imports
 * a save from a Uri, and any other id shows payload as a dialog message. Both background jobs turn
 * success or an exception into a message and post it to the UI thread. Job 1 does this by posting
 * a new ActionRunnable with id 2, so payload is a Uri for ids 0 and 1 and a String for the rest.
 */
package app;

import android.net.Uri;
import android.util.Log;

import com.solsarex.port.LauncherActivity;

import java.io.InputStream;

public final class ActionRunnable implements Runnable {
    public final int id;
    public final LauncherActivity activity;
    public final Comparable payload;

    public ActionRunnable(LauncherActivity activity, Comparable payload, int id) {
        this.id = id;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        String message;
        DriverInfo info = null;
        switch (id) {
            case 0 -> {
                try {
                    // The stream is closed once installDriver finishes, whether it returns or
                    // throws.
                    try (InputStream in = activity.getContentResolver().openInputStream((Uri) payload)) {
                        info = SaveManager.installDriver(activity, in);
                    }
                    // The driver's notes are appended after a blank line only when they are
                    // non-empty.
                    message = "Driver instalado: " + info.displayName() + (info.notes.isEmpty() ? "" : ("\n\n" + info.notes));
                } catch (Exception e) {
                    message = "Não deu para instalar o driver: " + e.getMessage();
                }
                // info stays null if installation failed, and it is passed on together with the
                // message.
                activity.runOnUiThread(new DialogMessageRunnable(activity, info, message, 1));
            }
            case 1 ->  {
                try {
                    // result.first is named in the message, and result.second, when non-empty, is
                    // appended after a blank line.
                    TextPair result = SaveManager.importSaveFromUri(activity, (Uri) payload);
                    message = "Save importado: " + result.first + ".";
                    if (!result.second.isEmpty()) {
                        message = message + ("\n\n" + result.second);
                    }
                } catch (Exception e) {
                    message = "Não deu para importar o save: " + e.getMessage();
                }
                Log.i("naruto", "importSave: " + message);
                activity.runOnUiThread(new ActionRunnable(activity, message, 2));
            }
            default -> {
                // Save information is refreshed first, and the dialog is skipped while the
                // activity is finishing.
                activity.updateSaveInfo();
                if (!activity.isFinishing()) {
                    activity.createDialogBuilder().setMessage((String) payload).setPositiveButton("OK", null).show();
                }
            }
        }
    }
}
