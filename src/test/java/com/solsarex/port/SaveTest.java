/*
 * Tests the launcher's save import and its "Save 100%" switch end to end under Robolectric,
 * reusing DriverTest's helpers to open the launcher, write files, build zips and answer the file
 * picker. importSave goes through the UI: the IMPORTAR SAVE button, the dialog's positive button,
 * the picked file, and then the result message. Each test lays out a save folder under the
 * external files directory, imports a file or toggles the switch, and then checks the folder's
 * bytes, the single stamped backup and the save info line. Random contents are seeded, so the same
 * call always produces the same bytes.
 */
package com.solsarex.port;

import static com.solsarex.port.DriverTest.messageAfter;
import static com.solsarex.port.DriverTest.open;
import static com.solsarex.port.DriverTest.pick;
import static com.solsarex.port.DriverTest.write;
import static com.solsarex.port.DriverTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.SaveManager;
import app.StfsBuilder;
import app.ToggleSwitch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SaveTest {
    /**
     * The title id given to StfsBuilder for packages that import without a title warning; the
     * other-title test uses 0x12345678 and gets one.
     */
    static final long NARUTO = 1313671272L;

    static byte[] bytes(int size, int seed) {
        // Seeded, so the two bytes(2048, 1) calls in a test write identical data.
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    static File saveDir(LauncherActivity a) {
        // The save folder is data/content/stormr.s, and its .name file sits beside it in
        // data/content.
        return new File(a.getExternalFilesDir(null), "data/content/stormr.s");
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    static String line(LauncherActivity a) {
        return a.saveInfoText.getText().toString();
    }

    static View find(View v, String text) {
        // Searches depth first and returns the first TextView whose text matches exactly, or null
        // if there is none.
        if (v instanceof TextView t && text.equals(t.getText().toString())) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** IMPORTAR SAVE, "Escolher arquivo", the picker returns f; the result dialog's message. */
    static String importSave(LauncherActivity a, File f) throws Exception {
        find(a.root, "IMPORTAR SAVE").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is "Escolher arquivo", which opens the picker that pick answers.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pick(a, f);
        return messageAfter(d);
    }

    static File picked(LauncherActivity a, String name, byte[] data) throws Exception {
        return write(new File(a.getCacheDir(), name), data);
    }

    /** The only stamped backup's copy of the save folder. */
    static File backup(LauncherActivity a) {
        // One folder per stamp; requiring exactly one also shows that one import makes one backup.
        File[] stamps = new File(a.getExternalFilesDir(null), "save-backups").listFiles();
        assertEquals(1, stamps.length);
        return new File(stamps[0], "stormr.s");
    }

    @Test public void importLooseSaveBacksUpThePreviousOne() throws Exception {
        LauncherActivity a = open();
        byte[] old = bytes(2048, 1), fresh = bytes(3072, 2);
        write(new File(saveDir(a), "STORMR.S"), old);
        // The name file holds UTF-16LE text, the same encoding the package test reads back.
        write(new File(a.getExternalFilesDir(null), "data/content/stormr.s.name"), "Meu".getBytes(StandardCharsets.UTF_16LE));
        // 3072 bytes is reported as 3 KB. Across these tests, sizes are whole KB rounded down:
        // 5000 bytes is 4 KB and 10000 bytes is 9 KB.
        assertEquals("Save importado: arquivo de save (3 KB).", importSave(a, picked(a, "slot.s", fresh)));
        // After the import, the folder holds only the new file.
        assertArrayEquals(new String[] {"STORMR.S"}, saveDir(a).list());
        assertArrayEquals(fresh, read(new File(saveDir(a), "STORMR.S")));
        assertArrayEquals(old, read(new File(backup(a), "STORMR.S")));
        // The name file is copied into the backup beside the folder copy.
        assertTrue(new File(backup(a).getParentFile(), "stormr.s.name").isFile());
        assertTrue(line(a), line(a).startsWith("Save: STORMR.S, 3 KB, de "));
    }

    @Test public void importZipHoldingTheSaveOrAPackage() throws Exception {
        LauncherActivity a = open();
        // header entries are never the save
        assertEquals("Save importado: do .zip (STORMR.S).", importSave(a, zip(new File(a.getCacheDir(), "s.zip"),
                "Headers/STORMR.S", "cabecalho", "pasta/STORMR.S", "salvo")));
        assertEquals("salvo", Files.readString(new File(saveDir(a), "STORMR.S").toPath()));
        // The third argument marks the file as contiguous (true) or chained (false), as the next
        // test's name pairs them.
        byte[] pkg = new StfsBuilder(NARUTO, "Meu save").add("STORMR.S", "do pacote".getBytes(), true).build();
        // an entry that is no package is passed over
        File z = zip(new File(a.getCacheDir(), "p.zip"), "leia.txt", "não é save", "SAVE0001", pkg);
        assertEquals("Save importado: pacote do Xbox 360 \"Meu save\", 1 arquivo.", importSave(a, z));
        assertEquals("do pacote", Files.readString(new File(saveDir(a), "STORMR.S").toPath()));
    }

    @Test public void importPackageExtractsFoldersContiguousAndChainedFiles() throws Exception {
        LauncherActivity a = open();
        byte[] save = bytes(5000, 3), chained = bytes(9000, 4);
        byte[] pkg = new StfsBuilder(NARUTO, "Naruto").add("STORMR.S", save, true)
                .add("cfg/sub/chain.bin", chained, false).build();
        assertEquals("Save importado: pacote do Xbox 360 \"Naruto\", 2 arquivos.", importSave(a, picked(a, "SAVE", pkg)));
        assertArrayEquals(save, read(new File(saveDir(a), "STORMR.S")));
        assertArrayEquals(chained, read(new File(saveDir(a), "cfg/sub/chain.bin")));
        // The path is the folder path plus ".name", and it holds the package's display name.
        assertEquals("Naruto", new String(read(new File(saveDir(a).getPath() + ".name")), StandardCharsets.UTF_16LE));
        // nothing to back up
        assertFalse(new File(a.getExternalFilesDir(null), "save-backups").exists());
        assertTrue(line(a), line(a).startsWith("Save: STORMR.S, 4 KB, de "));
    }

    @Test public void otherTitleAndVeryDifferentSizeAreWarnedAndImported() throws Exception {
        LauncherActivity a = open();
        write(new File(saveDir(a), "STORMR.S"), bytes(2048, 1));
        byte[] save = bytes(10000, 5);
        // With an empty display name, the message has no quoted name.
        byte[] pkg = new StfsBuilder(0x12345678L, "").add("STORMR.S", save, true).build();
        // The other title is printed in hex, and a size of 9 KB against the current 2 KB counts as
        // very different.
        assertEquals("Save importado: pacote do Xbox 360, 1 arquivo.\n\n"
                + "Atenção: o pacote é do título 12345678, não do Naruto Storm (4E4D0868).\n"
                + "Atenção: o tamanho (9 KB) é bem diferente do save atual (2 KB).", importSave(a, picked(a, "SAVE", pkg)));
        assertArrayEquals(save, read(new File(saveDir(a), "STORMR.S")));
    }

    @Test public void emptyFileAndTruncatedPackageLeaveTheSaveUntouched() throws Exception {
        LauncherActivity a = open();
        byte[] old = bytes(2048, 1);
        write(new File(saveDir(a), "STORMR.S"), old);
        byte[] pkg = new StfsBuilder(NARUTO, "").add("STORMR.S", bytes(5000, 6), true).build();
        // the file's second block cut off
        assertEquals("Não deu para importar o save: o pacote está incompleto",
                importSave(a, picked(a, "SAVE", Arrays.copyOf(pkg, pkg.length - 4000))));
        assertEquals("Não deu para importar o save: o arquivo está vazio", importSave(a, picked(a, "vazio.s", new byte[0])));
        // Neither failure changed the folder or created a backup.
        assertArrayEquals(new String[] {"STORMR.S"}, saveDir(a).list());
        assertArrayEquals(old, read(new File(saveDir(a), "STORMR.S")));
        assertFalse(new File(a.getExternalFilesDir(null), "save-backups").exists());
    }

    static ToggleSwitch save100Switch(LauncherActivity a) {
        // The switch is the second child of the row that holds the "Save 100%" label.
        return (ToggleSwitch) ((LinearLayout) find(a.root, "Save 100%").getParent()).getChildAt(1);
    }

    static String tap(ToggleSwitch s) throws Exception {
        // The latest dialog is saved first so the result dialog can be told apart from earlier
        // ones.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long t = SystemClock.uptimeMillis();
        // Sends only an ACTION_UP at (10, 10), with no down event before it.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        return messageAfter(before);
    }

    @Test public void save100SwitchInstallsTheBundledSaveAndOffBringsThePreviousBack() throws Exception {
        LauncherActivity a = open();
        byte[] old = bytes(2048, 1);
        write(new File(saveDir(a), "STORMR.S"), old);
        ToggleSwitch s = save100Switch(a);
        assertFalse(s.on);
        assertEquals("Save 100% ligado. Seu save anterior ficou guardado e volta quando você desligar.", tap(s));
        byte[] bundled;
        // The bundled asset the switch is expected to install.
        try (java.io.InputStream in = a.getAssets().open("save100/connections/STORMR.S")) {
            bundled = in.readAllBytes();
        }
        assertArrayEquals(bundled, read(new File(saveDir(a), "STORMR.S")));
        // While 100% is on, the previous save waits in the backup.
        assertArrayEquals(old, read(new File(backup(a), "STORMR.S")));
        assertTrue(s.on);
        assertTrue(line(a), line(a).endsWith(" (save 100%)"));
        assertEquals("Save 100% desligado. Seu save anterior voltou.", tap(s));
        assertArrayEquals(old, read(new File(saveDir(a), "STORMR.S")));
        assertFalse(s.on);
        // Switching off restores the old 2 KB save and drops the 100% mark from the info line.
        assertTrue(line(a), line(a).startsWith("Save: STORMR.S, 2 KB, de ") && !line(a).contains("100%"));
    }

    @Test public void failingSave100SwitchMovesBackAndSaysWhy() throws Exception {
        LauncherActivity a = open();
        // the save folder's parent is a plain file, so the folder can't be made
        write(new File(a.getExternalFilesDir(null), "data/content"), new byte[1]);
        ToggleSwitch s = save100Switch(a);
        // The message ends with the folder path the switch could not create.
        assertEquals("Não deu para ligar o save 100%: não deu para criar " + saveDir(a), tap(s));
        assertFalse(s.on);
        // After the failure there is no active marker file, and the info line reports that there
        // is no save.
        assertFalse(SaveManager.getActiveMarkerFile(a).exists());
        assertEquals("Save: nenhum ainda (o jogo cria um na primeira partida).", line(a));
    }
}
