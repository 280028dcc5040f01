// Stand-in for ExoPlayer 2's SimpleExoPlayerView: a FrameLayout that shows no video, only its shutter
// colour. The playback controller is this view's own children from the app's layout (exo_play,
// exo_seek_bar and the other ids the app looks up), always shown.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No frame is ever rendered, so the shutter covers the whole view. */
    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    /** The controller is never hidden here, so it is already showing. */
    public void showController() {
    }
}
