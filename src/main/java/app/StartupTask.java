/*
 * Runs one launcher job chosen by step. Step 0 copies bundled driver zips from the assets into the
 * drivers folder, each only once, and then posts step 5 to the UI thread. Step 5 falls to the
 * default branch, which refreshes the driver label. Step 1 writes recent process exit records,
 * plus at most one native crash trace, to the app's external files folder. Step 2 saves the config
 * and starts a fade whose listeners receive steps 3 and 4. Step 4 stops any running game process
 * and opens the game activity.
 */
package app;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Tarefas do launcher. `step` escolhe: 0 = instala os drivers de GPU embarcados, 1 = registra os exit reasons,
// 2 = grava a config e inicia o fade, 3 e 4 = callbacks do fade (4 abre o jogo), demais = atualiza o driver.
public final class StartupTask implements Runnable {
    public final int step;
    public final LauncherActivity activity;

    public StartupTask(LauncherActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
                case 0:
                    if (SaveManager.isQualcommDevice()) {
                        try {
                            // AssetManager.list returns the names inside the drivers asset folder;
                            // only names ending in .zip are installed.
                            String[] bundled = activity.getAssets().list("drivers");
                            if (bundled != null) {
                                for (String p : bundled) {
                                    if (!p.endsWith(".zip")) continue;
                                    // Marcador para não reinstalar o mesmo driver embarcado
                                    File marker = new File(SaveManager.getDriversDir(activity), ".bundled-" + p);
                                    if (marker.exists()) continue;
                                    try (InputStream in = activity.getAssets().open("drivers/" + p)) {
                                        SaveManager.installDriver(activity, in);
                                        // The marker is created only after installDriver returns
                                        // without throwing, so a failed install is tried again on
                                        // the next run. mkdirs ensures the folder exists for the
                                        // marker, and any exception from one zip is swallowed so
                                        // the loop goes on to the next.
                                        SaveManager.getDriversDir(activity).mkdirs();
                                        marker.createNewFile();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } catch (IOException ignored) {
                        }
                    }
                    // This is posted even when the device check fails or listing the assets
                    // throws, so the driver label is refreshed in every case.
                    activity.runOnUiThread(new StartupTask(activity, 5));
                    break;
                case 1:
                    try {
                        ActivityManager am = activity.getSystemService(ActivityManager.class);
                        File out = activity.getExternalFilesDir(null);
                        if (am != null && out != null) {
                            List<ApplicationExitInfo> reasons =
                                    am.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 8);
                            StringBuilder sb = new StringBuilder();
                            sb.append("app ").append("1.1.11").append('\n');
                            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
                            boolean wroteTombstone = false;
                            for (ApplicationExitInfo r : reasons) {
                                sb.append(fmt.format(new Date(r.getTimestamp())))
                                        .append("  ").append(r.getProcessName())
                                        .append("  reason=").append(r.getReason())
                                        .append("  status=").append(r.getStatus())
                                        .append("  importance=").append(r.getImportance())
                                        .append("  pss=").append(r.getPss() / 1024).append("MB")
                                        .append(" rss=").append(r.getRss() / 1024).append("MB")
                                        .append("  ").append(r.getDescription()).append('\n');
                                // Only the first native-crash record in the list that has a trace
                                // is copied, so later records in the same pass can't overwrite it.
                                // The file itself is replaced each time step 1 runs.
                                if (!wroteTombstone && r.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                                    try (InputStream trace = r.getTraceInputStream()) {
                                        if (trace != null) {
                                            java.nio.file.Files.copy(trace, new File(out,
                                                    "tombstone.pb").toPath(),
                                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                                            wroteTombstone = true;
                                        }
                                    } catch (Exception e) {
                                        Log.w("naruto", "tombstone: " + e);
                                    }
                                }
                            }
                            // Files.write with no options creates or truncates the file.
                            // exit_reasons.txt therefore holds only the latest report: the legend
                            // line, then the header line and one line per record.
                            java.nio.file.Files.write(new File(out, "exit_reasons.txt").toPath(),
                                    ("reason: 1 = exit(), 5 = native crash, 6 = ANR, 2 = signaled,"
                                            + " 3 = low memory (kernel) / 9 = excessive resource use"
                                            + " / 12 = dependency died, 10 = user requested\n"
                                    + sb).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        Log.w("naruto", "exit reasons: " + e);
                    }
                    break;
                case 2:
                    activity.writeConfigFile();
                    activity.alignCursorToView(activity.playButton, 0.5F, 16);
                    DriverPreviewView preview = activity.previewView;
                    // Both follow-up tasks are built before the animator so they can be given to
                    // its listeners: step 3 goes to the update listener, step 4 to the end
                    // listener.
                    StartupTask fadeIn = new StartupTask(activity, 3);
                    StartupTask endAnim = new StartupTask(activity, 4);
                    preview.fadeDone = false;
                    ValueAnimator fadeInAnim = ValueAnimator.ofFloat(0.0F, 1.0F);
                    // A linear 0-to-1 ramp over 1350 ms, so the animated value grows evenly and is
                    // 0.5 at 675 ms.
                    fadeInAnim.setDuration(1350L);
                    fadeInAnim.setInterpolator(new LinearInterpolator());
                    fadeInAnim.addUpdateListener(new FadeUpdateListener(preview, fadeIn));
                    fadeInAnim.addListener(new FadeAnimListener(preview, endAnim));
                    fadeInAnim.start();
                    break;
                case 3:
                    activity.alignCursorToView(activity.previewView, 0.5F, 6);
                    activity.backgroundView.burstTime = 0.0F;
                    break;
                case 4:
                    // Every process whose name ends in ":game" is killed before the launch intent
                    // is sent, so no earlier game process is left running beside the new launch.
                    ActivityManager am = activity.getSystemService(ActivityManager.class);
                    if (am != null && am.getRunningAppProcesses() != null) {
                        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                            if (info.processName.endsWith(":game")) {
                                android.os.Process.killProcess(info.pid);
                            }
                        }
                    }
                    Intent launch = new Intent(activity, NarutoActivity.class);
                    // If gameDirectory was never stored, the null default is passed on as the
                    // extra.
                    launch.putExtra("gameDirectory", activity.prefs.getString("gameDirectory", null));
                    launch.putExtra("module", LauncherActivity.moduleNames[1]);
                    activity.startActivity(launch);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    // The play button is enabled again once the launch has been sent.
                    activity.playButton.setEnabled(true);
                    break;
            default:
                // Reached by step 5 from step 0 and by any step value other than 0 to 4.
                activity.updateGpuDriverLabel();
                break;
        }
    }
}
