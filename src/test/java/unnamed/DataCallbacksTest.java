/*
 * Checks the callback TopChannelsAdapter uses to put a looked-up channel at the top of its list.
 * Two user lookups go through ChatApi to the local web API, and only one of them becomes an item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own response callbacks, fed by ChatApi from the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataCallbacksTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The local web API is started for the application context before each test, because
        // ChatApi calls need it running.
        app = RuntimeEnvironment.getApplication();
        TestServers.startWeb(app);
    }

    @Test
    public void channelLookupPrependsOnlyALiveStream() throws Exception {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        TopChannelsAdapter adapter = new TopChannelsAdapter(app, null, list);
        ChatApi.requestUser("nightowl", new TopChannelsAdapter.FirstFixedChannelCallback(adapter), app);
        ChatApi.requestUser("samplechannelone", new TopChannelsAdapter.FirstFixedChannelCallback(adapter), app);
        // Both lookups run in the background, so the item count is read only after awaitCalls has
        // waited for them.
        TestServers.awaitCalls();
        // Of the two lookups, only samplechannelone yields an item, carrying its stream's game;
        // nightowl adds nothing.
        assertEquals(1, adapter.items.size());
        assertEquals("Chess", adapter.items.get(0).game);
        assertEquals("SampleChannelOne", adapter.items.get(0).channel.displayName);
    }
}
