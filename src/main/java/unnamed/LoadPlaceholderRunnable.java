/*
 * Posted by UserInfoCallback when the logo field holds the text "null", which is how org.json
 * reads a JSON null; loads the placeholder drawable through Glide at size pixels square into
 * PlaceholderImageCallback.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

final class LoadPlaceholderRunnable implements Runnable {
    final UserInfoCallback callback;
    final int size;

    LoadPlaceholderRunnable(UserInfoCallback callback, int size) {
        this.callback = callback;
        this.size = size;
    }

    @Override
    public final void run() {
        Drawable placeholder = callback.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder);
        // The override makes Glide deliver the image at the same size that the callback then sets
        // as its bounds.
        Glide.with(callback.adapter.activity)
                .load(placeholder)
                .apply(new RequestOptions()
                        .override(size, size))
                .into(new PlaceholderImageCallback(this));
    }
}
