/*
 * Renders the launcher in Robolectric and dumps it for a person to read. show() gives the main
 * looper a second of time, prints the view tree through print(), draws the window's decor view
 * into a bitmap and writes it as a PNG. The "click" system property then drives a sequence of
 * actions: each comma-separated text either taps the chooser segment carrying that label and shows
 * the rebuilt launcher again, or clicks the button with that text and reports the new dialog and
 * any started activity. The static field shown remembers the last dialog reported, so a later step
 * that opens nothing does not print the same dialog again.
 */
package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AnimatedView;
import app.TitleView;
import app.ToggleSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: opens LauncherActivity in Robolectric at a landscape phone size,
 * prints the texts it shows and writes a PNG of its window to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-xhdpi")
public class LaunchApp {
    @Test
    public void start() throws Exception {
        // The update check asks a release server on this machine (stubs/ReleaseServer.java), never the internet.
        RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0).edit()
                .putString("update_api_url", System.getProperty("update_api_url", "http://127.0.0.1:8765/releases/latest")).commit();
        // A phone has a storage volume; Robolectric has none until one is added.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() takes the activity through create, start and resume, so the decor view has a
        // laid-out size before show() draws it.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        show(activity, "target/launcher.png");
        // -Dclick=LICENÇAS,GRUPO taps those buttons in turn; each dialog or screen they open is printed.
        // A chooser's label (-Dclick=Revolution) taps that slot; the rebuilt launcher is shown again.
        for (String text : System.getProperty("click", "").split(",")) {
            // If several choosers carry the label, the last one found in layout order is tapped.
            AnimatedView chooser = null;
            for (AnimatedView a : LauncherActivityTest.find(activity.root, AnimatedView.class, new ArrayList<>())) {
                if (Arrays.asList(a.labels).contains(text)) chooser = a;
            }
            if (chooser != null) {
                // Taps the centre of the label's segment: with n labels across width w, label i
                // spans i·w/n to (i+1)·w/n, so x = (i + 0.5)·w/n; for 2 labels on 400 px, the
                // second one is tapped at 300.
                LauncherActivityTest.tap(chooser, (Arrays.asList(chooser.labels).indexOf(text) + 0.5f) * chooser.getWidth() / chooser.labels.length);
                shadowOf(Looper.getMainLooper()).idle();
                // Read again from the controller after the rebuild instead of reusing the earlier
                // reference.
                activity = controller.get();
                show(activity, "target/launcher-" + text + ".png");
                continue;
            }
            // With no property set, split yields one empty string, so nothing is clicked but the
            // dialog check still runs once.
            if (!text.isEmpty()) LauncherActivityTest.button(activity, text).performClick();
            // Up to 40 rounds of 50 ms looper time and 50 ms real sleep, about 2 s, ending as soon
            // as a dialog other than the last reported one is latest.
            for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == shown; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown) {
                shown = dialog;
                ShadowAlertDialog d = shadowOf(dialog);
                System.out.println("[dialog] " + d.getTitle());
                // The message is printed only for plain dialogs; a dialog with a custom view has
                // its text inside that view.
                if (d.getView() == null && d.getMessage() != null && d.getMessage().length() > 0) System.out.println(d.getMessage());
                if (dialog.getListView() != null) {
                    for (CharSequence item : d.getItems()) System.out.println("  - " + item);
                }
                // Every button is looked up, but only the visible ones are printed.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    if (dialog.getButton(which).getVisibility() == View.VISIBLE) System.out.println("  [" + dialog.getButton(which).getText() + "]");
                }
            }
            // getNextStartedActivity consumes the intent, so each started activity is printed
            // once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("[started] " + started);
        }
    }

    /**
     * Null until the first dialog is reported; kept across loop steps so an old dialog is not
     * printed twice.
     */
    static AlertDialog shown;

    static void show(LauncherActivity activity, String name) throws Exception {
        // A second of looper time lets work posted with delays up to one second run before the
        // snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // A bitmap at the decor's laid-out size; real pixels come from the NATIVE graphics mode
        // set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + decor.getWidth() + "x" + decor.getHeight() + " -> " + png.getAbsolutePath());
    }

    static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TitleView) {
            TitleView t = (TitleView) view;
            System.out.println("[title] " + t.japaneseTitle + " / " + t.joinedTitle + " / " + t.englishTitle);
        } else if (view instanceof AnimatedView) {
            AnimatedView a = (AnimatedView) view;
            // The selected label is the fraction rounded to the nearest index, so 1.4 prints
            // labels[1] and 1.6 prints labels[2].
            System.out.println("[chooser] " + String.join(" | ", a.labels) + "  -> " + a.labels[Math.round(a.fraction)]);
        } else if (view instanceof ToggleSwitch) {
            System.out.println("[switch] " + (((ToggleSwitch) view).on ? "ligado" : "desligado"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first walk in child order, so the output follows the layout from top to
            // bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
