/*
 * Runnable that ends an update download: the dialog is dismissed first on every path, then the
 * outcome chooses between nothing, an error dialog or installation.
 */
package app;

import android.app.AlertDialog;

import java.io.File;

/** Fecha o dialogo do download e abre o instalador, ou mostra o erro. */
public final class UpdateDownloadCallback implements Runnable {
    public final UpdateChecker owner;

    public final AlertDialog dialog;

    /**
     * A one-element array, so whoever shares it can change the flag after construction; it is read
     * only when run executes.
     */
    public final boolean[] failed;

    public final String errorMessage;

    public final File apkFile;

    public UpdateDownloadCallback(UpdateChecker owner, AlertDialog dialog, boolean[] failed, String errorMessage, File apkFile) {
        this.owner = owner;
        this.dialog = dialog;
        this.failed = failed;
        this.errorMessage = errorMessage;
        this.apkFile = apkFile;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        // A set flag ends quietly after dismissal; otherwise a non-null errorMessage takes
        // precedence over installing.
        if (failed[0]) {
            return;
        }
        if (errorMessage != null) {
            new AlertDialog.Builder(owner.activity).setMessage("Não deu para baixar a atualização: " + errorMessage)
                    .setPositiveButton("OK", null).show();
        } else {
            owner.installApk(apkFile);
        }
    }
}
