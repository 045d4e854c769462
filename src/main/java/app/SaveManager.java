package app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.solsarex.port.LauncherActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Tudo o que mexe nos saves e nos drivers: conversão *.zip/Xbox 360*.zip/*.s,
 * backup, ativação/desativação do save100 e instalação de drivers customizados.
 */
public abstract class SaveManager {

    /** Copia a pasta do save atual (e o .name ao lado) para save-backups/<data> antes de trocá-la. */
    public static void backupSave(Context ctx, File save) throws IOException {
        // Nothing is backed up when the save folder does not exist yet. A plain file at that path
        // is skipped too.
        if (!save.isDirectory()) return;
        // Locale.ROOT keeps the digits ASCII. Two backups in the same second share one folder.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
        File backupDir = new File(new File(ctx.getExternalFilesDir(null), "save-backups"), stamp);
        // Inside the stamped folder the save keeps its own folder name, next to its copied .name
        // file.
        copyTree(save, new File(backupDir, save.getName()));
        File nameFile = new File(save.getParentFile(), save.getName() + ".name");
        if (nameFile.isFile()) copyFile(nameFile, new File(backupDir, nameFile.getName()));
    }

    /** Copia um arquivo (cria a pasta do destino se precisar). */
    public static void copyFile(File src, File dst) throws IOException {
        // Missing parent folders are created. An existing destination file is overwritten.
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Copia uma árvore de arquivos (recursivo). */
    public static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            // listFiles returns null for an unreadable folder, and such a folder is copied as
            // empty.
            if (kids != null) for (File k : kids) copyTree(k, new File(dst, k.getName()));
        } else {
            copyFile(src, dst);
        }
    }

    /** Acha o arquivo de save dentro da pasta do save (prefere o nome canônico, senão o primeiro arquivo). */
    public static File findSaveFile(Context ctx) {
        // Returns null when the save folder is missing or cannot be listed.
        File[] kids = getSaveDir(ctx).listFiles();
        if (kids == null) return null;
        // The STORMR.S name is matched ignoring case and wins over other files, whatever the
        // listing order.
        for (File k : kids)
            if (k.isFile() && k.getName().equalsIgnoreCase("STORMR.S")) return k;
        // The fallback is the first plain file in listFiles order, which is not sorted.
        for (File k : kids) if (k.isFile()) return k;
        return null;
    }

    /** Apaga a árvore inteira (inclusive a própria pasta). */
    public static void deleteTree(File f) {
        // Children are deleted first because File.delete fails on a non-empty folder. Delete
        // failures are ignored.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Apaga a árvore inteira (inclusive a própria pasta). */
    public static void clearDirectory(File dir) {
        // This does the same recursion as deleteTree, so dir itself is removed, not just emptied.
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) clearDirectory(k);
        dir.delete();
    }

    /**
     * Devolve a pasta do save pro estado pré-save100: restaura o backup (se houver)
     * ou só apaga os arquivos que o save100 colocou (quando não existia save antes).
     */
    public static void restoreOriginalSave(Context ctx) throws IOException {
        // Without the marker save100 is not active, and the save folder is left untouched.
        File active = getActiveMarkerFile(ctx);
        if (!active.isFile()) return;
        File save = getSaveDir(ctx);
        // This is the per-version place where resetSave recorded the state before save100.
        File base = new File(ctx.getExternalFilesDir(null),
                "save100-original" + (Palette2.theme == 1 ? "-revolution" : ""));

        // Everything inside the save folder is removed, but the folder itself stays.
        File[] kids = save.listFiles();
        if (kids != null) for (File k : kids) clearDirectory(k);

        File original = new File(base, "package");
        // When only "none" was recorded, the folder is left empty, matching the empty state before
        // save100.
        if (original.isDirectory()) {
            File[] origKids = original.listFiles();
            if (origKids != null) for (File k : origKids) copyTree(k, new File(save, k.getName()));

            File oldName = new File(base, "name");
            // The .name file is restored only if one was recorded. Otherwise the existing one
            // stays.
            if (oldName.isFile())
                copyFile(oldName, new File(save.getParentFile(), save.getName() + ".name"));
        }
        // The marker is removed last, so a failure above leaves save100 marked active and the
        // restore can be retried.
        active.delete();
    }

    /**
     * Instala o save padrão do save100 (Connections ou Revolution, conforme a versão)
     * na pasta do save, fazendo backup do save atual antes e registrando o pré-save
     * (ou a marca "none" se não havia save) pra poder restaurar depois.
     */
    public static void resetSave(Context ctx) throws IOException {
        File save = getSaveDir(ctx);
        File marker = getActiveMarkerFile(ctx);

        // The original state is captured only on the first activation. Repeated resets keep that
        // first snapshot instead of snapshotting the save100 file.
        if (!marker.isFile()) {
            File perm = new File(ctx.getExternalFilesDir(null),
                    "save100-original" + (Palette2.theme == 1 ? "-revolution" : ""));
            // A stale snapshot from an earlier cycle is wiped before the new one is written.
            clearDirectory(perm);
            perm.mkdirs();

            // A missing or empty folder counts as "no save" and is recorded with the "none"
            // marker.
            if (save.isDirectory() && save.listFiles() != null && save.listFiles().length > 0) {
                // A stamped backup is taken in addition to the snapshot that restoreOriginalSave
                // uses.
                backupSave(ctx, save);
                copyTree(save, new File(perm, "package"));
                File nameFile = new File(save.getParentFile(), save.getName() + ".name");
                if (nameFile.isFile()) copyFile(nameFile, new File(perm, "name"));
            } else {
                new File(perm, "none").createNewFile();
            }
        }

        // The asset is read fully before the folder is cleared, so a missing asset throws while
        // the current save files are still in place.
        String assetPath = "save100/" + (Palette2.theme == 1
                ? "revolution" : "connections") + "/STORMR.S";
        byte[] data;
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            data = readAllBytes(in);
        }

        if (!save.isDirectory() && !save.mkdirs())
            throw new IOException("não deu para criar " + save);
        File[] old = save.listFiles();
        // Only the contents are cleared. The existing folder, whatever case its name has, is kept.
        if (old != null) for (File k : old) clearDirectory(k);

        try (OutputStream out = new FileOutputStream(new File(save, "STORMR.S"))) {
            out.write(data);
        }
        // o .name só é criado se ainda não existir
        File nameFile = new File(save.getParentFile(), save.getName() + ".name");
        if (!nameFile.isFile()) {
            try (OutputStream out = new FileOutputStream(nameFile)) {
                // Written as UTF-16LE with no BOM, the same encoding importSaveFromUri uses for
                // the .name file.
                out.write("Naruto Storm 2".getBytes(StandardCharsets.UTF_16LE));
            }
        }
        // The marker is written last. It means a snapshot exists and the save100 file is
        // installed.
        marker.createNewFile();
    }

    /** Há um save padrão (empacotado nos assets da versão atual) que o save100 pode instalar? */
    public static boolean hasBundledSave(LauncherActivity act) {
        try {
            String dir = "save100/" + (Palette2.theme == 1
                    ? "revolution" : "connections");
            String[] list = act.getAssets().list(dir);
            // Only a non-empty asset folder counts as a bundled save.
            return list != null && list.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Importa o arquivo escolhido para a pasta do save, fazendo backup do save atual antes:
     *  - .zip        → o STORMR.S de dentro ou o pacote do Xbox 360 de dentro
     *  - pacote 360  → os arquivos extraídos do pacote
     *  - .s/.bin     → o save solto, do PC ou de qualquer emulador
     */
    public static TextPair importSaveFromUri(Context ctx, Uri uri) throws IOException {
        byte[] input;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null.
            if (in == null) throw new IOException("não deu para abrir o arquivo");
            // readAllBytes refuses input over 64 MiB (67108864 = 64 × 1024 × 1024).
            input = readAllBytes(in);
        }

        TextPair result = new TextPair();
        // second collects warnings, joined by newlines. An empty string means no warning.
        result.second = "";

        java.util.ArrayList<NamedBytes> files = new java.util.ArrayList<>();
        String packageName = null;

        // The local-file-header bytes "PK\3\4" mark a zip. Any other input is tried as a package,
        // then as a loose save.
        if (input.length >= 4 && input[0] == 'P' && input[1] == 'K' && input[2] == 3 && input[3] == 4) {
            // prefere o STORMR.S; senão fica com o primeiro pacote do Xbox 360 válido
            byte[] bestSave = null;
            String bestName = null;
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(input))) {
                java.util.zip.ZipEntry e;
                while ((e = z.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    String name = e.getName().replace('\\', '/');
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    // Header and .name entries are skipped so they are never taken as the save.
                    if (name.contains("Headers/") || base.endsWith(".header") || base.endsWith(".name")) continue;
                    byte[] data = readAllBytes(z);
                    boolean isS = base.equalsIgnoreCase("STORMR.S");
                    // Once a package is picked, other non-STORMR.S entries are skipped unchecked.
                    // A later STORMR.S still replaces it.
                    if (!isS && bestSave != null) continue;
                    if (isS || SaveContainer.isValid(data)) { // só vira "o save" se for um pacote real do 360
                        bestSave = data;
                        bestName = base;
                        // STORMR.S ends the scan at once.
                        if (isS) break;
                    }
                }
            }
            if (bestSave == null)
                throw new IOException("o .zip não tem o STORMR.S nem um pacote de save do Xbox 360");
            result.first = "do .zip (" + bestName + ")";
            // The chosen entry then goes through the same checks as a directly picked file, so a
            // package inside a zip is unpacked below.
            input = bestSave;
        }

        if (SaveContainer.isValid(input)) {
            SaveContainer sc = new SaveContainer(input);
            // A different title only adds a warning. The import goes on.
            if (sc.titleId != 1313671272L) {
                result.second = String.format(Locale.ROOT,
                        "Atenção: o pacote é do título %08X, não do Naruto Storm (%08X).",
                        sc.titleId, 1313671272L);
            }
            // cada entrada leva o caminho completo, montado subindo pelas pastas-pai (no máximo 32 níveis)
            java.util.ArrayList<ViewState> named = new java.util.ArrayList<>();
            for (ViewState v : sc.entries) {
                // Folders are skipped. Only the files are extracted.
                if (v.directory) continue;
                StringBuilder path = new StringBuilder(v.name);
                int parent = v.parent;
                // A parent index outside the list ends the path, and the 32-step cap stops cycles.
                // For example, "a" whose parent "dir" has parent -1 gives "dir/a".
                for (int depth = 0; parent >= 0 && parent < sc.entries.size() && depth < 32; depth++) {
                    ViewState parentEntry = sc.entries.get(parent);
                    path.insert(0, parentEntry.name + "/");
                    parent = parentEntry.parent;
                }
                ViewState file = new ViewState();
                file.name = path.toString(); file.contiguous = v.contiguous; file.firstBlock = v.firstBlock; file.size = v.size;
                named.add(file);
            }
            for (ViewState e : named) {
                String name = e.name;
                int total = e.size;
                // Negative sizes and sizes over 64 MiB are rejected before the array is allocated.
                if (total < 0 || total > 67108864)
                    throw new IOException("tamanho inválido no pacote: " + e.name);
                byte[] data = new byte[total];
                int block = e.firstBlock; // bloco inicial; blocos contíguos avançam em sequência, senão segue a cadeia
                int done = 0;
                while (done < e.size) {
                    long base = sc.blockOffset(block);
                    // At most 4096 bytes are copied per step. For example, 10000 bytes are read as
                    // 4096 + 4096 + 1808.
                    int n = Math.min(4096, e.size - done);
                    sc.ensureLoaded(base, n);
                    System.arraycopy(sc.buffer, (int) base, data, done, n);
                    done += n;
                    // The next block is looked up only while bytes remain, so the chain is never
                    // followed past the last block.
                    if (done < e.size) block = e.contiguous ? block + 1 : sc.nextBlock(block);
                }
                files.add(new NamedBytes(name, data));
            }
            if (files.isEmpty()) throw new IOException("o pacote do Xbox 360 está vazio");
            packageName = sc.name;
            result.first = "pacote do Xbox 360" + (packageName.isEmpty() ? "" : " \"" + packageName + "\"")
                    + ", " + files.size() + (files.size() == 1 ? " arquivo" : " arquivos");
        } else {
            // An empty loose file is rejected, including an empty STORMR.S taken from a zip.
            if (input.length == 0) throw new IOException("o arquivo está vazio");
            files.add(new NamedBytes("STORMR.S", input));
            // A label already set by the zip branch is kept.
            if (result.first == null) result.first = "arquivo de save (" + input.length / 1024 + " KB)";
        }

        // avisa quando o tamanho do primeiro arquivo novo foge muito do save atual
        File existing = findSaveFile(ctx);
        if (existing != null && existing.length() > 0) {
            long oldSize = existing.length();
            // Only the first extracted file is compared with the current save.
            long newSize = files.get(0).data.length;
            // The warning fires outside half to double the size. With a 100 KB save, that is under
            // 50 KB or over 200 KB.
            if (newSize < oldSize / 2 || newSize > oldSize * 2) {
                result.second = result.second + (result.second.isEmpty() ? "" : "\n")
                        + "Atenção: o tamanho (" + newSize / 1024 + " KB) é bem diferente do save"
                        + " atual (" + oldSize / 1024 + " KB).";
            }
        }

        File save = getSaveDir(ctx);
        // The backup runs only after parsing succeeded, so a bad file throws before the current
        // save is touched.
        backupSave(ctx, save);
        if (!save.isDirectory() && !save.mkdirs())
            throw new IOException("não deu para criar " + save);
        File[] kids = save.listFiles();
        if (kids != null) for (File k : kids) clearDirectory(k);

        for (NamedBytes f : files) {
            String clean = f.name.replace('\\', '/');
            StringBuilder rel = new StringBuilder();
            // Empty, "." and ".." segments are dropped, so "../x/./y" becomes "x/y" inside the
            // save folder.
            for (String part : clean.split("/")) { // nunca sai da pasta do save
                if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
                if (rel.length() > 0) rel.append('/');
                rel.append(part);
            }
            // A name made only of dropped segments falls back to STORMR.S.
            if (rel.length() == 0) rel.append("STORMR.S");
            File out = new File(save, rel.toString());
            File outDir = out.getParentFile();
            if (outDir != null) outDir.mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(f.data);
            }
        }

        // o .name ao lado da pasta só é escrito quando falta ou quando o pacote trouxe um nome
        File nameFile = new File(save.getParentFile(), save.getName() + ".name");
        if (!nameFile.isFile() || (packageName != null && !packageName.isEmpty())) {
            // An existing .name is kept unless the package brings a non-empty name.
            String saveName = (packageName == null || packageName.isEmpty()) ? "Naruto Storm 2" : packageName;
            try (OutputStream os = new FileOutputStream(nameFile)) {
                os.write(saveName.getBytes(StandardCharsets.UTF_16LE));
            }
        }
        return result;
    }

    /**
     * Instala (ou substitui) um driver de GPU customizado empacotado num .zip no
     * formato AdrenoTools: meta.json + uma biblioteca .so. Cada driver fica em
     * getDriversDir()/<nome do driver>/.
     * Devolve o DriverInfo instalado.
     */
    public static DriverInfo installDriver(Context ctx, InputStream zipInput) throws IOException {
        File root = getDriversDir(ctx);
        // The zip is unpacked into a staging folder, so a rejected zip never touches installed
        // drivers.
        File staging = new File(root, ".import");
        // Leftovers from an interrupted import are removed first.
        deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("não foi possível criar a pasta do driver");

        try (ZipInputStream zis = new ZipInputStream(zipInput)) {
            java.util.zip.ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // If two folders hold the same base name, the later entry overwrites the earlier
                // one.
                String base = new File(e.getName()).getName(); // achatar qualquer pasta desnecessária
                // Dot-leading names are skipped, which also keeps "." and ".." out.
                if (base.isEmpty() || base.startsWith(".")) continue;
                try (OutputStream os = new FileOutputStream(new File(staging, base))) {
                    int n;
                    while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }

        DriverInfo meta = readDriverMeta(staging);
        if (meta == null) {
            deleteTree(staging);
            throw new IOException("o .zip não é um driver do AdrenoTools (falta o meta.json ou o .so)");
        }
        // Each run of characters outside [A-Za-z0-9._-] becomes "_". For example, "My Driver" with
        // version "1.2" gives "My_Driver-1.2".
        String folder = (meta.displayName + (meta.version.isEmpty() ? "" : "-" + meta.version))
                .replaceAll("[^A-Za-z0-9._-]+", "_");
        // A dot-leading name would hide the folder or clash with ".import", so a
        // millisecond-stamped name is used instead.
        if (folder.isEmpty() || folder.startsWith(".")) folder = "driver_" + System.currentTimeMillis();
        File target = new File(root, folder);
        // A driver already in that folder is replaced.
        deleteTree(target);
        if (!staging.renameTo(target)) {
            deleteTree(staging);
            throw new IOException("não foi possível instalar o driver");
        }
        // The metadata is read again so the returned id is the final folder name.
        return readDriverMeta(target);
    }

    /** Pasta do save da versão atual (usa a que já existir com o nome STORMR.S, ignorando maiúsculas). */
    public static File getSaveDir(Context ctx) {
        File content = new File(new File(ctx.getExternalFilesDir(null),
                Palette2.theme == 1 ? "data_revolution" : "data"), "content");
        File[] kids = content.listFiles();
        // A folder whose name matches in any case is reused, so two case variants never coexist.
        if (kids != null)
            for (File k : kids)
                if (k.isDirectory() && k.getName().equalsIgnoreCase("STORMR.S")) return k;
        // Otherwise the lowercase name is used: "stormr.s".
        return new File(content, "STORMR.S".toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for a missing or invalid meta.json, an empty libraryName or a missing library
     * file. A missing name falls back to the folder name; other missing fields become empty.
     */
    public static DriverInfo readDriverMeta(File dir) {
        try {
            File meta = new File(dir, "meta.json");
            String text;
            try (InputStream in = new FileInputStream(meta)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                text = out.toString(StandardCharsets.UTF_8.name());
            }
            JSONObject j = new JSONObject(text);
            String lib = j.optString("libraryName", "");
            if (lib.isEmpty() || !new File(dir, lib).isFile()) return null;
            return new DriverInfo(dir.getName(), j.optString("name", dir.getName()),
                    j.optString("description", ""), j.optString("driverVersion", ""), lib);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The cap is checked after each write, so at most one buffer past 64 MiB is read
            // before throwing.
            if (out.size() > 67108864)
                throw new IOException("arquivo grande demais para um save");
        }
        return out.toByteArray();
    }

    /**
     * Drivers live in internal storage, while saves live under getExternalFilesDir.
     */
    public static File getDriversDir(Context ctx) { return new File(ctx.getFilesDir(), "gpu_drivers"); }
    public static File getActiveMarkerFile(Context ctx) {
        // There is one marker per version, so each version tracks its own save100 state.
        return new File(ctx.getExternalFilesDir(null), "save100"
                + (Palette2.theme == 1 ? "-revolution" : "") + ".active");
    }

    public static boolean isQualcommDevice() {
        // SOC_MANUFACTURER exists only from API 31. Older devices are judged by Build.HARDWARE
        // alone.
        String socMfr = (Build.VERSION.SDK_INT >= 31) ? Build.SOC_MANUFACTURER : "";
        String hw = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase() : "";
        return "QTI".equalsIgnoreCase(socMfr) || "Qualcomm".equalsIgnoreCase(socMfr) || hw.contains("qcom");
    }
}
