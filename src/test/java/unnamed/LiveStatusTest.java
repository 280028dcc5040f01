/*
 * Exercises the live-status notification setting through the settings screen in MainActivity. When
 * logged out, the check box refuses to turn on, shows a log-in toast, and the followed-channel
 * chooser is absent. When logged in as viewer_alice with quiet hours set around the current hour,
 * turning it on fills the chooser from the local web API. Picking one live and one offline channel
 * must then post one low-priority notification and schedule a 15-minute repeating alarm. Tapping
 * that notification must open the live channel's chat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.support.v4.app.NotificationCompat;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Live-status notifications: turned on in the settings, checked by LiveStatusBootReceiver against the local web API. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {
    /**
     * Both fields are set by openSettings, which each test calls before touching them.
     */
    private ActivityController<MainActivity> controller;
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        TestServers.startWeb(RuntimeEnvironment.getApplication());
    }

    private void openSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Settings are reached through the drawer entry, and TestPreferences.idle lets the
        // fragment transaction run before the fragment is looked up in content_frame.
        controller.get().findViewById(R.id.nav_settings).performClick();
        TestPreferences.idle();
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Preference keys are string resources, so tests resolve them instead of hard-coding them.
     */
    private String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void anonymousUserCannotTurnItOn() {
        openSettings();
        TestPreferences.click(settings, settings.findPreference(key(R.string.key_live_status)));

        // With no user name, the click must leave the box unchecked both on screen and in the
        // stored preferences.
        assertFalse(((CheckBoxPreference) settings.findPreference(key(R.string.key_live_status))).isChecked());
        assertFalse(AppSettings.getInstance(controller.get()).prefs.getBoolean(key(R.string.key_live_status), false));
        assertEquals(key(R.string.setting_please_log_in), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The chooser of followed channels is not even added to the screen while the setting is
        // off.
        assertNull(settings.findPreference(key(R.string.key_choose_followed_channels)));
    }

    @Test
    public void onWithALiveAndAnOfflineChannelPostsOneQuietNotificationThatOpensTheChannel() throws Exception {
        // The user name is set before the screen opens, so the check box can be turned on.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setUserName("viewer_alice");
        openSettings();

        // quiet hours around now
        TestPreferences.click(settings, settings.findPreference("quiet_hours"));
        Dialog quiet = ((DialogPreference) settings.findPreference("quiet_hours")).getDialog();
        ((CheckBox) quiet.findViewById(R.id.enabled)).setChecked(true);
        // Start is one hour before now and end one hour after, wrapped with % 24. At 00:xx the
        // start is (0+23)%24 = 23 and the end is 1, so the range crosses midnight.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ((TimePicker) quiet.findViewById(R.id.startTimePicker)).setCurrentHour((hour + 23) % 24);
        ((TimePicker) quiet.findViewById(R.id.endTimePicker)).setCurrentHour((hour + 1) % 24);
        quiet.findViewById(R.id.bSetTimeRange).performClick();

        TestPreferences.click(settings, settings.findPreference(key(R.string.key_live_status)));
        assertTrue(AppSettings.getInstance(controller.get()).prefs.getBoolean(key(R.string.key_live_status), false));

        // the chooser lists the channels viewer_alice follows
        ListPreference chooser = (ListPreference) settings.findPreference(key(R.string.key_choose_followed_channels));
        // The chooser's entries come from an asynchronous request, so the test waits until it is
        // enabled.
        TestServers.await(chooser::isEnabled);
        List<CharSequence> names = Arrays.asList(chooser.getEntries());
        // viewer_alice's follows in the local web API's data, in the order the chooser lists them.
        assertEquals(Arrays.asList("NightOwl", "PixelPainter", "QuietLake", "SampleChannelOne"), names);
        TestPreferences.click(settings, chooser);
        Dialog choose = chooser.getDialog();
        ListView list = (ListView) choose.findViewById(android.R.id.list);
        // Rows are checked by name through indexOf, so the choice holds whatever the list order.
        list.setItemChecked(names.indexOf("SampleChannelOne"), true);
        list.setItemChecked(names.indexOf("NightOwl"), true);
        choose.findViewById(R.id.finished).performClick();
        TestPreferences.idle();
        TestServers.awaitCalls();
        TestServers.awaitCalls();

        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Two channels are chosen but only one notification is posted, because the offline channel
        // gets none. Within quiet hours, that notification is low priority on the LSLOW channel.
        assertEquals(1, posted.size());
        assertEquals(NotificationCompat.PRIORITY_LOW, posted.get(0).priority);
        assertEquals("LSLOW", posted.get(0).getChannelId());
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        // 15 * 60 * 1000 ms is a 15-minute repeat interval; any scheduled alarm with it passes.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 15 * 60 * 1000L));

        // The notification's saved intent is replayed into the running activity through newIntent,
        // as a tap would deliver it.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        TestPreferences.idle();
        assertEquals("#samplechannelone", controller.get().chatFragment.getCurrentChannel());
    }
}
