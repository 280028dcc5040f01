/*
 * Edit-mode click on a row whose display name was not known when it was bound: hands the holder to
 * the activity's onSwiped. Unlike DeleteClickListener, it lets exceptions propagate.
 */
package unnamed;

import android.view.View;

import unnamed.ChannelListAdapter.ChannelViewHolder;

final class RemoveClickListener implements View.OnClickListener {
    final ChannelListAdapter adapter;
    final ChannelViewHolder holder;
    final int position;

    RemoveClickListener(ChannelListAdapter adapter, ChannelViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        adapter.activity.onSwiped(holder);
    }
}
