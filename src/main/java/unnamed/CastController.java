package unnamed;

import android.app.Activity;
import android.support.v7.app.MediaRouteButton;

/**
 * A cast controller: hands out the loader that sends media to the cast device, reports connection
 * changes to a listener and sets up the route button.
 */
public abstract class CastController {
    /**
     * No cast device is supported here, so every activity gets the controller that does nothing.
     */
    public static CastController create(Activity activity) {
        return new NoopCastBridge();
    }

    public abstract CastMediaLoader getLoader();

    public abstract void setListener(CastListener listener);

    public abstract void attachRouteButton(MediaRouteButton button);
}
