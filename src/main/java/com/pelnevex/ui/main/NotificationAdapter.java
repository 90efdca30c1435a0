/*
 * Binds rows from a notification_cache cursor to list items and keeps each row's id and message on
 * the view's holder, so the fragment's click handler can use them without the cursor.
 */
package com.pelnevex.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;

public class NotificationAdapter extends CursorAdapter {

	private final int defaultGray;

	public NotificationAdapter(Context context) {
		// The adapter starts with no cursor; the fragment hands one over through changeCursor when
		// its loader finishes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		defaultGray = context.getResources().getColor(R.color.default_gray);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Holder holder = (Holder) view.getTag();
		holder.id = cursor.getInt(cursor.getColumnIndex("_id"));
		holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
		holder.date.setText(cursor.getString(cursor.getColumnIndex("date")));

		// message is stored but not shown in the row; the fragment's click handler puts it in a
		// dialog.
		holder.message = cursor.getString(cursor.getColumnIndex("message"));

		int isRead = cursor.getInt(cursor.getColumnIndex("read"));
		// A row whose read value is exactly 1 gets the gray loaded in the constructor; any other
		// value, including 0, gives white.
		view.setBackgroundColor(isRead == 1 ? defaultGray : Color.WHITE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.drawer_detail_item, parent, false);
		Holder holder = new Holder();
		holder.title = (TextView) view.findViewById(android.R.id.text1);
		holder.date = (TextView) view.findViewById(android.R.id.text2);
		view.setTag(holder);
		return view;
	}

	protected static class Holder {
		public TextView title;
		public TextView date;
		public String message;
		public int id;
	}

}
