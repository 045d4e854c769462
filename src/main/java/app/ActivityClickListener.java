/*
 * Click listener whose index, fixed at construction, selects one of three actions.
 */
package app;

import android.app.Activity;
import android.view.View;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.NarutoActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int index;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each branch casts the activity to the subclass it expects, so pairing an index with the
        // wrong activity throws ClassCastException on click; any index other than 0 or 1 finishes
        // the activity.
        switch (index) {
            case 0:
                NarutoActivity.onPrimaryClick((NarutoActivity) activity, view);
                return;
            case 1:
                NarutoActivity.onSecondaryClick((NarutoActivity) activity, view);
                return;
            default:
                ((ControllerMapActivity) activity).finish();
                return;
        }
    }
}
