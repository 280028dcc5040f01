// Stand-in for ExoPlayer 2's C (constants), which is not on the class path: only the constant the app uses.
package com.google.android.exoplayer2;

public final class C {
    /** A position or duration that is not set; seeking to it seeks to the default position. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
