package app;

import android.view.View;

import com.solsarex.port.NarutoActivity;

public final class EditorBridge implements StatusListener {
    public final NarutoActivity activity;

    public EditorBridge(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStringFloat(String str, float f, boolean z, boolean z2) {
        activity.updateEditorPanel(str, f, z, z2);
    }

    @Override
    public void onToggle(boolean z) {
        activity.editorPanel.setVisibility(z ? View.VISIBLE : View.GONE);
        // shadowPanel may be absent, so it is refreshed only when present.
        if (activity.shadowPanel != null) {
            activity.shadowPanel.refresh();
        }
    }

    @Override
    public void onLayout(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        // Without the native library the touch layout is dropped rather than crashing the caller.
        try {
            NarutoActivity.nativeSetTouch(i, i2, i3, i4, i5, i6, i7);
        } catch (UnsatisfiedLinkError e) {
            // ignorado: biblioteca nativa ausente
        }
    }
}
