/*
 * Opens the about dialog from MainActivity's drawer on SDK 35 and checks its version line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutDialogTest {
    @Test
    public void aboutFromTheDrawerShowsTheVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_about).performClick();
        // Runs pending work so the dialog fragment has been added and can be found by its "about"
        // tag.
        TestScreens.idle();
        AboutDialog about = (AboutDialog) activity.getFragmentManager().findFragmentByTag("about");
        // The whole text, including its "Version " prefix, is compared exactly.
        assertEquals("Version 1.0", ((TextView) about.getDialog().findViewById(R.id.version_number)).getText().toString());
    }
}
