/*
 * Builds, in the task's background step, a GridLayout of payment cards from the rows of a SQL
 * query, grouped under retail and lease section headers. Builder gathers the query, context,
 * listeners, the list of checked payment ids and an optional summary id. execute passes them
 * positionally to doInBackground, whose parameter indexes must match that order. The card whose id
 * equals the summary id is published as progress and reaches Builder.onSelectedView. The finished
 * grid, or null when the query has no rows, reaches Builder.onViewInflated, and the checked-id
 * list is rewritten in place.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PaymentViewTask extends CommonUtil.AsyncTask<Object, View, View> {

	public static class Builder {

		/**
		 * Context, listeners and the id list are held weakly. All four must be set before execute,
		 * which dereferences each reference, and any of them may yield null once collected.
		 */
		private WeakReference<Context> context;
		private WeakReference<ArrayList<String>> ids;
		private WeakReference<CompoundButton.OnCheckedChangeListener> cbxListener;
		private WeakReference<View.OnClickListener> ckListener;

		private String summaryId;
		private String query;
		
		public Builder query(String query) {
			this.query = query;
			return this;
		}
		
		public Builder context(Object obj) {
			this.context = new WeakReference<Context>((Context) obj);
			return this;
		}
		
		public Builder checkListener(Object obj) {
			this.cbxListener = new WeakReference<CompoundButton.OnCheckedChangeListener>(
				(CompoundButton.OnCheckedChangeListener) obj);
			return this;
		}
		
		public Builder clickListener(Object obj) {
			this.ckListener = new WeakReference<View.OnClickListener>(
				(View.OnClickListener) obj);
			return this;
		}
		
		public Builder list(ArrayList<String> list) {
			this.ids = new WeakReference<ArrayList<String>>(list);
			return this;
		}
		
		public Builder summaryId(String id) {
			this.summaryId = id;
			return this;
		}

		/**
		 * Hooks for subclasses: onSelectedView receives the highlighted price view, and
		 * onViewInflated receives the finished grid or null.
		 */
		protected void onSelectedView(View view) {}
		protected void onViewInflated(View view) {}
		
		public void execute() {
			(new PaymentViewTask() {
				@Override
				protected void onProgressUpdate(View... view) {
					Builder.this.onSelectedView(view[0]);
				}
				@Override
				protected void onPostExecute(View result) {
					Builder.this.onViewInflated(result);
				}	
			}).executeOnExecutor(
				query, context.get(), cbxListener.get(), ckListener.get(), ids.get(), summaryId);
		}
	}

	@Override
	protected View doInBackground(Object... parameters) {
		
		String query = (String) parameters[0];
		Context context = (Context) parameters[1];
		CompoundButton.OnCheckedChangeListener cbxListener = (CompoundButton.OnCheckedChangeListener) parameters[2];
		View.OnClickListener ckListener = (View.OnClickListener) parameters[3];
		@SuppressWarnings("unchecked")
		ArrayList<String> ids = (ArrayList<String>) parameters[4];
		String summaryId = (String) parameters[5];

		DTAuthUtil auth = new DTAuthUtil(context);
		// Only users whose UserType is "C" get the lender and program icon on each card; for
		// everyone else it is hidden.
		boolean isDTC = "C".equalsIgnoreCase(auth.get("UserType"));
		
		Cursor cursor = DTPersistence.open().rawQuery(query, null);

		// An empty result closes the cursor and returns null, which the caller treats as no
		// payments.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		float cWidth = res.getDimension(R.dimen.quote_control_width);
		float margin = res.getDimension(R.dimen.quote_grid_item_margin);
		int[] size = CommonUtil.getScreenSize(context);

		GridLayout grid = (GridLayout) inflater.inflate(R.layout.quote_grid_gridlayout, null);
		int col = grid.getColumnCount();
		// The screen width left after the control column and outer margins is split evenly across
		// the columns, minus each card's own margins. For example, a 1280px screen with a 320px
		// control, 8px margins and 3 columns gives (1280-320-16)/3-16 ≈ 298.7, truncated to 298.
		int w = (int) ((size[0] - cWidth - margin * 2) / col - margin * 2);
		// The value -1 matches no group_id read here, so the first row always opens a section
		// header.
		int gid = -1;

		int idxId = cursor.getColumnIndex("_id");
		int idxGroupId = cursor.getColumnIndex("group_id");
		int idxPayment = cursor.getColumnIndex("monthly_payment");
		int idxTerm = cursor.getColumnIndex("term");
		int idxRate = cursor.getColumnIndex("sell_rate");
		int idxMiles = cursor.getColumnIndex("total_miles");
		int idxRebate = cursor.getColumnIndex("is_applied_rebate");
		int idxLender = cursor.getColumnIndex("lender_legal_name");
		int idxProgram = cursor.getColumnIndex("program_name");

		TextView section = null;
		View box = null;
		TextView body = null;
		TextView bodyFocus = null;
		CheckBox cbx = null;

		GridLayout.LayoutParams gridParams = null;

		NumberFormat formatter = null;

		ArrayList<String> newIds = new ArrayList<String>(ids.size());

		// Rows are expected sorted by group_id; a header is added on every change of id, so
		// interleaved groups would produce repeated headers.
		for (int position = 0; cursor.moveToPosition(position); position++) {
			int id = cursor.getInt(idxGroupId);

			// group switch
			if (gid != id) {
				gid = id;
				section = (TextView) inflater.inflate(R.layout.quote_grid_section, grid, false);
				// Group 0 is retail, whose second field is a rate shown as a percent with at least
				// one decimal, e.g. 0.065 becomes 6.5%. Any other group is lease, whose miles use
				// US grouping, e.g. 12000 becomes 12,000.
				if (gid == 0) {
					section.setText(R.string.retail);
					formatter = NumberFormat.getPercentInstance();
					formatter.setMinimumFractionDigits(1); // at least one decimal place
				} else {
					section.setText(R.string.lease);
					formatter = NumberFormat.getNumberInstance(Locale.US);
				}
				// title position
				gridParams = (GridLayout.LayoutParams) section.getLayoutParams();
				// The header spans every column, so each group starts on a fresh row.
				gridParams.columnSpec = GridLayout.spec(0, col);
				grid.addView(section, gridParams);
			}

			box = inflater.inflate(R.layout.quote_grid_payment_item_relative, grid, false);
			
			String pid = cursor.getString(idxId);

			bodyFocus = (TextView) box.findViewById(R.id.price);
			// The tag pairs the payment id with its group so the click handler can tell which card
			// and group were picked.
			bodyFocus.setTag(Pair.create(pid, gid));
			QuoteUtils.setPriceOnCard(bodyFocus, cursor.getString(idxPayment));
			bodyFocus.setOnClickListener(ckListener);
			View star = box.findViewById(android.R.id.icon);
			if (isDTC) {
				star.setTag(new String[] { cursor.getString(idxLender), cursor.getString(idxProgram) });
				star.setOnClickListener(ckListener);
			} else {
				star.setVisibility(View.GONE);
			}

			// Only the first card matching the summary id is darkened and published; clearing
			// summaryId stops any further match.
			if (summaryId != null && pid.equals(summaryId)) {
				bodyFocus.setBackgroundResource(R.drawable.quote_grid_item_price_box_dark);
				this.publishProgress(bodyFocus);
				summaryId = null;
			}

			cbx = (CheckBox) box.findViewById(R.id.payment_checkbox);
			cbx.setTag(pid);
			// A listed id is consumed and its box checked before the listener is attached, so
			// restoring the state fires no change event; matches are collected in newIds.
			if (!ids.isEmpty() && ids.remove(pid)) {
				cbx.setChecked(true);
				newIds.add(pid);
			}
			cbx.setOnCheckedChangeListener(cbxListener);

			body = (TextView) box.findViewById(R.id.text1);
			body.setText(R.string.term);
			bodyFocus = (TextView) box.findViewById(R.id.value1);
			bodyFocus.setText(cursor.getString(idxTerm));

			body = (TextView) box.findViewById(R.id.text2);
			body.setText((gid == 0) ? R.string.rate : R.string.miles);
			bodyFocus = (TextView) box.findViewById(R.id.value2);
			String string = formatter.format(
				cursor.getDouble( (gid == 0) ? idxRate : idxMiles ));
			bodyFocus.setText(string);

			// Without a rebate, the star is removed from the card and the rebate view is made
			// invisible, which keeps its space. With a rebate, the rebate view opens details
			// through its payment id tag.
			if (cursor.getInt(idxRebate) == 0) {
				((ViewGroup) box).removeView(box.findViewById(R.id.star));
				box.findViewById(R.id.rebate).setVisibility(View.INVISIBLE);
			} else {
				box.findViewById(R.id.star).setVisibility(View.VISIBLE);
				View v = box.findViewById(R.id.rebate);
				v.setOnClickListener(ckListener);
				v.setTag(pid);
			}
			
			gridParams = (GridLayout.LayoutParams) box.getLayoutParams();
			gridParams.width = w;
			grid.addView(box, gridParams);
		}

		// ids now holds only the checked ids found in this result, in result order; ids absent
		// from the query are dropped.
		ids.clear();
		ids.addAll(newIds);
		cursor.close();
		
		return grid;
	}
}
