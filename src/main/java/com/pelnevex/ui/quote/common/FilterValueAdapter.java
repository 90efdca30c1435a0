/*
 * Cursor adapter that shows the "value" column of each row, in one of two modes chosen when it is
 * constructed. If a non-empty name is given, the closed view is a two-line item with the name
 * above the current row's value, and each drop-down row is a one-line list item. Without a name,
 * it falls back to CursorAdapter's normal newView and bindView path using a spinner drop-down
 * layout. In named mode a new view is inflated on every call, and convertView is not reused.
 */
package com.pelnevex.ui.quote.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

public class FilterValueAdapter extends CursorAdapter {

    private final String name;
    private final boolean hasName;

    public FilterValueAdapter(Context context) {
        this(context, null, null);
    }

    public FilterValueAdapter(Context context, Cursor cursor) {
        this(context, null, cursor);
    }

    public FilterValueAdapter(Context context, String name) {
        this(context, name, null);
    }

    public FilterValueAdapter(Context context, String name, Cursor cursor) {
        // autoRequery is false, and the cursor may be null until one is swapped in later.
        super(context, cursor, false);
        this.name = name;
        // TextUtils.isEmpty is true for both null and "", so either value selects the unnamed
        // mode.
        this.hasName = !TextUtils.isEmpty(name);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (hasName) {
            view = LayoutInflater.from(mContext).inflate(R.layout.cv_filter_item, parent, false);
            ((TextView)view.findViewById(android.R.id.text1)).setText(name);
            // moveToPosition returns false for an empty cursor or a position out of range; the
            // value line is then left as inflated, with only the name filled in.
            if (mCursor.moveToPosition(position))
                bindView(view.findViewById(android.R.id.text2), mContext, mCursor);
        }
        else
            view = super.getView(position, convertView, parent);
        return view;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (hasName) {
            view = LayoutInflater.from(mContext).
                inflate(android.R.layout.simple_list_item_1, parent, false);
            if (mCursor.moveToPosition(position))
                bindView(view.findViewById(android.R.id.text1), mContext, mCursor);
        }
        else
            view = super.getView(position, convertView, parent);
        return view;
    }

    @Override public View newView(Context context, Cursor cursor, ViewGroup group) {
        return LayoutInflater.from(context).
            inflate(android.R.layout.simple_spinner_dropdown_item, group, false);
    }

    /**
     * The passed view must itself be a TextView. In named mode it is the text1 or text2 child, and
     * in unnamed mode it is the root inflated by newView.
     */
    @Override public void bindView(View view, Context context, Cursor cursor) {
        ((TextView)view).setText(cursor.getString(cursor.getColumnIndex("value")));
    }

}
