/*
 * Robolectric tests of MessageOptionsView's option editor, starting from the saved order string
 * "101112". One test lays the view out, long-presses the first row and drags it onto the last
 * through DragListView, then checks the new order and the cleared selection. The other toggles
 * check boxes between two presses of the editor button and checks which option ids are saved as
 * shown.
 */
package org.dralanex.view.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Collections;

import mehdi.sakout.fancybuttons.FancyButton;

import org.dralanex.R;
import org.dralanex.view.custom.dragviews.DragListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.TestServers;

/** A chat message's option list is reordered by long-pressing a row and dragging it. */
@RunWith(RobolectricTestRunner.class)
public class MessageOptionsDragTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestServers.resetSettings();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings settings = AppSettings.getInstance(activity);
        settings.prefs.edit().putString(activity.getString(R.string.key_ordered_options), "101112").commit();
    }

    @Test
    public void draggingTheFirstRowBelowTheLastMovesItAndKeepsEveryId() {
        MessageOptionsView view = new MessageOptionsView(activity, false, true);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        // The order string packs two-digit ids back to back, so "101112" reads as 10, 11, 12 and
        // "111210" after the drag as 11, 12, 10.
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
        // Touch points are in DragListView coordinates: the row's centre inside the RecyclerView
        // plus the RecyclerView's own top offset.
        touch(list, MotionEvent.ACTION_DOWN, x, rows.getTop() + centre(first));
        // The drag starts only with a long click after the DOWN event; assertTrue checks that the
        // row consumed it.
        assertTrue(first.performLongClick());
        touch(list, MotionEvent.ACTION_MOVE, x, rows.getTop() + centre(first) + 5);
        touch(list, MotionEvent.ACTION_MOVE, x, rows.getTop() + centre(last));
        touch(list, MotionEvent.ACTION_UP, x, rows.getTop() + centre(last));

        assertEquals("111210", view.getSortOrder());
        // After the UP event no row stays selected (-1), and id 10 now sits at position 2.
        assertEquals(-1, list.getAdapter().selectedId);
        assertEquals(2, list.getAdapter().positionOfId(10));
    }

    private static float centre(View row) {
        return row.getTop() + row.getHeight() / 2f;
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aBoxCheckedAndUncheckedInTheEditorIsNotShown() {
        MessageOptionsView view = new MessageOptionsView(activity, false, true);
        // The first FancyButton is pressed twice: once to open the editor and once, after the
        // boxes change, to close it.
        first(view, FancyButton.class, null).performClick();
        first(view, CheckBox.class, activity.getString(R.string.mentions)).setChecked(true);
        // Mentions ends unchecked, so only the whisper option, id 11, is saved as shown and kept
        // in the sort order.
        first(view, CheckBox.class, activity.getString(R.string.mentions)).setChecked(false);
        first(view, CheckBox.class, activity.getString(R.string.user_options_whisper)).setChecked(true);
        first(view, FancyButton.class, null).performClick();

        AppSettings settings = AppSettings.getInstance(activity);
        assertEquals(Collections.singleton("11"), settings.prefs.getStringSet(activity.getString(R.string.key_shown_options), null));
        assertEquals("11", view.getSortOrder());
    }

    /** The first view of the type (with the text, when one is given) under root. */
    private static <T extends View> T first(View root, Class<T> type, String text) {
        // Pre-order and depth-first, returning null when nothing matches; the TextView cast runs
        // only when text is given, so text is passed only for TextView types such as CheckBox.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
