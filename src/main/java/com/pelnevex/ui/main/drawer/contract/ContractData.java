/*
 * Holds the result of one contract load: the cursor, the price text, the lender names, and the
 * flags for pull-to-refresh, progress, load more and clear filter. toString prints the flags, the
 * cursor's row count and the lenders.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.database.Cursor;
import android.text.TextUtils;

class ContractData {

    public String price;
    public String[] lenders;
    public Cursor cursor;
    public boolean ptrEnabled;
    public boolean progressEnabled;
    public boolean loadMoreEnabled;
    public boolean clearFilterEnabled;
    public boolean loadMore;

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder(super.toString());
        b.append("\n").append("ptrEnabled:").append(ptrEnabled).append("\n");
        b.append("progressEnabled:").append(progressEnabled).append("\n");
        b.append("loadMoreEnabled:").append(loadMoreEnabled).append("\n");
        b.append("clearFilterEnabled:").append(clearFilterEnabled).append("\n");
        b.append("loadMore:").append(loadMore).append("\n");
        // Calls getCount, so printing needs a non-null cursor.
        b.append("cursor:").append(cursor.getCount()).append("\n");
        b.append("lenders:").append((lenders == null) ? "null" : TextUtils.join(",", lenders)).append("\n");
        return b.toString();
    }
}
