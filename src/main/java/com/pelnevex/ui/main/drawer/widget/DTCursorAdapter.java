/*
 * Cursor-backed list adapter that places a header row at position 0 and, optionally, a footer row
 * after the last data row. The header is a pull-to-refresh layout forced to zero height on every
 * bind. DTListView grows it while the user pulls down. For the footer, visibilities and click
 * listeners are stored by child view id through setFooterVisibility and setOnClickListener and
 * applied each time the footer is bound. Subclasses supply newView and bindView for the data rows,
 * which getView calls with the cursor moved past the header offset.
 */
package com.pelnevex.ui.main.drawer.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevex.R;

public abstract class DTCursorAdapter extends CursorAdapter {

    /**
     * Set through changeCursor(Cursor, boolean); it decides whether getCount makes room for the
     * footer.
     */
    private boolean footerEnabled;
    /**
     * Both maps are keyed by footer child view id, so setting the same id again replaces the
     * earlier value.
     */
    private SparseIntArray visibilities = new SparseIntArray();
    private SparseArray<View.OnClickListener> listeners = new SparseArray<View.OnClickListener>();

    public DTCursorAdapter(Context context) {
        // Starts with no cursor, so getCount is zero until changeCursor supplies one.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        footerEnabled = true;
    }

    /**
     * The flag is stored before the cursor swap so that getCount already sees it when the list
     * refreshes.
     */
    public void changeCursor(Cursor cursor, boolean footerEnabled) {
        this.footerEnabled = footerEnabled;
        changeCursor(cursor);
    }

    @Override
    public int getViewTypeCount() {
        // Header (0), data (1) and footer (2).
        return 3;
    }

    @Override
    public int getCount() {
        int count;

        if (mCursor == null) {
            count = 0;
        } else {
            count = mCursor.getCount();
            // An empty cursor yields zero, so neither header nor footer shows. Example: 10 rows
            // give 12 with the footer and 11 without it.
            if (count != 0) {
                count += (footerEnabled ? 2 : 1);
            }
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        if (position == 0) {
            type = 0; // header
        } else if (position - 1 == mCursor.getCount()) {
            type = 2; // footer
        } else {
            type = 1; // data
        }

        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only data rows are clickable. With 10 rows, positions 1 through 10 are enabled and the
        // header and footer are not.
        return position > 0 && position <= mCursor.getCount();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                if (view == null) {
                    view =
                        LayoutInflater.from(mContext).inflate(
                            R.layout.pull_to_refresh_header_vertical, parent, false);
                }
                // Reset on every bind, so a recycled header that was grown by a pull comes back
                // collapsed.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = 0;
                view.setLayoutParams(params);
                break;
            case 1:
                // Position minus one skips the header row.
                mCursor.moveToPosition(position - 1);
                if (view == null) {
                    view = newView(mContext, mCursor, parent);
                }
                bindView(view, mContext, mCursor);
                break;
            case 2:
                if (view == null) {
                    view =
                        LayoutInflater.from(mContext).inflate(R.layout.load_more_footer_vertical,
                            parent, false);
                }
                int index;
                // Every stored visibility and listener is reapplied on each bind, so recycled
                // footers follow the latest settings.
                for (index = visibilities.size() - 1; index >= 0; index--) {
                    view.findViewById(visibilities.keyAt(index)).setVisibility(
                        visibilities.valueAt(index));
                }
                for (index = listeners.size() - 1; index >= 0; index--) {
                    view.findViewById(listeners.keyAt(index))
                        .setOnClickListener(listeners.valueAt(index));
                }
                break;
            default:
                break;
        }
        return view;
    }

    public void setFooterVisibility(int id, int visible) {
        visibilities.put(id, visible);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        listeners.put(id, listener);
    }

}
