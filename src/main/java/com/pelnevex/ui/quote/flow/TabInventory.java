/*
 * Starting tab for the inventory path. Its three condition buttons store a condition and slide in
 * Description tagged SOURCE_INVENTORY, while two search boxes look up a stock number or a monthly
 * payment. Each search starts a DTService request first and hides the keyboard, and only in the
 * keyboard callback opens the results: a CommonVehicleFragment pushed from the parent on small
 * screens, otherwise CommonVehicleActivity started for a result. The tab measures itself, records
 * the height in slot 0 of the parent TabPager and resizes the popup to that height plus the one
 * passed in.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.quote.vehicle.phone.CommonVehicleFragment;
import com.pelnevex.ui.quote.vehicle.tablet.CommonVehicleActivity;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.DTInputFilter;
import com.pelnevex.ui.widget.DTTextWatcher;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteSession;

public class TabInventory extends BasePopupFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	
	public static BaseFragment getInstance(FlowTypeEnum type, int height) {
        // height is stored as bundle_param and added to this tab's measured height in
        // onViewCreated.
        Bundle bundle = type.builder().put(FlowTypeEnum.BUNDLE_FLOW_SOURCE_KEY, FlowTypeEnum.SOURCE_INVENTORY).put("bundle_param", height).create();
        return new TabInventory().arguments(bundle);
	}

	protected FlowTypeEnum flowType;
	protected QuoteSession session;

	private TextView inventory;
	private TextView payment;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        flowType = FlowTypeEnum.getFlow(getArguments());
        session = flowType.getSession(activity);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.quote_tab_inventory_fragment, container, false);
    }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        view.findViewById(R.id.description_new).setOnClickListener(this);
        view.findViewById(R.id.description_used).setOnClickListener(this);
        view.findViewById(R.id.description_certified).setOnClickListener(this);
        View stock = view.findViewById(R.id.search_inventory);
        stock.setOnClickListener(this);
        inventory = (TextView) view.findViewById(R.id.search_inventory_text);
        inventory.setOnEditorActionListener(this);
        // Each text box gets a DTTextWatcher bound to its search button view.
        inventory.addTextChangedListener(new DTTextWatcher(stock));
        View finance = view.findViewById(R.id.search_payment);
        finance.setOnClickListener(this);
        payment = (TextView) view.findViewById(R.id.search_payment_text);
        payment.setOnEditorActionListener(this);
        payment.addTextChangedListener(new DTTextWatcher(finance));
        // The first pattern allows one to seven digits with no leading zero, such as 450 but not
        // 045; the second matches a single digit.
        payment.setFilters(new DTInputFilter("[123456789][0-9]{0,6}", "[0-9]").toArray());
        if (DTApplication.IS_SMALL_SCREEN) {
            payment.setGravity(Gravity.TOP);
        }
        view.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);
        int height = view.getMeasuredHeight();
        // Example: a passed height of 120 and a measured 300 resize the popup to 420, while only
        // 300 goes into heights[0].
        resize(getArguments().getInt("bundle_param") + height);
        TabPager pager = (TabPager) getParentFragment();
        pager.heights[0] = height;
	}

    /**
     * The search cases return early because they navigate on their own; every other id, including
     * the default, ends by pushing a Description from the parent.
     */
    @Override public void onClick(View view) {
        BaseFragment fragment = null;
		switch (view.getId()) {
			case R.id.description_new:
                session.set("condition", "New");
                fragment = Description.getInstance(flowType, FlowTypeEnum.SOURCE_INVENTORY);
				break;
			case R.id.description_used:
                session.set("condition", "Used");
                fragment = Description.getInstance(flowType, FlowTypeEnum.SOURCE_INVENTORY);
				break;
			case R.id.description_certified:
                session.set("condition", "Certified");
                fragment = Description.getInstance(flowType, FlowTypeEnum.SOURCE_INVENTORY);
				break;
			case R.id.search_inventory:
                searchStock();
				return;
			case R.id.search_payment:
                searchMonthlyPayment();
				return;
			default:
                fragment = Description.getInstance(flowType, FlowTypeEnum.SOURCE_INVENTORY);
				break;
		}
        BaseFragment tab = (BaseFragment) getParentFragment();
        LaunchUtil.pushSlide(tab, fragment);
	}

    /**
     * Only the search IME action is consumed; any other action returns false, so normal handling
     * applies.
     */
    @Override public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		boolean consumed = false;
		switch (id) {
			case EditorInfo.IME_ACTION_SEARCH:
				consumed = true;
				switch (view.getId()) {
					case R.id.search_inventory_text:
                        searchStock();
						break;
					case R.id.search_payment_text:
                        searchMonthlyPayment();
						break;
				}
				break;
		}
		return consumed;
	}

    private void searchStock() {
        // final so the keyboard callback can pass the same text on.
        final String stock = inventory.getText().toString();
        // Empty text does nothing: no request and no navigation.
        if (TextUtils.isEmpty(stock) == false) {
            FragmentActivity activity = getActivity();
            Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CV_STOCK).putExtra("bundle_param", stock);
            activity.startService(intent);
            CommonUtil.hideKeyboard(inventory, new Runnable() {
                @Override public void run() {
                    if (DTApplication.IS_SMALL_SCREEN) {
                        BaseFragment fragment = CommonVehicleFragment.getInstance(flowType, stock, false);
                        BaseFragment parent = (BaseFragment) getParentFragment();
                        LaunchUtil.pushSlide(parent, fragment);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), CommonVehicleActivity.class).putExtra("message", stock);
                        // Request code 32 marks the stock search and 33 the payment search; the
                        // intent passes through flowType.setIntent before launch.
                        startActivityForResult(flowType.setIntent(intent), 32);
                    }
                }
            });
        }
    }

    private void searchMonthlyPayment() {
        try {
            // Payment text is not checked for emptiness here; if building the parameter throws
            // NumberFormatException, the catch ends the search before any request or navigation.
            final VehicleSearchRequest.Parameter parameter = new VehicleSearchRequest.Parameter().setPayment(payment.getText().toString());
            FragmentActivity activity = getActivity();
            Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CV_SEARCH).putExtra("bundle_param", parameter);
            activity.startService(intent);
            CommonUtil.hideKeyboard(payment, new Runnable() {
                @Override public void run() {
                    if (DTApplication.IS_SMALL_SCREEN) {
                        BaseFragment fragment = CommonVehicleFragment.getInstance(flowType, parameter, false);
                        BaseFragment parent = (BaseFragment) getParentFragment();
                        LaunchUtil.pushSlide(parent, fragment);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), CommonVehicleActivity.class).putExtra("bundle_param", parameter);
                        startActivityForResult(flowType.setIntent(intent), 33);
                    }
                }
            });
        }
        catch (NumberFormatException ignore) { }
    }
}
