/*
 * Lets the user remap gamepad buttons to the sixteen action slots of one of two pads, and saves
 * the result in SharedPreferences under a "pad_" or "pad2_" key prefix chosen by padIndex.
 * onCreate loads the bindings, builds the header, two pad buttons, a 4x4 grid of slot cells from
 * SLOTS and a hint line, and then fills the labels. startCapture marks one slot as waiting for
 * input. Key and joystick motion events are turned into binding names and passed to bindButton,
 * which swaps duplicates, saves every slot, pulses the cursor overlay and ends the capture. The
 * slot maps must be filled before any label refresh or capture runs.
 */
package com.solsarex.port;

import app.ActionTask;
import app.ActivityClickListener;
import app.AnimatedBackgroundView;
import app.ContentContainerLayout;
import app.ControllerSlotClickListener;
import app.CursorOverlay;
import app.DialogButtonListener;
import app.DialogMessageRunnable;
import app.Palette2;
import app.PressFeedbackListener;
import app.PressStateDrawable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ControllerMapActivity extends Activity {

    /**
     * Each row holds a slot id, a label, an alternate label and a default binding name. The grid
     * reads the rows in order as r * 4 + c, so these sixteen rows fill the 4x4 grid exactly. The
     * ids are the keys of bindings, slotContainers, slotLabels and the stored preferences.
     */
    public static final String[][] SLOTS = { // id, label, alternate label, default binding
            {"a",  "A",  "\u2715",  "south"},
            {"b",  "B",  "\u25CB",  "east"},
            {"x",  "X",  "\u25A1",  "west"},
            {"y",  "Y",  "\u25B3",  "north"},
            {"lb", "LB", "L1",      "leftshoulder"},
            {"rb", "RB", "R1",      "rightshoulder"},
            {"lt", "LT", "L2",      "lefttrigger"},
            {"rt", "RT", "R2",      "righttrigger"},
            {"up", "\u2191", "\u2191", "dpup"},
            {"down", "\u2193", "\u2193", "dpdown"},
            {"left", "\u2190", "\u2190", "dpleft"},
            {"right", "\u2192", "\u2192", "dpright"},
            {"start", "START", "START", "start"},
            {"back", "BACK", "SELECT", "back"},
            {"l3", "L3", "L3", "leftstick"},
            {"r3", "R3", "R3", "rightstick"},
    };

    /**
     * Maps a binding name to the text shown under a slot. refreshLabels shows the raw name for any
     * binding that has no entry here.
     */
    public static final java.util.HashMap<String, String> LABELS = new java.util.HashMap<>();
    static {
        LABELS.put("south", "A / \u2715");
        LABELS.put("east", "B / \u25CB");
        LABELS.put("west", "X / \u25A1");
        LABELS.put("north", "Y / \u25B3");
        LABELS.put("leftshoulder", "LB / L1");
        LABELS.put("rightshoulder", "RB / R1");
        LABELS.put("lefttrigger", "LT / L2");
        LABELS.put("righttrigger", "RT / R2");
        LABELS.put("dpup", "\u2191");
        LABELS.put("dpdown", "\u2193");
        LABELS.put("dpleft", "\u2190");
        LABELS.put("dpright", "\u2192");
        LABELS.put("start", "START");
        LABELS.put("back", "BACK / SELECT");
        LABELS.put("leftstick", "L3");
        LABELS.put("rightstick", "R3");
        LABELS.put("none", "\u2014");
    }

    /**
     * Assigned in onCreate. loadBindings and bindButton read it, so neither can run before
     * onCreate.
     */
    public SharedPreferences prefs;
    /**
     * Maps each slot id to its binding name for the pad chosen by padIndex. loadBindings fills it
     * and bindButton changes it.
     */
    public final java.util.HashMap<String, String> bindings = new java.util.HashMap<>();
    public FrameLayout root;
    public CursorOverlay cursorOverlay;
    public TextView statusText;
    public TextView hintText;
    /**
     * Holds the two pad buttons, where index i stands for padIndex i + 1.
     */
    public final TextView[] slotViews = new TextView[2];
    /**
     * Only the value 2 selects the "pad2_" prefix. Any other value reads and writes the "pad_"
     * keys.
     */
    public int padIndex = 1;

    /**
     * Filled by the grid loop in onCreate. Lookups with an id that is not in SLOTS return null,
     * and the cell code in bindButton and startCapture would then fail.
     */
    public final java.util.HashMap<String, View> slotContainers = new java.util.HashMap<>();
    public final java.util.HashMap<String, TextView> slotLabels = new java.util.HashMap<>();

    /**
     * Holds the id of the slot being captured, or null when no capture is running. bindButton uses
     * it to choose between assigning the button and flashing its slots.
     */
    public String selectedKey;
    public android.animation.ObjectAnimator pulseAnimator;
    public float density;
    /**
     * Posted on root 9000 ms after a capture starts, and removed when a new capture starts or the
     * activity is destroyed.
     */
    public final ActionTask hintTimeout = new ActionTask(0, this);

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        // prefs must be set before loadBindings, which reads one entry for every slot.
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        loadBindings();

        root = new FrameLayout(this);
        // The theme is 1 only when the stored value is exactly 1. paletteIndex is then
        // reused for the cursor accent.
        Palette2.setTheme(prefs.getInt("menu_game_v2", 0) == 1 ? 1 : 0);
        int paletteIndex = Palette2.theme == 1 ? 2 : 0;
        AnimatedBackgroundView background = new AnimatedBackgroundView(this);
        background.setPalette(paletteIndex);
        root.addView(background, new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        TextView title = makeLabel("CONTROLES", 24, 0xFFFFE9EE, true);
        title.setLetterSpacing(0.16f);
        title.setShadowLayer(dp(9), 0, 0, Palette2.paperColor);
        titleBox.addView(title);
        statusText = makeLabel("", 11f, 0xFFFFB347, false);
        titleBox.addView(statusText);
        // Zero width with weight 1 lets the title box take all the free space, which pushes the
        // back button to the right edge.
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView back = makeButton(true, "VOLTAR", 0xFFFFEFE0);
        back.setOnClickListener(new ActivityClickListener(this, 2));
        header.addView(back, new LinearLayout.LayoutParams(dp(110), dp(36)));
        header.setPadding(0, 0, 0, dp(6));
        col.addView(header);

        LinearLayout playerRow = new LinearLayout(this);
        playerRow.setOrientation(LinearLayout.HORIZONTAL);
        playerRow.setPadding(0, 0, 0, dp(6));
        String[] padNames = {"CONTROLE 1", "CONTROLE 2"};
        for (int i = 0; i < slotViews.length; i++) {
            TextView tv = makeButton(false, padNames[i], 0xFFEDE3D0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            tv.setOnClickListener(new ControllerSlotClickListener(this, i + 1));
            slotViews[i] = tv;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(32), 1f);
            // Only the first pad button gets a right margin, so there is a gap between the two and
            // none at the row's end.
            lp.rightMargin = i < slotViews.length - 1 ? dp(6) : 0;
            playerRow.addView(tv, lp);
        }
        // Runs once both pad buttons exist, so the button for the current padIndex is drawn as
        // selected from the start.
        updateSlotStyles();
        col.addView(playerRow);

        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 4; c++) {
                // Row-major index. For example, r = 2 and c = 1 gives 9, the "down" slot.
                final String key = SLOTS[r * 4 + c][0];
                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(6), dp(4), dp(6), dp(4));
                cell.setBackground(new PressStateDrawable(density, false));

                // Shows both labels joined by a dot when they differ, for example "LB" and "L1",
                // and only one label when they are equal, as for the arrows.
                TextView name = makeLabel(SLOTS[r * 4 + c][1].equals(SLOTS[r * 4 + c][2]) ? SLOTS[r * 4 + c][1] : SLOTS[r * 4 + c][1] + "  \u00B7  " + SLOTS[r * 4 + c][2], 15f, 0xFFFFF4EA, true);
                name.setGravity(Gravity.CENTER);
                cell.addView(name);
                TextView bindingLabel = makeLabel("", 11f, 0xFFFFB347, false);
                bindingLabel.setGravity(Gravity.CENTER);
                bindingLabel.setMaxLines(1);
                cell.addView(bindingLabel);

                // Each cell's listener gets its slot id and 0. The cell and its binding label are
                // then stored under the same id.
                cell.setOnClickListener(new DialogButtonListener(this, key, 0));

                slotContainers.put(key, cell);
                slotLabels.put(key, bindingLabel);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(66), 1f);
                lp.rightMargin = c < 3 ? dp(6) : 0;
                row.addView(cell, lp);
            }
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = dp(6);
            grid.addView(row, rlp);
        }
        col.addView(grid);

        hintText = makeLabel("Toque numa a\u00E7\u00E3o e aperte o bot\u00E3o do controle que vai fazer isso.", 11f, 0xCCEDE3D0, false);
        hintText.setGravity(Gravity.CENTER);
        hintText.setPadding(0, dp(6), 0, 0);
        col.addView(hintText);

        ContentContainerLayout card = new ContentContainerLayout(this);
        card.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        cardParams.setMargins(dp(40), dp(12), dp(28), dp(12));
        root.addView(card, cardParams);

        cursorOverlay = new CursorOverlay(this);
        cursorOverlay.setAccent(Palette2.palettes[paletteIndex].accent);
        root.addView(cursorOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Lets content draw under the system bars and then hides them. The insets controller can
        // be null, so it is checked first.
        getWindow().setDecorFitsSystemWindows(false);
        android.view.WindowInsetsController wic = getWindow().getInsetsController();
        if (wic != null) {
            wic.hide(android.view.WindowInsets.Type.systemBars());
        }
        // Must follow the grid loop, because refreshLabels looks up a label for every slot id.
        refreshLabels();
        refreshDeviceStatus();
    }

    @Override public final void onDestroy() {
        // Drops a pending hint timeout so it does not run after the activity is gone.
        root.removeCallbacks(hintTimeout);
        super.onDestroy();
    }

    /**
     * Overwrites all sixteen entries. For example, with padIndex 2 the "lb" slot reads "pad2_lb"
     * and falls back to "leftshoulder" when nothing is stored.
     */
    public final void loadBindings() {
        for (String[] slot : SLOTS) {
            bindings.put(slot[0], prefs.getString((padIndex == 2 ? "pad2_" : "pad_") + slot[0], slot[3]));
        }
    }

    /**
     * Assigns button to the slot being captured, or flashes its current slots when
     * nothing is being captured. It is a binding name such as "south" or "dpleft", never a raw
     * key code.
     */
    public final void bindButton(String button) {
        if (selectedKey != null) {
            String tag = selectedKey;

            // Swap: whichever slot already used this button takes the old binding
            String old = bindings.get(tag);
            // Swap rule: any other slot already holding button takes the captured slot's previous
            // binding, so bindings stay unique. Example: a=south, b=east; capture a and press
            // east, and then b=south, a=east. Pressing the slot's own button changes nothing.
            for (String otag[] : SLOTS) {
                if (!otag[0].equals(tag) && button.equals(bindings.get(otag[0]))) {
                    bindings.put(otag[0], old);
                }
            }

            bindings.put(tag, button);

            // Writes every slot, not only the captured one, so a slot changed by the swap is saved
            // too.
            SharedPreferences.Editor ed = prefs.edit();
            for (String otag[] : SLOTS) {
                ed.putString((padIndex == 2 ? "pad2_" : "pad_") + otag[0], bindings.get(otag[0]));
            }
            ed.apply();

            // Takes the cell's centre in root-local coordinates by subtracting root's screen
            // position. Example: cell at x 300 and root at x 40, width 100, gives cx = 260 + 50 =
            // 310.
            View cell = slotContainers.get(tag);
            int[] loc = new int[2];
            int[] rloc = new int[2];
            cell.getLocationOnScreen(loc);
            root.getLocationOnScreen(rloc);
            float cx = loc[0] - rloc[0] + cell.getWidth() / 2f;
            cursorOverlay.pulseAt(12, cx, loc[1] - rloc[1] + cell.getHeight() / 2f);
            // Ending the capture resets the cell's background, scale and hint. refreshLabels then
            // replaces the capture prompt with the new binding text.
            startCapture(null);
            refreshLabels();
            return;
        }

        // Not capturing: flash the slots currently bound to this button
        for (String[] sl : SLOTS) {
            if (button.equals(bindings.get(sl[0]))) {
                final View cell = slotContainers.get(sl[0]);
                // Draws each matching cell as pressed and posts a runnable 220 ms later that gets
                // the slot row and the cell.
                cell.setBackground(new PressStateDrawable(density, true));
                cell.postDelayed(new DialogMessageRunnable(this, sl, cell, 0), 220);
            }
        }
    }

    /**
     * Keeps the previous trigger and hat values, so a press is found on a change of value and not
     * on every motion event.
     */
    public float leftTrigger = 0;
    public float rightTrigger = 0;
    public float lastDpadX = 0;
    public float lastDpadY = 0;
    @Override public final boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Only joystick move events are handled here. Every other event goes to the default
        // dispatch.
        if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || ev.getActionMasked() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(ev);
        // Each trigger uses the larger of its trigger axis and its brake or gas axis, clamped at
        // 0, so either axis can be the one a pad reports.
        float lt = Math.max(0f, Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE)));
        float rt = Math.max(0f, Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS)));
        // Binds only when the value rises past 0.6. Example: 0.5 then 0.7 binds once, and staying
        // at 0.8 does nothing until the value falls to 0.6 or below.
        if (lt > 0.6f && leftTrigger <= 0.6f)  bindButton("lefttrigger");
        if (rt > 0.6f && rightTrigger <= 0.6f) bindButton("righttrigger");
        leftTrigger = lt; rightTrigger = rt;
        float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // A hat press is a change to a nonzero value. Negative X means left and negative Y means
        // up. A return to 0 is stored but binds nothing.
        if (hx != lastDpadX && hx != 0) bindButton(hx < 0 ? "dpleft" : "dpright");
        if (hy != lastDpadY && hy != 0) bindButton(hy < 0 ? "dpup"   : "dpdown");
        lastDpadX = hx; lastDpadY = hy;
        return true;
    }

    @Override public final boolean dispatchKeyEvent(KeyEvent ev) {
        // A key counts as coming from a gamepad when its source has the gamepad or joystick bits.
        boolean gamepad = (ev.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        String key = null;
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: key = "south"; break;
            case KeyEvent.KEYCODE_BUTTON_B: key = "east"; break;
            case KeyEvent.KEYCODE_BUTTON_X: key = "west"; break;
            case KeyEvent.KEYCODE_BUTTON_Y: key = "north"; break;
            case KeyEvent.KEYCODE_BUTTON_L1: key = "leftshoulder"; break;
            case KeyEvent.KEYCODE_BUTTON_R1: key = "rightshoulder"; break;
            case KeyEvent.KEYCODE_BUTTON_L2: key = "lefttrigger"; break;
            case KeyEvent.KEYCODE_BUTTON_R2: key = "righttrigger"; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: key = "leftstick"; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: key = "rightstick"; break;
            case KeyEvent.KEYCODE_BUTTON_START: key = "start"; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: key = "back"; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: key = "dpleft"; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: key = "dpright"; break;
            case KeyEvent.KEYCODE_DPAD_UP: key = "dpup"; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: key = "dpdown"; break;
        }
        // Mapped gamepad keys are consumed on both down and up. A mapped key from a non-gamepad
        // source, such as a keyboard arrow, goes to the default dispatch.
        if (gamepad && key != null) {
            // Only the first down event binds, so holding a button does not repeat the assignment.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                bindButton(key);
                refreshDeviceStatus();
            }
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Every slot must have a non-null binding, since b.equals is called on it. Default bindings
     * are drawn orange and changed ones in the palette accent colour.
     */
    public final void refreshLabels() {
        for (String[] sl : SLOTS) {
            String b = bindings.get(sl[0]);
            TextView bindingLabel = slotLabels.get(sl[0]);
            String pretty = LABELS.get(b);
            boolean isDefault = b.equals(sl[3]);
            bindingLabel.setText("\u25C0 " + (pretty != null ? pretty : b));
            bindingLabel.setTextColor(isDefault ? 0xFFFFB347 : Palette2.accentColor);
        }
    }

    /**
     * Draws the button of the current padIndex with the ink-to-ruby gradient and a thicker gold
     * stroke, and the other with the dark gradient. The stroke is never thinner than 1 px.
     */
    public final void updateSlotStyles() {
        for (int i = 0; i < slotViews.length; i++) {
            TextView tv = slotViews[i];
            if (tv == null) continue;
            boolean selected = padIndex == i + 1;
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    selected
                            ? new int[]{Palette2.inkColor, Palette2.rubyColor}
                            : new int[]{Palette2.darkGlowA, Palette2.darkGlowB});
            bg.setCornerRadius(dp(8));
            bg.setStroke(Math.max(1, dp(selected ? 2 : 1)),
                    selected ? 0xFFD9B15C : 0x88D9B15C);
            tv.setBackground(bg);
        }
    }

    /**
     * Joins, with commas, the names of the non-virtual devices whose sources include every gamepad
     * bit. When there are none, a no-controller message is shown.
     */
    public final void refreshDeviceStatus() {
        StringBuilder names = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev != null && (dev.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    && !dev.isVirtual()) {
                if (names.length() > 0) names.append(", ");
                names.append(dev.getName());
            }
        }
        statusText.setText(names.length() == 0 ? "Nenhum controle conectado. Ligue um pelo cabo ou Bluetooth." : "Controle: " + names);
    }

    /**
     * The order matters. It drops the pending hint, cancels the pulse, then resets the previous
     * cell's background and scale. Cancelling leaves the scale at a mid value, so it is set back
     * to 1.
     */
    public final void startCapture(String key) {
        root.removeCallbacks(hintTimeout);
        if (pulseAnimator != null) { pulseAnimator.cancel(); pulseAnimator = null; }
        if (selectedKey != null) {
            View old = slotContainers.get(selectedKey);
            old.setBackground(new PressStateDrawable(density, false));
            old.setScaleX(1f); old.setScaleY(1f);
            refreshLabels();
        }
        selectedKey = key;
        // A null key only ends the capture and restores the default hint.
        if (key == null) {
            hintText.setText("Toque numa a\u00E7\u00E3o e aperte o bot\u00E3o do controle que vai fazer isso.");
            return;
        }
        View cell = slotContainers.get(key);
        cell.setBackground(new PressStateDrawable(density, true));
        slotLabels.get(key).setText("APERTE O BOT\u00C3O\u2026");
        slotLabels.get(key).setTextColor(Palette2.paperColor);

        // Scales the cell from 1 to 1.06 and back every 420 ms, without end, until the next
        // startCapture cancels it.
        pulseAnimator = android.animation.ObjectAnimator.ofPropertyValuesHolder(cell,
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
                android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        pulseAnimator.setDuration(420);
        pulseAnimator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        pulseAnimator.start();

        // Builds the action name from the slot labels in the same way as the grid, and falls back
        // to the raw id when the key is not found.
        String action = key;
        for (String[] sl : SLOTS) {
            if (sl[0].equals(key)) { action = sl[1].equals(sl[2]) ? sl[1] : sl[1] + " / " + sl[2]; break; }
        }
        hintText.setText("Aperte agora, no controle, o bot\u00E3o que vai fazer \"" + action + "\".");
        root.postDelayed(hintTimeout, 9000);
    }

    /**
     * Sizes are in sp. The bold labels use the condensed sans-serif face.
     */
    public final TextView makeLabel(String t, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTypeface(bold ? android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD) : android.graphics.Typeface.DEFAULT);
        return tv;
    }

    /**
     * Accent buttons get the ink-to-ruby gradient and a brighter stroke, and others the dark
     * gradient. Every button gets 12 sp centred bold text and a touch feedback listener.
     */
    public final TextView makeButton(boolean accent, String text, int color) {
        TextView b = makeLabel(text, 12f, color, true);
        b.setGravity(Gravity.CENTER);
        b.setLetterSpacing(0.08f);

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                accent ? new int[] { Palette2.inkColor, Palette2.rubyColor }
                       : new int[] { Palette2.darkGlowA, Palette2.darkGlowB });
        bg.setCornerRadius(dp(8));
        bg.setStroke(Math.max(1, dp(1)), accent ? 0xCCD9B15C : 0x88D9B15C);
        b.setBackground(bg);
        b.setClickable(true);
        b.setOnTouchListener(new PressFeedbackListener(0));
        return b;
    }

    /**
     * Rounds to the nearest pixel. Example: density 2.75 gives dp(6) = 16.5, which rounds to 17.
     * At densities below 0.5, dp(1) rounds to 0, which is why stroke widths are clamped with
     * Math.max(1, …).
     */
    public final int dp(float d) { return Math.round(d * density); }
}
