/*
 * Checks a release endpoint for a newer build and drives its installation. run parses the latest
 * release JSON, compares its tag with the installed versionName through isNewerVersion, and hands
 * the first .apk asset with cleaned release notes to UpdateDialogRunnable on the UI thread.
 * installApk is the last step: it either asks for install permission, keeping the file in
 * pendingApk, or opens the system installer.
 */
package app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checa a versao mais nova do port no GitHub e, se houver, oferece baixar o APK.
 */
public final class UpdateChecker implements Runnable {

    public final LauncherActivity activity;
    public final String apiUrl;
    public final SharedPreferences prefs;
    /**
     * Holds the APK that installApk could not install because install permission was missing.
     */
    public File pendingApk;
    /**
     * Set at the start of every run, whether the check then succeeds or not.
     */
    public boolean checked;

    public UpdateChecker(LauncherActivity activity, String apiUrl) {
        this.activity = activity;
        this.apiUrl = apiUrl;
        this.prefs = activity.getSharedPreferences("naruto", Context.MODE_PRIVATE);
    }

    /**
     * Runs off the UI thread: reads the latest release and, when it is newer than this app and not
     * the version the user skipped, offers its APK through UpdateDialogRunnable. Failures are only
     * logged.
     */
    @Override
    public void run() {
        checked = true;
        try {
            HttpURLConnection conn = openConnection(apiUrl);
            JSONObject release;
            try (java.io.InputStream in = conn.getInputStream()) {
                release = new JSONObject(new String(SaveManager.readAllBytes(in), StandardCharsets.UTF_8));
            }
            // Tags such as "v1.4.0" become "1.4.0" so they compare with versionName and the stored
            // skip version.
            String tag = release.getString("tag_name").replaceFirst("^v", "");
            String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // A tag stored as update_skip_version is not offered, even when newer.
            if (tag.equals(prefs.getString("update_skip_version", "")) || !isNewerVersion(tag, current)) return;
            JSONArray assets = release.getJSONArray("assets");
            // Only the first .apk asset is offered; with none the check ends silently.
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                if (asset.getString("name").endsWith(".apk")) {
                    activity.runOnUiThread(new UpdateDialogRunnable(this, tag, current,
                            stripMarkdown(release.optString("body", "")), asset.getString("browser_download_url"),
                            asset.getLong("size")));
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure, whether network, JSON or package lookup, is logged as a warning and no
            // dialog appears.
            Log.w("naruto", "update check: " + e);
        }
    }

    /** "1.0.0-beta-2" vs "1.0.0-beta-1": compara os números do core. */
    public static boolean isNewerVersion(String remote, String local) {
        // Only the part before the first hyphen is compared, field by field as numbers, with
        // missing fields as 0 and non-digits dropped: "1.2.10" beats "1.2.9", "1.2" equals
        // "1.2.0", and "1.0.0-beta-2" is not newer than "1.0.0-beta-1".
        String[] r = remote.split("-")[0].split("\\.");
        String[] l = local.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int rv = 0;
            int lv = 0;
            if (i < r.length) {
                try { rv = Integer.parseInt(r[i].replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) { }
            }
            if (i < l.length) {
                try { lv = Integer.parseInt(l[i].replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) { }
            }
            if (rv != lv) {
                return rv > lv;
            }
        }
        return false;
    }

    /**
     * Timeouts of 8 s to connect and 15 s to read bound how long a stalled network can hold the
     * check; the Accept header asks for GitHub's JSON media type.
     */
    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", "naruto-port-updater");
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /** Tira marcacoes de markdown para mostrar o body da release em texto limpo. */
    public static String stripMarkdown(String body) {
        // Removes callout lines, heading marks, quote marks, bold markers, backticks and pipes,
        // turns links into their text and squeezes blank-line runs; e.g. "## Fixes" then ">
        // **Faster** [notes](x)" becomes "Fixes" then "Faster notes".
        String s = body.replace("\r", "");
        s = s.replaceAll("(?m)^>\\s*\\[!\\w+\\]\\s*$", "");   // "> [!IMPORTANT]"
        s = s.replaceAll("(?m)^#+\\s*", "");                  // titulos
        s = s.replaceAll("(?m)^>\\s?", "");                   // citacoes
        s = s.replaceAll("\\*\\*|`|\\|", "");                 // negrito, codigo, tabelas
        s = s.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1"); // links
        s = s.replaceAll("\n{3,}", "\n\n").trim();
        if (s.length() > 900) {
            s = s.substring(0, 900) + "…";
        }
        return s;
    }

    public final void installApk(File apk) {
        // Without permission to install packages the APK is kept in pendingApk and a two-button
        // dialog explains the step instead of installing.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            pendingApk = apk;
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir a instalação")
                    .setMessage("Para instalar a atualização, o Android pede para permitir que este app instale apps. "
                            + "Ative a opção na próxima tela e volte.")
                    .setPositiveButton("Abrir", new UnknownSourcesClick(this, 0))
                    .setNegativeButton("Agora não", new UnknownSourcesClick(this, 1))
                    .show();
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The installer gets a fixed content URI naming update.apk under this package's .logs
        // authority; the read grant lets it open that URI and NEW_TASK starts it in its own task.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".logs/update.apk");
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(install);
        } catch (Exception e) {
            new AlertDialog.Builder(activity).setMessage("Não deu para abrir o instalador: " + e.getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }
}
