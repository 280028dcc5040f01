// Stand-in for ExoPlayer 2's SimpleExoPlayer: a player that decodes and renders nothing but keeps its
// state: the prepared source, play/pause, the position (running with the clock while a prepared source
// plays), seek, stop and release.
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private MediaSource source;
    private boolean playWhenReady;
    private boolean released;
    private long positionMs;
    private long positionSetAt = SystemClock.elapsedRealtime();

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        if (released) return;
        source = mediaSource;
        setPosition(0);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released) return;
        setPosition(getCurrentPosition());
        this.playWhenReady = playWhenReady;
    }

    /** C.TIME_UNSET seeks to the default position, which is the start here. */
    public void seekTo(long positionMs) {
        if (released) return;
        setPosition(positionMs == C.TIME_UNSET ? 0 : Math.max(0, positionMs));
    }

    public long getCurrentPosition() {
        boolean playing = playWhenReady && source != null && !released;
        return playing ? positionMs + SystemClock.elapsedRealtime() - positionSetAt : positionMs;
    }

    /** Releases the prepared source and keeps the position. */
    public void stop() {
        setPosition(getCurrentPosition());
        source = null;
    }

    public void release() {
        stop();
        released = true;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionSetAt = SystemClock.elapsedRealtime();
    }
}
