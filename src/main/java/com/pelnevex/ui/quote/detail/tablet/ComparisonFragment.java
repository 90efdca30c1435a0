/*
 * Builds a tablet grid of cards that compare the quote payments whose ids are passed in the
 * arguments, one card per payment. onViewCreated works out the card width from the screen size,
 * runs a SQL query on the main thread, and hands the cursor to onLoadFinished, which fills the
 * grid. Tapping a price makes it the single highlighted selection and passes the click up to the
 * parent fragment. Unchecking a card's box removes that card and passes the change up too, so the
 * parent fragment must implement both listener interfaces. The Checkable methods let callers test
 * whether a price is selected and clear the selection.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.detail.ControlSummaryFragment;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComparisonFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Checkable {

	private GridLayout grid;
	
	/**
	 * Card width in pixels, set in onViewCreated and applied to every card in onLoadFinished.
	 */
	private int width;
	
	/**
	 * The price view currently highlighted, or null when there is none; isChecked reports whether
	 * it is set.
	 */
	private View selected;
	
	/**
	 * The ids are joined into a SQL IN list, and order is appended as is after "group_id ASC,", so
	 * it must be a valid ORDER BY term such as "monthly_payment".
	 */
	public static BaseFragment getInstance(ArrayList<String> value, String order) {
		
		Bundle bundle = new BundleBuilder()
			.put("bundle_param_array", value)
			.put("bundle_param", order)
			.create();
		
		return new ComparisonFragment().arguments(bundle);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.quote_grid_scrollview, container, false);
		// The root is passed as the parent with no attachToRoot flag, so the grid is attached to
		// the scroll view and the scroll view is returned as this fragment's view.
		return inflater.inflate(R.layout.quote_grid_gridlayout, root);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Cleared because a highlight from an earlier view would point at a view that no longer
		// exists.
		selected = null;
		
		Resources resources = getResources();
		
		float w1 = resources.getDimension(R.dimen.quote_control_width);
		float w2 = resources.getDimension(R.dimen.quote_grid_item_margin);
		
		int[] screen = CommonUtil.getScreenSize(getActivity());
		
		grid = (GridLayout)view.findViewById(R.id.grid);
		// Screen width less the control panel width, split across the columns, less a margin on
		// each side. For example, (1280 - 300) / 3 - 2 * 8 = 310.67, which becomes 310.
		width = (int)(((float)screen[0] - w1) / grid.getColumnCount() - w2 * 2);
		
		Bundle bundle = getArguments();
		ArrayList<String> value = bundle.getStringArrayList("bundle_param_array");
		
		// Rounds the monthly payment to an integer, adds " mos" to the term, and turns total_miles
		// into miles per year (36000*12/36 = 12000). The two left joins sum the cash of each
		// payment's linked rebates, split by is_standard_rebate into rebate (1) and incentives
		// (0); a payment with no linked rows gets 'N/A'.
		String QUERY = 
			new StringBuilder()
				.append("SELECT ")          
					.append("_id").append(", ")
					.append("group_id").append(", ")
					.append("CAST(ROUND(").append("monthly_payment").append(") AS INTEGER) AS ").append("monthly_payment").append(", ")
					.append("term").append("||' mos' AS ").append("term").append(", ")
					.append("sell_rate").append(", ")
					.append("is_applied_rebate").append(", ")
					.append("STRFTIME('%m/%d/%Y', ").append("program_end_date").append(") AS ").append("program_end_date").append(", ")
					.append("total_miles").append("*12/").append("term").append(" AS ").append("total_miles").append(", ")
					.append("due_at_signing").append(", ")
					.append("excess_mileage_charge").append(", ")
					.append("security_deposit").append(", ")
					.append("apr")
				.append(", ")
					.append("IFNULL(value1, 'N/A') AS ").append("rebate").append(", ")
					.append("IFNULL(value2, 'N/A') AS ").append("incentives")
				.append(" FROM ").append("quote_payment_cache")
				.append(" LEFT JOIN ")
					.append("(SELECT ").append("payment_id").append(", SUM(cash) AS value1 ")
						.append("FROM quote_payment_rebate_cache, quote_rebate_cache ")
						.append("WHERE incentive_id=rebate_id ")
						.append("GROUP BY is_standard_rebate, payment_id ")
						.append("HAVING is_standard_rebate=1) ")
					.append("AS tbl1 ").append("ON tbl1.payment_id=_id ")
				.append("LEFT JOIN ")
					.append("(SELECT ").append("payment_id").append(", SUM(cash) AS value2 ")
						.append("FROM quote_payment_rebate_cache, quote_rebate_cache ")
						.append("WHERE incentive_id=rebate_id ")
						.append("GROUP BY is_standard_rebate, payment_id ")
						.append("HAVING is_standard_rebate=0) ")
					.append("AS tbl2 ").append("ON tbl2.payment_id=_id ")
				.append("WHERE ").append("_id").append(" IN (").append(TextUtils.join(",", value)).append(")")
				.append(" ORDER BY ").append("group_id").append(" ASC, ").append(bundle.getString("bundle_param"))
				.toString();
		
		// onLoadFinished closes this cursor when it is done with it.
		onLoadFinished(DTPersistence.open().rawQuery(QUERY, null));
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.price:
			// Clicking the price that is already selected does nothing, and the parent is not
			// notified again.
			if(selected != v) {
				if(selected != null)
					selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
				
				selected = v;
				selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_dark);

				((View.OnClickListener)getParentFragment()).onClick(v);
			}
			
			break;

		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if(!checked) {
			// The pair was tagged in onLoadFinished and holds the payment id and the whole card
			// view.
			Pair<String, View> pair = (Pair<String, View>)button.getTag();
			// Only an uncheck removes the card, but the parent is notified for both states.
			grid.removeView(pair.second);
		}
		
		((CompoundButton.OnCheckedChangeListener)getParentFragment()).onCheckedChanged(button, checked);
	}

	/* (non-Javadoc)
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		// setChecked(true) has no effect; only false clears the highlight.
		if(!checked && selected != null) {
			selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
			selected = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return selected != null;
	}

	/* (non-Javadoc)
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		// Like setChecked(false), toggle only clears the selection and never selects anything.
		if(selected != null) {
			selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
			selected = null;
		}
	}

	/**
	 * Rebuilds the grid from the cursor. If a ControlSummaryFragment sits in
	 * R.id.control_fragment, the card whose id matches its "bundle_id" argument starts
	 * highlighted.
	 */
	public void onLoadFinished(Cursor cursor) {
		
		String id = null;
		Fragment fragment = getFragmentManager().findFragmentById(R.id.control_fragment);
		if (fragment instanceof ControlSummaryFragment) {
			Bundle bundle = fragment.getArguments();
			id = bundle.getString("bundle_id");
		}
		
		// Clearing first makes repeat calls rebuild the grid instead of adding duplicate cards.
		grid.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		TextView section = (TextView)inflater.inflate(R.layout.quote_grid_section, grid, false);
		section.setText(R.string.compare);
		
		GridLayout.LayoutParams params = (GridLayout.LayoutParams)section.getLayoutParams();
		// The section header spans every column.
		params.columnSpec = GridLayout.spec(0, grid.getColumnCount());
		grid.addView(section, params);
		
		final int idxId = cursor.getColumnIndex("_id");
		final int idxRebate = cursor.getColumnIndex("is_applied_rebate");
		final int idxGroupId = cursor.getColumnIndex("group_id");
		final int idxMonthlyPayment = cursor.getColumnIndex("monthly_payment");
		final int idxTerm = cursor.getColumnIndex("term");
		final int idxSellRate = cursor.getColumnIndex("sell_rate");
		final int idxTotalMiles = cursor.getColumnIndex("total_miles");
		final int idxExpiry = cursor.getColumnIndex("program_end_date");
		final int idxRebateValue = cursor.getColumnIndex("rebate");
		final int idxIncentivesValue = cursor.getColumnIndex("incentives");
		
		// The percent format multiplies by 100, and a minimum of one fraction digit lifts the
		// maximum to one as well, so 0.0349 is shown as 3.5%.
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMinimumFractionDigits(1);
		
		// US dollars with no forced decimals, so 1500 is shown as "$1,500"; HALF_UP applies at the
		// default two-decimal limit.
		NumberFormat decimalFormat = NumberFormat.getCurrencyInstance(Locale.US);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		decimalFormat.setMinimumFractionDigits(0);
		
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

			View child = inflater.inflate(R.layout.quote_grid_comparison_item_relative, grid, false);
			// The star is kept only on cards whose is_applied_rebate is nonzero.
			if(cursor.getInt(idxRebate) == 0) {
				ViewGroup relative = (ViewGroup)child;
				View star = child.findViewById(R.id.star);
				relative.removeView(star);
			}
			
			String value = cursor.getString(idxId);
			
			TextView price = (TextView)child.findViewById(R.id.price);
			QuoteUtils.setPriceOnCard(price, cursor.getString(idxMonthlyPayment));
			price.setOnClickListener(this);

			if(id != null && value.equals(id)){
				selected = price;
				selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_dark);

				// Cleared once matched, so at most one card is highlighted even if ids repeat.
				id = null;
			}
			
			TextView type_caption = (TextView)child.findViewById(R.id.type_caption);
			int groupId = cursor.getInt(idxGroupId);
			type_caption.setText(groupId == 0 ? R.string.retail : R.string.lease);
			
			// Pair of payment id and group id; this is the price view passed up to the parent's
			// onClick.
			price.setTag(Pair.<String, Integer>create(value, groupId));
			
			TextView term_caption = (TextView)child.findViewById(R.id.term_caption);
			term_caption.setText(cursor.getString(idxTerm));

			// Lease cards (group 1) put the yearly miles, with US grouping, in the rate slot; all
			// other cards show sell_rate as a percent.
			if(groupId == 1) {
				TextView mi_caption = (TextView)child.findViewById(R.id.rate_title);
				mi_caption.setText(R.string.miles);
				
				TextView rate_caption = (TextView)child.findViewById(R.id.rate_caption);
				rate_caption.setText(NumberFormat.getNumberInstance(Locale.US).format(cursor.getLong(idxTotalMiles)));
			}else {
				TextView apr_caption = (TextView)child.findViewById(R.id.rate_caption);
				apr_caption.setText(percentFormat.format(cursor.getDouble(idxSellRate)));
			}
			
			TextView exp_caption = (TextView)child.findViewById(R.id.exp_caption);
			exp_caption.setText(cursor.getString(idxExpiry));
			
			TextView rebate_caption = (TextView)child.findViewById(R.id.rebate_caption);
			String rebate = cursor.getString(idxRebateValue);
			// 'N/A' from the query fails to parse, so the raw text is shown instead.
			try {
				rebate_caption.setText(decimalFormat.format(Double.parseDouble(rebate)));
			}catch(NumberFormatException e) {
				rebate_caption.setText(rebate);
			}
			
			TextView incentives_caption = (TextView)child.findViewById(R.id.incentives_caption);
			String incentives = cursor.getString(idxIncentivesValue);
			try {
				incentives_caption.setText(decimalFormat.format(Double.parseDouble(incentives)));
			}catch(NumberFormatException e) {
				incentives_caption.setText(incentives);
			}
			
			CheckBox checkBox = (CheckBox)child.findViewById(R.id.comparison_checkbox);
			// Checked before the listener is attached, so building the grid triggers no callbacks.
			checkBox.setChecked(true);
			checkBox.setOnCheckedChangeListener(this);
			checkBox.setTag(Pair.<String, View>create(value, child));
			
			params = (GridLayout.LayoutParams)child.getLayoutParams();
			params.width = width;
			grid.addView(child, params);
		}
		
		// Closes the cursor here, so callers must not use it after this call.
		cursor.close();
	}
	
}
