/*
 * Posted when UserLookupCallback's request fails: shows the channel name with every '#' removed
 * and makes the name visible.
 */
package unnamed;

import android.view.View;

final class ShowFailureRunnable implements Runnable {
    final UserLookupCallback callback;

    ShowFailureRunnable(UserLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.holder.nameView.setText(callback.channel.name.replace("#", ""));
        callback.holder.nameView.setVisibility(View.VISIBLE);
    }
}
