/*
 * Robolectric tests of the launcher's GPU driver chooser, covering listing installed drivers,
 * choosing one, importing a zip through the document picker, and removing drivers. The helpers
 * build driver folders directly under SaveManager's drivers directory, each holding a meta.json
 * and optionally a library file. They open the chooser by clicking the driver button and read the
 * outcome back from three places: the "gpu_driver" preference, the button label and the gpu_driver
 * line of config.txt. Import results arrive from background jobs as dialogs, so messageAfter
 * drives the main looper until a new one shows. Each test starts from a fresh activity built by
 * open().
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import app.SaveManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DriverTest {
    /**
     * The chooser's first item and its import item; tests compare the whole joined item list
     * against them, so these must match the launcher's labels character for character.
     */
    static final String SYSTEM = "Sistema (padrão do celular)", IMPORT = "+ Importar driver (.zip do AdrenoTools)";

    /**
     * The launcher's preferences file; tests seed it before open() and read the chosen driver back
     * from it.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
    }

    /** The launcher, its update check pointed at a closed loopback port. */
    static LauncherActivity open() {
        // commit() rather than apply() so the URL is on disk before setup() runs the activity's
        // update check; loopback port 1 refuses the connection at once, so no test touches the
        // network.
        prefs().edit().putString("update_api_url", "http://127.0.0.1:1/").commit();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static File write(File f, byte[] data) throws Exception {
        // Creates missing parents so callers can write nested paths such as a driver folder's
        // meta.json in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** Delivers f as the document the picker the activity just started returned. */
    static void pick(LauncherActivity a, File f) {
        // Idling first lets a click handler posted to the main looper actually start the picker
        // before its request is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The reply reuses the request's intent so the shadow matches it to that pending
        // startActivityForResult call and its request code.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Runs the main looper until a dialog other than before shows (the background jobs post theirs). */
    static String messageAfter(AlertDialog before) throws Exception {
        // Up to 200 rounds with a 50 ms sleep, roughly 10 s of real time for the background
        // thread; each round drains the main looper so the dialog it posted gets shown.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Comparing with before skips the chooser, which is still the latest dialog until the
            // job's result appears.
            if (d != null && d != before) return shadowOf(d).getMessage().toString();
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Builds one installed driver; a null lib leaves out the library file, which makes the chooser
     * skip that folder. The library bytes are only an ELF magic header.
     */
    static void installed(LauncherActivity a, String folder, String meta, String lib) throws Exception {
        File dir = new File(SaveManager.getDriversDir(a), folder);
        write(new File(dir, "meta.json"), meta.getBytes(StandardCharsets.UTF_8));
        if (lib != null) write(new File(dir, lib), new byte[] {0x7F, 'E', 'L', 'F'});
    }

    static AlertDialog chooser(LauncherActivity a) {
        // The chooser is taken as the latest dialog, so nothing else may open a dialog between the
        // click and this read.
        a.gpuDriverButton.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String items(AlertDialog d) {
        // Joining with "|" lets one assertEquals check both the labels and their order.
        return String.join("|", shadowOf(d).getItems());
    }

    static String label(LauncherActivity a) {
        return a.gpuDriverButton.getText().toString();
    }

    static String configLine(LauncherActivity a) throws Exception {
        // Regenerates config.txt first, then returns its first gpu_driver= line, or null when
        // there is none.
        a.writeConfigFile();
        for (String l : Files.readAllLines(new File(a.getExternalFilesDir(null), "config.txt").toPath()))
            if (l.startsWith("gpu_driver=")) return l;
        return null;
    }

    /** A zip of name, content pairs (text or bytes). */
    static File zip(File f, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the zip's central directory has been written
        // into the buffer.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                z.write(data instanceof String t ? t.getBytes(StandardCharsets.UTF_8) : (byte[]) data);
            }
        }
        return write(f, bytes.toByteArray());
    }

    @Test public void chooserListsDriversAndTheChosenOneReachesTheConfig() throws Exception {
        LauncherActivity a = open();
        // Labels are the name, then the version when meta.json has one, then the library in
        // parentheses, so A-1 shows as "A 1 (a.so)" and B as "B (b.so)".
        installed(a, "A-1", "{\"name\":\"A\",\"driverVersion\":\"1\",\"libraryName\":\"a.so\"}", "a.so");
        installed(a, "B", "{\"name\":\"B\",\"libraryName\":\"b.so\"}", "b.so");
        // no library file: not a driver, left out of the list and its positions
        installed(a, "C", "{\"name\":\"C\",\"libraryName\":\"c.so\"}", null);
        AlertDialog d = chooser(a);
        assertEquals(SYSTEM + "|A 1 (a.so)|B (b.so)|" + IMPORT + "|Remover um driver", items(d));
        // Index 2 is B because index 0 is the system entry; the preference stores the folder name,
        // while config.txt gets the absolute path of folder/library.
        shadowOf(d).clickOnItem(2);
        assertEquals("B", prefs().getString("gpu_driver", null));
        assertEquals("DRIVER: B", label(a));
        assertEquals("gpu_driver=" + new File(SaveManager.getDriversDir(a), "B/b.so").getAbsolutePath(), configLine(a));
        // Choosing the system entry writes an empty gpu_driver value and restores the SISTEMA
        // label.
        shadowOf(chooser(a)).clickOnItem(0);
        assertEquals("DRIVER: SISTEMA", label(a));
        assertEquals("gpu_driver=", configLine(a));
    }

    @Test public void importInstallsTheZipAndMakesItActive() throws Exception {
        LauncherActivity a = open();
        AlertDialog d = chooser(a);
        // With no drivers installed the list holds only the system and import entries, so import
        // is index 1 and there is no remove entry.
        assertEquals(SYSTEM + "|" + IMPORT, items(d));
        shadowOf(d).clickOnItem(1);
        pick(a, zip(new File(a.getCacheDir(), "turnip.zip"), "turnip/meta.json",
                "{\"name\":\"Turnip\",\"description\":\"Mesa para Adreno\",\"driverVersion\":\"v24.1\","
                        + "\"libraryName\":\"libvulkan_freedreno.so\"}", "turnip/libvulkan_freedreno.so", "ELF"));
        // The message is "Driver instalado: ", the name and version, a blank line, then the
        // description from meta.json.
        assertEquals("Driver instalado: Turnip v24.1\n\nMesa para Adreno", messageAfter(d));
        // the zip's folder is flattened; the staging folder is gone
        File drivers = SaveManager.getDriversDir(a);
        // The folder is named name-version, and only it remains in the drivers directory.
        assertArrayEquals(new String[] {"Turnip-v24.1"}, drivers.list());
        assertEquals("ELF", Files.readString(new File(drivers, "Turnip-v24.1/libvulkan_freedreno.so").toPath()));
        assertEquals("Turnip-v24.1", prefs().getString("gpu_driver", null));
        assertEquals("DRIVER: Turnip v24.1", label(a));
    }

    /**
     * The zip's meta.json names x.so but the zip has no such file, so the import is rejected.
     */
    @Test public void zipThatIsNoDriverGivesErrorAndInstallsNothing() throws Exception {
        LauncherActivity a = open();
        installed(a, "B", "{\"name\":\"B\",\"libraryName\":\"b.so\"}", "b.so");
        a.setGpuDriver("B");
        AlertDialog d = chooser(a);
        // Index 2 is import here, because the installed driver B takes index 1.
        shadowOf(d).clickOnItem(2);
        pick(a, zip(new File(a.getCacheDir(), "x.zip"), "meta.json", "{\"name\":\"X\",\"libraryName\":\"x.so\"}",
                "leia.txt", "oi"));
        assertEquals("Não deu para instalar o driver: o .zip não é um driver do AdrenoTools (falta o meta.json ou o .so)",
                messageAfter(d));
        // The earlier driver and the active choice survive the failed import.
        assertArrayEquals(new String[] {"B"}, SaveManager.getDriversDir(a).list());
        assertEquals("DRIVER: B", label(a));
    }

    @Test public void removeDeletesTheDriverAndTheActiveOneFallsBackToSystem() throws Exception {
        LauncherActivity a = open();
        installed(a, "A-1", "{\"name\":\"A\",\"driverVersion\":\"1\",\"libraryName\":\"a.so\"}", "a.so");
        installed(a, "B", "{\"name\":\"B\",\"libraryName\":\"b.so\"}", "b.so");
        // Makes A active; index 4 is then the remove entry (system, A, B, import, remove).
        shadowOf(chooser(a)).clickOnItem(1);
        shadowOf(chooser(a)).clickOnItem(4);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        // The remove list leaves out the system entry and the library names.
        assertEquals("A 1|B", items(remove));
        // Removes B, which is not active, so A stays selected.
        shadowOf(remove).clickOnItem(1);
        File drivers = SaveManager.getDriversDir(a);
        assertArrayEquals(new String[] {"A-1"}, drivers.list());
        assertEquals("DRIVER: A 1", label(a));
        // With one driver left the remove entry moves up to index 3; removing the active A clears
        // the preference to an empty string and returns the label to SISTEMA.
        shadowOf(chooser(a)).clickOnItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertArrayEquals(new String[0], drivers.list());
        assertEquals("", prefs().getString("gpu_driver", null));
        assertEquals("DRIVER: SISTEMA", label(a));
    }
}
