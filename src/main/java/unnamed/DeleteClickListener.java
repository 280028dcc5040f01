/*
 * Edit-mode click on a row that had a display name when bound: hands the holder to the activity's
 * onSwiped and drops any exception it throws.
 */
package unnamed;

import android.view.View;

import unnamed.ChannelListAdapter.ChannelViewHolder;

final class DeleteClickListener implements View.OnClickListener {
    final ChannelListAdapter adapter;
    final ChannelViewHolder holder;
    final int position;

    DeleteClickListener(ChannelListAdapter adapter, ChannelViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        try {
            adapter.activity.onSwiped(holder);
        } catch (Exception ignore) {}
    }
}
