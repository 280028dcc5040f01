/*
 * CastController that does nothing: listener and route button calls are ignored, and its loader is
 * a NullCastLoader whose loads report false.
 */
package unnamed;

import android.support.v7.app.MediaRouteButton;

final class NoopCastBridge extends CastController {
    private CastMediaLoader loader = new NullCastLoader();

    @Override
    public CastMediaLoader getLoader() {
        return loader;
    }

    @Override
    public void setListener(CastListener listener) {
    }

    @Override
    public void attachRouteButton(MediaRouteButton button) {
    }
}
