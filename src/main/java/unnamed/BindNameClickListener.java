/*
 * Click handler that BindNameRunnable puts on a row's name after a user lookup; it makes the
 * channel live through the adapter's listener, preferring the looked-up code over the name.
 */
package unnamed;

import android.view.View;

final class BindNameClickListener implements View.OnClickListener {
    final BindNameRunnable runnable;

    BindNameClickListener(BindNameRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        // Code is tried first; with code and name both null the click does nothing.
        if (runnable.callback.channel.code != null) {
            runnable.callback.adapter.listener.setChannelLive(HashtagUtils.addHashtag(runnable.callback.channel.code), true);
        } else if (runnable.callback.channel.name != null) {
            runnable.callback.adapter.listener.setChannelLive(HashtagUtils.addHashtag(runnable.callback.channel.name), true);
        }
    }
}
