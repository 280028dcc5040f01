package org.dralanex.view.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.dralanex.R;
import org.dralanex.view.custom.dragviews.DragListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Settings2;
import unnamed.TestServers;

/** A chat message's option list is reordered by long-pressing a row and dragging it. */
@RunWith(RobolectricTestRunner.class)
public class MessageOptionsDragTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestServers.resetSettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings2 settings = Settings2.getInstance(activity);
        settings.prefs.edit().putString(activity.getString(R.string.key_ordered_options), "101112").commit();
    }

    @Test
    public void draggingTheFirstRowBelowTheLastMovesItAndKeepsEveryId() {
        MessageOptionsView view = new MessageOptionsView(activity, false, true);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        assertEquals("101112", view.getSortOrder());

        DragListView list = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof DragListView) {
                list = (DragListView) view.getChildAt(i);
            }
        }
        assertNotNull(list);
        RecyclerView rows = list.recyclerView;
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        View last = rows.getChildAt(2);

        float x = first.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, rows.getTop() + centre(first));
        assertTrue(first.performLongClick());
        touch(list, MotionEvent.ACTION_MOVE, x, rows.getTop() + centre(first) + 5);
        touch(list, MotionEvent.ACTION_MOVE, x, rows.getTop() + centre(last));
        touch(list, MotionEvent.ACTION_UP, x, rows.getTop() + centre(last));

        assertEquals("111210", view.getSortOrder());
        assertEquals(-1, list.getAdapter().selectedId);
        assertEquals(2, list.getAdapter().positionOfId(10));
    }

    private static float centre(View row) {
        return row.getTop() + row.getHeight() / 2f;
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }
}
