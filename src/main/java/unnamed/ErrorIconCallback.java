/*
 * Glide target used after a failed lookup: bounds the placeholder to size pixels, shows it left of
 * the name and reveals the toggle. It never sets the channel's icon, so the channel's next bind
 * looks the user up again.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

final class ErrorIconCallback extends SimpleTarget<Drawable> {
    final ShowErrorRunnable runnable;
    final int size;

    ErrorIconCallback(ShowErrorRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        resource.setBounds(0, 0, size, size);
        runnable.callback.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.callback.holder.toggle.setVisibility(View.VISIBLE);
    }
}
