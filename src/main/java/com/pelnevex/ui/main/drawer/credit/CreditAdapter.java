/*
 * Binds rows from the credit_app_cache query to drawer list items, showing name, status and date,
 * and highlights the row whose app id matches the one given to setAppId. newView inflates an item
 * and stores its three text views in a ViewHolder tag, which bindView reuses each time it fills
 * the item. Status wording becomes a localized string and an icon through StatusMapper when a
 * mapping exists; otherwise the raw wording is shown.
 */
package com.pelnevex.ui.main.drawer.credit;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;

public class CreditAdapter extends CursorAdapter {
	/**
	 * Only rows with recent_customer=0 are selected; the status expression from StatusMapper is
	 * aliased back to "status" so bindView can read it under that name.
	 */
	public static final String QUERY =
			"SELECT _id, name, app_id, " +
					StatusMapper.status("status").append(" AS ").append("status").append(", ") +
			"date FROM credit_app_cache WHERE recent_customer=0";
	private String appId;

	public CreditAdapter(Context context) {
		// The adapter starts with no cursor, so no rows appear until changeCursor supplies one.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.appId = cursor.getString(cursor.getColumnIndex("app_id"));
		holder.primary.setText(cursor.getString(cursor.getColumnIndex("name")));
		String statusWording = cursor.getString(cursor.getColumnIndex("status"));
		if (statusWording != null) {
			int status = StatusMapper.statusValue(statusWording);
			// A result of -1 means the wording has no string resource, so the column value is
			// shown unchanged.
			if (status != -1) {
				String _statusWording = context.getResources().getString(status);
				holder.secondary.setText(_statusWording);
			} else {
				holder.secondary.setText(cursor.getString(cursor.getColumnIndex(
						"status")));
			}
		} else {
			// Views are recycled, so the status is cleared here; otherwise a null status would
			// keep the previous row's text.
			holder.secondary.setText(null);
		}
		holder.date.setText(cursor.getString(cursor.getColumnIndex("date")));
		// A null appId never matches any row, so every row stays transparent until an application
		// is selected.
		view.setBackgroundResource(holder.appId.equals(appId) ? R.color.default_gray :
				android.R.color.transparent);
		TextView tv = (TextView) view.findViewById(android.R.id.text2);
		if (tv != null) {
			int resId = StatusMapper.getIconResId(statusWording);
			// A resId of -1 means no icon mapping for this status.
			if (resId != -1) {
				tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.drawer_detail_item,
				parent, false);
		ViewHolder holder = new ViewHolder();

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
