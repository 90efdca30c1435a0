/*
 * Gives a list one row, whose text defaults to the empty message string and can be replaced by
 * setText. setText notifies observers, so the row shown updates. isEnabled returns false, so the
 * row is not clickable.
 */
package com.pelnevex.ui.main.drawer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnevex.R;

/**
 * Adapter of one disabled row that tells the list is empty, or shows a message in its place.
 */
public class EmptyAdapter extends BaseAdapter {

	private final Context context;
	private CharSequence text;

	public EmptyAdapter(Context context) {
		this.context = context;
		this.text = context.getString(R.string.empty_message);
	}

	public void setText(CharSequence text) {
		this.text = text;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// There is always exactly one row, whatever the text.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return text;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes convertView came from this adapter's layout, whose root is a TextView.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(R.layout.drawer_menu_item_empty, parent, false);
		}
		view.setText(text);
		return view;
	}
}
