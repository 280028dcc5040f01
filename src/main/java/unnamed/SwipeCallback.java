/*
 * Adapts a ChannelTouchHelper callback for swipe-only use on channel rows. Swiping is always
 * enabled, drawing and clearing act on each row's foreground layout instead of the whole item
 * view, and a finished swipe is passed to the SwipeListener. Every override casts the holder to
 * ChannelListAdapter.ChannelViewHolder, so it fits only lists built from those holders.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;

public final class SwipeCallback extends ChannelTouchHelper.Callback {
    private SwipeListener listener;

    public SwipeCallback(SwipeListener listener) {
        this.listener = listener;
    }

    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder);
    }

    @Override
    public final boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public final void onSelected(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != null) {
            // The foreground is looked up but not changed here
            final ConstraintLayout foreground = ((ChannelListAdapter.ChannelViewHolder) viewHolder).foreground;
        }
    }

    @Override
    public final void onReleased(RecyclerView.ViewHolder viewHolder) {
        // The foreground is looked up but not changed here
        final ConstraintLayout foreground = ((ChannelListAdapter.ChannelViewHolder) viewHolder).foreground;
    }

    @Override
    public final void clearView(RecyclerView.ViewHolder viewHolder) {
        final ConstraintLayout foreground = ((ChannelListAdapter.ChannelViewHolder) viewHolder).foreground;
        getDefaultUIUtil().clearView(foreground);
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final ConstraintLayout foreground = ((ChannelListAdapter.ChannelViewHolder) viewHolder).foreground;
        // The swipe offsets go to the helper's default drawing for the foreground layout alone, so
        // only that layout follows the finger.
        getDefaultUIUtil().onDraw(c, recyclerView, foreground, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder) {
        viewHolder.getAdapterPosition();
        // The listener receives the holder itself and decides what a swipe does to that row.
        listener.onSwiped(viewHolder);
    }
}
