package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Palette2;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class ControllerMapActivityTest {
    static final String HINT = "Toque numa a\u00E7\u00E3o e aperte o bot\u00E3o do controle que vai fazer isso.";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("naruto", 0);
    }

    static ControllerMapActivity open() {
        return Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
    }

    static boolean key(ControllerMapActivity a, int action, int code, int repeat, int source) {
        return a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, 1, 0, 0, source));
    }

    static void press(ControllerMapActivity a, int code) {
        key(a, KeyEvent.ACTION_DOWN, code, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** One joystick ACTION_MOVE with the given axis/value pairs. */
    static void move(ControllerMapActivity a, float... axes) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        for (int i = 0; i < axes.length; i += 2) pc.setAxisValue((int) axes[i], axes[i + 1]);
        a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    static String label(ControllerMapActivity a, String slot) {
        return ((TextView) a.slotLabels.get(slot)).getText().toString();
    }

    static boolean pressedLook(Object view) {
        return ((GradientDrawable) ((View) view).getBackground()).getColors()[0] == Palette2.inkColor;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test public void opensWithSlotsDeviceLineAndPadSelector() {
        prefs().edit().putString("pad_x", "north").commit();
        ControllerMapActivity a = open();
        assertEquals(16, a.slotLabels.size());
        assertEquals("\u25C0 A / \u2715", label(a, "a"));
        assertEquals("\u25C0 Y / \u25B3", label(a, "x"));
        assertEquals(Palette2.accentColor, ((TextView) a.slotLabels.get("x")).getCurrentTextColor());
        assertEquals("\u25C0 START", label(a, "start"));
        assertTrue(a.statusText.getText().toString().startsWith("Nenhum controle conectado"));
        assertTrue(pressedLook(a.slotViews[0]));
        assertFalse(pressedLook(a.slotViews[1]));
        // A gamepad connected later is named on its next button press.
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(7)
                .setName("Gamepad X").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        press(a, KeyEvent.KEYCODE_BUTTON_START);
        assertEquals("Controle: Gamepad X", a.statusText.getText().toString());
    }

    @Test public void tappedSlotTakesGamepadButtonAndSwaps() {
        ControllerMapActivity a = open();
        View cell = (View) a.slotContainers.get("a");
        cell.performClick();
        assertEquals("a", a.selectedKey);
        assertTrue(pressedLook(cell));
        assertEquals("APERTE O BOT\u00C3O\u2026", label(a, "a"));
        assertTrue(a.hintText.getText().toString().contains("\"A / \u2715\""));
        press(a, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("east", a.bindings.get("a"));
        assertEquals("south", a.bindings.get("b"));
        assertEquals("east", prefs().getString("pad_a", null));
        assertEquals("south", prefs().getString("pad_b", null));
        assertEquals("west", prefs().getString("pad_x", null));
        assertEquals("\u25C0 B / \u25CB", label(a, "a"));
        assertNull(a.selectedKey);
        assertFalse(pressedLook(cell));
        assertEquals(HINT, a.hintText.getText().toString());
        int[] c = new int[2], r = new int[2];
        cell.getLocationOnScreen(c);
        a.root.getLocationOnScreen(r);
        assertEquals(c[0] - r[0] + cell.getWidth() / 2f, a.cursorOverlay.cursorX, 0.01f);
        assertEquals(c[1] - r[1] + cell.getHeight() / 2f, a.cursorOverlay.cursorY, 0.01f);
    }

    @Test public void triggerAndHatBindThroughMotionEvents() {
        ControllerMapActivity a = open();
        ((View) a.slotContainers.get("x")).performClick();
        move(a, MotionEvent.AXIS_LTRIGGER, 0.9f);
        assertEquals("lefttrigger", a.bindings.get("x"));
        assertEquals("west", a.bindings.get("lt"));
        ((View) a.slotContainers.get("y")).performClick();
        move(a, MotionEvent.AXIS_HAT_X, -1f);
        assertEquals("dpleft", a.bindings.get("y"));
        assertEquals("north", prefs().getString("pad_left", null));
        assertNull(a.selectedKey);
    }

    @Test public void captureEndsAfterNineSeconds() {
        ControllerMapActivity a = open();
        ((View) a.slotContainers.get("b")).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(8900));
        assertEquals("b", a.selectedKey);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(a.selectedKey);
        assertEquals(HINT, a.hintText.getText().toString());
        assertEquals("\u25C0 B / \u25CB", label(a, "b"));
        assertFalse(pressedLook(a.slotContainers.get("b")));
    }

    @Test public void buttonWithNothingCapturedFlashesItsSlots() {
        prefs().edit().putString("pad_y", "south").commit();
        ControllerMapActivity a = open();
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(pressedLook(a.slotContainers.get("a")));
        assertTrue(pressedLook(a.slotContainers.get("y")));
        assertFalse(pressedLook(a.slotContainers.get("b")));
        assertEquals("south", a.bindings.get("a"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(220));
        assertFalse(pressedLook(a.slotContainers.get("a")));
        assertFalse(pressedLook(a.slotContainers.get("y")));
    }

    @Test public void padTwoShowsAndSavesItsOwn() {
        prefs().edit().putString("pad2_a", "north").putString("pad2_y", "south").commit();
        ControllerMapActivity a = open();
        a.slotViews[1].performClick();
        assertEquals(2, a.padIndex);
        assertTrue(pressedLook(a.slotViews[1]));
        assertEquals("\u25C0 Y / \u25B3", label(a, "a"));
        ((View) a.slotContainers.get("a")).performClick();
        press(a, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals("west", prefs().getString("pad2_a", null));
        assertEquals("north", prefs().getString("pad2_x", null));
        assertNull(prefs().getString("pad_a", null));
        a.slotViews[0].performClick();
        assertEquals("\u25C0 A / \u2715", label(a, "a"));
    }

    @Test public void voltarFinishes() {
        ControllerMapActivity a = open();
        find(a.root, "VOLTAR").performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void themeOneGivesAlternateColours() {
        prefs().edit().putInt("menu_game_v2", 1).commit();
        ControllerMapActivity a = open();
        assertEquals(0xFFC8102E, ((GradientDrawable) a.slotViews[0].getBackground()).getColors()[0]);
        assertEquals(Palette2.palettes[2].accent, a.cursorOverlay.accent);
        prefs().edit().putInt("menu_game_v2", 2).commit();
        open();
        assertEquals(0, Palette2.theme);
    }

    @Test public void ownButtonKeyRepeatAndNonGamepadKeysChangeNothing() {
        ControllerMapActivity a = open();
        ((View) a.slotContainers.get("a")).performClick();
        assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 1, InputDevice.SOURCE_GAMEPAD));
        assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, 0, InputDevice.SOURCE_GAMEPAD));
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, InputDevice.SOURCE_KEYBOARD);
        assertEquals("a", a.selectedKey);
        press(a, KeyEvent.KEYCODE_BUTTON_A);
        assertNull(a.selectedKey);
        assertEquals("south", a.bindings.get("a"));
        assertEquals("east", a.bindings.get("b"));
    }

    @Test public void triggerBindsOnlyWhenRisingPastThreshold() {
        ControllerMapActivity a = open();
        ((View) a.slotContainers.get("a")).performClick();
        move(a, MotionEvent.AXIS_LTRIGGER, 0.6f);
        assertEquals("a", a.selectedKey);
        move(a, MotionEvent.AXIS_BRAKE, 0.7f);
        assertEquals("lefttrigger", a.bindings.get("a"));
        ((View) a.slotContainers.get("b")).performClick();
        move(a, MotionEvent.AXIS_LTRIGGER, 0.9f);
        assertEquals("b", a.selectedKey);
        move(a, MotionEvent.AXIS_LTRIGGER, 0.2f);
        move(a, MotionEvent.AXIS_LTRIGGER, 0.9f);
        assertEquals("lefttrigger", a.bindings.get("b"));
        ((View) a.slotContainers.get("x")).performClick();
        move(a, MotionEvent.AXIS_GAS, 0.8f);
        assertEquals("righttrigger", a.bindings.get("x"));
    }

    @Test public void hatBindsOnNewNonCentreValues() {
        ControllerMapActivity a = open();
        ((View) a.slotContainers.get("a")).performClick();
        move(a, MotionEvent.AXIS_HAT_Y, -1f);
        assertEquals("dpup", a.bindings.get("a"));
        ((View) a.slotContainers.get("b")).performClick();
        move(a, MotionEvent.AXIS_HAT_Y, -1f);
        move(a);
        assertEquals("b", a.selectedKey);
        move(a, MotionEvent.AXIS_HAT_X, -1f);
        assertEquals("dpleft", a.bindings.get("b"));
        ((View) a.slotContainers.get("x")).performClick();
        move(a, MotionEvent.AXIS_HAT_X, -1f);
        assertEquals("x", a.selectedKey);
        move(a, MotionEvent.AXIS_HAT_X, 1f);
        assertEquals("dpright", a.bindings.get("x"));
    }
}
