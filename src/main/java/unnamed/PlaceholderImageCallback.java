/*
 * Glide target for the placeholder loaded when the logo is "null": bounds it to a square of size
 * pixels and stores it as the channel's icon. It then shows the image left of the name and reveals
 * the toggle; once the icon is stored, a bind with description and code set skips the lookup.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

final class PlaceholderImageCallback extends SimpleTarget<Drawable> {
    final LoadPlaceholderRunnable runnable;

    PlaceholderImageCallback(LoadPlaceholderRunnable runnable) {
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
