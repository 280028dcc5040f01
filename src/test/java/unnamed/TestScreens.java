package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Runs the paused main looper for the dialog screens' tests, frames and delayed posts included. */
final class TestScreens {
    private TestScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles until done holds, for at most 30 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** Fails unless the title of the laid-out list's first tile reads at 4.5:1 or more on its bar. */
    static void assertTitleReads(RecyclerView list, int titleId) {
        final TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(titleId);
        final int bar = ((GradientDrawable) title.getBackground()).getColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), bar) >= 4.5);
    }

    /** The text of the last toast (ToastUtils shows a TextView). */
    static String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
