/*
 * A scroll listener that calls onLoadMore once when the list nears its end. It then ignores
 * further scrolls until onFinishLoading clears the loading flag, and setLoadMore turns paging on
 * or off.
 */
package com.pelnevex.ui.main.drawer;

import android.widget.AbsListView;

public abstract class LoadMoreHelper implements AbsListView.OnScrollListener {

	private boolean loading = false;
	private boolean loadMore = false;

	public LoadMoreHelper(AbsListView view) {
		super();
		view.setOnScrollListener(this);
	}

	public abstract void onLoadMore();

	public void onFinishLoading() {
		loading = false;
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Request more items when within 5 rows of the end
		if (!loading && this.loadMore
				&& (totalItemCount - visibleItemCount - 5) < firstVisibleItem) {
			// For example, with 40 items and 10 visible, this fires once firstVisibleItem passes
			// 25.
			loading = true;
			onLoadMore();
		}
	}
}
