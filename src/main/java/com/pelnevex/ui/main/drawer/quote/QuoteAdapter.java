/*
 * Shows saved quote rows in a list, one view per row with a name, description and date. It shades
 * the row whose vehicle_style_id matches the id given to setStyleId, and leaves the other rows
 * transparent.
 */
package com.pelnevex.ui.main.drawer.quote;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

public class QuoteAdapter extends CursorAdapter {
    /**
     * Builds name as last name, comma, first name. It rewrites timestamp from characters 6-7, 9-10
     * and 1-4, so a year-month-day value reads month/day/year, and NULL becomes N/A. The query has
     * no WHERE clause, so callers append their own.
     */
    public static final String QUERY = new StringBuilder("SELECT *, ")
            .append("last_name").append("||', '||").append("first_name")
            .append(" AS name, ").append(
                    " CASE WHEN ").append("timestamp").append(" IS NULL THEN 'N/A' ELSE ")
                    .append("substr(").append("timestamp").append(", 6, 2)")
                    .append("||'/'||substr(").append("timestamp").append(", 9, 2)")
                    .append("||'/'||substr(").append("timestamp").append(", 1, 4)")
                    .append(" END AS ").append("timestamp")
                    .append(" FROM ").append("chrome_vehicle_cache").toString();

    /**
     * Stored in each row view's tag by newView, so bindView avoids repeated findViewById calls;
     * styleId records that row's vehicle style.
     */
    protected class ViewHolder {
        public TextView primary;
        public TextView secondary;
        public TextView date;

        private String styleId;
    }

    /**
     * The selected style id; while it is null no row is shaded, because equals never matches null.
     */
    private String styleId = null;

    public QuoteAdapter(Context context) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.primary.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.secondary.setText(cursor.getString(cursor.getColumnIndex("description")));
        holder.date.setText(cursor.getString(cursor.getColumnIndex("timestamp")));
        holder.styleId = cursor.getString(cursor.getColumnIndex("vehicle_style_id"));

        view.setBackgroundResource(holder.styleId.equals(styleId) ?
                R.color.default_gray : android.R.color.transparent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.drawer_detail_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.primary = (TextView) view.findViewById(android.R.id.text1);
        holder.secondary = (TextView) view.findViewById(android.R.id.text2);
        holder.date = (TextView) view.findViewById(R.id.date);

        view.setTag(holder);

        return view;
    }
}
