/*
 * Robolectric tests of the launcher screen as a whole, reusing DriverTest's open, prefs and write
 * helpers. The helpers search the view tree by type or exact text and send taps straight to views.
 * Tests check that stored preferences come back as chooser positions, switch states and theme, and
 * that each tap stores a value and shows its explanation. Others cover the game chooser rebuilding
 * the screen, the licence and link buttons, and the play flow in its required order: all-files
 * access, then a game folder, then an arm64 check, then config.txt, the fade and the game
 * activity. Several tests change external storage, app ops or the reported ABIs before the
 * activity is built, because the launcher reads them while it runs.
 */
package com.solsarex.port;

import static com.solsarex.port.DriverTest.open;
import static com.solsarex.port.DriverTest.prefs;
import static com.solsarex.port.DriverTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AnimatedView;
import app.Palette2;
import app.SaveManager;
import app.TitleView;
import app.ToggleSwitch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LauncherActivityTest {

    static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        // Depth-first pre-order, so list order matches layout order; tests rely on that, for
        // instance index 0 being the game chooser.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    static TextView button(LauncherActivity a, String text) {
        // Returns the first TextView whose whole text matches exactly; otherwise fails with an
        // AssertionError carrying the text.
        for (TextView t : find(a.root, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError(text);
    }

    static void tap(View v, float x) {
        long now = SystemClock.uptimeMillis();
        // Sends only an ACTION_UP at x and the vertical centre, with no ACTION_DOWN before it.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    /** Robolectric has no external storage volume until one is added, and the all-files check reads it. */
    static LauncherActivity launcher() {
        // The volume must exist before open() builds the activity, because the launcher's
        // all-files check reads it.
        ShadowEnvironment.addExternalDir("sdcard");
        return open();
    }

    /** A game folder holding default.xex (Robolectric's app ops allow all-files access by default). */
    static File gameReady() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Games/Storm");
        // default.xex is the file the folder check looks for; the four bytes are only placeholder
        // content.
        write(new File(dir, "default.xex"), new byte[] {'X', 'E', 'X', '2'});
        return dir;
    }

    @Test
    public void opensWithStoredChoicesThemeAndStartupLog() throws Exception {
        // Seeded before open(): menu_game_v2=1 should give theme 1 and the Revolution title,
        // menu_fps=0 should put chooser 6 at 0, and menu_upscaling=1 should put chooser 9 at 1.
        prefs().edit().putInt("menu_fps", 0).putInt("menu_upscaling", 1).putBoolean("menu_stats", true)
                .putInt("menu_game_v2", 1).commit();
        LauncherActivity a = open();
        assertEquals(1, Palette2.theme);
        assertEquals("Storm Revolution", find(a.root, TitleView.class, new ArrayList<>()).get(0).joinedTitle);
        List<AnimatedView> choosers = find(a.root, AnimatedView.class, new ArrayList<>());
        assertEquals(10, choosers.size());
        assertEquals(1f, choosers.get(0).fraction, 0f);
        assertEquals(0f, choosers.get(6).fraction, 0f);
        assertEquals(1f, choosers.get(9).fraction, 0f);
        // Nothing is stored for chooser 1, so 2 is its default position.
        assertEquals(2f, choosers.get(1).fraction, 0f);
        List<ToggleSwitch> switches = find(a.root, ToggleSwitch.class, new ArrayList<>());
        assertEquals(4, switches.size());
        // Switch 0 is on by default, as the later menu_ptbr test shows, and switch 1 is on because
        // menu_stats was stored as true.
        assertTrue(switches.get(0).on && switches.get(1).on && !switches.get(2).on && !switches.get(3).on);
        assertEquals("JOGAR", a.playButton.getText().toString());
        assertEquals("DRIVER: SISTEMA", a.gpuDriverButton.getText().toString());
        // StartupTask 1 writes the exit reasons off the UI thread.
        File log = new File(a.getExternalFilesDir(null), "exit_reasons.txt");
        // Polls for up to 100 × 50 ms = 5 s while the background task writes the log.
        for (int i = 0; i < 100 && !log.isFile(); i++) Thread.sleep(50);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("app 1.1.11"));
    }

    @Test
    public void eachChoiceIsStoredPulsedAndExplained() {
        LauncherActivity a = open();
        String[] keys = LauncherActivity.choiceKeys;
        // subList(1, 10) drops the game chooser, so choosers[i] lines up with choiceKeys[i] and
        // notes[i]; a null note means no description array is checked for that chooser.
        List<AnimatedView> choosers = find(a.root, AnimatedView.class, new ArrayList<>()).subList(1, 10);
        String[][] notes = {LauncherActivity.resolutionDescriptions, null, LauncherActivity.frameGenDescriptions,
                LauncherActivity.frameGenModeDescriptions, LauncherActivity.screenHzDescriptions, null,
                LauncherActivity.screenModeDescriptions, LauncherActivity.antialiasingDescriptions,
                LauncherActivity.upscalingDescriptions};
        for (int i = 0; i < choosers.size(); i++) {
            AnimatedView v = choosers.get(i);
            // Cleared first so the later assert proves that this particular tap placed the cursor.
            a.cursorOverlay.placed = false;
            // A tap one pixel from the right edge picks the last label, so the stored int is
            // labels.length - 1.
            tap(v, v.getWidth() - 1);
            int last = v.labels.length - 1;
            assertEquals(keys[i], last, prefs().getInt(keys[i], -1));
            if (notes[i] != null) assertEquals(notes[i][last], a.noteText.getText().toString());
            assertTrue(a.cursorOverlay.placed);
            // 300 ms of looper time lets the chooser's animated fraction settle on its target.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(last, v.fraction, 0f);
        }
        // Index 5 of the sublist is chooser 6 overall, the FPS chooser; a tap at x = 1 picks its
        // first label.
        tap(choosers.get(5), 1);
        assertEquals("Limite de 20 FPS, fixo (20 e 24 deixam o aparelho folgado e estável; 30 é o padrão do jogo).",
                a.noteText.getText().toString());
        List<ToggleSwitch> switches = find(a.root, ToggleSwitch.class, new ArrayList<>());
        tap(switches.get(0), 1);
        assertFalse(prefs().getBoolean("menu_ptbr", true));
        assertEquals("PT-BR desligado: o jogo em inglês.", a.noteText.getText().toString());
        tap(switches.get(1), 1);
        assertTrue(prefs().getBoolean("menu_stats", false));
        tap(switches.get(3), 1);
        assertTrue(prefs().getBoolean("menu_performance", false));
        assertTrue(a.noteText.getText().toString().startsWith("Modo desempenho LIGADO"));
    }

    @Test
    public void gameChooserRebuildsTheLauncherInTheChosenGame() throws Exception {
        // open() seeds the update URL; the later controller keeps a handle whose get() returns the
        // activity after each rebuild.
        open().finish();
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        AnimatedView game = find(c.get().root, AnimatedView.class, new ArrayList<>()).get(0);
        // The rightmost segment chooses the second game, which is stored as menu_game_v2 = 1.
        tap(game, game.getWidth() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        LauncherActivity a = c.get();
        assertEquals(1, prefs().getInt("menu_game_v2", 0));
        assertEquals(1, Palette2.theme);
        assertEquals("Storm Revolution", find(a.root, TitleView.class, new ArrayList<>()).get(0).joinedTitle);
        // The save directory depends on the chosen game.
        assertTrue(SaveManager.getSaveDir(a).getPath().contains("/data_revolution/"));
        a.writeConfigFile();
        assertTrue(new String(Files.readAllBytes(new File(a.getExternalFilesDir(null), "config.txt").toPath()),
                StandardCharsets.UTF_8).contains("menu_game_v2=1\n"));
        game = find(a.root, AnimatedView.class, new ArrayList<>()).get(0);
        assertEquals(1f, game.fraction, 0f);
        // A tap at x = 1 returns to the first game, and theme 0 and its title come back.
        tap(game, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Palette2.theme);
        assertEquals("Naruto × Boruto", find(c.get().root, TitleView.class, new ArrayList<>()).get(0).joinedTitle);
    }

    @Test
    public void licencesAndLinks() {
        LauncherActivity a = open();
        button(a, "LICENÇAS").performClick();
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = find(view, TextView.class, new ArrayList<>()).get(0).getText().toString();
        assertTrue(text.startsWith("Licenças de código aberto") && text.contains("Apache License"));

        button(a, "VÍDEOS").performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("www.youtube.com", video.getData().getHost());
        button(a, "GRUPO").performClick();
        assertEquals("t.me", shadowOf(a).getNextStartedActivity().getData().getHost());

        // With nothing to open the link, the video button says so and the group button stays quiet.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button(a, "VÍDEOS").performClick();
        assertEquals("Não consegui abrir o YouTube", ShadowToast.getTextOfLatestToast());
        button(a, "GRUPO").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void playWithoutAccessOpensTheAllFilesScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for the all-files op makes access look not granted, so play must send the
        // user to the settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        LauncherActivity a = launcher();
        a.playButton.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        // The settings screen is aimed at this app through a "package:" URI carrying the package
        // name.
        assertEquals("package:com.solsarex.storm4", i.getDataString());
    }

    @Test
    public void folderPickerStoresTheFolderAndSaysWhetherItHoldsTheGame() throws Exception {
        File game = gameReady();
        LauncherActivity a = launcher();
        a.playButton.performClick();
        // The tree id "primary:Games" is turned into a file path under external storage, which is
        // why the stored value equals the game folder's parent.
        pickTree(a, "primary:Games");
        String stored = prefs().getString("gameDirectory", null);
        assertEquals(game.getParent(), stored);
        // That parent folder has no default.xex, so the note says the game is missing.
        assertTrue(a.noteText.getText().toString().contains("não tem o jogo"));
        button(a, "PASTA DO JOGO").performClick();
        pickTree(a, "primary:Games/Storm");
        assertEquals(game.getAbsolutePath(), prefs().getString("gameDirectory", null));
        assertTrue(a.noteText.getText().toString().contains("Tudo pronto"));
    }

    static void pickTree(LauncherActivity a, String treeId) {
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts the launcher asked for a document tree with request code 1, then answers with a
        // tree URI from the external storage documents provider.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, r.intent.getAction());
        assertEquals(1, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId)));
    }

    @Test
    public void unsupportedDeviceGetsTheDialogAndNothingStarts() throws Exception {
        File game = gameReady();
        prefs().edit().putString("gameDirectory", game.getAbsolutePath()).commit();
        // Reporting only x86_64 makes the device fail the arm64-v8a check.
        ShadowBuild.setSupported64BitAbis(new String[] {"x86_64"});
        LauncherActivity a = launcher();
        a.playButton.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("arm64-v8a"));
        // Two seconds of looper time, and still no activity is started and config.txt is never
        // written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getExternalFilesDir(null), "config.txt").exists());
    }

    @Test
    public void playWritesTheConfigFadesAndStartsTheGame() throws Exception {
        File game = gameReady();
        // menu_fps=1 should appear in config.txt as 24; pad2_a is overridden while the other pad
        // keys keep their defaults.
        prefs().edit().putString("gameDirectory", game.getAbsolutePath()).putInt("menu_fps", 1)
                .putString("pad2_a", "east").commit();
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        // launcher() adds storage and seeds the URL; the new controller supplies the activity
        // under test.
        launcher().finish();
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = c.get();
        a.playButton.performClick();
        // Play stays disabled while the fade runs and is enabled again after the game starts.
        assertFalse(a.playButton.isEnabled());
        String config = new String(Files.readAllBytes(new File(a.getExternalFilesDir(null), "config.txt").toPath()),
                StandardCharsets.UTF_8);
        for (String line : new String[] {"menu_resolution_v4=2", "menu_fps=24", "menu_ptbr=true", "menu_game_v2=0",
                "gameDirectory=" + game.getAbsolutePath(), "gpu_driver=", "pad_a=south", "pad2_a=east", "pad2_r3=rightstick"}) {
            // Matching with the trailing newline keeps a line such as menu_fps=2 from passing as a
            // prefix of menu_fps=24.
            assertTrue(line, config.contains(line + "\n"));
        }
        // Robolectric runs the 1.35 s veil through at once: its midpoint and its end both have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        // fade at 1 with fadeDone set shows the veil's end ran; a non-negative burstTime shows its
        // midpoint ran too.
        assertTrue(a.previewView.fadeDone && a.previewView.fade == 1f);
        assertTrue(a.backgroundView.burstTime >= 0f);
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(game.getAbsolutePath(), launch.getStringExtra("gameDirectory"));
        assertEquals("game", launch.getStringExtra("module"));
        assertTrue(a.playButton.isEnabled());
        // Back on the launcher, the veil is gone.
        c.pause().resume();
        assertEquals(0f, a.previewView.fade, 0f);
    }
}
