/*
 * Seeds two saved channels, opens the main activity, and drags the first row of its channel list
 * across the row's full width with synthetic touch events. It then checks that the adapter, the
 * saved settings and the list have each lost that row. Time is moved by hand on the Robolectric
 * main looper between events, so the gesture and whatever it schedules can run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Swiping a channel row sideways in the drawer removes the channel from the list and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSwipeTest {

    @Test
    public void swipedRowIsRemovedAndForgotten() throws Exception {
        TestServers.resetSettings();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so both channels are stored before the activity built
        // below reads them. The checks at the end expect "alpha" to be the first row and "beta" to
        // remain.
        AppSettings.getInstance(app).prefs.edit().putStringSet(app.getString(R.string.key_twitch_channels),
                new HashSet<>(Arrays.asList("alpha", "beta"))).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.channel_list);
        // Running the due main-looper tasks lets the RecyclerView lay out its rows before its
        // child count is read.
        idle(0);
        assertEquals(2, list.getChildCount());

        View row = list.getChildAt(0);
        // Vertical centre of the first row, in the list's own coordinates, which are the
        // coordinates events sent to the list use.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, 10, y);
        // Ten moves, 10 ms apart, carry x from 10 towards 10 + width in steps of a tenth of the
        // width. For a 480 px row that is 48 px per step, ending at 490.
        for (int step = 1; step <= 10; step++) {
            idle(10);
            touch(list, down, MotionEvent.ACTION_MOVE, 10 + step * row.getWidth() / 10f, y);
        }
        touch(list, down, MotionEvent.ACTION_UP, row.getWidth(), y);
        // Two seconds of looper time let the work started by the swipe finish before any state is
        // read.
        idle(2000);

        assertEquals(1, activity.channelAdapter.channels.size());
        assertEquals("beta", activity.channelAdapter.channels.get(0).name);
        assertEquals(Arrays.asList("beta"), AppSettings.getInstance(app).getChannels());
        // Accepts zero or one child views; only the adapter and settings checks above require
        // exactly one channel.
        assertTrue(list.getChildCount() <= 1);
    }

    /**
     * Advances the Robolectric main looper clock by millis and runs every task that falls due.
     * This also moves SystemClock.uptimeMillis forward, which gives touch() its event times.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Every event of one gesture shares the same down time and takes the current clock as its
     * event time. Each event is recycled after dispatch because obtain() takes it from a shared
     * pool.
     */
    private static void touch(View target, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }
}
