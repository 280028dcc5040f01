// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: holds the HTTP data source factory it reads through.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    final DefaultHttpDataSourceFactory baseFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener, DefaultHttpDataSourceFactory baseFactory) {
        this.baseFactory = baseFactory;
    }
}
