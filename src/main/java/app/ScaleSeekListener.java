/*
 * Only onProgressChanged acts; mode 0 drives the selected control's scale and any other mode the
 * controls' opacity.
 */
package app;

import android.widget.SeekBar;

import com.solsarex.port.NarutoActivity;

/** Converte o progresso dos sliders em escala/opacidade dos controles. */
public final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final NarutoActivity activity;

    public ScaleSeekListener(NarutoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress maps linearly: scale is progress/100 + 0.5, so 50 gives 1.0, and opacity is
        // progress/100 + 0.15, so 85 gives 1.0. Changes not made by the user are ignored, so
        // setting a slider in code writes nothing back.
        switch (mode) {
            case 0:
                if (fromUser) activity.controls.setSelectedScale(progress / 100.0f + 0.5f);
                return;
            default:
                if (fromUser) activity.controls.setOpacity(progress / 100.0f + 0.15f);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
