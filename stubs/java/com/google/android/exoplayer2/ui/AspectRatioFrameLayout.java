// Stand-in for ExoPlayer 2's AspectRatioFrameLayout: only the resize mode constant the app uses.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {
    /** The video is fitted inside the view, keeping its aspect ratio. */
    public static final int RESIZE_MODE_FIT = 0;

    private AspectRatioFrameLayout() {
    }
}
