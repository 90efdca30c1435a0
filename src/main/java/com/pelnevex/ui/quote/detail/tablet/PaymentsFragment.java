/*
 * Shows the payment card grid inside a scroll view, with a progress indicator and a message line
 * as alternative states. The parent drives it: load() shows progress, load with three criteria
 * runs PaymentViewTask and swaps in the grid or a "no payments" message, and unload hides
 * everything. selected holds the highlighted price view, set by the task for the summary payment
 * or by a tap. The Checkable methods only let the parent clear it.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupActivity;
import com.pelnevex.ui.quote.detail.ControlSummaryFragment;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.QuoteUtils;

import java.util.ArrayList;

public class PaymentsFragment extends BaseFragment implements View.OnClickListener, Checkable {
	
	private ScrollView scroll;
	private TextView message;
	private View progress;

	private View selected = null;

	/**
	 * Without criteria, onViewCreated starts no load, and the fragment waits for a load call from
	 * the filter bar.
	 */
	public static BaseFragment getInstance(ArrayList<String> ids) {
		return new PaymentsFragment()
			.arguments(BundleBuilder.create("bundle_param_array", ids));
	}

	public static BaseFragment getInstance(String typeCriteria, String termCriteria,
			String sortCriteria, ArrayList<String> ids) {
		return new PaymentsFragment()
			.arguments(new BundleBuilder()
				.put("bundle_param", typeCriteria, termCriteria, sortCriteria)
				.put("bundle_param_array", ids)
				.create());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_grid_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progress = view.findViewById(android.R.id.progress);
		message = (TextView) view.findViewById(android.R.id.message);
		scroll = (ScrollView) view.findViewById(R.id.scroll);

		// Criteria passed through the second getInstance start a load as soon as the view exists.
		String[] array = getArguments().getStringArray("bundle_param");
		if (array != null) {
			this.load(array[0], array[1], array[2]);
		}
	}

	public void load() {
		progress.setVisibility(View.VISIBLE);
		message.setVisibility(View.GONE);
		scroll.setVisibility(View.GONE);
	}

	public void unload() {
		progress.setVisibility(View.GONE);
		message.setVisibility(View.GONE);
		scroll.setVisibility(View.GONE);
	}

	public void load(String typeCriteria, String termCriteria, String sortCriteria) {

		progress.setVisibility(View.GONE);
		message.setText(R.string.preparing_screen);
		message.setVisibility(View.VISIBLE);
		scroll.setVisibility(View.GONE);
		selected = null;

		// When the parent's control area shows a ControlSummaryFragment, its bundle_param is the
		// payment id to pre-highlight in the new grid.
		String selectedId = null;
		Fragment fragment = getParentFragment().getChildFragmentManager()
			.findFragmentById(R.id.control_fragment);
		if (fragment instanceof ControlSummaryFragment) {
			selectedId = fragment.getArguments().getString(
				"bundle_param");
		}

		(new PaymentViewTask.Builder() {
			@Override
			protected void onSelectedView(View view) {
				selected = view;
			}
			@Override
			protected void onViewInflated(View view) {
				// A null view means the query returned no rows.
				if (view == null) {
					message.setText(R.string.no_payments);
					message.setVisibility(View.VISIBLE);
					scroll.setVisibility(View.GONE);
					scroll.removeAllViews();
				} else {
					message.setVisibility(View.GONE);
					scroll.removeAllViews();
					scroll.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
					scroll.setVisibility(View.VISIBLE);
				}
			}
			})
			.query(QuoteUtils.getPaymentQuery(typeCriteria, termCriteria, sortCriteria))
			.context(getActivity())
			.checkListener(getParentFragment())
			.clickListener(this)
			.summaryId(selectedId)
			.list(getArguments().getStringArrayList("bundle_param_array"))
			.execute();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.price:
				// Tapping the price that is already selected does nothing. Otherwise the highlight
				// moves and the parent, cast to OnClickListener, is notified with the tapped view.
				if (selected != view) {

					if (selected != null) {
						selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
					}

					selected = view;
					selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_dark);

					((View.OnClickListener) getParentFragment()).onClick(view);
				}
				break;
			// The icon's tag is the lender and program pair set by PaymentViewTask, shown in a
			// description popup.
			case android.R.id.icon:
				Bundle array = new Bundle();
				array.putStringArray("bundle_param_array", (String[]) view.getTag());

				PopupActivity.startActivity(
					(BaseActivity) getActivity(), view, DialogDescription.class, array, BasePopupActivity.Position.RIGHT);
				break;
			// Besides price and icon, the rebate view is the only view PaymentViewTask gives this
			// listener; its tag is the payment id.
			default:
				Bundle id = new Bundle();
				id.putString("bundle_id", view.getTag().toString());

				PopupActivity.startActivity(
					(BaseActivity) getActivity(), view, DialogRebate.class, id, BasePopupActivity.Position.RIGHT);
				break;
		}
	}

	@Override
	public void setChecked(boolean checked) {
		if (!checked && selected != null) {
			selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
			selected = null;
		}
	}

	@Override
	public boolean isChecked() {
		return (selected != null);
	}

	/**
	 * toggle never selects; like setChecked(false), it only clears the current highlight.
	 */
	@Override
	public void toggle() {
		if (selected != null) {
			selected.setBackgroundResource(R.drawable.quote_grid_item_price_box_off);
			selected = null;
		}
	}

}
