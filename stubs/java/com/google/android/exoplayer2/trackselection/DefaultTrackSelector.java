// Stand-in for ExoPlayer 2's DefaultTrackSelector: a player that renders nothing selects no tracks.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
