/*
 * Acts as a loading placeholder that decides how to finish describing the vehicle held in the
 * quote session. On attach it reads condition, year, make, model and style from the session and
 * starts one DTService request: a trim lookup when no style is stored, otherwise a full describe
 * request. The answer arrives in onDataChange. That handler replaces this fragment in
 * LaunchUtil.CONTENT with SummaryFragment or the YMMTImpl.Trim picker, or shows a toast and pops
 * back on failure. Back presses and the tablet header's back button both pop this slide.
 */
package com.pelnevex.ui.quote.flow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.QuoteSession;

import org.json.JSONObject;

public class Summary extends BasePopupFragment implements View.OnClickListener,
        DataChangeReceiver.OnDataChangeListener, BaseActivity.OnBackPressedListener {

    /**
     * The arguments carry only the flow name and source; getInstance adds no navigate_fragment
     * entry, so the value read later is null unless it is added elsewhere.
     */
    public static BaseFragment getInstance(final FlowTypeEnum flowType) {
        return new Summary().arguments(flowType.builder().create());
    }

    private FlowTypeEnum flowType;
    private QuoteSession session;

    public Summary() {
        animated = true;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        final Bundle bundle = getArguments();
        flowType = FlowTypeEnum.getFlow(bundle);
        session = flowType.getSession(activity);
        final String condition = session.get("condition");
        final String year = session.get("vehicle_year");
        final String make = session.get("vehicle_make");
        final String model = session.get("vehicle_model");
        final String style = session.get("vehicle_style");
        final Intent intent;
        // With no stored style, no trim has been chosen yet, so it asks for the trims of this
        // year, make and model. With a style, it describes that trim, sending its name as
        // quote_trim and its id as bundle_id.
        if (TextUtils.isEmpty(style)) {
            intent = DTService.getServiceIntent(activity,
                    DTService.REQ_CHROME_TRIM)
                    .putExtra("quote_condition", condition)
                    .putExtra("quote_year", year)
                    .putExtra("quote_make", make)
                    .putExtra("quote_model", model);
        } else {
            final String trimId = session.get("vehicle_style_id");
            intent = DTService.getServiceIntent(activity,
                    DTService.REQ_CHROME_DESCRIBE_VEHICLE)
                    .putExtra("quote_condition", condition)
                    .putExtra("quote_year", year)
                    .putExtra("quote_make", make)
                    .putExtra("quote_model", model)
                    .putExtra("quote_trim", style)
                    .putExtra("bundle_id", trimId);
        }
        // Started in onAttach, before the view exists; the answer is handled in onDataChange.
        activity.startService(intent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.quote_describe_loading, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Small screens title the action bar and clear its subtitle; other screens inflate the
        // header stub, whose back button is handled in onClick.
        if (DTApplication.IS_SMALL_SCREEN) {
            final ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.create_quick_quote);
                actionBar.setSubtitle(null);
            }
        } else {
            final View header = ((ViewStub) view.findViewById(R.id.header))
                    .inflate();
            header.findViewById(R.id.back).setOnClickListener(this);
            ((TextView) header.findViewById(android.R.id.title))
                    .setText(R.string.create_quick_quote);
        }

        // The popup frame is sized to the fixed popup_frame_height dimension.
        resize(getResources().getDimensionPixelSize(
                R.dimen.popup_frame_height));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back:
                LaunchUtil.popSlide(this);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDataChange(final Bundle resultData) {
        // Dispatches on the request code; results for any other request are ignored.
        switch (resultData.getInt("request")) {
            case DTService.REQ_CHROME_DESCRIBE_VEHICLE: {
                if (resultData.getBoolean("success")) {
                    final String resultString = resultData
                            .getString("bundle_param");
                    String responseString = resultString;
                    // When a selling price is stored, it is written into the response JSON as
                    // Msrp; if parsing or the put fails, the untouched response is passed on.
                    final String msrp = session.getSellingPrice();
                    if (!TextUtils.isEmpty(msrp)) {
                        try {
                            final JSONObject json = new JSONObject(
                                    resultString);
                            json.put("Msrp", msrp);
                            responseString = json.toString();
                        } catch (Exception ignore) {
                        }
                    }

                    final String from = getArguments().getString(
                            "navigate_fragment");
                    final BaseFragment fragment = SummaryFragment.getInstance(
                            flowType, responseString, from);
                    // Swaps this placeholder for the summary in LaunchUtil.CONTENT with a fade.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(LaunchUtil.CONTENT, fragment,
                                    fragment.getTagString())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commit();
                } else {
                    // Clearing the style and its id means the next Summary attach takes the
                    // trim-lookup branch instead of repeating the same describe request.
                    session.edit().remove("vehicle_style")
                            .remove("vehicle_style_id").apply();
                    new PopupToast(getActivity())
                            .show(resultData
                                    .getString("message"));
                    LaunchUtil.popSlide(this);
                }
            }
                break;
            case DTService.REQ_CHROME_TRIM:
                if (resultData.getBoolean("success")) {
                    final String[][] resultArray = (String[][]) resultData
                            .getSerializable("bundle_param_array");
                    // Row 0 holds trim ids and row 1 their names, as the single-trim case shows;
                    // the number of ids decides the path.
                    switch (resultArray[0].length) {
                        case 0:
                            Log.w("dt", "0");
                            // With no trims, the toast is given the whole result bundle and the
                            // slide is popped.
                            new PopupToast(getActivity())
                                    .show(resultData);
                            LaunchUtil.popSlide(this);
                            break;
                        case 1:
                            Log.w("dt", "1");
                            // apply to session
                            session.set("vehicle_style_id", resultArray[0][0]);
                            session.set("vehicle_style", resultArray[1][0]);
                            final String from = getArguments().getString(
                                    "navigate_fragment");
                            final BaseFragment fragment = SummaryFragment
                                    .getInstance(flowType, null, from);
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(LaunchUtil.CONTENT, fragment,
                                            fragment.getTagString())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();
                            break;
                        default:
                            Log.w("dt", String.valueOf(resultArray[0].length));
                            // several trims found, offer the trim list
                            final String fromOptions = getArguments().getString(
                                    "navigate_fragment");
                            // With several trims, the trim picker receives navigate_fragment as is
                            // and bundle_common_vehicle set to true.
                            final BaseFragment optionsFragment = YMMTImpl.Trim
                                    .getInstance(flowType);
                            final Bundle bundle = optionsFragment.getArguments();
                            bundle.putString("navigate_fragment",
                                    fromOptions);
                            bundle.putBoolean("bundle_common_vehicle",
                                    true);
                            optionsFragment.setArguments(bundle);
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(LaunchUtil.CONTENT,
                                            optionsFragment,
                                            optionsFragment.getTagString())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commit();
                            break;
                    }
                } else {
                    // A failed trim lookup leaves the session as it was, shows the service message
                    // and pops back.
                    new PopupToast(getActivity())
                            .show(resultData
                                    .getString("message"));
                    LaunchUtil.popSlide(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // popSlide's result is returned as the handled flag.
        return LaunchUtil.popSlide(Summary.this);
    }

}
