package app;

import android.app.Activity;

import com.solsarex.port.ControllerMapActivity;

/** Tarefa adiada; id 0 é o tempo limite de 9 s da captura na tela de controles. */
public final class ActionTask implements Runnable {
    public final int id;
    public final Activity activity;

    public ActionTask(int id, Activity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // id 0 (the only one): no button came in time, so capture ends and the hint returns.
        ((ControllerMapActivity) activity).startCapture(null);
    }
}
