/*
 * Lays out the payment cursor as a sectioned list, with a header row before the retail group and
 * another before the lease group, each shown only when its group has rows. getCount,
 * getItemViewType and getView map list positions onto cursor rows using the retail and lease
 * counts passed to changeCursor, so the cursor must hold the retail rows first. getView does all
 * the binding itself and creates new rows through newView. Tapping a row's rebate marker opens a
 * dialog listing the rebates for that row's _id.
 */
package com.pelnevex.ui.quote.detail.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.quote.common.RebateAdapter;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class DetailListAdapter extends CursorAdapter implements View.OnClickListener {
	
	/**
	 * 리스 VS 할부
	 */
	private int lease, retail;
	
	public DetailListAdapter(Context context) {
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		retail = 0;
		lease = 0;
	}
	
	/**
	 * For retail 2 and lease 3 on a six-row cursor this throws with the message 2+3=6. The cursor
	 * and counts are already swapped in by the time it throws.
	 */
	public void changeCursor(Cursor cursor, int retail, int lease) {
		super.changeCursor(cursor);
		this.retail = retail;
		this.lease = lease;
		if (cursor != null && cursor.getCount() != retail + lease) {
			throw new IllegalArgumentException(retail + "+" + lease + "=" + cursor.getCount());
		}
	}
	
	@Override
	public int getCount() {
		// Adds one header for each nonempty group: retail 2 and lease 3 give 5 + 2 = 7 rows.
		return super.getCount() + (retail > 0 ? 1 : 0) + (lease > 0 ? 1 : 0);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header and type 1 an item. With retail 2, positions 0 and 3 are headers and
		// positions 1, 2, 4, 5 and 6 are items. With retail 0, only position 0 is a header, and
		// getView titles it lease.
		return (position == 0 || (position == retail + 1 && retail > 0)) ? 0 : 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			Cursor cursor = getCursor();
			// newView picks the layout from the cursor position: 0 gives a header, -1 an item
			cursor.moveToPosition(getItemViewType(position) == 0 ? 0 : -1);
			convertView = newView(mContext, cursor,  parent);
		}
		
		if (position == 0) {
			HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
			if (retail > 0) {
				holder.title.setText(R.string.retail);
				holder.text2.setText(R.string.rate);
			} else {
				holder.title.setText(R.string.lease);
				holder.text2.setText(R.string.miles);
			}
		} else if (position == retail + 1 && retail > 0) {
			HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
			holder.title.setText(R.string.lease);
			holder.text2.setText(R.string.miles);
		} else {
			// skip the lease header, then the header at position 0
			if (retail > 0 && retail + 1 < position) {
				--position;
			}
			
			--position;
			Cursor cursor = getCursor();
			// With retail 2, position 4 drops to 3 and then to 2, the first lease row; position 2
			// drops only to 1, the second retail row.
			cursor.moveToPosition(position);
			
			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			
			QuoteUtils.setPriceOnCard(holder.price,
					cursor.getString(cursor.getColumnIndex("monthly_payment")));
			
			// The _id stays in the holder for DetailListActivity.onItemClick and is also set as
			// the rebate view's tag for onClick.
			holder.id = cursor.getString(cursor.getColumnIndex("_id"));
			if (cursor.getInt(cursor.getColumnIndex("is_applied_rebate")) == 1) {
				holder.rebates[0].setVisibility(View.VISIBLE);
				holder.rebates[1].setVisibility(View.VISIBLE);
				
				holder.rebates[0].setOnClickListener(this);
				holder.rebates[0].setTag(holder.id);
			} else {
				holder.rebates[0].setVisibility(View.GONE);
				holder.rebates[1].setVisibility(View.GONE);
				
				// Recycled rows must drop the listener and tag; otherwise a row without rebates
				// could open another row's rebates.
				holder.rebates[0].setOnClickListener(null);
				holder.rebates[0].setTag(null);
			}
			
			holder.text1.setText(cursor.getString(cursor.getColumnIndex("term")));
			
			holder.type = cursor.getInt(cursor.getColumnIndex("group_id"));
			if (holder.type == 0) {
				// Retail rows show sell_rate as a percent in the default locale with at least one
				// decimal, so 0.039 reads 3.9%.
				double value = cursor.getDouble(cursor.getColumnIndex("sell_rate"));
				
				NumberFormat percentFormat = NumberFormat.getPercentInstance();
				percentFormat.setMinimumFractionDigits(1);
				
				holder.text2.setText(percentFormat.format(value));
			} else {
				// Lease rows show total_miles with US digit grouping, so 12000 reads 12,000.
				double value = cursor.getDouble(cursor.getColumnIndex("total_miles"));
				
				NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
				holder.text2.setText(numberFormat.format(value));
			}
		}
		
		return convertView;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		// The layout is chosen from the cursor's position, not the list position. getView moves
		// the cursor to 0 or -1 beforehand, so this resolves to a header or an item.
		int itemViewType = getItemViewType(cursor.getPosition());
		
		switch (itemViewType) {
			case 0: {
				view = LayoutInflater.from(context).inflate(R.layout.quote_detail_list_header, parent, false);
				
				HeaderViewHolder holder = new HeaderViewHolder();
				holder.title = (TextView) view.findViewById(android.R.id.title);
				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text2 = (TextView) view.findViewById(android.R.id.text2);
				
				view.setTag(holder);
				
				break;
			}
			case 1: {
				view = LayoutInflater.from(context).inflate(R.layout.quote_detail_list_item, parent, false);
				
				ItemViewHolder holder = new ItemViewHolder();
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.rebates[0] = view.findViewById(R.id.rebate);
				holder.rebates[1] = view.findViewById(R.id.star);
				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text2 = (TextView) view.findViewById(android.R.id.text2);
				
				view.setTag(holder);
				
				break;
			}
		}
		return view;
	}
	
	@Deprecated
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	
	}
	
	@Override
	public void onClick(View v) {
		// The rebate view's tag holds the row's _id, which is passed as the query argument.
		Cursor cursor = DTPersistence.query(RebateAdapter.getQuery(mContext), v.getTag().toString());
		
		new DTDialogBuilder(mContext)
				.setAdapter(new RebateAdapter(mContext, cursor), null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtil.closeCursor(cursor);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						CommonUtil.closeCursor(cursor);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						CommonUtil.closeCursor(cursor);
					}
				})
				.show();
	}
	
	protected static class HeaderViewHolder {
		public TextView title;
		public TextView text1;
		public TextView text2;
	}
	
	protected static class ItemViewHolder {
		/**
		 * Holds the row's group_id, with 0 for retail; id holds the row's _id. DetailListActivity
		 * reads both when the row is tapped.
		 */
		public int type;
		public String id;
		public TextView price;
		public View[] rebates = new View[2];
		public TextView text1;
		public TextView text2;
	}
}
