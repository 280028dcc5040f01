/*
 * Drives repeated scroll steps through a ScrollCallback. scroll turns a direction code into a
 * step, sets the public scrolling flag and begins a loop in which a Handler reposts the step every
 * 12 ms while that flag stays true. Each step is 8 dp, fixed at construction, and setting
 * scrolling to false from outside ends the loop at the next tick. The axis field starts as
 * HORIZONTAL, which routes left and right through the horizontal path.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Does auto scrolling on the lists that you tell it to.
 */
public final class AutoScroller {
    /**
     * Receives the pixel deltas of each step.
     */
    private ScrollCallback callback;
    private int axis = Axis.HORIZONTAL;

    /**
     * The vertical step refreshes this timestamp whenever more than 1000 ms have passed since the
     * last refresh.
     */
    private long lastScrollTime;

    /**
     * Pixels per tick, from 8 dp times the screen density; for example, 8 * 2.0 = 16 px, with
     * fractions truncated by the cast.
     */
    private int scrollDistance;
    /**
     * The Handler binds to the looper of the thread that builds the scroller, and every step runs
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Both start methods check this flag and each step reads it; it stays true until something
     * outside sets it false.
     */
    public boolean scrolling;

    public AutoScroller(Context context, ScrollCallback callback) {
        this.callback = callback;
        final float density = context.getResources().getDisplayMetrics().density;
        scrollDistance = (int) (8 * density);
    }

    public final void scroll(int direction) {
        // DOWN and UP always go through the horizontal stepper with only a vertical delta; for
        // example, DOWN at density 2.0 calls onScroll(0, 16) each tick. Unknown codes do nothing.
        switch (direction) {
            case Direction.DOWN:
                startHorizontal(0, scrollDistance);
                break;
            case Direction.UP:
                startHorizontal(0, -scrollDistance);
                break;
            case Direction.RIGHT:
                if (axis == Axis.HORIZONTAL) {
                    startHorizontal(scrollDistance, 0);
                } else {
                    startVertical(1);
                }
                break;
            case Direction.LEFT:
                if (axis == Axis.HORIZONTAL) {
                    startHorizontal(-scrollDistance, 0);
                } else {
                    startVertical(-1);
                }
                break;
            default:
                // do nothing
        }
    }

    /**
     * Each call sends one step and then posts itself again after 12 ms, so at density 2.0 a right
     * scroll moves about 16 px every 12 ms until scrolling is cleared.
     */
    final void stepHorizontal(final int dx, final int dy) {
        if (!scrolling) {
            return;
        }

        callback.onScroll(dx, dy);
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                stepHorizontal(dx, dy);
            }
        }, 12);
    }

    final void stepVertical(final int dy) {
        if (!scrolling) {
            return;
        }

        if (System.currentTimeMillis() - lastScrollTime > 1000) {
            lastScrollTime = System.currentTimeMillis();
        }


        handler.postDelayed(new Runnable() {
          @Override
          public final void run() {
              stepVertical(dy);
          }
        }, 12);
    }

    private void startHorizontal(int dx, int dy) {
        // A request made while scrolling is true returns at once, so repeated calls do not start
        // extra loops.
        if (scrolling) {
            return;
        }

        scrolling = true;
        stepHorizontal(dx, dy);
    }

    private void startVertical(int dy) {
        if (scrolling) {
            return;
        }

        scrolling = true;
        stepVertical(dy);
    }

    public interface ScrollCallback {
        void onScroll(int dx, int dy);
    }

    // -----------------------------------------------------------
    // Utility classes
    // -----------------------------------------------------------

    public static final class Direction {
        public static final int DOWN  = 1;
        public static final int UP    = 2;
        public static final int RIGHT = 3;
        public static final int LEFT  = 4;

        private static final int[] ALL_DIRECTIONS = {
            DOWN, UP, RIGHT, LEFT
        };

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return ALL_DIRECTIONS.clone();
        }

        protected Direction() {}
    }

    static final class Axis {
        public static final int HORIZONTAL = 1;
        public static final int VERTICAL = 2;

        private static final int[] ALL_AXES = {
                HORIZONTAL, VERTICAL
        };

        protected Axis() {}
    }
}
