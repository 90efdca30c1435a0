/*
 * Lists the cached rebates that belong to one payment, built from a SQL query that this class
 * supplies. getQuery selects rows of quote_rebate_cache whose incentive_id is linked to the
 * payment id bound to its single ? argument. It returns end_date already turned into an "expires"
 * label with a month/day/year date. newView inflates each item and stores its four text views in a
 * ViewHolder tag. bindView reads that tag, so it only works on views created by newView.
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
import com.pelnevex.util.QuoteUtils;

public class RebateAdapter extends CursorAdapter {

    public static String getQuery(Context context) {
        return new StringBuilder(
            "SELECT _id, ").
            append("incentive_id, ").
            append("program_name, ").
            append("description, ").
            append("cash, ").
            append("'").append(context.getString(R.string.expires)).append(": '").append("||").
            append("STRFTIME('%m/%d/%Y', end_date) AS end_date ").
            append("FROM quote_rebate_cache WHERE incentive_id IN (").
            append("SELECT rebate_id FROM quote_payment_rebate_cache WHERE payment_id=?)").
            toString();
    }

    protected static class ViewHolder {
        public TextView title;
        public TextView text1;
        public TextView text2;
        public TextView expiry;
    }

    public RebateAdapter(Context context, Cursor cursor) {
        // Registers a content observer on the cursor so the adapter is notified when the cursor's
        // content changes.
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        String cash = QuoteUtils.format(cursor.getDouble(cursor.getColumnIndex("cash")));
        // The cash amount is formatted by QuoteUtils and then inserted into the _cash_rebates
        // string template.
        holder.title.setText(context.getString(R.string._cash_rebates, cash));
        holder.text1.setText(cursor.getString(cursor.getColumnIndex("program_name")));
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        // A null or empty description hides the second line so it takes no space. VISIBLE is set
        // again in the other branch because a recycled view may still be hidden from an earlier
        // row.
        if (TextUtils.isEmpty(desc))
            holder.text2.setVisibility(View.GONE);
        else {
            holder.text2.setVisibility(View.VISIBLE);
            holder.text2.setText(desc);
        }
        holder.expiry.setText(cursor.getString(cursor.getColumnIndex("end_date")));
    }

    /**
     * Every row reports itself as disabled, so list items cannot be selected or clicked.
     */
    @Override public boolean isEnabled(int position) { return false; }

    @Override public View newView(Context context, Cursor cursor, ViewGroup group) {
        View view = LayoutInflater.from(context).
            inflate(R.layout.quote_rebate_item, group, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView)view.findViewById(android.R.id.title);
        holder.text1 = (TextView)view.findViewById(android.R.id.text1);
        holder.text2 = (TextView)view.findViewById(android.R.id.text2);
        holder.expiry = (TextView)view.findViewById(R.id.expiry);
        view.setTag(holder);
        return view;
    }

}
