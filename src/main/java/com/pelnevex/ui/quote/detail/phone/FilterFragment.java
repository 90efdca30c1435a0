/*
 * Runs the filter panel in DetailListActivity's drawer. It loads cursors of term, finance type and
 * sort options, shows the chosen value of each, and calls the activity's load with the criteria
 * column of the selected rows. Tapping a filter detaches this fragment and adds a sub-list over
 * the same cursor. A pick in the sub-list comes back to onItemClick, which records the index,
 * reloads the results, removes the sub-list and reattaches this fragment. The three cursors and
 * their selected indexes are state shared with the sub-lists and last until onDestroy.
 */
package com.pelnevex.ui.quote.detail.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.common.FilterValueAdapter;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.xml.AsyncAdapterTask;

public class FilterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Option cursors with value and criteria columns. They are owned here, and each is closed and
	 * replaced when the task delivers a new one of the same kind.
	 */
	private Cursor term, type, sort;
	/**
	 * Selected row of each cursor. The cursor method moves a cursor to its row, and getCriteria
	 * reads whatever row the cursor is on.
	 */
	private int termIndex, typeIndex, sortIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_detail_filter_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.filter_type).setOnClickListener(this);
		view.findViewById(R.id.filter_term).setOnClickListener(this);
		view.findViewById(R.id.filter_sort).setOnClickListener(this);
		view.findViewById(R.id.reset).setOnClickListener(this);
		
		final DetailListActivity activity = (DetailListActivity) getActivity();
		
		new AsyncAdapterTask() {
			
			@Override
			protected void onProgressUpdate(Cursor... values) {
				// The delivered cursor's toString names its query, and that name decides which
				// filter the cursor fills. Sort starts at the row the cursor arrives on, while
				// type and term keep their stored index.
				String query = values[0].toString();
				if ("Terms".equalsIgnoreCase(query)) {
					CommonUtil.closeCursor(term);
					cursor(term = values[0], termIndex, R.id.filter_term_value);
				} else if ("FinanceTypes".equalsIgnoreCase(query)) {
					CommonUtil.closeCursor(type);
					cursor(type = values[0], typeIndex, R.id.filter_type_value);
				} else if ("SortOrder".equalsIgnoreCase(query)) {
					CommonUtil.closeCursor(sort);
					cursor(sort = values[0], sortIndex = values[0].getPosition(), R.id.filter_sort_value);
				}
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				// Reads each cursor at the row the cursor method left it on, so the first load
				// uses the selected rows.
				activity.load(getCriteria(type), getCriteria(term), getCriteria(sort));
			}
		}.executeOnExecutor(activity);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursors belong to this fragment and close with it, not with its view; the sub-list
		// adapters use them too.
		CommonUtil.closeCursor(term, type, sort);
	}
	
	@Override
	public void onClick(View v) {
		final DetailListActivity activity = (DetailListActivity) getActivity();
		
		AbstractFilterFragment fragment = null;
		switch (v.getId()) {
			case R.id.filter_type:
				fragment = new FilterTypeFragment();
				break;
			case R.id.filter_term:
				fragment = new FilterTermFragment();
				break;
			case R.id.filter_sort:
				fragment = new FilterSortFragment();
				break;
			case R.id.reset:
				// Reset selects row 0 of each filter and reloads at once, without leaving the main
				// panel.
				cursor(type, typeIndex = 0, R.id.filter_type_value);
				cursor(term, termIndex = 0, R.id.filter_term_value);
				cursor(sort, sortIndex = 0, R.id.filter_sort_value);
				activity.load(getCriteria(type), getCriteria(term), getCriteria(sort));
				return;
			default:
				return;
		}
		
		// Detaching rather than removing keeps this instance and its cursors alive. The sub-list's
		// outer can then still find it by tag, and the back path can reattach it.
		activity.backMenu = true;
		ActivityCompat.invalidateOptionsMenu(activity);
		
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
				.detach(this)
				.add(R.id.filter_fragment, fragment, CommonUtil.getTagString(fragment.getClass()))
				.commit();
	}
	
	private void cursor(Cursor cursor, int position, int resId) {
		View view = getView();
		// Nothing is written if the view is gone or the position is out of range; the cursor may
		// then sit off its selected row.
		if (view != null && cursor.moveToPosition(position)) {
			TextView textView = (TextView) view.findViewById(resId);
			textView.setText(cursor.getString(cursor.getColumnIndex("value")));
		}
	}
	
	private String getCriteria(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("criteria"));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The sub-list's adapter shares one of this fragment's cursors, so comparing cursors tells
		// which filter was picked. Any other cursor is ignored.
		Cursor cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
		if (cursor.equals(type)) {
			cursor(type, typeIndex = position, R.id.filter_type_value);
		} else if (cursor.equals(term)) {
			cursor(term, termIndex = position, R.id.filter_term_value);
		} else if (cursor.equals(sort)) {
			cursor(sort, sortIndex = position, R.id.filter_sort_value);
		} else {
			return;
		}
		
		DetailListActivity activity = (DetailListActivity) getActivity();
		activity.backMenu = false;
		
		// Only the chosen cursor was moved, so all three are moved to their indexes before the
		// criteria are read.
		if (type.moveToPosition(typeIndex) && term.moveToPosition(termIndex) && sort.moveToPosition(sortIndex)) {
			activity.load(getCriteria(type), getCriteria(term), getCriteria(sort));
		}
		
		ActivityCompat.invalidateOptionsMenu(activity);
		
		FragmentManager fm = getFragmentManager();
		// Removes the sub-list and brings this panel back with the slide-back animation.
		fm.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
				.remove(fm.findFragmentById(R.id.filter_fragment))
				.attach(this)
				.commit();
	}
	
	/**
	 * Static, as the support library requires of an added fragment; the sub-lists read the cursors
	 * of the filter fragment they were added beside (found by its tag) and forward taps to its
	 * onItemClick.
	 */
	protected static abstract class AbstractFilterFragment extends ListFragment {
		
		protected FilterFragment outer() {
			return (FilterFragment) getFragmentManager().findFragmentByTag(CommonUtil.getTagString(FilterFragment.class));
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			
			view.setBackgroundColor(Color.WHITE);
			setListAdapter(getAdapter(getActivity()));
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			outer().onItemClick(l, v, position, id);
		}
		
		protected abstract BaseAdapter getAdapter(Context context);
	}
	
	@SuppressLint("ValidFragment")
	public static class FilterTypeFragment extends AbstractFilterFragment {
		
		@Override
		protected BaseAdapter getAdapter(Context context) {
			// Wraps the outer fragment's own type cursor, so the positions tapped here are the
			// same indexes that onItemClick stores.
			return new FilterValueAdapter(context, outer().type);
		}
	}
	
	@SuppressLint("ValidFragment")
	public static class FilterTermFragment extends AbstractFilterFragment {
		
		@Override
		protected BaseAdapter getAdapter(Context context) {
			return new FilterValueAdapter(context, outer().term);
		}
	}
	
	@SuppressLint("ValidFragment")
	public static class FilterSortFragment extends AbstractFilterFragment {
		
		@Override
		protected BaseAdapter getAdapter(Context context) {
			return new FilterValueAdapter(context, outer().sort);
		}
	}
}
