package com.pelnevex.ui.search;

import android.database.Cursor;

/**
 * Loader result: the cursor of cached dealers and whether more pages remain to fetch.
 */
class SearchData {
    public boolean loadMore;//Need to load more page
    public Cursor cursor;
}
