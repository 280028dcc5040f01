package org.dralanex.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * GridLayoutManager that survives a layout pass started while its adapter's list changes under
 * it (the "Inconsistency detected" IndexOutOfBoundsException): that pass is dropped and the next
 * one lays out the new list.
 */
public class FixedGridLayoutManager extends GridLayoutManager {

    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // the list changed during this pass; the pending notify lays it out again
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
