// Stand-in for ExoPlayer 2's HlsMediaSource and its Factory: an HLS playlist address and the factory to
// read it through; the stand-in player loads nothing from it.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

public final class HlsMediaSource implements MediaSource {
    final Uri uri;
    final DefaultHlsDataSourceFactory dataSourceFactory;

    HlsMediaSource(Uri uri, DefaultHlsDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public static final class Factory {
        private final DefaultHlsDataSourceFactory dataSourceFactory;

        public Factory(DefaultHlsDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri playlistUri) {
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }
}
