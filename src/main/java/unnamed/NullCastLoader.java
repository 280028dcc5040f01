/*
 * CastMediaLoader that never loads: both loadMedia overloads return false without touching any
 * remote media client.
 */
package unnamed;

import com.google.android.gms.cast.MediaInfo;

final class NullCastLoader extends CastMediaLoader {
    @Override
    public boolean loadMedia(MediaRequest request) {
        return false;
    }

    @Override
    public boolean loadMedia(MediaInfo mediaInfo, boolean autoplay, long startPosition) {
        return false;
    }
}
