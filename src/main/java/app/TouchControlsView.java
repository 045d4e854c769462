package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solsarex.port.ControllerMapActivity;

import java.util.Arrays;

/**
 * The on-screen gamepad of the game screen: the 16 inputs of ControllerMapActivity.SLOTS, each at
 * its stored centre (fractions of the view's size) and scale, all at one opacity. Touches make an
 * XINPUT_GAMEPAD-shaped state that goes to the listener's onTouchState on every change. A long press on
 * empty space (this view as the Runnable) enters edit mode, where a touched control is selected and
 * dragged.
 */
public final class TouchControlsView extends View implements Runnable {
    /** XInput button bit of each SLOTS row. The triggers (lt, rt) have none: they are analog. */
    public static final int[] BUTTON_BITS = {0x1000, 0x2000, 0x4000, 0x8000, 0x100, 0x200, 0, 0,
            0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80};
    /** Default centre of each SLOTS row, as fractions of the view's width and height. */
    public static final float[][] DEFAULT_POSITIONS = {
            {0.86f, 0.64f}, {0.93f, 0.48f}, {0.79f, 0.48f}, {0.86f, 0.32f},
            {0.10f, 0.10f}, {0.90f, 0.10f}, {0.22f, 0.10f}, {0.78f, 0.10f},
            {0.12f, 0.30f}, {0.12f, 0.54f}, {0.06f, 0.42f}, {0.18f, 0.42f},
            {0.56f, 0.10f}, {0.44f, 0.10f}, {0.28f, 0.76f}, {0.68f, 0.78f}};
    public static final int LEFT_STICK = 14;
    public static final float DEFAULT_OPACITY = 0.65f;

