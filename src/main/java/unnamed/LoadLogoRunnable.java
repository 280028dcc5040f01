/*
 * Posted by UserInfoCallback with a logo value that is neither missing nor the text "null"; loads
 * it through Glide at size pixels square into LogoImageCallback.
 */
package unnamed;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

final class LoadLogoRunnable implements Runnable {
    final UserInfoCallback callback;
    final String logo;
    final int size;

    LoadLogoRunnable(UserInfoCallback callback, String logo, int size) {
        this.callback = callback;
        this.logo = logo;
        this.size = size;
    }

    @Override
    public final void run() {
        // An IllegalArgumentException from the Glide call is dropped, leaving the row without an
        // icon.
        try {
            if (callback.adapter.activity != null) {
                Glide.with(callback.adapter.activity)
                        .load(logo)
                        .apply(new RequestOptions()
                                .override(size, size))
                        .into(new LogoImageCallback(this));
            }
        } catch (java.lang.IllegalArgumentException ignore) {}
    }
}
