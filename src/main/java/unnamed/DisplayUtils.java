package unnamed;

import android.content.Context;

/**
 * Screen size helpers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to whole pixels, rounded to the nearest.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
