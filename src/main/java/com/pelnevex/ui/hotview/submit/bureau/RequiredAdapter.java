/*
 * Spinner adapter whose entry at index 0 is a placeholder. It shows grey in the closed spinner and
 * collapses to zero height in the dropdown, so only the real entries after it can be picked.
 */
package com.pelnevex.ui.hotview.submit.bureau;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RequiredAdapter extends ArrayAdapter<String> {
	
	public RequiredAdapter(Context ctx, String[] data) {
		super(ctx, android.R.layout.simple_spinner_dropdown_item, data);
	}
	
	// The placeholder at position 0 is hidden in the dropdown
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position == 0) {
			TextView tv = new TextView(getContext());
			v = tv;
			tv.setVisibility(View.GONE);
			tv.setHeight(0);
		} else {
			// Passing null instead of convertView stops the zero-height placeholder view from
			// being reused for a real item.
			v = super.getDropDownView(position, null, parent);
		}
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (position == 0) {
			((TextView) v).setTextColor(Color.GRAY);
		}
		return v;
	}
	
}
