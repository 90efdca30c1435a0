/*
 * Binds rows from the customer_cache query into drawer list items, showing name, a status line and
 * a formatted date. A ViewHolder created in newView caches the row's views, and bindView fills
 * them and grays the row whose app_id equals the id set through setAppId.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

public class ContractAdapter extends CursorAdapter {

    /**
     * The secondary column joins status and lender_name: "In Transit to L", "Funded by L", and "S
     * - L" for any other status S; the date gets the same MM/DD/YYYY or 'N/A' formatting.
     */
    public static final String QUERY = "SELECT _id, name, app_id, amount,  CASE WHEN status='In Transit' THEN status||' to '||lender_name WHEN status='Funded' THEN status||' by '||lender_name ELSE status||' - '||lender_name END AS secondary,  CASE WHEN date IS NULL THEN 'N/A' ELSE substr(date, 6, 2)||'/'||substr(date, 9, 2)||'/'||substr(date, 1, 4) END AS date FROM customer_cache WHERE recent_customer=0";

    /**
     * The app_id of the highlighted row; null leaves every row transparent.
     */
    private String id;

    public ContractAdapter(Context context) {
        // Starts with no cursor; rows appear once a cursor is swapped in later.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    protected void setAppId(String id) {
        this.id = id;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.appId = cursor.getString(cursor.getColumnIndex("app_id"));
        holder.primary.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.secondary.setText(cursor.getString(cursor.getColumnIndex("secondary")));
        holder.date.setText(cursor.getString(cursor.getColumnIndex("date")));
        // Rows are recycled, so the background is set in both cases; otherwise an old highlight
        // would stay on a reused view.
        view.setBackgroundResource(holder.appId.equals(id) ? R.color.default_gray : android.R.color.transparent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Lookups run once per new view; bindView then reads the views from the tag instead of
        // searching again.
        final View view = LayoutInflater.from(context).inflate(R.layout.drawer_detail_item, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.primary = (TextView) view.findViewById(android.R.id.text1);
        holder.secondary = (TextView) view.findViewById(android.R.id.text2);
        holder.date = (TextView) view.findViewById(R.id.date);
        view.setTag(holder);
        return view;
    }

    protected class ViewHolder {

        public String appId;
        public TextView primary;
        public TextView secondary;
        public TextView date;
    }
}
