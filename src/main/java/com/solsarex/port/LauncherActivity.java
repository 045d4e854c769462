/*
 * Builds the launcher screen and keeps the game's settings in the "naruto" SharedPreferences. The
 * left column holds the title, the trailer and the play button; the right column holds option rows
 * whose int and boolean choices are keyed by parallel key and default arrays, plus rows of action
 * buttons. Listeners, startup tasks and the update checker are each handed the activity itself.
 * writeConfigFile flattens the choices, the game folder, the driver library path and the pad
 * mappings into config.txt. onResume refreshes the save and driver labels, resumes the trailer and
 * starts the update check; onPause releases the trailer player.
 */
package com.solsarex.port;

import app.ActionClickListener;
import app.ActionRunnable;
import app.AnimatedView;
import app.BackgroundView;
import app.ContentContainerLayout;
import app.ControllerMapClickListener;
import app.CursorOverlay;
import app.DriverInfo;
import app.DriverPreviewView;
import app.EmptyListener;
import app.LauncherDelayedAction;
import app.MenuClickListener;
import app.OptionChoiceListener;
import app.Palette2;
import app.PlayButtonDrawable;
import app.PressFeedbackListener;
import app.PressStateDrawable;
import app.SaveManager;
import app.StartupTask;
import app.TitleView;
import app.ToggleListener;
import app.ToggleSwitch;
import app.TouchFeedbackListener;
import app.TrailerPlayerView;
import app.UpdateChecker;
import app.ValueChoiceListener;
import app.ValueUpdateListener;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LauncherActivity extends Activity {

    /** The game's native libraries; [1] is the module NarutoActivity loads. */
    public static final String[] moduleNames = {"c++_shared", "game"};

    /**
     * Seven entries, one per label of the "Resolução" chooser, so the chooser's index selects its
     * description.
     */
    public static final String[] resolutionDescriptions = {
            "Resolução 540p: a mais leve, para aparelhos modestos.",
            "Resolução 630p: leve e um pouco mais nítida.",
            "Resolução 720p: o equilíbrio entre nitidez e desempenho.",
            "Resolução 810p: mais nítida; pede um aparelho bom.",
            "Resolução 900p: bem nítida, para aparelhos fortes.",
            "Resolução 1080p: Full HD, só para aparelhos topo de linha.",
            "Resolução nativa: a da tela do aparelho; a mais pesada."};
    /** The cursor's sparks for each resolution: heavier settings spark more. */
    public static final int[] pipelineCodes = {4, 6, 8, 10, 12, 14, 16};
    /**
     * Four entries matching the "Geração de quadros" chooser labels Desl., 2x, 3x and 4x, in
     * order.
     */
    public static final String[] frameGenDescriptions = {
            "Geração de quadros desligada: só os quadros que o jogo desenha.",
            "Geração de quadros 2x: o dobro de fluidez, com pouca latência a mais.",
            "Geração de quadros 3x: três vezes mais fluido; pede uma tela de 90 Hz ou mais.",
            "Geração de quadros 4x: o máximo de fluidez; pede uma tela de 120 Hz."};
    /**
     * Two entries in the order of the "Modo da geração" chooser: Rápido, then Qualidade.
     */
    public static final String[] frameGenModeDescriptions = {
            "Modo rápido: interpolação leve, menos latência.",
            "Modo qualidade: interpolação mais precisa, pesa um pouco mais."};
    /**
     * Four entries in the order of the "Taxa da tela" chooser: Auto, 60 Hz, 90 Hz, 120 Hz.
     */
    public static final String[] screenHzDescriptions = {
            "Taxa da tela automática: o Android escolhe.",
            "Tela em 60 Hz.",
            "Tela em 90 Hz.",
            "Tela em 120 Hz: a mais fluida com a geração de quadros."};
    /**
     * The menu_fps preference stores an index into this array, not a frame rate, so it must stay
     * within 0..2; writeConfigFile turns the index into the number.
     */
    public static final int[] fpsOptions = {20, 24, 30};
    /**
     * Two entries in the order of the "Tela" chooser: 16:9, then Cheia.
     */
    public static final String[] screenModeDescriptions = {
            "Tela 16:9: a imagem do jogo sem distorção, com faixas nas laterais.",
            "Tela cheia: a imagem estica até as bordas."};
    /**
     * Three entries in the order of the "Antisserrilhado" chooser: Desl., FXAA, SMAA.
     */
    public static final String[] antialiasingDescriptions = {
            "Antisserrilhado desligado.",
            "FXAA: suaviza as bordas com custo baixo.",
            "SMAA: bordas mais limpas; custa um pouco mais."};
    /**
     * Two entries in the order of the "Upscaling" chooser: Desl., then FSR.
     */
    public static final String[] upscalingDescriptions = {
            "Upscaling desligado: a imagem na resolução escolhida.",
            "FSR: desenha menor e amplia com nitidez, ganhando desempenho."};

    /** The int choices, in the order of the choosers, and their defaults. */
    public static final String[] choiceKeys = {"menu_resolution_v4", "menu_sharpness", "menu_framegen",
            "menu_framegen_mode", "menu_screen_hz", "menu_fps", "menu_screen_v3", "menu_antialiasing", "menu_upscaling"};
    /**
     * Parallel to choiceKeys index by index: resolution defaults to 2 (720p), and menu_fps
     * defaults to index 2, which is 30 fps.
     */
    public static final int[] choiceDefaults = {2, 0, 0, 0, 0, 2, 0, 0, 0};
    /**
     * Parallel to switchDefaults. The listener index of a toggle is not its index here: the
     * optional save toggle takes listener index 2, so "Modo desempenho" uses listener index 3 but
     * switchKeys[2].
     */
    public static final String[] switchKeys = {"menu_ptbr", "menu_stats", "menu_performance"};
    public static final boolean[] switchDefaults = {true, false, false};

    public SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public float density;
    public FrameLayout root;
    public BackgroundView backgroundView;
    public TrailerPlayerView trailer;
    public TextView playButton;
    public PlayButtonDrawable playButtonDrawable;
    public TextView gpuDriverButton;
    public TextView saveInfoText;
    public TextView noteText;
    public DriverPreviewView previewView;
    public CursorOverlay cursorOverlay;
    public UpdateChecker updateChecker;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Every setting read or written in this class lives in this one private preferences file.
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        // Only 0 and 1 reach the theme; any other stored value falls back to 0.
        Palette2.setTheme(prefs.getInt("menu_game_v2", 0) == 1 ? 1 : 0);

        root = new FrameLayout(this);
        backgroundView = new BackgroundView(this);
        root.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout main = new LinearLayout(this);
        main.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(new TitleView(this));
        trailer = new TrailerPlayerView(this, true);
        trailer.setListener(new EmptyListener());
        // Height 0 with weight 1 lets the trailer take all the height the title and the 48 dp play
        // button leave free.
        LinearLayout.LayoutParams trailerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        trailerParams.setMargins(0, dp(6), 0, dp(8));
        left.addView(trailer, trailerParams);
        playButton = makeLabel("JOGAR", 18f, Palette2.highlightColor, true);
        playButton.setGravity(Gravity.CENTER);
        playButton.setLetterSpacing(0.2f);
        playButtonDrawable = new PlayButtonDrawable(density);
        playButton.setBackground(playButtonDrawable);
        playButton.setOnTouchListener(new TouchFeedbackListener(this));
        playButton.setOnClickListener(new ActionClickListener(this, 0));
        left.addView(playButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        main.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // The game chooser starts at the current theme, not at a preference read through
        // chooser(), because the theme was already loaded from menu_game_v2 above.
        AnimatedView v = new AnimatedView(this, new String[]{"Connections", "Revolution"}, Palette2.theme);
        row(col, "Jogo", v, 0);
        // getParent() is the row LinearLayout, because row() adds the control straight into it.
        // The listener gets index 7 here, while the choosers below use their choiceKeys index 0 to
        // 6.
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 7));
        v = chooser(col, "Resolução", new String[]{"540p", "630p", "720p", "810p", "900p", "1080p", "Nativa"}, 0);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 0));
        v = chooser(col, "Nitidez", new String[]{"Desl.", "Baixa", "Média", "Alta"}, 1);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 1));
        v = chooser(col, "Geração de quadros", new String[]{"Desl.", "2x", "3x", "4x"}, 2);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 2));
        v = chooser(col, "Modo da geração", new String[]{"Rápido", "Qualidade"}, 3);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 3));
        v = chooser(col, "Taxa da tela", new String[]{"Auto", "60 Hz", "90 Hz", "120 Hz"}, 4);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 4));
        v = chooser(col, "Limite de FPS", new String[]{"20", "24", "30"}, 5);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 5));
        v = chooser(col, "Tela", new String[]{"16:9", "Cheia"}, 6);
        v.setListener(new OptionChoiceListener(this, v, (LinearLayout) v.getParent(), 6));
        v = chooser(col, "Antisserrilhado", new String[]{"Desl.", "FXAA", "SMAA"}, 7);
        // Antisserrilhado and Upscaling use ValueChoiceListener, with one int per option, instead
        // of OptionChoiceListener.
        v.setListener(new ValueChoiceListener(this, v, new int[]{8, 12, 16}, (LinearLayout) v.getParent(), 0));
        v = chooser(col, "Upscaling", new String[]{"Desl.", "FSR"}, 8);
        v.setListener(new ValueChoiceListener(this, v, new int[]{8, 14}, (LinearLayout) v.getParent(), 1));
        ToggleSwitch t = toggle(col, "PT-BR", prefs.getBoolean(switchKeys[0], switchDefaults[0]));
        t.setListener(new ToggleListener(this, t, (LinearLayout) t.getParent(), 0));
        t = toggle(col, "Painel de FPS", prefs.getBoolean(switchKeys[1], switchDefaults[1]));
        t.setListener(new ToggleListener(this, t, (LinearLayout) t.getParent(), 1));
        // The "Save 100%" toggle is only built when a bundled save exists. Its state comes from
        // the marker file on disk rather than from a preference.
        if (SaveManager.hasBundledSave(this)) {
            t = toggle(col, "Save 100%", SaveManager.getActiveMarkerFile(this).isFile());
            t.setListener(new ToggleListener(this, t, (LinearLayout) t.getParent(), 2));
        }
        t = toggle(col, "Modo desempenho", prefs.getBoolean(switchKeys[2], switchDefaults[2]));
        t.setListener(new ToggleListener(this, t, (LinearLayout) t.getParent(), 3));

        ContentContainerLayout card = new ContentContainerLayout(this);
        card.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        right.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = buttonRow(right);
        button(buttons, "PASTA DO JOGO").setOnClickListener(new ActionClickListener(this, 1));
        gpuDriverButton = button(buttons, "DRIVER");
        gpuDriverButton.setOnClickListener(new MenuClickListener(this, gpuDriverButton, 0));
        TextView b = button(buttons, "IMPORTAR SAVE");
        b.setOnClickListener(new MenuClickListener(this, b, 1));
        b = button(buttons, "CONTROLE");
        b.setOnClickListener(new ControllerMapClickListener(this, b, buttons));
        buttons = buttonRow(right);
        button(buttons, "LICENÇAS").setOnClickListener(new ActionClickListener(this, 2));
        button(buttons, "LOG").setOnClickListener(new ActionClickListener(this, 3));
        button(buttons, "VÍDEOS").setOnClickListener(new ActionClickListener(this, 4));
        button(buttons, "GRUPO").setOnClickListener(new ActionClickListener(this, 5));
        saveInfoText = makeLabel("", 11f, Palette2.mistColor, false);
        saveInfoText.setPadding(dp(6), dp(6), dp(6), 0);
        right.addView(saveInfoText);
        noteText = makeLabel("", 11f, Palette2.amberColor, false);
        noteText.setPadding(dp(6), dp(6), dp(6), 0);
        noteText.setMaxLines(2);
        right.addView(noteText);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.15f);
        rightParams.leftMargin = dp(14);
        main.addView(right, rightParams);
        root.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewView = new DriverPreviewView(this);
        root.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cursorOverlay = new CursorOverlay(this);
        // Theme 1 takes the accent of palette 2; every other theme takes palette 0.
        cursorOverlay.setAccent(Palette2.palettes[Palette2.theme == 1 ? 2 : 0].accent);
        root.addView(cursorOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Lets the layout draw under the system bars, which are then hidden; getInsetsController
        // may return null, hence the check.
        getWindow().setDecorFitsSystemWindows(false);
        android.view.WindowInsetsController wic = getWindow().getInsetsController();
        if (wic != null) {
            wic.hide(android.view.WindowInsets.Type.systemBars());
        }

        // The play button's sheen loops through ValueUpdateListener kind 0.
        ValueAnimator sheen = ValueAnimator.ofFloat(0f, 1f);
        sheen.setDuration(2600L);
        sheen.setRepeatCount(ValueAnimator.INFINITE);
        sheen.addUpdateListener(new ValueUpdateListener(this, 0));
        sheen.start();

        // Both startup tasks run on their own named threads so that onCreate does not wait for
        // them.
        new Thread(new StartupTask(this, 0), "bundled drivers").start();
        new Thread(new StartupTask(this, 1), "exit reasons").start();
        // Posted to the main looper, so the action runs only after onCreate and the current
        // message have finished.
        handler.post(new LauncherDelayedAction(this, 0));
        // The release endpoint can be overridden through the update_api_url preference; otherwise
        // the built-in address is used.
        updateChecker = new UpdateChecker(this, prefs.getString("update_api_url",
                "https://api.github.com/repos/ExampleOwner/ExampleRepo/releases/latest"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the driver preview's fade so that it starts hidden each time the launcher comes
        // back.
        previewView.fade = 0f;
        previewView.invalidate();
        // Both labels are rebuilt on every resume, so a save or driver changed elsewhere shows up
        // on return.
        updateSaveInfo();
        updateGpuDriverLabel();
        // The trailer plays only while the launcher is in front.
        trailer.paused = false;
        // Playback is started here only if the trailer's surface already exists.
        if (trailer.surface != null) trailer.startPlayback();
        if (!updateChecker.checked) new Thread(updateChecker, "update check").start();
        // An APK waiting for install permission is installed once the permission has been granted.
        // The field is cleared before installApk, so the next resume does not try the same file
        // again.
        if (updateChecker.pendingApk != null && getPackageManager().canRequestPackageInstalls()) {
            File apk = updateChecker.pendingApk;
            updateChecker.pendingApk = null;
            updateChecker.installApk(apk);
        }
    }

    @Override
    public void onPause() {
        // The paused flag is set before the player is released.
        trailer.paused = true;
        trailer.releasePlayer();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without a URI are ignored for every request code.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        switch (requestCode) {
            // Request code 1 comes from requestStorageAccess, 2 carries a driver file and 3
            // carries a save file.
            case 1: {
                // A tree id reads "primary:Games/Storm" on the device's own storage and
                // "1234-ABCD:Games/Storm" on a card.
                String[] id = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
                // For example, "primary:Games/Storm" becomes the external storage directory plus
                // Games/Storm, and "1234-ABCD:Games/Storm" becomes /storage/1234-ABCD/Games/Storm.
                File base = "primary".equals(id[0]) ? Environment.getExternalStorageDirectory() : new File("/storage", id[0]);
                String path = (id.length > 1 && !id[1].isEmpty() ? new File(base, id[1]) : base).getAbsolutePath();
                // The path is stored even when it lacks the game, and the note then tells the user
                // to pick another folder.
                prefs.edit().putString("gameDirectory", path).apply();
                showNote(getGameDirectoryVersion(path) == 1 ? "Pasta do jogo: " + path + ". Tudo pronto para jogar."
                        : "A pasta " + path + " não tem o jogo (falta o default.xex). Escolha a pasta onde ele está.");
                break;
            }
            case 2:
                // Imports run on worker threads, and ActionRunnable's last argument selects driver
                // (0) or save (1).
                new Thread(new ActionRunnable(this, uri, 0), "driver import").start();
                break;
            case 3:
                new Thread(new ActionRunnable(this, uri, 1), "save import").start();
                break;
        }
    }

    /** 1 for a readable folder holding the game's default.xex, 0 for null or anything else. */
    public static int getGameDirectoryVersion(String dir) {
        if (dir == null) return 0;
        // The folder counts only if default.xex is a regular file that can be read.
        File xex = new File(dir, "default.xex");
        return xex.isFile() && xex.canRead() ? 1 : 0;
    }

    /** A short scale pulse of an option row. */
    public static void pulseView(View view) {
        // Scales up 3 percent and back over 220 ms, on both axes together.
        ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.03f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.03f, 1f)).setDuration(220L).start();
    }

    /** Pulses the cursor at fraction of the view's width, mid-height, in the root's coordinates. */
    public void alignCursorToView(View view, float fraction, int sparks) {
        int[] loc = new int[2];
        int[] rloc = new int[2];
        view.getLocationOnScreen(loc);
        root.getLocationOnScreen(rloc);
        // Screen coordinates are turned into root coordinates by subtracting the root's position.
        // For example, with the view at x 300 and width 200, fraction 0.5 and the root at x 40,
        // the pulse lands at 300 - 40 + 100 = 360.
        cursorOverlay.pulseAt(sparks, loc[0] - rloc[0] + view.getWidth() * fraction, loc[1] - rloc[1] + view.getHeight() / 2f);
    }

    public AlertDialog.Builder createDialogBuilder() {
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    public void showNote(String note) {
        noteText.setText(note);
    }

    /** The game is built for arm64-v8a only. */
    public boolean isUnsupportedDevice() {
        // Only the 64-bit ABI list is checked, so a device that runs 64-bit code with a different
        // ABI also counts as unsupported.
        return !Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
    }

    public void showUnsupportedDialog() {
        createDialogBuilder().setTitle("Aparelho não suportado")
                .setMessage("O jogo precisa de um processador ARM de 64 bits (arm64-v8a), e este aparelho não tem um.")
                .setPositiveButton("OK", null).show();
    }

    /** Asks for all-files access first; with it, opens the folder picker for the game folder. */
    public void requestStorageAccess() {
        // Without all-files access, only the settings page opens and the method returns. The user
        // must trigger it again afterwards to reach the folder picker.
        if (!Environment.isExternalStorageManager()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Request code 1 routes the chosen tree to the folder branch of onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
    }

    /** Writes every choice the game reads as key=value lines to config.txt in the external files folder. */
    public void writeConfigFile() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < choiceKeys.length; i++) {
            // Unset choices are written with their defaults, so config.txt always has one line for
            // every key in choiceKeys.
            int value = prefs.getInt(choiceKeys[i], choiceDefaults[i]);
            // menu_fps is the one key written as a rate rather than an index; a stored 1 becomes
            // "menu_fps=24".
            sb.append(choiceKeys[i]).append('=').append(choiceKeys[i].equals("menu_fps") ? fpsOptions[value] : value).append('\n');
        }
        for (int i = 0; i < switchKeys.length; i++) {
            // Booleans are written as true or false.
            sb.append(switchKeys[i]).append('=').append(prefs.getBoolean(switchKeys[i], switchDefaults[i])).append('\n');
        }
        sb.append("menu_game_v2=").append(Palette2.theme).append('\n');
        // An unset game folder is written as an empty value.
        sb.append("gameDirectory=").append(prefs.getString("gameDirectory", "")).append('\n');
        String driver = prefs.getString("gpu_driver", "");
        // info is null both when no driver is selected and when readDriverMeta returns null. In
        // either case gpu_driver is written empty.
        DriverInfo info = driver.isEmpty() ? null : SaveManager.readDriverMeta(new File(SaveManager.getDriversDir(this), driver));
        sb.append("gpu_driver=").append(info == null ? ""
                : new File(new File(SaveManager.getDriversDir(this), info.fileName), info.libraryName).getAbsolutePath()).append('\n');
        // Each controller slot writes two lines, pad_ and pad2_, both falling back to the slot's
        // element 3 when unset.
        for (String[] slot : ControllerMapActivity.SLOTS) {
            sb.append("pad_").append(slot[0]).append('=').append(prefs.getString("pad_" + slot[0], slot[3])).append('\n');
            sb.append("pad2_").append(slot[0]).append('=').append(prefs.getString("pad2_" + slot[0], slot[3])).append('\n');
        }
        try {
            // The whole file is replaced on each call; a failed write is only logged and the game
            // then sees whatever was there before.
            java.nio.file.Files.write(new File(getExternalFilesDir(null), "config.txt").toPath(),
                    sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("naruto", "config: " + e);
        }
    }

    public void updateSaveInfo() {
        File save = SaveManager.findSaveFile(this);
        // The size uses whole-kilobyte integer division, so 1536 bytes shows as 1 KB.
        saveInfoText.setText(save == null ? "Save: nenhum ainda (o jogo cria um na primeira partida)."
                : "Save: " + save.getName() + ", " + save.length() / 1024 + " KB, de "
                + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date(save.lastModified()))
                + (SaveManager.getActiveMarkerFile(this).isFile() ? " (save 100%)" : ""));
    }

    /** "" selects the system driver. */
    public void setGpuDriver(String fileName) {
        // The label is refreshed right after storing the name, so the button reflects the new
        // driver at once.
        prefs.edit().putString("gpu_driver", fileName).apply();
        updateGpuDriverLabel();
    }

    public void updateGpuDriverLabel() {
        String driver = prefs.getString("gpu_driver", "");
        DriverInfo info = driver.isEmpty() ? null : SaveManager.readDriverMeta(new File(SaveManager.getDriversDir(this), driver));
        // Shows SISTEMA whenever no driver metadata could be read, including when the stored name
        // is empty.
        gpuDriverButton.setText("DRIVER: " + (info == null ? "SISTEMA" : info.displayName()));
    }

    /** Shares exit_reasons.txt, or with tombstone the last native crash trace, through LogProvider. */
    public void shareLog(boolean tombstone) {
        String name = tombstone ? "tombstone.pb" : "exit_reasons.txt";
        // The file must already exist in the external files folder; otherwise only a note is
        // shown.
        if (!new File(getExternalFilesDir(null), name).isFile()) {
            showNote("Ainda não há log para compartilhar.");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(tombstone ? "application/octet-stream" : "text/plain");
        // The URI's authority is the package name plus ".logs", and the file name is the last path
        // segment.
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getPackageName() + ".logs/" + name));
        // Grants the receiving app read access to the shared URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Compartilhar log"));
    }

    public int dp(float d) {
        // Rounds to the nearest pixel; with density 2.75, dp(16) is 44.
        return Math.round(d * density);
    }

    public TextView makeLabel(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        // Sizes are in sp, so text follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Bold labels use the condensed sans-serif face; plain labels use the default face.
        tv.setTypeface(bold ? android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD) : android.graphics.Typeface.DEFAULT);
        return tv;
    }

    /** An option row: the title on the left, control filling the rest; returns the row. */
    public LinearLayout row(LinearLayout col, String title, View control, int width) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(0, dp(3), 0, dp(3));
        // Titles get a fixed 118 dp column, so the controls in every row line up.
        wrap.addView(makeLabel(title, 12f, Palette2.highlightColor, true), new LinearLayout.LayoutParams(dp(118), ViewGroup.LayoutParams.WRAP_CONTENT));
        // A width of 0 gives the control weight 1 to fill the rest of the row. Any other width,
        // such as WRAP_CONTENT for toggles, gets weight 0.
        wrap.addView(control, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, width == 0 ? 1f : 0f));
        col.addView(wrap);
        return wrap;
    }

    public AnimatedView chooser(LinearLayout col, String title, String[] labels, int choice) {
        // The choice argument indexes choiceKeys and choiceDefaults, so the chooser opens at the
        // stored option or at its default.
        AnimatedView view = new AnimatedView(this, labels, prefs.getInt(choiceKeys[choice], choiceDefaults[choice]));
        row(col, title, view, 0);
        return view;
    }

    public ToggleSwitch toggle(LinearLayout col, String title, boolean on) {
        ToggleSwitch view = new ToggleSwitch(this, on);
        // Toggles keep their own width instead of stretching across the row.
        row(col, title, view, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    public LinearLayout buttonRow(LinearLayout col) {
        LinearLayout buttons = new LinearLayout(this);
        // The padding puts 6 dp between each button row and what sits above it.
        buttons.setPadding(0, dp(6), 0, 0);
        col.addView(buttons);
        return buttons;
    }

    public TextView button(LinearLayout buttons, String text) {
        TextView b = makeLabel(text, 11f, Palette2.highlightColor, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(new PressStateDrawable(density, false));
        b.setOnTouchListener(new PressFeedbackListener(0));
        // Every button has weight 1 and width 0, so the buttons in one row share its width equally
        // at 34 dp high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(34), 1f);
        lp.rightMargin = dp(6);
        buttons.addView(b, lp);
        return b;
    }
}
