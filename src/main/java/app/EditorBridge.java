/*
 * Adapter from StatusListener callbacks to the activity: selection changes update the editor
 * panel, toggles show or hide it, and touch state goes straight to the native layer.
 */
package app;

import android.view.View;

import com.solsarex.port.NarutoActivity;

public final class EditorBridge implements StatusListener {
    public final NarutoActivity activity;

    public EditorBridge(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(String name, float centerY, boolean selected, boolean rightHalf) {
        activity.updateEditorPanel(name, centerY, selected, rightHalf);
    }

    @Override
    public void onToggle(boolean on) {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space; shadowPanel may
        // be null and is refreshed only when present.
        activity.editorPanel.setVisibility(on ? View.VISIBLE : View.GONE);
        if (activity.shadowPanel != null) {
            activity.shadowPanel.refresh();
        }
    }

    @Override
    public void onTouchState(int buttons, int leftTrigger, int rightTrigger, int leftX, int leftY, int rightX, int rightY) {
        // Without the native library the touch state is dropped rather than crashing the caller.
        try {
            NarutoActivity.nativeSetTouch(buttons, leftTrigger, rightTrigger, leftX, leftY, rightX, rightY);
        } catch (UnsatisfiedLinkError e) {
            // ignorado: biblioteca nativa ausente
        }
    }
}
