// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: holds the user agent of the HTTP reads.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {
    final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener) {
        this.userAgent = userAgent;
    }
}
