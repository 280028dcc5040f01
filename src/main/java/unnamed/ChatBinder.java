package unnamed;

import android.os.Binder;

import org.dralanex.irc.TwitchIRCService;

/**
 * Returned from TwitchIRCService.onBind: hands the running service to the bound activity.
 */
public final class ChatBinder extends Binder {

    private final TwitchIRCService service;

    public ChatBinder(TwitchIRCService service) {
        this.service = service;
    }

    public final TwitchIRCService getService() {
        return service;
    }
}
