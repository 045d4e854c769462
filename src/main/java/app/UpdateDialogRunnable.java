/*
 * Shows the update offer, built from the version strings, changelog, download URL and size that
 * the UpdateChecker supplies. "Atualizar" passes the download data to UpdateDialogListener,
 * "Depois" only closes the dialog, and "Pular esta" records latestVersion through DriverListClick
 * with id 2, which writes it to the checker's preferences.
 */
package app;

import android.app.Activity;
import android.app.AlertDialog;

public final class UpdateDialogRunnable implements Runnable {
    public final UpdateChecker owner;
    public final String latestVersion;
    public final String currentVersion;
    public final String changelog;
    public final String downloadUrl;
    public final long fileSize;

    public UpdateDialogRunnable(UpdateChecker owner, String latestVersion, String currentVersion, String changelog, String downloadUrl, long fileSize) {
        this.owner = owner;
        this.latestVersion = latestVersion;
        this.currentVersion = currentVersion;
        this.changelog = changelog;
        this.downloadUrl = downloadUrl;
        this.fileSize = fileSize;
    }

    @Override
    public void run() {
        Activity activity = owner.activity;
        // The dialog is not shown while the activity is finishing, so nothing is attached to a
        // closing window.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Atualização disponível: v" + latestVersion)
                    .setMessage("Você tem a v" + currentVersion + ". Seus saves e configurações continuam.\n\n" + changelog)
                    .setPositiveButton("Atualizar", new UpdateDialogListener(owner, latestVersion, downloadUrl, fileSize))
                    .setNegativeButton("Depois", null)
                    .setNeutralButton("Pular esta", new DriverListClick(owner, latestVersion, 2))
                    .show();
        }
    }
}
