/*
 * Drives the pop-out video player under Robolectric. The chat screen's pop-out button starts
 * FloatingViewService with the video URL. The test builds that service from the captured intent
 * and taps the restore and close buttons in the window it adds. Restore must hand the URL and
 * position back to the chat player, and close must broadcast an expand intent with a close flag
 * and leave the chat without a video. A second test checks that repeated start commands keep one
 * window and that the stopSelf action removes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.dralanex.R;
import org.dralanex.services.popoutplayer.FloatingViewService;
import org.dralanex.view.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The pop-out player: ChatFragment hands the video to FloatingViewService, whose restore and close reach MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    /**
     * Only compared as a string against the service's url extra and the chat controller's url.
     */
    private static final String VOD = "http://127.0.0.1:9/vod/1.m3u8";

    /** The service started from the intent, and its window over the app. */
    private static View popOutWindow(FloatingViewService[] service, Intent intent) {
        // The one-element array lets the caller keep the service instance while the window is
        // returned; each call builds a new service from the same intent.
        service[0] = Robolectric.buildService(FloatingViewService.class, intent).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) service[0].getSystemService(Context.WINDOW_SERVICE);
        java.util.List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The newest view registered with the window manager is taken as the service's window, and
        // the video_view check confirms it holds the player layout.
        View window = views.get(views.size() - 1);
        assertTrue(window.findViewById(R.id.video_view) != null);
        return window;
    }

    @Test
    public void popOutStartsWithTheVideoAndRestoreAndCloseReachMainActivity() throws Exception {
        TestServers.resetSettings();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setChannelLive("#nightowl", false);
        ChatFragment chat = activity.chatFragment;
        // The true flag and 60000 come back later as the type extra and as a position of at least
        // 60000 ms after restore.
        chat.playVideo(VOD, true, 60000);
        TestPreferences.idle();

        chat.playerView.findViewById(R.id.pop_out_video).performClick();
        Intent started;
        // Other services may have been started first, so started intents are drained until the
        // FloatingViewService one. If none is left, getNextStartedService gives null and the loop
        // ends in a NullPointerException.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!FloatingViewService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(VOD, started.getStringExtra("url"));
        assertTrue(started.getBooleanExtra("type", false));
        // Popping out hands the video over, so the chat's own player no longer holds a URL.
        assertNull(chat.chatController.url);

        FloatingViewService[] service = new FloatingViewService[1];
        popOutWindow(service, started).findViewById(R.id.restore).performClick();
        TestPreferences.idle();
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        assertEquals(VOD, chat.chatController.url);
        assertTrue(chat.chatController.recorded);
        // Restore resumes from the handed-over position instead of starting again at zero.
        assertTrue(chat.chatController.player.getCurrentPosition() >= 60000);

        // The chat player is stopped first, so the later null url shows that close did not bring
        // the video back.
        chat.chatController.stop();
        popOutWindow(service, started).findViewById(R.id.close).performClick();
        TestPreferences.idle();
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        // get() throws if no PopOutPlayerExpand broadcast with close=true was sent, so the lookup
        // is itself an assertion.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "PopOutPlayerExpand".equals(i.getAction()) && i.getBooleanExtra("close", false)).findFirst().get();
        assertTrue(sent.getBooleanExtra("close", false));
        assertNull(chat.chatController.url);
        // Closing the pop-out must leave MainActivity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSecondVideoReplacesTheWindowAndTheStopActionLeavesNone() {
        Intent video = new Intent(RuntimeEnvironment.getApplication(), FloatingViewService.class).putExtra("url", VOD).putExtra("type", true);
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class, video).create();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // Robolectric may already track other windows, so counts are compared with this baseline.
        int before = windows.getViews().size();

        // Two start commands with the same video must leave exactly one extra window, not two.
        service.startCommand(0, 1).startCommand(0, 2);
        assertEquals(before + 1, windows.getViews().size());

        // A start command whose intent carries the stopSelf action removes the window and stops
        // the service.
        service.withIntent(new Intent(video).setAction("stopSelf")).startCommand(0, 3);
        assertEquals(before, windows.getViews().size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
