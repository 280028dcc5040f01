package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

final class ErrorIconCallback extends ResourceCallback {
    final ShowErrorRunnable runnable;
    final int size;

    ErrorIconCallback(ShowErrorRunnable runnable, int size) {
        this.runnable = runnable;
        this.size = size;
    }

    @Override
    public final void onResourceReady(Object resource) {
        final Drawable result = (Drawable) resource;

        // Unlike the other icon callbacks, this one does not cache the icon on the channel, so a
        // later bind repeats the lookup.
        result.setBounds(0, 0, size, size);
        runnable.callback.holder.nameView.setCompoundDrawables(result, null, null, null);
        runnable.callback.holder.toggle.setVisibility(View.VISIBLE);
    }
}
