/*
 * Serves two launcher menu buttons, picked by the action given at construction. Action 0 builds
 * and shows a list dialog of GPU drivers, and any other value shows a confirmation dialog for
 * importing a save. Both paths move the cursor to the button first. The user's choice is then
 * handed to a DriverListClick or a DriverDialogClick.
 */
package app;

import android.view.View;
import android.widget.TextView;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.util.ArrayList;

// Botões do menu (Driver da GPU e Importar save). `action` escolhe o handler do onClick.
public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final LauncherActivity activity;
    public final TextView button;

    public MenuClickListener(LauncherActivity activity, TextView button, int action) {
        this.action = action;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                activity.alignCursorToView(button, 0.5F, 16);
                // Only folder entries for which SaveManager.readDriverMeta returns non-null are
                // listed. The files are sorted by path first, so the order is the same each time
                // the dialog opens.
                ArrayList<DriverInfo> installed = new ArrayList<>();
                File[] entries = SaveManager.getDriversDir(activity).listFiles();
                // listFiles gives null when the folder is missing or unreadable. The list then
                // stays empty, and only the system and import items are offered.
                if (entries != null) {
                    java.util.Arrays.sort(entries);
                    for (File f : entries) {
                        DriverInfo driver = SaveManager.readDriverMeta(f);
                        if (driver != null) installed.add(driver);
                    }
                }
                // Item order is fixed: index 0 is the system driver, then one item per installed
                // driver, then import, then remove only when at least one driver is installed.
                // With two drivers that is 0 system, 1 and 2 the drivers, 3 import and 4 remove.
                // DriverListClick receives the same installed list, whose order matches items 1 to
                // n.
                ArrayList<String> opts = new ArrayList<>();
                opts.add("Sistema (padrão do celular)");
                for (DriverInfo d : installed) opts.add(d.label());
                opts.add("+ Importar driver (.zip do AdrenoTools)");
                if (!installed.isEmpty()) opts.add("Remover um driver");
                activity.createDialogBuilder()
                        .setTitle("Driver da GPU")
                        .setItems(opts.toArray(new String[0]), new DriverListClick(activity, installed, 0))
                        .show();
                break;
            }
            default:
                activity.alignCursorToView(button, 0.5F, 16);
                activity.createDialogBuilder()
                        .setTitle("Importar save")
                        .setMessage("Escolha o arquivo de save (ou um .zip com ele).\n\nO save atual"
                                + " é copiado antes para a pasta save-backups.")
                        .setPositiveButton("Escolher arquivo", new DriverDialogClick(0, activity))
                        .setNegativeButton("Cancelar", null)
                        .show();
                break;
        }
    }
}
