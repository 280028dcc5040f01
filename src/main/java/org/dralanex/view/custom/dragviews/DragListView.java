package org.dralanex.view.custom.dragviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.AutoScroller;
import unnamed.FloatingIndicator;
import unnamed.ReorderableAdapter;

/**
 * A list whose rows can be dragged into a new order. A row's select listener (DragStartListener)
 * starts the drag; a floating copy of the row then follows the finger, the adapter moves the item
 * under it, the list scrolls by itself near its top and bottom edges, and lifting the finger drops
 * the row where it is.
 */
public class DragListView extends FrameLayout implements AutoScroller.ScrollCallback {
    public RecyclerView recyclerView;

    private final FloatingIndicator indicator;
    private final AutoScroller autoScroller;
    private boolean scrollingEnabled = true;
    private boolean dragging;
    private long dragId = -1;
    private float touchX, touchY;

    public DragListView(Context context) {
        super(context);
        recyclerView = new ListRecyclerView(context, this);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new FloatingIndicator(context);
        addView(indicator.view, new LayoutParams(0, 0));
        autoScroller = new AutoScroller(context, this);
    }

    /**
     * Whether the user can scroll the list by swiping; dragging works either way.
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public ReorderableAdapter getAdapter() {
        return (ReorderableAdapter) recyclerView.getAdapter();
    }

    /**
     * Starts dragging the row itemView, which shows the item itemId. False when the list has no
     * adapter or a drag is already running.
     */
    public boolean startDrag(View itemView, long itemId) {
        final ReorderableAdapter adapter = getAdapter();
        if (adapter == null || dragging || itemView.getWidth() == 0 || itemView.getHeight() == 0) {
            return false;
        }
        dragging = true;
        dragId = itemId;
        adapter.selectedId = itemId;

        final int width = itemView.getWidth();
        final int height = itemView.getHeight();
        final Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(copy));
        indicator.view.setBackground(new BitmapDrawable(getResources(), copy));
        indicator.view.setLayoutParams(new LayoutParams(width, height));
        indicator.view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        indicator.view.layout(0, 0, width, height);
        indicator.view.setX(recyclerView.getLeft() + itemView.getLeft());
        // The copy keeps the distance between the finger and the row's centre.
        indicator.offsetX = 0;
        indicator.offsetY = recyclerView.getTop() + itemView.getTop() + height / 2f - touchY;
        indicator.moveTo(touchX, touchY);
        indicator.view.setVisibility(View.VISIBLE);
        indicator.view.bringToFront();

        itemView.setVisibility(View.INVISIBLE);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // Once a drag has started, the rest of the gesture is this view's: the event that takes it
        // from the row is handled here, the ones after it in onTouchEvent.
        if (dragging) {
            handleDrag(event);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        touchX = event.getX();
        touchY = event.getY();
        handleDrag(event);
        return true;
    }

    private void handleDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(int dx, int dy) {
        if (!dragging) {
            autoScroller.scrolling = false;
            return;
        }
        recyclerView.scrollBy(dx, dy);
        moveItemUnder(touchX, touchY);
    }

    private void dragTo(float x, float y) {
        indicator.moveTo(x, y);
        moveItemUnder(x, y);

        // Scrolls while the finger is within a row's height of the top or bottom edge.
        final int edge = Math.max(indicator.view.getMeasuredHeight(), getHeight() / 8);
        if (y < edge) {
            autoScroller.scroll(AutoScroller.Direction.UP);
        } else if (y > getHeight() - edge) {
            autoScroller.scroll(AutoScroller.Direction.DOWN);
        } else {
            autoScroller.scrolling = false;
        }
    }

    /**
     * Moves the dragged item to the position of the row under (x, y), if that is another row.
     */
    private void moveItemUnder(float x, float y) {
        final ReorderableAdapter adapter = getAdapter();
        final View under = recyclerView.findChildViewUnder(x - recyclerView.getLeft(), y - recyclerView.getTop());
        if (adapter == null || under == null) {
            return;
        }
        final int to = recyclerView.getChildAdapterPosition(under);
        final int from = adapter.positionOfId(dragId);
        if (to != RecyclerView.NO_POSITION && from != -1 && to != from) {
            adapter.moveItem(from, to);
        }
    }

    private void endDrag() {
        autoScroller.scrolling = false;
        indicator.hide();
        dragging = false;
        final ReorderableAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        final int position = adapter.positionOfId(dragId);
        adapter.selectedId = -1;
        dragId = -1;
        if (position != -1) {
            final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(adapter.getItemId(position));
            if (holder != null) {
                holder.itemView.setVisibility(View.VISIBLE);
            }
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The list inside; it ignores swipes while scrolling is disabled.
     */
    static final class ListRecyclerView extends RecyclerView {
        private final DragListView owner;

        ListRecyclerView(Context context, DragListView owner) {
            super(context);
            this.owner = owner;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return owner.scrollingEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return owner.scrollingEnabled && super.onTouchEvent(event);
        }
    }

    /**
     * A row's select listener for a DragListView: selecting a row starts dragging it.
     */
    public static final class DragStartListener implements ReorderableAdapter.ItemSelectListener {
        final DragListView dragListView;

        public DragStartListener(DragListView dragListView) {
            this.dragListView = dragListView;
        }

        @Override
        public boolean onItemSelected(View view, long itemId) {
            return dragListView.startDrag(view, itemId);
        }
    }
}
