/*
 * Posted when UserInfoCallback's request fails: shows the channel name without its '#' and,
 * through ErrorIconCallback, puts the placeholder image beside it at 32 dp square converted to
 * pixels.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

final class ShowErrorRunnable implements Runnable {
    final UserInfoCallback callback;

    ShowErrorRunnable(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Nothing is shown without an activity, because both the pixel size and Glide need it.
        if (callback.adapter.activity != null) {
            // Every '#' is removed, e.g. "#foo" shows as "foo".
            callback.holder.nameView.setText(callback.channel.name.replace("#", ""));

            final int px = DisplayUtils.dpToPx(callback.adapter.activity, 32);
            try {
                Drawable placeholder = callback.adapter.activity.getResources().getDrawable(R.drawable.profile_icon_placeholder);
                Glide.with(callback.adapter.activity)
                        .load(placeholder)
                        .apply(new RequestOptions()
                                .override(px, px))
                        .into(new ErrorIconCallback(this, px));
            } catch (java.lang.IllegalArgumentException ignore) {}
        }
    }
}
