/*
 * Downloads the update APK on a background thread into an updates folder under the app's external
 * files directory, posting throttled progress to the UI thread. The total size comes from the
 * response's content length, or from the size passed in when that length is missing. A shared
 * cancel flag is checked after each read. Any failure or size mismatch becomes an error message,
 * which is handed with the file to a UI-thread callback when the download ends.
 */
package app;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsarex.port.LauncherActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class UpdateDownloadTask implements Runnable {
    public final UpdateChecker controller;
    public final String url;
    public final long expectedSize;
    public final ProgressBar progressBar;
    public final boolean[] cancel;
    public final TextView status;
    public final AlertDialog progress;

    public UpdateDownloadTask(UpdateChecker controller, String url, long expectedSize, boolean[] cancel, ProgressBar progressBar, TextView status, AlertDialog progress) {
        this.controller = controller;
        this.url = url;
        this.expectedSize = expectedSize;
        this.cancel = cancel;
        this.progressBar = progressBar;
        this.status = status;
        this.progress = progress;
    }

    @Override
    public void run() {
        LauncherActivity activity = controller.activity;
        java.io.File target = new java.io.File(activity.getExternalFilesDir(null), "updates");
        // The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
        // throws and the exception message becomes the error.
        target.mkdirs();
        java.io.File file = new java.io.File(target, "update.apk");
        String error = null;
        try {
            java.net.URLConnection conn = UpdateChecker.openConnection(url);
            conn.setRequestProperty("Accept", "application/octet-stream");
            long total = conn.getContentLengthLong();
            // An unknown length (-1) or a length of 0 falls back to expectedSize.
            if (total > 0) {
                total = conn.getContentLengthLong();
            } else {
                total = expectedSize;
            }
            long len;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[64 * 1024];
                long got = 0;
                long lastTick = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Cancellation is detected after a read and raised as an IOException, so the
                    // catch below turns it into the "cancelado" error.
                    if (cancel[0]) {
                        throw new java.io.IOException("cancelado");
                    }
                    out.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most once per 150 ms and skipped when no total is
                    // known.
                    if (now - lastTick > 150 && total > 0) {
                        activity.runOnUiThread(new ProgressUpdater(progressBar, got, total, status));
                        lastTick = now;
                    }
                }
                len = got;
            }
            // The size check applies only when an expected size was given: for example, expecting
            // 5,000,000 bytes and receiving 4,999,000 sets this error.
            if (expectedSize > 0 && len != expectedSize) {
                error = "o arquivo veio incompleto";
            }
        } catch (Exception e) {
            error = e.getMessage();
        }
        // Reached after both success and a caught exception, so the callback receives the file and
        // the error, which is null when nothing went wrong.
        activity.runOnUiThread(new UpdateDownloadCallback(controller, progress, cancel, error, file));
    }
}
