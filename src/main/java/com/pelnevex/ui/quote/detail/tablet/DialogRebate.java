/*
 * Popup that lists the rebates for the id in its "bundle_id" argument. It uses RebateAdapter's
 * query and row views, but adds each row to a LinearLayout by hand instead of attaching the
 * adapter to a list.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.quote.common.RebateAdapter;

public class DialogRebate extends BasePopupFragment {

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_rebate_fragment, container, false);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LinearLayout layout = (LinearLayout)view.findViewById(android.R.id.list);
		
		Bundle bundle = getArguments();
		
		String id = bundle.getString("bundle_id");
		
		Context context = getActivity();
		
		// The id is passed as the query's selection argument.
		Cursor cursor = DTPersistence.query(RebateAdapter.getQuery(context), id);
		CursorAdapter adapter = new RebateAdapter(context, cursor);

		int i = 0;
		View child;
		while(cursor.moveToPosition(i)) {
			// Passing a null convertView makes getView build a fresh row for position i.
			child = adapter.getView(i, null, layout);
			adapter.bindView(child, context, cursor);
			
			layout.addView(child);
			i++;
		}
		// The cursor is closed once every row exists; the adapter is not kept after this method.
		cursor.close();
		
		// Here resize gets the list layout rather than the root view.
		resize(layout);
	}

}
