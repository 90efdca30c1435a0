/*
 * Presents cursor rows as a list with a header item first and, when more data can be loaded, a
 * footer item after the rows. getCount, getItemViewType, isEnabled and getView share one position
 * map: position 0 is the header, positions 1 to n are cursor rows 0 to n-1, and position n+1 is
 * the footer.
 */
package com.pelnevex.ui.hotview.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevex.R;

public abstract class DTCursorAdapter extends CursorAdapter {

    /**
     * Read by getCount, where it decides whether the footer slot is counted.
     */
    private boolean loadMore = true;

    public DTCursorAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public void changeCursor(Cursor cursor, boolean loadMore) {
        // The flag is set before the swap so the count for the new cursor already includes or
        // drops the footer.
        this.loadMore = loadMore;
        changeCursor(cursor);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        int result;

        if (mCursor == null) {
            result = 0;
        } else {
            result = mCursor.getCount();
            // A cursor with no rows gives 0, so neither header nor footer shows; with 3 rows the
            // count is 5 when loading more and 4 otherwise.
            if (result != 0) {
                if(loadMore) {
                    result += 2;
                } else {
                    result ++;
                }
            }
        }

        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 rows, position 0 gives header type 0, positions 1 to 3 give row type 1 and
        // position 4 gives footer type 2.
        return  position == 0 ? 0:  position - 1 == mCursor.getCount()? 2: 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only cursor rows are clickable, never the header or footer.
        return position > 0 && position <= mCursor.getCount();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View result = view;
        switch(getItemViewType(position)) {
            case 0:
                if(result == null) {
                    result = LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh_header_horizontal, parent, false);
                }
                // The header is collapsed to zero width on every bind.
                ViewGroup.LayoutParams params = result.getLayoutParams();
                params.width = 0;
                result.setLayoutParams(params);
                break;
            case 1:
                // Shifted by one because position 0 is the header.
                mCursor.moveToPosition(position-1);
                if(result == null) {
                    result = newView(mContext, mCursor, parent);
                }
                bindView(result, mContext, mCursor);
                break;
            case 2:
                if(result == null) {
                    result = LayoutInflater.from(mContext).inflate(R.layout.load_more_footer_horizontal, parent, false);
                }
                break;
        }
        return result;
    }

}
