/*
 * Handles clicks on the launcher's buttons. The actionId fixed at construction chooses the action:
 * starting the game, asking for storage access, showing the bundled licenses.txt in a scrolling
 * dialog, sharing the log, or opening one of two web pages. Every action works through the
 * LauncherActivity passed in, using its prefs, its play button and its dialog, storage and sharing
 * helpers.
 */
package app;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarex.port.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Trata os cliques dos botões do launcher; actionId escolhe a ação. */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * The values map as follows: 0 plays, 1 asks for storage access, 2 shows the licenses dialog,
     * 3 shares the log, 4 opens the first web page, and any other value opens the second web page.
     */
    public final int actionId;
    public final LauncherActivity activity;

    public ActionClickListener(LauncherActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                // The game starts only when all-files access is granted and the stored game
                // directory reports version 1; every other outcome falls through to
                // requestStorageAccess below.
                if (Environment.isExternalStorageManager()) {
                    if (LauncherActivity.getGameDirectoryVersion(activity.prefs.getString("gameDirectory", null)) == 1) {
                        if (activity.isUnsupportedDevice()) {
                            activity.showUnsupportedDialog();
                            return;
                        } else {
                            // Disabling the button first stops further taps from reaching this
                            // handler while StartupTask runs.
                            activity.playButton.setEnabled(false);
                            new StartupTask(activity, 2).run();
                            return;
                        }
                    }
                }
                activity.requestStorageAccess();
                return;
            case 1:
                activity.requestStorageAccess();
                return;
            case 2:
                // The text starts empty, so a failure to open or read the asset shows an empty
                // dialog instead of an error.
                String text = "";
                try {
                    InputStream in = activity.getAssets().open("licenses.txt");
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[16384];
                        // Collects the asset in 16 KB chunks until read returns -1 and decodes
                        // UTF-8 only once at the end, so a character split across a chunk boundary
                        // stays intact.
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                        in.close();
                    } catch (Throwable error) {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                } catch (IOException e) {
                    text = "";
                }
                TextView textView = new TextView(activity);
                textView.setText(text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
                textView.setTextColor(Palette2.scaleAlpha(Palette2.highlightColor, 0.87f));
                textView.setTypeface(Typeface.MONOSPACE);
                textView.setPadding(activity.dp(16.0f), activity.dp(8.0f), activity.dp(16.0f), activity.dp(8.0f));
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(textView);
                activity.createDialogBuilder().setTitle("Licenças de código aberto").setView(scrollView).setPositiveButton("Fechar", null).show();
                return;
            case 3:
                activity.shareLog(false);
                return;
            case 4:
                // startActivity throws ActivityNotFoundException, a RuntimeException, when no app
                // can open the link; that case shows a short toast.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@ExampleChannel")));
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "Não consegui abrir o YouTube", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleGroup")));
                    return;
                } catch (Exception e2) {
                    Log.w("naruto", "group: " + e2);
                    return;
                }
        }
    }
}
