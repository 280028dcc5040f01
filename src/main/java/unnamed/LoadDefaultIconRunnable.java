/*
 * Posted by UserInfoCallback when the user record has no logo field; on the main thread it loads
 * the placeholder drawable through Glide, scaled to a square of size pixels, into
 * DefaultIconCallback.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

final class LoadDefaultIconRunnable implements Runnable {
    final UserInfoCallback callback;
    final int size;

    LoadDefaultIconRunnable(UserInfoCallback callback, int size) {
        this.callback = callback;
        this.size = size;
    }

    @Override
    public final void run() {
        // Without an activity no load starts, and the row keeps no icon.
        if (callback.adapter.activity != null) {
            Drawable placeholder = callback.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder);
            Glide.with(callback.adapter.activity)
                    .load(placeholder)
                    .apply(new RequestOptions()
                            .override(size, size))
                    .into(new DefaultIconCallback(this));
        }
    }
}
