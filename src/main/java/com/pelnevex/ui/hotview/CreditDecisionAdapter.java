package com.pelnevex.ui.hotview;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.ui.hotview.widget.DTCursorAdapter;

/**
 * Cursor adapter for the credit decision section. Each row shows a name, the decision status and
 * its icon. Columns come from the credit query in HotViewLoader.
 */
public class CreditDecisionAdapter extends DTCursorAdapter {

    public CreditDecisionAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Read back by the fragment's item click.
        holder.appId = cursor.getString(cursor.getColumnIndex("app_id"));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        // The status code is shown by its name, as the credit decision list does; a code without
        // one is shown as it is.
        String status = cursor.getString(cursor.getColumnIndex("status"));
        int name = StatusMapper.statusValue(status);
        holder.status.setText(name != -1 ? context.getString(name) : status);
        int icon = cursor.getInt(cursor.getColumnIndex("icon"));
        // -1 marks a status without an icon.
        if (icon > 0) {
            holder.icon.setImageResource(icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.hotview_credit_decisions_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.status = (TextView) view.findViewById(R.id.status);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        view.setTag(holder);
        return view;
    }

    protected class ViewHolder {
        public String appId;
        public TextView name;
        public TextView status;
        public ImageView icon;
    }
}
