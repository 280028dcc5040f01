/*
 * Checks that StopAppClickListener shows a material dialog titled with the stop-app string, and
 * that its visible positive button stops the chat service, finishes the activity and kills the
 * process.
 */
package org.dralanex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The stop-app confirm dialog is a real material dialog whose positive button stops the app. */
@RunWith(RobolectricTestRunner.class)
public class StopAppDialogTest {
    @Test
    public void confirmStopsChatServiceAndEndsApp() {
        // get builds the activity without running its lifecycle, which is all the listener needs
        // to show its dialog on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        new StopAppClickListener(activity).onClick(null);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.stop_app), dialog.getTitleView().getText().toString());

        // The visibility check makes sure the click goes to a shown button.
        View confirm = dialog.getActionButton(DialogAction.POSITIVE);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();

        // getNextStoppedService returns the intent of the first stopService call Robolectric
        // recorded for this activity.
        assertEquals(TwitchIRCService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
