/*
 * Runnable capturing one download snapshot, which it writes to a bar and a size label when run.
 */
package app;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/** Atualiza a barra (em milesimos) e o texto de tamanho conforme o download avanca. */
public final class ProgressUpdater implements Runnable {
    public final ProgressBar progressBar;
    public final long downloaded;
    public final long total;
    public final TextView sizeText;

    public ProgressUpdater(ProgressBar progressBar, long downloaded, long total, TextView sizeText) {
        this.progressBar = progressBar;
        this.downloaded = downloaded;
        this.total = total;
        this.sizeText = sizeText;
    }

    @Override
    public final void run() {
        // The product is taken in long before dividing, e.g. 5 MiB of 20 MiB gives 250; total must
        // be non-zero or the division throws ArithmeticException.
        progressBar.setProgress((int) (downloaded * 1000L / total));
        // Locale.ROOT keeps a decimal point regardless of device locale; the example above reads
        // "5.0 de 20.0 MB".
        String size = String.format(Locale.ROOT, "%.1f de %.1f MB",
                downloaded / (1024.0 * 1024.0), total / (1024.0 * 1024.0));
        sizeText.setText(size);
    }
}
