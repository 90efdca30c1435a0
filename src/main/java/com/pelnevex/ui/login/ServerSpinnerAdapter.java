/*
 * Supplies a spinner with three fixed server entries, QA, Dev and Production, chosen by position.
 * The closed spinner shows the app name over the server name, and the drop-down rows show the
 * server name over its base URL. Both reuse one row layout, with a ViewHolder kept in the view's
 * tag.
 */
package com.pelnevex.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnevex.R;

public class ServerSpinnerAdapter extends BaseAdapter {

    private final Context context;

    public ServerSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Fixed at 3. Any position past 1 falls to the Production entry in both view methods.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Items carry no data object, so a choice is identified by its position, which this
        // echoes.
        return position;
    }

    /**
     * Inflates and tags a new row only when no recycled view is given. A recycled view must
     * already carry a ViewHolder tag set here, or the casts in the callers fail.
     */
    private View _getView(View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.login_server_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
            holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(holder);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = _getView(convertView, parent);

        ViewHolder holder = (ViewHolder) v.getTag();
        // The closed spinner always shows the app name on the first line; only the second line
        // varies with position.
        holder.text1.setText(R.string.app_name);
        switch (position) {

            case 0:
                holder.text2.setText("QA Server");
                break;
            case 1:
                holder.text2.setText("Dev Server");
                break;
            default:
                holder.text2.setText("Production Server");
                break;
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = _getView(convertView, parent);

        ViewHolder holder = (ViewHolder) v.getTag();
        switch (position) {

            case 0:
                holder.text1.setText("QA Server");
                holder.text2.setText("http://mobile.qa.vendor.example/mobility20");
                break;
            case 1:
                holder.text1.setText("Dev Server");
                holder.text2.setText("http://203.0.113.10/map");
                break;
            default:
                holder.text1.setText("Production Server");
                holder.text2.setText("http://mobile.vendor.example");
                break;
        }

        return v;
    }

    protected static class ViewHolder {

        public TextView text1;
        public TextView text2;
    }

}
