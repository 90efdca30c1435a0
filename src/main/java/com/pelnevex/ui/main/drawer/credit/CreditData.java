/*
 * Plain result of one credit load: the cursor plus flags that tell the fragment whether to enable
 * pull-to-refresh and whether to show progress, load-more and clear-filter controls, along with an
 * optional list of lender names for the filter dialog.
 */
package com.pelnevex.ui.main.drawer.credit;

import android.database.Cursor;
import android.text.TextUtils;

class CreditData {
	public boolean ptrEnabled;
	public boolean progressEnabled;
	public boolean loadMoreEnabled;
	public boolean clearFilterEnabled;
	public boolean loadMore;
	public Cursor cursor;
	/**
	 * When null, the fragment keeps the lender list from an earlier load.
	 */
	public String[] lenders;

	@Override
	public String toString() {
		// Needs cursor to be non-null.
		return new StringBuilder(super.toString()).append("\n")
				.append("ptrEnabled:").append(ptrEnabled).append("\n")
				.append("progressEnabled:").append(progressEnabled).append("\n")
				.append("loadMoreEnabled:").append(loadMoreEnabled).append("\n")
				.append("clearFilterEnabled:").append(clearFilterEnabled).append("\n")
				.append("loadMore:").append(loadMore).append("\n")
				.append("cursor:").append(cursor.getCount()).append("\n")
				.append("lenders:").append(lenders == null ? null : TextUtils.join(",",lenders)).append("\n")
				.toString();
	}
}
