/*
 * Binds rows produced by QUERY to list items: the name, the non-empty bureau scores joined with "
 * | ", and a formatted date. It shades the row whose app_id equals the value set through setAppId.
 * The holder keeps app_id so click handlers can use it.
 */
package com.pelnevex.ui.main.drawer.bureau;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

public class BureauAdapter extends CursorAdapter {

	/**
	 * The app_id of the highlighted row; when it is null, no row is shaded.
	 */
	private String id;

	public BureauAdapter(Context context) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}

	protected void setAppId(String id) {
		this.id = id;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// This value is kept for the click handler and for the highlight test at the end of this
		// method.
		holder.appId = cursor.getString(cursor.getColumnIndex("app_id"));

		// Name
		holder.primary.setText(cursor.getString(cursor.getColumnIndex("name")));

		// Scores
		StringBuilder builder = null;

		String equifax = cursor.getString(cursor.getColumnIndex("score_equifax"));
		// QUERY turns a null score into an empty string, so these checks skip bureaus without a
		// score.
		if ( ! TextUtils.isEmpty(equifax)) {
			builder = new StringBuilder(equifax);
		}

		String experian = cursor.getString(cursor.getColumnIndex("score_experian"));
		if ( ! TextUtils.isEmpty(experian)) {
			if (builder == null) {
				builder = new StringBuilder(experian);
			}
			else {
				// For example, an empty Equifax value with the other two present gives "Experian …
				// | Transunion …".
				builder.append(" | ").append(experian);
			}
		}

		String transunion = cursor.getString(cursor.getColumnIndex("score_transunion"));
		if ( ! TextUtils.isEmpty(transunion)) {
			if (builder == null) {
				builder = new StringBuilder(transunion);
			}
			else {
				builder.append(" | ").append(transunion);
			}
		}
		// If every score was empty, builder is still null, and TextView shows null as empty text.
		holder.secondary.setText (builder);

		// Date
		holder.date.setText(cursor.getString(cursor.getColumnIndex("date")));

		// Background
		view.setBackgroundResource(holder.appId.equals(id) ? R.color.default_gray : android.R.color.transparent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.drawer_detail_item, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.primary = (TextView) view.findViewById (android.R.id.text1);
		holder.secondary = (TextView) view.findViewById (android.R.id.text2);
		holder.date = (TextView) view.findViewById (R.id.date);
		view.setTag(holder);

		return view;
	}

	protected class ViewHolder {
		public TextView primary;
		public TextView secondary;
		public TextView date;
		public String appId;
	}

	/**
	 * The date is rebuilt from characters 6–7, 9–10 and 1–4 of the stored text, joined with
	 * slashes, so text laid out as yyyy-mm-dd shows as mm/dd/yyyy; a null date becomes 'N/A'. Each
	 * score gets its bureau name as a prefix, or '' when null, and only rows with
	 * recent_customer=0 are read.
	 */
	public static final String QUERY =
			"SELECT _id, name, app_id,"
			+ "  CASE WHEN date IS NULL THEN 'N/A' ELSE substr(date, 6, 2)||'/'||substr(date, 9, 2)||'/'||substr(date, 1, 4) END AS date, "
			+ " CASE WHEN score_equifax IS NULL THEN '' ELSE 'Equifax '||score_equifax END AS score_equifax, "
			+ " CASE WHEN score_experian IS NULL THEN '' ELSE 'Experian '||score_experian END AS score_experian, "
			+ " CASE WHEN score_transunion IS NULL THEN '' ELSE 'Transunion '||score_transunion END AS score_transunion "
			+ "FROM bureau_app_cache WHERE recent_customer=0";
}
