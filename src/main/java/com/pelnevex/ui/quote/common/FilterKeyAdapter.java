package com.pelnevex.ui.quote.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Cursor adapter over filter option rows that have a "key" column, shown one per line.
 */
public class FilterKeyAdapter extends CursorAdapter {

    public FilterKeyAdapter(Context context, Cursor cursor) {
        // autoRequery is off, so content changes do not requery the cursor.
        super(context, cursor, false);
    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup group) {
        return LayoutInflater.from(context).
            inflate(android.R.layout.simple_spinner_dropdown_item, group, false);
    }

    /**
     * The view must be a TextView, and the cursor must have a "key" column.
     */
    @Override public void bindView(View view, Context context, Cursor cursor) {
        ((TextView)view).setText(cursor.getString(cursor.getColumnIndex("key")));
    }

}
