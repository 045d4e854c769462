package app;

import android.view.View;

import com.solsarex.port.ControllerMapActivity;

/** Toque numa célula da tela de controles; id 0 começa a captura para a ação `key`. */
public final class DialogButtonListener implements View.OnClickListener {
    public final ControllerMapActivity activity;
    public final String key;
    public final int id;

    public DialogButtonListener(ControllerMapActivity activity, String key, int id) {
        this.activity = activity;
        this.key = key;
        this.id = id;
    }

    @Override
    public final void onClick(View view) {
        // id 0 (the only one): the tapped slot waits for the next gamepad button.
        activity.startCapture(key);
    }
}
