/*
 * Runs the launcher's update flow against a local HttpServer on a free loopback port, which serves
 * a release JSON and an APK; the API URL is set through the "naruto" preferences. Before opening
 * LauncherActivity, a test can change tag or declaredSize to control what the release reports, and
 * checks counts the requests. Background threads and the main looper are kept in step by await,
 * join and click. Installing and log sharing are checked through the started intents and through
 * reads from the content provider.
 */
package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.SaveManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update check, download and install against a loopback release server; sharing the log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class UpdateTest {
    /**
     * Markdown notes with CRLF, a callout marker, bold text, a link and inline code; the offer
     * test expects them as plain text.
     */
    static final String BODY = "## Novidades\r\n\r\n> [!IMPORTANT]\n> **Leia** o [guia](http://127.0.0.1/g)\n\n\n- `fps` mais alto";
    static final Uri APK_URI = Uri.parse("content://com.solsarex.storm4.logs/update.apk");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * 300,000 bytes, which the progress line shows as 0.3 MB.
     */
    final byte[] apk = new byte[300_000];
    final AtomicInteger checks = new AtomicInteger();
    HttpServer server;
    /**
     * The handler reads tag and declaredSize on each request, so a change before the next check
     * takes effect.
     */
    String tag = "v1.2.0";
    long declaredSize = apk.length;

    @Before
    public void startServer() throws Exception {
        new Random(8).nextBytes(apk);
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/releases/latest", ex -> {
            checks.incrementAndGet();
            byte[] json;
            try {
                // The notes.txt asset comes first and must be passed over. Only storm4.apk carries
                // declaredSize and the APK link.
                json = new JSONObject().put("tag_name", tag).put("body", BODY).put("assets", new JSONArray()
                        .put(new JSONObject().put("name", "notes.txt").put("size", 3).put("browser_download_url", base + "/x"))
                        .put(new JSONObject().put("name", "storm4.apk").put("size", declaredSize)
                                .put("browser_download_url", base + "/update.apk"))).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            send(ex, json);
        });
        server.createContext("/update.apk", ex -> send(ex, apk));
        server.start();
        // Robolectric keeps this flag from an earlier test.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        prefs(base + "/releases/latest");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void send(com.sun.net.httpserver.HttpExchange ex, byte[] data) throws java.io.IOException {
        // The length is sent up front, so the body must be exactly data.length bytes.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    void prefs(String url) {
        app.getSharedPreferences("naruto", 0).edit().putString("update_api_url", url).commit();
    }

    /** Runs posted work and sleeps until the condition holds, at most 10 s. */
    static <T> T await(Callable<T> cond) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = cond.call();
            // Any value that is not null and not false ends the wait, so a condition can return
            // the object it found.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits for the background threads with this name to end, then runs what they posted. */
    static void join(String name) throws Exception {
        // Joins each live thread with that name, up to 10 s each. If none is found, it only runs
        // the posted work.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialog buttons run their listener through the main looper. */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog offer() throws Exception {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a dialog whose title starts with "Atualização" counts as the offer.
            return d != null && String.valueOf(shadowOf(d).getTitle()).startsWith("Atualização") ? d : null;
        });
    }

    /** Clicks "Atualizar", checks the progress shown, and returns the dialog that follows the download. */
    static AlertDialog download(AlertDialog offer) throws Exception {
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // A fast download may already be over: find the progress dialog among those shown.
        AlertDialog progress = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> "Baixando a v1.2.0".equals(String.valueOf(shadowOf(d).getTitle()))).findFirst().get();
        // Returns once the progress dialog has closed at the end of the download.
        await(() -> !progress.isShowing());
        View content = shadowOf(progress).getView();
        ProgressBar bar = (ProgressBar) ((android.view.ViewGroup) content).getChildAt(0);
        TextView status = (TextView) ((android.view.ViewGroup) content).getChildAt(1);
        assertTrue(bar.getProgress() > 0);
        // For example, "0.3 de 0.3 MB": one decimal for the bytes so far and the total 0.3.
        assertTrue(status.getText().toString(), status.getText().toString().matches("0\\.\\d de 0\\.3 MB"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads through the provider. The stream is left open: closing a ParcelFileDescriptor under
     * Robolectric on Java 17 needs --add-opens java.base/java.io=ALL-UNNAMED, which surefire lacks.
     */
    static byte[] read(ContentResolver cr, Uri uri) throws Exception {
        return SaveManager.readAllBytes(cr.openInputStream(uri));
    }

    File updateApk() {
        return new File(app.getExternalFilesDir(null), "updates/update.apk");
    }

    @Test
    public void newerReleaseIsOfferedOnceAndInstalledThroughLogProvider() throws Exception {
        // With the permission granted, a finished download goes straight to the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        AlertDialog offer = offer();
        // Expected message: the markdown marks are gone, CRLF becomes a newline, and the triple
        // blank line collapses to one blank line.
        assertEquals("Você tem a v1.1.11. Seus saves e configurações continuam.\n\nNovidades\n\nLeia o guia\n\n- fps mais alto",
                String.valueOf(shadowOf(offer).getMessage()));
        // Pausing and resuming neither sends another request nor shows a second offer.
        c.pause().resume();
        join("update check");
        assertEquals(1, checks.get());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        download(offer);
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(updateApk().toPath()));
        // The APK is handed over as a readable content URI with the package archive type.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_URI, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver cr = a.getContentResolver();
        // The provider reports the APK's file name and its exact size.
        try (Cursor cursor = cr.query(APK_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(apk, read(cr, APK_URI));
        assertEquals("application/vnd.android.package-archive", cr.getType(APK_URI));
    }

    @Test
    public void withoutInstallPermissionAsksAndInstallsThePendingApkOnReturn() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        // Without permission, the dialog after the download asks for it, and the APK waits as
        // pending.
        AlertDialog ask = download(offer());
        assertEquals("Permitir a instalação", String.valueOf(shadowOf(ask).getTitle()));
        assertEquals(updateApk(), a.updateChecker.pendingApk);
        click(ask, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.solsarex.storm4"), settings.getData());

        // Coming back with the permission granted installs the pending APK once.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        // Once the permission is granted, the resume installs the APK and clears the pending
        // entry, so it happens only once.
        assertNull(a.updateChecker.pendingApk);
        assertEquals(APK_URI, shadowOf(a).getNextStartedActivity().getData());

        // "Agora não" drops the pending APK: coming back installs nothing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Asking again without permission brings up the same dialog, which the negative button
        // dismisses.
        a.updateChecker.installApk(updateApk());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(a.updateChecker.pendingApk);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void skippedSameOlderOrUnreachableReleaseOffersNothing() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The neutral button skips the version, which is stored without its leading "v".
        click(offer(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("1.2.0", app.getSharedPreferences("naruto", 0).getString("update_skip_version", null));
        // In turn: the skipped version, the same version, an older one, and an unreachable server.
        // None of these may show a new dialog, and "down" records no request.
        for (String t : new String[]{"v1.2.0", "v1.1.11", "v1.1.9", "down"}) {
            if (t.equals("down")) server.stop(0); else tag = t;
            int before = checks.get();
            Robolectric.buildActivity(LauncherActivity.class).setup();
            join("update check");
            assertEquals(t, t.equals("down") ? before : before + 1, checks.get());
            // The one dialog shown is the offer from before the loop.
            assertEquals(t, 1, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void downloadOfTheWrongSizeShowsTheError() throws Exception {
        // The announced size is 1000 bytes larger than what the server sends, so the download
        // comes up short.
        declaredSize = apk.length + 1000;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(offer(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog error = await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for a visible dialog that has a message, which is the error rather than the
            // progress dialog.
            return d.isShowing() && shadowOf(d).getMessage() != null ? d : null;
        });
        assertEquals("Não deu para baixar a atualização: o arquivo veio incompleto", String.valueOf(shadowOf(error).getMessage()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logButtonSharesExitReasonsThroughLogProviderOrSaysThereIsNone() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Joins the "exit reasons" thread so that its file exists before LOG is pressed.
        join("exit reasons");
        View log = findText(a.root, "LOG");
        log.performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Uri.parse("content://com.solsarex.storm4.logs/exit_reasons.txt"), stream);
        assertEquals("text/plain", a.getContentResolver().getType(stream));
        String text = new String(read(a.getContentResolver(), stream), StandardCharsets.UTF_8);
        // The shared text starts with the first exit reason and includes the app's version line.
        assertTrue(text, text.startsWith("reason: 1 = exit()") && text.contains("\napp 1.1.11\n"));

        // Once the file is deleted, LOG starts nothing and shows a note instead.
        assertTrue(new File(a.getExternalFilesDir(null), "exit_reasons.txt").delete());
        log.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Ainda não há log para compartilhar.", a.noteText.getText().toString());
    }

    static View findText(View v, String text) {
        // Uses contentEquals, so any CharSequence text is compared by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
