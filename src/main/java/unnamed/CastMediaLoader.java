package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/**
 * Turns a media request into cast media and hands it to the remote client. Without a client, every
 * load returns false.
 */
public class CastMediaLoader {
    RemoteMediaClient client;
    LoadCallback callback;

    CastMediaLoader() {
        // Hide constructor.
    }

    /**
     * The callback runs once, on the first status update after a load.
     */
    CastMediaLoader(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads a new media on the remote media client.
     *
     * @param request Media to load.
     * @return True if request was passed to the remote media client.
     */
    public boolean loadMedia(MediaRequest request) {
        MediaMetadata metadata = new MediaMetadata(request.metadataType);

        if (!TextUtils.isEmpty(request.title)) {
            metadata.putString(MediaMetadata.KEY_TITLE, request.title);
        }

        if (!TextUtils.isEmpty(request.subtitle)) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, request.subtitle);
        }

        // Each URL becomes one metadata image, kept in request order.
        for (String imageUrl : request.imageUrls) {
            WebImage image = new WebImage(Uri.parse(imageUrl));
            metadata.addImage(image);
        }

        MediaInfo.Builder builder = new MediaInfo.Builder(request.contentId);
        // Each value is range-checked here before it goes into the builder.

        int streamType = request.streamType;
        // Only stream types from -1 to 2 are accepted. The request default 0 and setLive's 2 both
        // pass.
        if (streamType < -1 || streamType > 2) {
            throw new IllegalArgumentException("invalid stream type");
        }
        builder.setStreamType(streamType);

        builder.setContentType(request.contentType);

        long duration = request.duration;
        // -1 is the only negative duration allowed. It is also the request default.
        if (duration < 0L && duration != -1L) {
            throw new IllegalArgumentException("Invalid stream duration");
        }
        builder.setStreamDuration(duration);

        builder.setMetadata(metadata);

        return loadMedia(builder.build(), request.autoplay, request.startPosition);
    }

    /**
     * Loads a new media on the remote media client.
     * Call will be ignored if no remote media client is set.
     *
     * @param mediaInfo     Media to load.
     * @param autoplay      Whether the media should autoplay when loaded.
     * @param startPosition The point to start playing the media at.
     * @return True if request was passed to the remote media client.
     */
    public boolean loadMedia(MediaInfo mediaInfo, boolean autoplay, long startPosition) {
        // With no client, nothing is queued and no listener is added.
        if (client == null) {
            return false;
        }

        // Added before the load so the first status update is not missed. It removes itself after
        // firing, so the callback runs once per load.
        client.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                callback.onLoaded();
                client.removeListener(this);
            }

            @Override
            public void onMetadataUpdated() {

            }

            @Override
            public void onQueueStatusUpdated() {

            }

            @Override
            public void onPreloadStatusUpdated() {

            }

            @Override
            public void onSendingRemoteMediaRequest() {

            }

            @Override
            public void onAdBreakStatusUpdated() {

            }
        });

        client.load(mediaInfo, autoplay, startPosition);

        return true;
    }

    interface LoadCallback {
        void onLoaded();
    }
}
