/*
 * Base RecyclerView adapter over a list held by reference, with stable ids supplied by subclasses
 * through getItemIdAt. moveItem reorders that list and reports a move so the change animates.
 * selectedId marks one item whose row is bound invisible. The listener is given to each holder at
 * bind time and removed on recycle, so holders report selections only while bound.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Base class for an adapter that can do reordering of its items, with animation.
 */
public abstract class ReorderableAdapter<T, VH extends ReorderableAdapter.ItemHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> items;

    /**
     * -1 means no selection; any row whose id happens to be -1 is hidden too.
     */
    public long selectedId = -1;

    public ItemSelectListener listener;

    public ReorderableAdapter() {
        // Stable ids must be set before the adapter is attached; setting them here covers every
        // subclass.
        setHasStableIds(true);
    }

    public final void setItems(List<T> values) {
        items = values;
        notifyDataSetChanged();
    }

    public final void moveItem(int fromPosition, int toPosition) {
        // A null list or a position at or past the end is ignored; positions must also be
        // non-negative.
        if (items == null || items.size() <= fromPosition || items.size() <= toPosition) {
            return;
        }

        // The item is removed and then inserted at the target; for example, moving 0 to 2 in
        // [A,B,C] gives [B,C,A], which matches notifyItemMoved(0, 2).
        final T item = items.remove(fromPosition);
        items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    public abstract long getItemIdAt(int position);

    /**
     * Scans positions in order and returns the first matching id or -1, so the cost grows with the
     * number of items.
     */
    public final int positionOfId(long id) {
        final int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (id == getItemId(i)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public final long getItemId(int position) {
        return getItemIdAt(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onViewRecycled(VH vh) {
        super.onViewRecycled(vh);
        // Removing the listener stops a recycled holder from reporting a selection for the item it
        // showed before.
        vh.listener = null;
    }

    public void bindItem(VH vh, int position) {
        vh.itemId = getItemId(position);
        // INVISIBLE keeps the row's space, so the list does not shift while that item is marked
        // selected.
        vh.itemView.setVisibility(selectedId == vh.itemId ? View.INVISIBLE : View.VISIBLE);
        vh.listener = listener;
    }

    @Override
    public void onBindViewHolder(VH vh, int position) {
        bindItem(vh, position);
    }

    // -----------------------------------------------------------
    // Utility classes
    // -----------------------------------------------------------

    public static abstract class ItemHolder extends RecyclerView.ViewHolder {
        public long itemId;
        ItemSelectListener listener;

        public ItemHolder(final View itemView, boolean longClick) {
            super(itemView);

            // Long-press mode consumes the event only when a listener is set. Touch mode selects
            // on ACTION_DOWN alone and returns false for the rest of the gesture, so the view
            // handles the other events normally.
            if (longClick) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener == null) {
                            return false;
                        }

                        listener.onItemSelected(itemView, itemId);
                        return true;
                    }
                });
            } else {
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (listener == null) {
                            return false;
                        }

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            listener.onItemSelected(itemView, itemId);
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    }

    public interface ItemSelectListener {
        boolean onItemSelected(View view, long itemId);
    }
}
