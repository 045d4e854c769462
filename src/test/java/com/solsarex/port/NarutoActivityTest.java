/*
 * Drives NarutoActivity under Robolectric through its launch intent, the main looper's clock,
 * synthetic touches and the "naruto" preferences, then checks what the screen shows and what it
 * reports. Each test opens an activity with build or open, which put the optional "module" extra
 * on the intent and run the activity up to its resumed state. Preferences are committed before
 * opening, so they shape that run. idle moves the paused looper forward, and await also sleeps
 * real time so work running off the looper can progress. Touch tests turn control positions,
 * stored as fractions of the view size, into pixels with x and y and dispatch hand-built
 * MotionEvents.
 */
package com.solsarex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import app.StatusListener;
import app.TouchControlsView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** The game screen as Play starts it ("module" extra), with the stand-in module of stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w800dp-h400dp-land")
public class NarutoActivityTest {

    /**
     * Every preference a test sets goes through this one file, and each is committed before open
     * so it is present when the activity starts.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs everything that falls due.
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() takes the activity through create, start, resume and visible. A null module leaves
     * the extra off entirely, which differs from passing a name that does not load; the last test
     * covers both cases.
     */
    static ActivityController<NarutoActivity> build(String module) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NarutoActivity.class);
        if (module != null) intent.putExtra("module", module);
        return Robolectric.buildActivity(NarutoActivity.class, intent).setup();
    }

    static NarutoActivity open(String module) {
        NarutoActivity a = build(module).get();
        // Runs the work posted during startup, so the views reflect the first pass before the test
        // reads them.
        idle(0);
        return a;
    }

    /** The module works on real time, the pollers on the looper's: both advance until done holds. */
    static void await(BooleanSupplier done, long step) throws InterruptedException {
        // Runs at most 100 rounds, which is about 2 s of real sleep plus 100 × step of looper
        // time; step 250 gives up to 25 s. If done never holds, the loop simply ends and the
        // caller's assertions fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(step);
        }
    }

    /** A touch event with one pointer per (x, y) pair, pointer ids 0, 1, ... */
    static void touch(View v, int action, float... xy) {
        // xy holds x0, y0, x1, y1 and so on, so n is length / 2. An odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0. The down time and event time come from the looper
        // clock that idle advances, so idle(400) between two calls puts 400 ms between their
        // events.
        MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * posX is a fraction of the view's width; for example, 0.9 on an 800 px wide view gives 720
     * px.
     */
    static float x(TouchControlsView c, int i) { return c.posX[i] * c.getWidth(); }

    static float y(TouchControlsView c, int i) { return c.posY[i] * c.getHeight(); }

    static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // The registered listener is called again with fromUser true, so the activity reacts as it
        // would to a drag by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    static View editorButton(NarutoActivity a, int i) {
        // The editor's buttons sit in the panel's last child. The editor test uses index 0 to save
        // and close and index 1 to restore the default layout.
        return ((ViewGroup) a.editorPanel.getChildAt(a.editorPanel.getChildCount() - 1)).getChildAt(i);
    }

    @Test
    public void opensFullScreenWithModuleAndGameThreadAndBackEndsIt() throws Exception {
        // With menu_fps set to 1, the test expects a surface frame rate of 24.
        prefs().edit().putInt("menu_fps", 1).commit();
        NarutoActivity a = open("game");
        assertTrue(a.moduleLoaded);
        assertEquals(24f, a.surfaceFrameRate, 0f);
        WindowInsetsController wic = a.getWindow().getInsetsController();
        // A result of 0 means no system bar type is requested visible, so the window is full
        // screen.
        assertEquals(0, wic.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // Bars brought back are hidden again when the window regains focus.
        wic.show(WindowInsets.Type.systemBars());
        a.onWindowFocusChanged(true);
        idle(0);
        assertEquals(0, wic.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        // The game thread's frame loop is running.
        NarutoActivity.nativeStatsValues();
        Thread.sleep(500);
        assertTrue(NarutoActivity.nativeStatsValues()[0] > 5);

        a.onBackPressed();
        idle(0);
        assertTrue(a.isFinishing());
        // Back must also kill the process; ShadowProcess records the kill instead of ending the
        // test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void shaderPanelCountsThenHides() throws Exception {
        NarutoActivity a = open("game");
        // Advances the looper 250 ms per round until the panel has been seen.
        await(() -> a.prepareSeen, 250);
        assertEquals(View.VISIBLE, a.preparePanel.getVisibility());
        // For example, "12 de 40  (30%)". The percentage is done * 100 / 40 in integer division,
        // so 12 * 100 / 40 = 30.
        Matcher m = Pattern.compile("(\\d+) de 40  \\((\\d+)%\\)").matcher(a.prepareCount.getText());
        assertTrue(a.prepareCount.getText().toString(), m.matches());
        int done = Integer.parseInt(m.group(1));
        assertEquals(done * 100 / 40, Integer.parseInt(m.group(2)));
        assertEquals(done, a.prepareBar.getProgress());
        // Four more seconds of looper time must be enough for all 40 to finish and for the panel
        // to go away.
        idle(4000);
        assertEquals("40 de 40  (100%)", a.prepareCount.getText().toString());
        assertEquals(View.GONE, a.preparePanel.getVisibility());
    }

    @Test
    public void statsPanelOnlyWithMenuStatsShowsModuleValues() throws Exception {
        NarutoActivity off = open("game");
        // Without menu_stats, the stats line is still hidden after 2 s.
        idle(2000);
        assertEquals(View.GONE, off.statsView.getVisibility());

        prefs().edit().putBoolean("menu_stats", true).commit();
        NarutoActivity a = open("game");
        // The real sleep lets the module's frame loop run. The idle that follows lets the periodic
        // refresh post its text.
        Thread.sleep(1100);
        idle(1000);
        assertEquals(View.VISIBLE, a.statsView.getVisibility());
        Matcher m = Pattern.compile("FPS (\\d+)  CPU (\\d+)%  RAM (\\d+) MB").matcher(a.statsView.getText());
        assertTrue(a.statsView.getText().toString(), m.matches());
        int fps = Integer.parseInt(m.group(1));
        assertTrue("fps " + fps, fps > 0 && fps <= 31);
        assertTrue(Integer.parseInt(m.group(3)) > 0);
    }

    @Test
    public void touchesMakeTheGamepadStateForTheModule() {
        NarutoActivity a = open("game");
        TouchControlsView c = a.controls;
        List<int[]> states = new ArrayList<>();
        StatusListener bridge = c.listener;
        // Wraps the original listener so that every state is recorded and then forwarded, and the
        // module still receives the same input.
        c.listener = (b, lt, rt, lx, ly, rx, ry) -> {
            states.add(new int[] {b, lt, rt, lx, ly, rx, ry});
            bridge.onTouchState(b, lt, rt, lx, ly, rx, ry);
        };
        touch(c, MotionEvent.ACTION_DOWN, x(c, 0), y(c, 0));
        // Control 0 is A, which sets button bit 0x1000 and nothing else.
        assertArrayEquals(new int[] {0x1000, 0, 0, 0, 0, 0, 0}, states.get(states.size() - 1));
        touch(c, MotionEvent.ACTION_UP, x(c, 0), y(c, 0));
        touch(c, MotionEvent.ACTION_DOWN, x(c, 7), y(c, 7));
        // Control 7 puts the full value 255 in the rt slot.
        assertArrayEquals(new int[] {0, 0, 255, 0, 0, 0, 0}, states.get(states.size() - 1));
        touch(c, MotionEvent.ACTION_UP, x(c, 7), y(c, 7));
        // Lifting the last finger sends an all-zero state.
        assertArrayEquals(new int[7], states.get(states.size() - 1));

        // Two fingers: A held while the right stick is pushed up (y up), then A let go.
        float r = c.halfWidth(15);
        touch(c, MotionEvent.ACTION_DOWN, x(c, 0), y(c, 0));
        // Pointer index 1 shifted into the action marks the second finger going down.
        touch(c, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x(c, 0), y(c, 0), x(c, 15), y(c, 15));
        touch(c, MotionEvent.ACTION_MOVE, x(c, 0), y(c, 0), x(c, 15), y(c, 15) - 2 * r);
        assertArrayEquals(new int[] {0x1000, 0, 0, 0, 0, 0, 32767}, states.get(states.size() - 1));
        touch(c, MotionEvent.ACTION_POINTER_UP, x(c, 0), y(c, 0), x(c, 15), y(c, 15) - 2 * r);
        // Releasing A clears its bit, but the stick keeps its value because finger 1 is still
        // down.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 32767}, states.get(states.size() - 1));
        touch(c, MotionEvent.ACTION_UP, x(c, 15), y(c, 15) - 2 * r);

        // A stick touched again within 300 ms is clicked (L3); later it is only moved.
        touch(c, MotionEvent.ACTION_DOWN, x(c, 14) - r, y(c, 14));
        // Touching one half width left of control 14's centre gives lx -32768, full left.
        assertArrayEquals(new int[] {0, 0, 0, -32768, 0, 0, 0}, states.get(states.size() - 1));
        touch(c, MotionEvent.ACTION_UP, x(c, 14), y(c, 14));
        touch(c, MotionEvent.ACTION_DOWN, x(c, 14), y(c, 14));
        // A second touch right after the release sets bit 0x40, the click.
        assertEquals(0x40, states.get(states.size() - 1)[0]);
        touch(c, MotionEvent.ACTION_UP, x(c, 14), y(c, 14));
        // 400 ms of looper time is past the 300 ms window, so the next touch only moves the stick.
        idle(400);
        touch(c, MotionEvent.ACTION_DOWN, x(c, 14) + r, y(c, 14));
        assertArrayEquals(new int[] {0, 0, 0, 32767, 0, 0, 0}, states.get(states.size() - 1));
    }

    @Test
    public void longPressEditorMovesScalesSavesAndRestores() {
        NarutoActivity a = open("game");
        TouchControlsView c = a.controls;
        // Holding a control is play, not a long press.
        touch(c, MotionEvent.ACTION_DOWN, x(c, 0), y(c, 0));
        // Even held for a full second over a control, the touch counts as play.
        idle(1000);
        touch(c, MotionEvent.ACTION_UP, x(c, 0), y(c, 0));
        assertFalse(c.editing);

        // The middle of the 800 × 400 view is taken to be clear of controls, so a held touch there
        // opens the editor.
        touch(c, MotionEvent.ACTION_DOWN, 400, 200);
        idle(1000);
        touch(c, MotionEvent.ACTION_UP, 400, 200);
        assertTrue(c.editing);
        assertEquals(View.VISIBLE, a.editorPanel.getVisibility());

        float ax = x(c, 0), ay = y(c, 0);
        touch(c, MotionEvent.ACTION_DOWN, ax, ay);
        touch(c, MotionEvent.ACTION_MOVE, ax - 100, ay + 20);
        touch(c, MotionEvent.ACTION_UP, ax - 100, ay + 20);
        float movedX = c.posX[0];
        // The new position is stored as a fraction: the new x divided by the width.
        assertEquals((ax - 100) / c.getWidth(), movedX, 1e-4f);
        assertEquals("Selecionado: A", a.editorTitle.getText().toString());
        // A is in the right and lower half: the panel sits left and at the top.
        assertEquals(Gravity.START | Gravity.TOP, ((FrameLayout.LayoutParams) a.editorPanel.getLayoutParams()).gravity);
        slide(a.scaleBar, 100);
        slide(a.opacityBar, 0);
        // Scale progress 100 maps to 1.5, and opacity progress 0 maps to 0.15.
        assertEquals(1.5f, c.scales[0], 1e-4f);
        assertEquals(0.15f, c.opacity, 1e-4f);
        editorButton(a, 0).performClick();
        assertFalse(c.editing);
        assertEquals(View.GONE, a.editorPanel.getVisibility());

        // A new activity shows what SALVAR stored.
        NarutoActivity next = open("game");
        assertEquals(movedX, next.controls.posX[0], 0f);
        assertEquals(1.5f, next.controls.scales[0], 1e-4f);
        assertEquals(0, next.opacityBar.getProgress());
        // PADRÃO: the default layout back, stored only by SALVAR.
        editorButton(next, 1).performClick();
        assertEquals(TouchControlsView.DEFAULT_POSITIONS[0][0], next.controls.posX[0], 0f);
        assertEquals(1f, next.controls.scales[0], 0f);
        assertEquals(50, next.opacityBar.getProgress());
        // touch_a_x still holds the moved value, so PADRÃO changed only what is on screen.
        assertEquals(movedX, prefs().getFloat("touch_a_x", 0f), 0f);
    }

    @Test
    public void gamepadHidesTouchControls() {
        NarutoActivity a = open("game");
        InputManager im = a.getSystemService(InputManager.class);
        // A keyboard-only device leaves the touch controls visible. After adding a device to the
        // shadow, the test calls the listener itself.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(8).setName("Teclado")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        a.hotplugListener.onInputDeviceAdded(8);
        assertEquals(View.VISIBLE, a.controls.getVisibility());
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        a.hotplugListener.onInputDeviceAdded(7);
        // A device with gamepad and joystick sources hides the controls, and removing it brings
        // them back.
        assertEquals(View.GONE, a.controls.getVisibility());
        shadowOf(im).removeInputDevice(7);
        a.hotplugListener.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, a.controls.getVisibility());
    }

    @Test
    public void emblemFadesAsPreferenceSays() {
        prefs().edit().putBoolean("shadow_emblem_hidden", true).commit();
        // Uses build rather than open, so the first idle call runs a full second and the fade can
        // finish.
        ActivityController<NarutoActivity> controller = build("game");
        NarutoActivity a = controller.get();
        idle(1000);
        assertEquals(0f, a.shadowPanel.emblemView.getAlpha(), 0f);
        prefs().edit().putBoolean("shadow_emblem_hidden", false).commit();
        // Pausing and resuming is expected to pick up the changed preference, after which the fade
        // settles at 0.2.
        controller.pause().resume();
        idle(1000);
        assertEquals(0.2f, a.shadowPanel.emblemView.getAlpha(), 1e-4f);
    }

    /** Its own sandbox, like a fresh ":game" process: no module has been loaded into it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutModuleScreenOpensAndPanelsStayHidden() {
        // menu_stats is on, yet the stats line must stay hidden when no module is loaded.
        prefs().edit().putBoolean("menu_stats", true).commit();
        for (String module : new String[] {null, "no_such_module"}) {
            NarutoActivity a = open(module);
            assertFalse(a.moduleLoaded);
            // A touch without a module must not hide or break the controls.
            touch(a.controls, MotionEvent.ACTION_DOWN, x(a.controls, 0), y(a.controls, 0));
            idle(3000);
            assertEquals(View.VISIBLE, a.controls.getVisibility());
            assertEquals(View.GONE, a.preparePanel.getVisibility());
            assertEquals(View.GONE, a.statsView.getVisibility());
        }
    }
}
