package app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The game screen's stats line: FPS, CPU and RAM as the module measures them. It stays hidden
 * until the first values arrive.
 */
public final class StatsView extends TextView {

    public StatsView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        setTypeface(android.graphics.Typeface.MONOSPACE);
        int pad = Math.round(6 * density);
        setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x99000000);
        bg.setCornerRadius(6 * density);
        setBackground(bg);
        setVisibility(GONE);
    }

    /** values: {fps, cpu %, ram MB}. */
    public void setValues(float[] values) {
        setText("FPS " + Math.round(values[0]) + "  CPU " + Math.round(values[1]) + "%  RAM "
                + Math.round(values[2]) + " MB");
        setVisibility(VISIBLE);
    }
}
