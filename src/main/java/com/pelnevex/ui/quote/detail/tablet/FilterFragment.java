/*
 * Drives the tablet quote screen's filter bar: three spinners for finance type, term and sort
 * order, plus an "all" and a "compare" switch with a sliding indicator. Spinner adapters are
 * filled asynchronously from cursors. The spinners stay disabled until onDataChange reports a
 * successful payments request, which sets loaded and triggers the first load. Later spinner
 * changes call load, which reads each adapter's criteria and asks the PaymentsFragment in the
 * parent's grid_fragment container to requery. The two switches swap that container between a
 * PaymentsFragment and a ComparisonFragment, and reset returns everything to the disabled,
 * not-loaded state.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.common.FilterValueAdapter;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.QuoteUtils;
import com.pelnevex.util.xml.AsyncAdapterTask;

import java.util.ArrayList;

public class FilterFragment extends BaseFragment 
	implements AdapterView.OnItemSelectedListener, View.OnClickListener, DataChangeReceiver.OnDataChangeListener {
	
	/**
	 * Holds the type, term and sort spinners at indexes 0, 1 and 2; load and both switch handlers
	 * rely on this order when building the criteria arrays.
	 */
	private Spinner[] spinners;
	private ArrayList<String> payment;
	private View indicator;
	private View compare;
	/**
	 * Indicator offset for the compare position: 100dp converted to pixels in onViewCreated, e.g.
	 * 200px at a density of 2.0.
	 */
	private float px;
	
	private boolean loaded;
	/**
	 * True while the grid shows the payments list and false while it shows the comparison; it
	 * guards both switches so repeated taps do not replace the fragment again.
	 */
	private boolean isPaymentView;

	public FilterFragment() {
		spinners = new Spinner[3];
		loaded = false;
		isPaymentView = true;
	}

	public static BaseFragment getInstance(ArrayList<String> ids) {
		return new FilterFragment()
			.arguments(BundleBuilder.create("bundle_param_array", ids));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		payment = getArguments().getStringArrayList("bundle_param_array");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_detail_filter_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Spinner spinner = (Spinner) view.findViewById(R.id.filter_type);
		spinner.setOnItemSelectedListener(this);
		spinner.setEnabled(false);
		spinners[0] = spinner;
		spinner = (Spinner) view.findViewById(R.id.filter_term);
		spinner.setOnItemSelectedListener(this);
		spinner.setEnabled(false);
		spinners[1] = spinner;
		spinner = (Spinner) view.findViewById(R.id.filter_sort);
		spinner.setOnItemSelectedListener(this);
		spinner.setEnabled(false);
		spinners[2] = spinner;
		
		view.findViewById(R.id.all).setOnClickListener(this);
		view.findViewById(R.id.compare).setOnClickListener(this);

		indicator = view.findViewById(R.id.indicator);
		compare = view.findViewById(R.id.compare);
		
		px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

		final Context context = getActivity();

		new AsyncAdapterTask() {

			@Override
			protected void onProgressUpdate(Cursor... values) {
				// The cursor's string form names which filter list it carries; a tag matching none
				// of the three is ignored.
				String tag = values[0].toString();

				if ("FinanceTypes".equalsIgnoreCase(tag)) {
					spinners[0].setAdapter(
						new FilterValueAdapter(context, context.getString(R.string.type), values[0]));
				} else if ("Terms".equalsIgnoreCase(tag)) {
					spinners[1].setAdapter(
						new FilterValueAdapter(context, context.getString(R.string.term), values[0]));
				} else if ("SortOrder".equalsIgnoreCase(tag)) {
					// The position is read before the adapter is set and then applied as the
					// selection, so the sort spinner opens on the row the cursor was on rather
					// than the first row.
					int index = values[0].getPosition();
					spinners[2].setAdapter(
						new FilterValueAdapter(context, context.getString(R.string.sort), values[0]));
					spinners[2].setSelection(index);
				}
			}

		}.executeOnExecutor(context);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		// The first selection callback for each spinner, fired when it lays out with its adapter,
		// only marks the spinner through its tag; later changes trigger load. reset clears the
		// tags, so the next initial callback is skipped again.
		if (Boolean.TRUE.equals(adapter.getTag())) {
			load();
		} else {
			adapter.setTag(Boolean.TRUE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
			case R.id.all:
				// Switching back needs loaded data and the comparison on screen; the indicator
				// slides to the left position either way.
				if (loaded && !isPaymentView) {
					for (Spinner spinner : spinners) {
						spinner.setEnabled(true);
					}
					
					String[] filters = new String[spinners.length];
					
					for (int i = 0; i < spinners.length; i++) {
						Cursor cursor = ((CursorAdapter) spinners[i].getAdapter()).getCursor();
						filters[i] = cursor.getString(cursor.getColumnIndex("criteria"));
					}
		
					BaseFragment fragment = PaymentsFragment.getInstance(filters[0], filters[1], filters[2], payment);
					getParentFragment().getChildFragmentManager().beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.replace(R.id.grid_fragment, fragment, fragment.getTagString())
						.commit();

					isPaymentView = true;
				}
				indicator.animate().setDuration(DTApplication.DEFAULT_ANI_DURATION).translationX(0);
			break;
			case R.id.compare:
				// The comparison needs at least one checked payment id; with an empty list the
				// fragment is not replaced, but the indicator still moves.
				if (loaded && isPaymentView && !payment.isEmpty()) {
					for (Spinner spinner : spinners) {
						spinner.setEnabled(false);
					}
					
					// Only the sort criterion goes to the comparison, and the type and term
					// spinners are disabled while it is shown.
					Cursor cursor = ((CursorAdapter) spinners[2].getAdapter()).getCursor();
					String sort = cursor.getString(cursor.getColumnIndex("criteria"));
		
					BaseFragment fragment = ComparisonFragment.getInstance(payment, sort);
			        getParentFragment().getChildFragmentManager().beginTransaction()
			        	.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
			            .replace(R.id.grid_fragment, fragment, fragment.getTagString())
			            .commit();
	
					isPaymentView = false;
				}
				indicator.animate().setDuration(DTApplication.DEFAULT_ANI_DURATION).translationX(px);
			break;
		}
	}

	@Override
	public void onDataChange(Bundle data) {
		switch(data.getInt("request")) {
			case DTService.REQ_QUOTE_PAYMENTS:
				// This is an assignment: loaded takes the request's success flag before the branch
				// is chosen.
				if (loaded = data.getBoolean("success")) {
					for (Spinner spinner : spinners) {
						spinner.setEnabled(true);
					}

					compare.setEnabled(true);
					this.load();
				} else {
					// On failure the grid is cast to a PaymentsFragment, whose progress, message
					// and list are all hidden.
					PaymentsFragment fragment = (PaymentsFragment) getParentFragment()
						.getChildFragmentManager().findFragmentById(R.id.grid_fragment);
					fragment.unload();
				}
			break;
			case QuoteUtils.REQ_QUOTE_EDITED:
				this.reset();
			break;
		}
	}

	/**
	 * Reads the criteria column from whatever row each adapter's cursor is on and passes the three
	 * values, in type, term, sort order, to the PaymentsFragment in grid_fragment.
	 */
	private void load() {
		String[] filters = new String[spinners.length];
		
		for (int i = 0; i < spinners.length; i++) {
			Cursor cursor = ((CursorAdapter) spinners[i].getAdapter()).getCursor();
			filters[i] = cursor.getString(cursor.getColumnIndex("criteria"));
		}

		PaymentsFragment fragment = (PaymentsFragment) getParentFragment()
			.getChildFragmentManager().findFragmentById(R.id.grid_fragment);
		fragment.load(filters[0], filters[1], filters[2]);
	}

	/**
	 * Restores the initial state: spinners on their first item, disabled and untagged, the
	 * indicator on the payments side and compare disabled, until the next successful payments
	 * request.
	 */
	public void reset() {
		loaded = false;
		isPaymentView = true;
		for (Spinner spinner : spinners) {
			spinner.setTag(null);
			spinner.setSelection(0);
			spinner.setEnabled(false);
		}
		indicator.animate().setDuration(DTApplication.DEFAULT_ANI_DURATION).translationX(0);
		compare.setEnabled(false);
	}

}
