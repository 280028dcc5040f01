/*
 * Glide target for the placeholder that LoadDefaultIconRunnable loads. It bounds the image to a
 * square of size pixels and caches it as the channel's icon, so a later bind can skip the lookup
 * once description and code are also set. It then shows the image left of the name and reveals the
 * toggle.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

final class DefaultIconCallback extends SimpleTarget<Drawable> {
    final LoadDefaultIconRunnable runnable;

    DefaultIconCallback(LoadDefaultIconRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        resource.setBounds(0, 0, runnable.size, runnable.size);
        runnable.callback.channel.icon = resource;
        runnable.callback.holder.nameView.setCompoundDrawables(resource, null, null, null);
        runnable.callback.holder.toggle.setVisibility(View.VISIBLE);
    }
}
