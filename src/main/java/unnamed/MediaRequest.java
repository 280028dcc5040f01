package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A media description to be casted.
 */
public final class MediaRequest {
    /**
     * Defaults are stream type 0, duration -1, metadata type 0, autoplay on and start position 0.
     */
    String contentId;
    int streamType = 0;
    long duration = -1;
    int metadataType = 0;
    String title;
    String subtitle;
    List<String> imageUrls;
    boolean autoplay = true;
    long startPosition;
    String contentType;

    /**
     * Only the builder creates requests. The image list starts empty, so the loader can always
     * iterate it.
     */
    private MediaRequest(String contentId) {
        this.contentId = contentId;
        this.imageUrls = new ArrayList<>();
    }

    public static final class MediaRequestBuilder {
        public final MediaRequest request;

        /**
         * Creates a new media entry.
         *
         * @param contentId The id of the media item.
         */
        public MediaRequestBuilder(String contentId) {
            this.request = new MediaRequest(contentId);
        }

        public MediaRequestBuilder setLive() {
            // Stream type 2 marks a live stream and is within the loader's accepted range of -1 to
            // 2.
            request.streamType = 2;
             return this;
        }

        /**
         * The Content type (MIME type) of this item.
         */
        public MediaRequestBuilder setContentType(String contentType) {
            request.contentType = contentType;
            return this;
        }

        public MediaRequestBuilder setTitle(String title) {
            request.title = title;
            return this;
        }

        /**
         * Sets metadata type to movie.
         */
        public MediaRequestBuilder setMovie() {
            // Metadata type 1 is the movie type.
            request.metadataType = 1;
            return this;
        }

        /**
         * Adds an image to metadata.
         *
         * @param imageUrl url of image that will be used when cast is displayed.
         */
        public MediaRequestBuilder addImageUrl(String imageUrl) {
            request.imageUrls.add(imageUrl);
            return this;
        }
    }
}
