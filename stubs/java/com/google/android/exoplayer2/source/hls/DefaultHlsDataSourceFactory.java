// Stand-in for ExoPlayer 2's DefaultHlsDataSourceFactory: holds the data source factory an HLS source reads through.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class DefaultHlsDataSourceFactory {
    final DefaultDataSourceFactory dataSourceFactory;

    public DefaultHlsDataSourceFactory(DefaultDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }
}
