package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe-to-remove for the channel list: a row swiped left or right is handed to the callback,
 * which removes it. Rows are not dragged.
 */
public class ChannelTouchHelper extends ItemTouchHelper {

    public ChannelTouchHelper(Callback callback) {
        super(callback);
    }

    /**
     * Row-level hooks over ItemTouchHelper.Callback: onSelected when a swipe starts, onReleased
     * when it ends, clearView when the row is reset, onSwiped when it went all the way.
     */
    public abstract static class Callback extends ItemTouchHelper.Callback {
        private RecyclerView.ViewHolder selected;

        public abstract boolean isSwipeEnabled();

        public abstract void onSelected(RecyclerView.ViewHolder viewHolder);

        public abstract void onReleased(RecyclerView.ViewHolder viewHolder);

        public abstract void clearView(RecyclerView.ViewHolder viewHolder);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder);

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return isSwipeEnabled();
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // ItemTouchHelper passes null when the gesture ends; the row it ends on is the one
            // selected before.
            if (viewHolder != null) {
                selected = viewHolder;
                onSelected(viewHolder);
            } else if (selected != null) {
                final RecyclerView.ViewHolder released = selected;
                selected = null;
                onReleased(released);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            clearView(viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            onSwiped(viewHolder);
        }
    }
}
