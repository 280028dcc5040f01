package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Taps on the settings screen, as the user does them. */
public final class TestPreferences {
    private TestPreferences() {
    }

    /** Taps the row of the settings list that shows the preference. */
    public static void click(SettingsFragment fragment, Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + preference.getKey());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
