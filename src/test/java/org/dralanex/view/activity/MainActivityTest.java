/*
 * Robolectric tests of MainActivity against a local web server started before each test: adding
 * and deleting drawer channels, opening a channel's chat from its row, swapping in the
 * find-channels screen, the notification's stop extra, the remove-ads dialog, and rows rebound
 * after the saved list changes. Helpers seed saved channels through AppSettings before the
 * activity starts, drive the add dialog, and lay out the drawer list so its view holders exist.
 * Tests then check both the adapter and the saved preferences.
 */
package org.dralanex.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;
import java.util.HashSet;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import unnamed.EmojiEntry;
import unnamed.AppSettings;
import unnamed.TestServers;

/** MainActivity's jobs, driven through its drawer views and its intents, against the local web API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void pointAtLocalServer() throws Exception {
        // Runs before every test so the channel lookups made while the activity starts have a
        // server to answer them.
        TestServers.startWeb(RuntimeEnvironment.getApplication());
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void saveChannels(String... names) {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the set is stored before the activity that reads it is
        // built.
        settings.editor.putStringSet(settings.resources.getString(R.string.key_twitch_channels), new HashSet<>(Arrays.asList(names))).commit();
    }

    private static void addThroughDialog(MainActivity activity, String name) {
        activity.findViewById(R.id.add_channel).performClick();
        // The add button's dialog is taken as the latest one shown, and its custom view as the
        // name field.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView()).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The drawer's channel list, measured and laid out. */
    private static RecyclerView laidOutChannels(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.channel_list);
        // RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without this.
        list.measure(0, 0);
        list.layout(0, 0, 600, 800);
        return list;
    }

    @Test
    public void addChannelByNameSavesItInTheDrawerAndRefusesAnEmptyName() {
        MainActivity activity = start(null);

        addThroughDialog(activity, "#SampleChannelOne");
        // As the expected value shows, the saved name loses its leading # and is lowercased.
        assertEquals(Arrays.asList("samplechannelone"), AppSettings.getInstance(activity).getChannels());
        assertEquals(1, activity.channelAdapter.getItemCount());
        assertEquals("samplechannelone", activity.channelAdapter.channels.get(0).name);

        // An empty name must change neither the saved list nor the adapter.
        addThroughDialog(activity, "");
        assertEquals(1, AppSettings.getInstance(activity).getChannels().size());
        assertEquals(1, activity.channelAdapter.getItemCount());
    }

    @Test
    public void deleteInEditModeRemovesTheChannel() {
        saveChannels("nightowl", "quietlake");
        MainActivity activity = start(null);
        RecyclerView list = activity.findViewById(R.id.channel_list);
        assertEquals(2, activity.channelAdapter.getItemCount());

        // In edit mode a tap on the name deletes the channel, as the assertions after the click
        // show.
        activity.findViewById(R.id.edit_channels).performClick();
        laidOutChannels(activity);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        first.itemView.findViewById(R.id.channelName).performClick();

        assertEquals(Arrays.asList("quietlake"), AppSettings.getInstance(activity).getChannels());
        assertEquals(1, activity.channelAdapter.getItemCount());
        assertEquals("quietlake", activity.channelAdapter.channels.get(0).name);
    }

    @Test
    public void tappingADrawerChannelOpensItsChat() throws Exception {
        saveChannels("pixelpainter");
        MainActivity activity = start(null);
        RecyclerView list = laidOutChannels(activity);
        // Runs work posted to the main thread during setup before the row is tapped.
        ShadowLooper.idleMainLooper();

        // The row is tappable at once; it opens the channel by its name until the lookup answers.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channelName).performClick();
        ShadowLooper.idleMainLooper();

        // Opening a channel sets the chat's current channel with a leading #, marks the row
        // enabled and adds the channel to the saved opened set.
        assertEquals("#pixelpainter", activity.chatFragment.getCurrentChannel());
        assertTrue(activity.channelAdapter.channels.get(0).enabled);
        assertTrue(AppSettings.getInstance(activity).prefs.getStringSet(
                activity.getString(R.string.key_twitch_opened_channels), null).contains("#pixelpainter"));
    }

    @Test
    public void findChannelsReplacesTheChat() {
        MainActivity activity = start(null);
        assertSame(activity.chatFragment, activity.getFragmentManager().findFragmentById(R.id.content_frame));

        // Find channels takes content_frame from the chat, so the chat fragment ends up detached
        // rather than shown alongside.
        activity.findViewById(R.id.nav_find_channels).performClick();

        assertSame(activity.findChannelsFragment, activity.getFragmentManager().findFragmentById(R.id.content_frame));
        assertFalse(activity.chatFragment.isAdded());
    }

    @Test
    public void notificationStopExtraStopsTheApp() {
        // The extra is matched by this exact key text; starting with it stops the chat service,
        // finishes the activity and kills the process.
        Intent stop = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("Stop App & Disconnect All", true);
        MainActivity activity = start(stop);

        assertEquals(TwitchIRCService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void removeAdsStaysUnpaid() {
        MainActivity activity = start(null);

        activity.findViewById(R.id.nav_remove_ads).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the purchase dialog here must leave ads on and the menu entry visible.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(AppSettings.getInstance(activity).isAdvertiseOn());
        assertFalse(activity.isFinishing());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.nav_remove_ads).getVisibility());
    }

    @Test
    public void aRowReboundToAChannelNotYetLookedUpShowsAndOpensThatChannel() throws Exception {
        saveChannels("nightowl");
        MainActivity activity = start(null);
        RecyclerView list = laidOutChannels(activity);
        // Waits for the server's lookups so the row shows the looked-up display name instead of
        // the saved lowercase one.
        TestServers.awaitCalls();
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channelName);
        assertEquals("NightOwl", name.getText().toString());

        // a channel the web API does not know sorts first, so its lookup never fills the row in
        saveChannels("aaghost", "nightowl");
        // After reinitializeList and a fresh layout, the holder at position 0 must show aaghost,
        // not the display name left from its nightowl binding.
        activity.reinitializeList();
        laidOutChannels(activity);
        TestServers.awaitCalls();
        name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channelName);
        assertEquals("aaghost", name.getText().toString());
        name.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("#aaghost", activity.chatFragment.getCurrentChannel());

        // an entry without a name is no match for a channel added after it
        activity.channelAdapter.channels.add(new EmojiEntry());
        // saveChannel has to pass over the nameless entry when checking for an existing name; the
        // sorted saved list then holds all three channels.
        activity.saveChannel("quietlake");
        assertEquals(Arrays.asList("aaghost", "nightowl", "quietlake"), AppSettings.getInstance(activity).getSortedChannels());
    }
}
