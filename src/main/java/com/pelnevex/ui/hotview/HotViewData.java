/*
 * Pairs a section's list cursor with its load-more flag; close() closes the cursor only when one
 * was set.
 */
package com.pelnevex.ui.hotview;

import android.database.Cursor;

import java.io.Closeable;

class HotViewData implements Closeable {
    public boolean loadMore;
    public Cursor cursor;

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
