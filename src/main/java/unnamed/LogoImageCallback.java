/*
 * Glide target for a user's logo: bounds it to a square of size pixels and caches it as the
 * channel's icon so later normal-mode binds can skip the lookup. It then shows the logo left of
 * the name and reveals the toggle.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

final class LogoImageCallback extends SimpleTarget<Drawable> {
    final LoadLogoRunnable runnable;

    LogoImageCallback(LoadLogoRunnable runnable) {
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
