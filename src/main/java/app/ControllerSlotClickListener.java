package app;

import android.view.View;

import com.solsarex.port.ControllerMapActivity;

/** Escolhe o controle 1 ou 2 na tela de controles e mostra as ligações dele. */
public final class ControllerSlotClickListener implements View.OnClickListener {
    public final ControllerMapActivity activity;
    public final int pad;

    public ControllerSlotClickListener(ControllerMapActivity activity, int pad) {
        this.activity = activity;
        this.pad = pad;
    }

    @Override
    public final void onClick(View view) {
        // A capture in progress belongs to the previous pad, so it ends before the switch.
        activity.startCapture(null);
        activity.padIndex = pad;
        activity.loadBindings();
        activity.updateSlotStyles();
        activity.refreshLabels();
    }
}
