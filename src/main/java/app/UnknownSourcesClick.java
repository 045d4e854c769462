/*
 * Handles dialog buttons in the update flow, with id choosing between opening the system setting
 * that lets this app install packages and dropping the APK the UpdateChecker is holding.
 */
package app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solsarex.port.LauncherActivity;

public final class UnknownSourcesClick implements DialogInterface.OnClickListener {
    public final int id;
    public final UpdateChecker owner;

    public UnknownSourcesClick(UpdateChecker owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            // open the system screen that allows this package to install apps
            case 0 -> {
                LauncherActivity activity = owner.activity;
                // The package: Uri limits the settings screen to this app's own package name.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            }
            // clear the pending APK
            default -> owner.pendingApk = null;
        }
    }
}
