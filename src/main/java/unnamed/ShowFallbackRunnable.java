/*
 * Posted when UserLookupCallback cannot read the reply, such as bad JSON or a missing field: shows
 * the name without '#' and makes it visible.
 */
package unnamed;

import android.view.View;

final class ShowFallbackRunnable implements Runnable {
    final UserLookupCallback callback;

    ShowFallbackRunnable(UserLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.holder.nameView.setText(callback.channel.name.replace("#", ""));
        callback.holder.nameView.setVisibility(View.VISIBLE);
    }
}
