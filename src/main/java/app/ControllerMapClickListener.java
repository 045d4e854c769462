/*
 * Handles a tap on the controller-mapping menu entry. It moves the launcher cursor to the button,
 * pulses the entry's wrapper and then opens ControllerMapActivity on top of the launcher.
 */
package app;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

// Menu: abre o mapeamento do controle. Não usa o view passado na chamada.
public final class ControllerMapClickListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final TextView button;
    public final LinearLayout wrap;

    public ControllerMapClickListener(LauncherActivity activity, TextView button, LinearLayout wrap) {
        this.activity = activity;
        this.button = button;
        this.wrap = wrap;
    }

    @Override
    public final void onClick(View view) {
        activity.alignCursorToView(button, 0.5F, 16);
        LauncherActivity.pulseView(wrap);
        // The launcher is the intent's context, so the mapping screen opens above it after the
        // cursor and pulse feedback have been started.
        activity.startActivity(new Intent(activity, ControllerMapActivity.class));
    }
}
