/*
 * Normal-mode click on a channel's name: asks the adapter's listener to make the channel live, by
 * code when it is known and otherwise by the stored name, each passed through
 * HashtagUtils.addHashtag.
 */
package unnamed;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    final ChannelListAdapter adapter;
    final EmojiEntry channel;

    ItemClickListener(ChannelListAdapter adapter, EmojiEntry channel) {
        this.adapter = adapter;
        this.channel = channel;
    }

    @Override
    public final void onClick(View view) {
        if (channel.code != null) {
            adapter.listener.setChannelLive(HashtagUtils.addHashtag(channel.code), true);
        } else {
            adapter.listener.setChannelLive(HashtagUtils.addHashtag(channel.name), true);
        }
    }
}