    public StatusListener listener;
    public final SharedPreferences prefs;
    public final float density;
    public final float[] posX = new float[16];
    public final float[] posY = new float[16];
    public final float[] scales = new float[16];
    public float opacity;
    public boolean editing;
    public int selected = -1;
    /** Pointer id holding each control, -1 when free. */
    public final int[] holder = new int[16];
    /** Stick deflection, -1..1 on each axis, y down as on screen. */
    public final float[] stickX = new float[2];
    public final float[] stickY = new float[2];
    public final boolean[] stickClicked = new boolean[2];
    public final long[] stickReleased = new long[2];
    /** The state last handed to the listener. */
    public final int[] sent = new int[7];
    public float lastX, lastY;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchControlsView(Context context, SharedPreferences prefs) {
        super(context);
        this.prefs = prefs;
        density = context.getResources().getDisplayMetrics().density;
        Arrays.fill(holder, -1);
        Arrays.fill(stickReleased, Long.MIN_VALUE);
        for (int i = 0; i < 16; i++) {
            String id = ControllerMapActivity.SLOTS[i][0];
            posX[i] = prefs.getFloat("touch_" + id + "_x", DEFAULT_POSITIONS[i][0]);
            posY[i] = prefs.getFloat("touch_" + id + "_y", DEFAULT_POSITIONS[i][1]);
            scales[i] = prefs.getFloat("touch_" + id + "_scale", 1f);
        }
        opacity = prefs.getFloat("touch_opacity", DEFAULT_OPACITY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Half width of control i in px: sticks 52 dp, shoulder/trigger/START/BACK bars 30 dp, round buttons 26 dp. */
    public float halfWidth(int i) {
        return (i >= LEFT_STICK ? 52 : isBar(i) ? 30 : 26) * density * scales[i];
    }

    public float halfHeight(int i) {
        return (isBar(i) ? 16 : i >= LEFT_STICK ? 52 : 26) * density * scales[i];
    }

    public static boolean isBar(int i) {
        return (i >= 4 && i <= 7) || i == 12 || i == 13;
    }

    /** The topmost control whose box holds (x, y), or -1. */
    public int controlAt(float x, float y) {
        for (int i = 15; i >= 0; i--) {
            if (Math.abs(x - posX[i] * getWidth()) <= halfWidth(i)
                    && Math.abs(y - posY[i] * getHeight()) <= halfHeight(i)) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int index = ev.getActionIndex();
        float x = ev.getX(index);
        float y = ev.getY(index);
        if (editing) {
            edit(action, x, y);
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int c = controlAt(x, y);
                if (c < 0) {
                    // Only a first finger on empty space can become the long press.
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = x;
                        lastY = y;
                        postDelayed(this, ViewConfiguration.getLongPressTimeout());
                    }
                } else if (holder[c] < 0) {
                    holder[c] = ev.getPointerId(index);
                    if (c >= LEFT_STICK) {
                        // A stick touched again within 300 ms of letting go is clicked (L3/R3)
                        // for as long as it is held.
                        stickClicked[c - LEFT_STICK] = ev.getEventTime() - 300 < stickReleased[c - LEFT_STICK];
                        moveStick(c, x, y);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(ev.getX(0) - lastX, ev.getY(0) - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(this);
                }
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    for (int c = LEFT_STICK; c < 16; c++) {
                        if (holder[c] == ev.getPointerId(p)) moveStick(c, ev.getX(p), ev.getY(p));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last finger up (or a cancel) lets go of everything; another finger only of its own.
                if (action != MotionEvent.ACTION_POINTER_UP) removeCallbacks(this);
                for (int c = 0; c < 16; c++) {
                    if (holder[c] >= 0 && (action != MotionEvent.ACTION_POINTER_UP || holder[c] == ev.getPointerId(index))) {
                        release(c, ev.getEventTime());
                    }
                }
                break;
        }
        sendState();
        invalidate();
        return true;
    }

    public void moveStick(int c, float x, float y) {
        float r = halfWidth(c);
        float dx = (x - posX[c] * getWidth()) / r;
        float dy = (y - posY[c] * getHeight()) / r;
        float len = (float) Math.hypot(dx, dy);
        // Past the rim the deflection stays at full length in the finger's direction.
        if (len > 1) {
            dx /= len;
            dy /= len;
        }
        stickX[c - LEFT_STICK] = dx;
        stickY[c - LEFT_STICK] = dy;
    }

    public void release(int c, long time) {
        holder[c] = -1;
        if (c >= LEFT_STICK) {
            stickX[c - LEFT_STICK] = 0;
            stickY[c - LEFT_STICK] = 0;
            stickClicked[c - LEFT_STICK] = false;
            stickReleased[c - LEFT_STICK] = time;
        }
    }

    /** -1..1 to the XInput stick range -32768..32767. */
    public static int axis(float v) {
        return Math.round(v < 0 ? v * 32768 : v * 32767);
    }

    /** Builds the gamepad state and hands it on only when it differs from the last one sent. */
    public void sendState() {
        int buttons = 0;
        for (int c = 0; c < LEFT_STICK; c++) {
            if (holder[c] >= 0) buttons |= BUTTON_BITS[c];
        }
        for (int s = 0; s < 2; s++) {
            if (holder[LEFT_STICK + s] >= 0 && stickClicked[s]) buttons |= BUTTON_BITS[LEFT_STICK + s];
        }
        // Screen y grows downwards, XInput's upwards.
        int[] state = {buttons, holder[6] >= 0 ? 255 : 0, holder[7] >= 0 ? 255 : 0,
                axis(stickX[0]), axis(-stickY[0]), axis(stickX[1]), axis(-stickY[1])};
        if (Arrays.equals(state, sent)) return;
        System.arraycopy(state, 0, sent, 0, 7);
        listener.onTouchState(state[0], state[1], state[2], state[3], state[4], state[5], state[6]);
    }

    /** The long press: every input is let go and edit mode begins. */
    @Override
    public void run() {
        for (int c = 0; c < 16; c++) {
            if (holder[c] >= 0) release(c, SystemClock.uptimeMillis());
        }
        sendState();
        editing = true;
        listener.onToggle(true);
        invalidate();
    }

    public void edit(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            selected = controlAt(x, y);
            report(x, y);
        } else if (action == MotionEvent.ACTION_MOVE && selected >= 0) {
            posX[selected] = Math.max(0f, Math.min(1f, posX[selected] + (x - lastX) / getWidth()));
            posY[selected] = Math.max(0f, Math.min(1f, posY[selected] + (y - lastY) / getHeight()));
        } else if (action == MotionEvent.ACTION_UP) {
            report(x, y);
        }
        lastX = x;
        lastY = y;
        invalidate();
    }

    /** Tells the listener what is selected and where, so the editor panel sits on the other half. */
    public void report(float x, float y) {
        if (selected < 0) {
            listener.onSelectionChanged(null, y, false, x > getWidth() / 2f);
        } else {
            listener.onSelectionChanged(ControllerMapActivity.SLOTS[selected][1], posY[selected] * getHeight(),
                    true, posX[selected] > 0.5f);
        }
    }

    public void setSelectedScale(float scale) {
        if (selected < 0) return;
        scales[selected] = scale;
        invalidate();
    }

    public void setOpacity(float value) {
        opacity = value;
        invalidate();
    }

    /** Stores the layout, scales and opacity, and leaves edit mode. */
    public void save() {
        SharedPreferences.Editor ed = prefs.edit();
        for (int i = 0; i < 16; i++) {
            String id = ControllerMapActivity.SLOTS[i][0];
            ed.putFloat("touch_" + id + "_x", posX[i]);
            ed.putFloat("touch_" + id + "_y", posY[i]);
            ed.putFloat("touch_" + id + "_scale", scales[i]);
        }
        ed.putFloat("touch_opacity", opacity);
        ed.apply();
        editing = false;
        selected = -1;
        invalidate();
        listener.onToggle(false);
    }

    /** Puts every control back at its default place and scale, at the default opacity (not stored until saved). */
    public void restoreDefaults() {
        for (int i = 0; i < 16; i++) {
            posX[i] = DEFAULT_POSITIONS[i][0];
            posY[i] = DEFAULT_POSITIONS[i][1];
            scales[i] = 1f;
        }
        opacity = DEFAULT_OPACITY;
        if (selected >= 0) report(0, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int alpha = Math.round(opacity * 255);
        for (int i = 0; i < 16; i++) {
            float cx = posX[i] * getWidth();
            float cy = posY[i] * getHeight();
            float hw = halfWidth(i);
            float hh = halfHeight(i);
            boolean down = holder[i] >= 0;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(down ? Palette2.accentColor : Palette2.darkGlowB);
            paint.setAlpha(alpha);
            if (isBar(i)) {
                canvas.drawRoundRect(cx - hw, cy - hh, cx + hw, cy + hh, 8 * density, 8 * density, paint);
            } else {
                canvas.drawCircle(cx, cy, hw, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((editing && i == selected ? 3 : 1.5f) * density);
            paint.setColor(editing && i == selected ? Palette2.accentColor : 0xFFFFFFFF);
            paint.setAlpha(alpha);
            if (isBar(i)) {
                canvas.drawRoundRect(cx - hw, cy - hh, cx + hw, cy + hh, 8 * density, 8 * density, paint);
            } else {
                canvas.drawCircle(cx, cy, hw, paint);
            }
            if (i >= LEFT_STICK) {
                // The knob follows the deflection, inside the ring.
                float knob = hw * 0.45f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(alpha / 2);
                canvas.drawCircle(cx + stickX[i - LEFT_STICK] * (hw - knob), cy + stickY[i - LEFT_STICK] * (hw - knob), knob, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(alpha);
            paint.setTextSize(13 * density * scales[i]);
            canvas.drawText(ControllerMapActivity.SLOTS[i][1], cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
