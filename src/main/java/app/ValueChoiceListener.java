/*
 * Handles picks in selectors where each option carries a code in values. Kind 0 stores the pick as
 * menu_antialiasing over three slots; any other kind stores it as menu_upscaling over two slots.
 * Both paths save the index, move the cursor to the middle of the chosen slot with that option's
 * code, pulse the row and show the matching note.
 */
package app;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

// Seletor de opção com um código por opção em `values`. `kind` escolhe a preferência que o handler grava.
public final class ValueChoiceListener implements AnimatedView.IntChoiceListener {
    public final int kind;
    public final LauncherActivity activity;
    public final AnimatedView target;
    public final int[] values;
    public final LinearLayout wrap;

    public ValueChoiceListener(LauncherActivity activity, AnimatedView target,
                        int[] values, LinearLayout wrap, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.values = values;
        this.wrap = wrap;
    }

    @Override
    public final void onOptionSelected(int value) {
        switch (kind) {
                case 0:
                    activity.prefs.edit().putInt("menu_antialiasing", value).apply();
                    activity.alignCursorToView(target, (value + 0.5F) / 3, values[value]);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(LauncherActivity.antialiasingDescriptions[value]);
                    break;
            default:
                activity.prefs.edit().putInt("menu_upscaling", value).apply();
                activity.alignCursorToView(target, (value + 0.5F) / 2, values[value]);
                LauncherActivity.pulseView(wrap);
                activity.showNote(LauncherActivity.upscalingDescriptions[value]);
                break;
        }
    }
}
