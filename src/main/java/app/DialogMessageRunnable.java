package app;

import android.app.Activity;
import android.view.View;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

/**
 * id 0: ControllerMapActivity, first = the slot row (String[]), second = its cell; ends the 220 ms
 * flash. id 1: LauncherActivity, first = the installed DriverInfo or null, second = the message.
 */
public final class DialogMessageRunnable implements Runnable {
    public final Activity activity;
    public final Object first;
    public final Object second;
    public final int id;

    public DialogMessageRunnable(Activity activity, Object first, Object second, int id) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0 -> {
                ControllerMapActivity a = (ControllerMapActivity) activity;
                // A cell that is being captured meanwhile keeps its pressed look.
                ((View) second).setBackground(new PressStateDrawable(a.density, ((String[]) first)[0].equals(a.selectedKey)));
            }
            default -> {
                LauncherActivity a = (LauncherActivity) activity;
                // A failed install passes null and leaves the active driver as it was.
                if (first != null) {
                    a.setGpuDriver(((DriverInfo) first).fileName);
                }
                if (!a.isFinishing()) {
                    a.createDialogBuilder().setMessage((String) second).setPositiveButton("OK", null).show();
                }
            }
        }
    }
}
