package com.pelnevex.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

/**
 * Rows of a dealer search, over the cursor built by SearchLoader (columns _id, dealer_id, name,
 * address, phone). Each row keeps its dealer id in the ViewHolder tag for the item click.
 * <p>
 * layout.search_by_dealer_item: id.name, id.address, id.phone (TextViews)
 */
public class SearchAdapter extends CursorAdapter {

    public SearchAdapter(Context context) {
        // The cursor comes later through changeCursor, once the loader finishes.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.search_by_dealer_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.address = (TextView) view.findViewById(R.id.address);
        holder.phone = (TextView) view.findViewById(R.id.phone);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.dealerId = cursor.getString(cursor.getColumnIndex("dealer_id"));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.address.setText(cursor.getString(cursor.getColumnIndex("address")));
        holder.phone.setText(cursor.getString(cursor.getColumnIndex("phone")));
    }

    static class ViewHolder {
        TextView name;
        TextView address;
        TextView phone;
        String dealerId;
    }
}
