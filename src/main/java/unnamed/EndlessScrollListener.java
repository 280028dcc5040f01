/*
 * Calls onLoadMore() when a RecyclerView is scrolled near the end of its items, at most once for
 * each growth of the item count. The loading flag blocks further calls until the layout manager
 * reports more items than before, and a shrinking count is treated as a new list that starts over.
 */
package unnamed;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private final RecyclerView.LayoutManager layoutManager;
	private final int startingPage;
	/**
	 * A load starts once the last visible position is within this many items of the end.
	 */
	private int visibleThreshold = 10;
	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	public EndlessScrollListener(LinearLayoutManager layoutManager) {
		this.startingPage = 0;
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int lastVisibleItemPosition = 0;
		int totalItemCount = layoutManager.getItemCount();

		if (layoutManager instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager layoutman = (StaggeredGridLayoutManager) layoutManager;
			int[] lastVisibleItemPositions = new int[layoutman.getSpanCount()];
			lastVisibleItemPositions = layoutman.findLastVisibleItemPositions(lastVisibleItemPositions);
			// get maximum element within the list
			for (int i = 0; i < lastVisibleItemPositions.length; i++) {
				if (i == 0) {
					lastVisibleItemPosition = lastVisibleItemPositions[i];
				} else if (lastVisibleItemPositions[i] > lastVisibleItemPosition) {
					lastVisibleItemPosition = lastVisibleItemPositions[i];
				}
			}
		} else if (layoutManager instanceof GridLayoutManager) {
			lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof LinearLayoutManager) {
			lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
		}

		// A smaller count means the data was replaced; only an empty list turns loading back on,
		// so the first items that arrive then set the new baseline.
		if (totalItemCount < previousTotalItemCount) {
			this.currentPage = this.startingPage;
			this.previousTotalItemCount = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
		}

		// With 30 items, last visible position 21 gives 31 > 30 and starts a load; position 20
		// gives 30, which is not greater, so nothing happens. loading then stays true until the
		// count grows.
		if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
			currentPage++;
			onLoadMore();
			loading = true;
		}
	}

	/**
	 * Call after replacing the adapter's data, so the next growth in count is taken as the first
	 * page again.
	 */
	public final void reset() {
		this.currentPage = this.startingPage;
		this.previousTotalItemCount = 0;
		this.loading = true;
	}

	public abstract void onLoadMore();
}
