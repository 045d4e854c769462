/*
 * Handles a click in the update dialog by building a progress dialog with a horizontal bar and a
 * status line, then starting a background thread that downloads the update. A one-element boolean
 * array goes both to the Cancelar button's listener and to the download task, so the two can share
 * the cancel state while the download runs.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final UpdateChecker controller;
    public final String version;
    public final String url;
    public final long expectedSize;

    public UpdateDialogListener(UpdateChecker controller, String version, String url, long expectedSize) {
        this.controller = controller;
        this.version = version;
        this.url = url;
        this.expectedSize = expectedSize;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context activity = controller.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout content = new android.widget.LinearLayout(activity);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so at density 2.0 the sides get 40 px and the top gets 20 px.
        int pad = Math.round(20 * density);
        content.setPadding(pad, pad / 2, pad, 0);
        android.widget.ProgressBar bar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Any progress shown on this bar has to be scaled to the range 0 to 1000.
        bar.setMax(1000);
        android.widget.TextView status = new android.widget.TextView(activity);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        status.setText("Baixando…");
        content.addView(bar);
        content.addView(status);
        // Shared flag: set by the cancel button, polled by the download thread
        final boolean[] cancel = new boolean[]{false};
        android.app.AlertDialog progress = new android.app.AlertDialog.Builder(activity)
                .setTitle("Baixando a v" + version)
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("Cancelar", new DriverDialogClick(2, cancel))
                .show();
        // The download runs off the UI thread, and the dialog, bar and status views are handed to
        // the task for later updates.
        new Thread(new UpdateDownloadTask(controller, url, expectedSize, cancel, bar, status, progress), "update download").start();
    }
}
