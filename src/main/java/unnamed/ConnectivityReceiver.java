package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dralanex.irc.TwitchIRCService;

/**
 * Follows network changes: when the network comes back and chat is down, a new connection is
 * started; when it is lost, every open channel is marked disconnected.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    private final ChatScrollState dataManager;
    private final TwitchIRCService service;

    public ConnectivityReceiver(ChatScrollState dataManager, TwitchIRCService service) {
        this.dataManager = dataManager;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final IrcReaderThread reader = dataManager.reader;
        if (NetworkUtils.isConnected(service)) {
            // A reader still connecting is left alone; one stopped by the loss is replaced.
            if (!service.isConnected() && (reader == null || !reader.isAlive() || !reader.running.get())) {
                service.refreshData();
            }
        } else {
            service.connected = false;
            if (reader != null) {
                // Its socket may stay open unnoticed; it ends at its next line and is not reused.
                reader.running.set(false);
                reader.markChannelsDisconnected(service);
            }
        }
    }
}
