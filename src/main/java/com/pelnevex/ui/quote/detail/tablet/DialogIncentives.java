/*
 * Tablet popup that lists non-standard rebates (incentives) as checkable rows, built directly in
 * onCreateView from QUERY instead of through a list adapter. It shares the session's set of
 * incentive ids: each row tap flips the checkbox, updates the set, and writes it back to the
 * session. Tapping a row's image replaces this popup in LaunchUtil.CONTENT with
 * DialogIncentivesDetail. That popup's back button recreates this one with "bundle_param" true,
 * which onViewCreated copies into animated. The phone IncentivesFragment runs the same QUERY.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import java.util.Set;

public class DialogIncentives extends BasePopupFragment implements View.OnClickListener {

	/**
	 * Keeps only rows where is_standard_rebate is 0, and appends a blank line, "Expires: " and
	 * end_date formatted as mm/dd/yyyy to the description.
	 */
	public final static String QUERY = 
		new StringBuilder()
			.append("SELECT ").append("_id")
			.append(", ").append("incentive_id")
			.append(", ").append("cash")
			.append(", ").append("program_name")
			.append(", ").append("condition_category")
			.append(", ").append("description")
				.append("||'\n\nExpires: '||").append("STRFTIME('%m/%d/%Y', ").append("end_date").append(") AS ").append("description")
			.append(" FROM ").append("quote_rebate_cache")
			.append(" WHERE ").append("is_standard_rebate").append("=0")
		.toString();
	
	private QuoteSession session;
	
	private Set<String> incentives;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		session = QuoteSession.obtain(activity);
		incentives = session.getIncentives();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.quote_incentives_fragment, container, false);
		LinearLayout layout = (LinearLayout)root.findViewById(android.R.id.list);
		
		// The query runs right away inside onCreateView, on the main thread.
		Cursor cursor = DTPersistence.query(QUERY);
		
		int idxId = cursor.getColumnIndex("incentive_id");
		int idxCash = cursor.getColumnIndex("cash");
		int idxCategory = cursor.getColumnIndex("condition_category");
		int idxName = cursor.getColumnIndex("program_name");
		int idxDescription = cursor.getColumnIndex("description");
		
		int i = 0;
		
		View child;
		
		// moveToPosition returns false once i passes the last row, which ends the loop; an empty
		// result adds no rows.
		while(cursor.moveToPosition(i++)) {
			child = inflater.inflate(R.layout.quote_incentives_item, layout, false);
			
			View imageView = child.findViewById(R.id.imageview);
			imageView.setOnClickListener(this);
			// The order matches what DialogIncentivesDetail expects: category as the title,
			// program name, then description.
			imageView.setTag(new String[] {
					cursor.getString(idxCategory),
					cursor.getString(idxName),
					cursor.getString(idxDescription)
			});
			
			String value = cursor.getString(idxId);
			
			CheckBox checkBox = (CheckBox)child.findViewById(R.id.checkbox);
			// Here cash goes through QuoteUtils.format, while the phone adapter shows the raw
			// column value.
			checkBox.setText(QuoteUtils.format(cursor.getString(idxCash)));
			checkBox.setChecked(incentives.contains(value));
			checkBox.setTag(value);
			
			TextView textView = (TextView)child.findViewById(R.id.textview);
			textView.setText(cursor.getString(idxCategory));
			
			child.setOnClickListener(this);
			
			layout.addView(child);
			
			// Dividers go only between rows; inflating with layout as the root attaches each
			// divider directly.
			if(!cursor.isLast())
				inflater.inflate(R.layout.list_divider, layout);
		}
		
		CommonUtil.closeCursor(cursor);
		
		return root;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle bundle = getArguments();
		// On first open there are no arguments, so animated keeps its inherited value.
		if(bundle != null)
			animated = bundle.getBoolean("bundle_param");
		
		resize(view);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.imageview:
			String[] value = (String[])v.getTag();
			
			BasePopupFragment dialog = DialogIncentivesDetail.getInstance(value);
			
			// The detail popup replaces this one in the same container, and the transaction is not
			// added to the back stack.
			getFragmentManager().beginTransaction()
				.setCustomAnimations(
					R.anim.slide_in_from_right, R.anim.slide_out_to_left,
					R.anim.slide_in_from_left, R.anim.slide_out_to_right)
				.replace(LaunchUtil.CONTENT, dialog, dialog.getTagString()).commit();
			
			break;
		default:
			// v is the whole row, so the checkbox is found inside it and toggled by hand before
			// the set is updated.
			CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
			checkBox.setChecked(!checkBox.isChecked());
			
			if(checkBox.isChecked()) {
				incentives.add(checkBox.getTag().toString());
			}else {
				incentives.remove(checkBox.getTag().toString());
			}
			
			session.setIncentives(incentives);
			
			break;
		}
	}
	
}
