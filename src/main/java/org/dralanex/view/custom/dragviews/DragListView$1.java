package org.dralanex.view.custom.dragviews;

import android.view.View;

import unnamed.ReorderableAdapter;

/**
 * A row's select listener for a DragListView: selecting a row starts dragging it.
 */
public final class DragListView$1 implements ReorderableAdapter.ItemSelectListener {
    final DragListView dragListView;

    public DragListView$1(DragListView dragListView) {
        this.dragListView = dragListView;
    }

    @Override
    public boolean onItemSelected(View view, long itemId) {
        return dragListView.startDrag(view, itemId);
    }
}
