package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatedViewTest {
    @Test public void tapPicksSlotAndMovesHighlight() {
        AnimatedView v = new AnimatedView(RuntimeEnvironment.getApplication(), new String[]{"20", "24", "30", "60"}, 0);
        int[] got = {-1};
        v.setListener(value -> got[0] = value);
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, 400, v.getMeasuredHeight());
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 10, 0));
        assertEquals(-1, got[0]);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 10, 0));
        assertEquals(2, got[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2f, v.fraction, 0f);
    }
}
