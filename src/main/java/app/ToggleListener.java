/*
 * Handles on/off switches in the launcher menu, where kind chooses what a change does. Kinds 0, 1
 * and the default save a boolean preference, move the cursor to the switch, pulse its row and show
 * a note matching the new state. Kind 2 saves nothing here. It stops any running game process and
 * hands the new state to a Save100Task on a separate thread.
 */
package app;

import android.app.ActivityManager;
import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

// Toggles ligar/desligar. `kind` escolhe a preferência que o handler trata.
public final class ToggleListener implements ToggleListener2 {
    public final int kind;
    public final LauncherActivity activity;
    public final ToggleSwitch target;
    public final LinearLayout wrap;

    public ToggleListener(LauncherActivity activity, ToggleSwitch target, LinearLayout wrap, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.wrap = wrap;
    }

    @Override
    public final void onStateChanged(boolean enabled) {
        switch (kind) {
                case 0:
                    activity.prefs.edit().putBoolean("menu_ptbr", enabled).apply();
                    activity.alignCursorToView(target, 0.5F, enabled ? 12 : 11);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(enabled
                            ? "PT-BR ligado: menus e legendas em português (o console fica"
                            + " em português para o jogo)."
                            : "PT-BR desligado: o jogo em inglês.");
                    break;
                case 1:
                    activity.prefs.edit().putBoolean("menu_stats", enabled).apply();
                    activity.alignCursorToView(target, 0.5F, enabled ? 14 : 16);
                    LauncherActivity.pulseView(wrap);
                    activity.showNote(enabled
                            ? "Painel de FPS ligado: mostra FPS, CPU e RAM durante o jogo."
                            : "Painel de FPS desligado.");
                    break;
                case 2: {
                    activity.alignCursorToView(target, 0.5F, enabled ? 18 : 15);
                    LauncherActivity.pulseView(wrap);
                    // Encerra o processo do jogo antes de mexer no save
                    ActivityManager am = activity.getSystemService(ActivityManager.class);
                    // getRunningAppProcesses can return null, hence the check. The call is made
                    // again to get the list for the loop.
                    if (am != null && am.getRunningAppProcesses() != null) {
                        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                            if (p.processName.endsWith(":game")) android.os.Process.killProcess(p.pid);
                        }
                    }
                    // The save work runs off the UI thread, and the task also receives the switch
                    // and the new state.
                    new Thread(new Save100Task(activity, enabled, target)).start();
                    break;
                }
            default:
                // Every kind other than 0, 1 and 2 lands here and writes menu_performance.
                activity.prefs.edit().putBoolean("menu_performance", enabled).apply();
                activity.alignCursorToView(target, 0.5F, enabled ? 1 : 2);
                LauncherActivity.pulseView(wrap);
                activity.showNote(enabled
                        ? "Modo desempenho LIGADO: sem sombras e sem filtragem"
                        + " anisotrópica, na resolução que você escolher (Chidori!)."
                        : "Modo desempenho desligado: resolução e efeitos como escolhidos.");
                break;
        }
    }
}
