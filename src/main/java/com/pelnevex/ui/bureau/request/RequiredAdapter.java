/*
 * Spinner adapter that puts the localized "required" placeholder in front of a string-array
 * resource. The placeholder is shown in grey in the closed spinner and hidden in the dropdown, so
 * the user can't pick it again.
 */
package com.pelnevex.ui.bureau.request;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnevex.R;

public class RequiredAdapter extends ArrayAdapter<String> {

    private final String required;

    public RequiredAdapter(Context context, int resource) {
        super(
                context,
                R.layout.simple_spinner_dropdown_item,
                context.getResources().getStringArray(resource));
        this.required = context.getString(R.string.required);
    }

    @Override
    public int getCount() {
        // One extra slot for the placeholder: a three-entry array gives a count of 4.
        return super.getCount() + 1;
    }

    @Override
    public String getItem(int position) {
        // Positions shift by one: position 0 is the placeholder and position 2 returns array entry
        // 1.
        return position == 0 ? this.required : super.getItem(position - 1);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            TextView view = new TextView(this.getContext());
            // hide the placeholder item in the dropdown
            view.setVisibility(View.GONE);
            // A GONE, zero-height row hides the placeholder from the open dropdown list.
            view.setHeight(0);

            return view;
        }

        // Passing null instead of convertView stops the hidden placeholder TextView from being
        // reused for a real row, so a fresh dropdown row is built.
        return super.getDropDownView(position, null, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Only the placeholder is greyed, so an unchosen spinner looks like a hint rather than a
        // value.
        if (position == 0) {
            ((TextView) view).setTextColor(Color.GRAY);
        }

        return view;
    }
}
