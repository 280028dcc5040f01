// Stand-in for ExoPlayer 2's MediaSource: the type of a source that the stand-in SimpleExoPlayer is prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
