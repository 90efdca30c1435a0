/*
 * Shows the describe-vehicle step of a quote flow. It offers an entry that opens year/make/model
 * selection, a 17-character VIN input and a VIN scanner entry. flowType and session are restored
 * from the fragment arguments in onAttach, which has to run before onCreateView reads the stored
 * condition. A VIN reaches searchVIN from the input's icon, the keyboard search action or the
 * scanner result. searchVIN starts a DTService lookup and, once the keyboard is hidden, opens
 * CommonVehicleFragment on small screens or CommonVehicleActivity for result 31 elsewhere, whose
 * RESULT_OK pushes Summary after one default animation duration.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.VINScannerActivity;
import com.pelnevex.ui.quote.vehicle.phone.CommonVehicleFragment;
import com.pelnevex.ui.quote.vehicle.tablet.CommonVehicleActivity;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.AbstractListPopup;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteSession;

/**
 * Extends the list popup for its layout and click handling, and also listens for editor actions
 * from the VIN field.
 */
public class Description extends AbstractListPopup implements
        TextView.OnEditorActionListener {

    /**
     * The bundle starts from flowType.builder(), which already writes the enum's current source,
     * and then overwrites that same key with the given source, so the caller's value wins.
     */
    public static BaseFragment getInstance(final FlowTypeEnum flowType,
            final int source) {
        final Bundle bundle = flowType.builder()
                .put(FlowTypeEnum.BUNDLE_FLOW_SOURCE_KEY, source).create();
        return new Description().arguments(bundle);
    }

    /**
     * Request code for the scanner activity, matched in onActivityResult; the
     * CommonVehicleActivity launched by searchVIN uses 31 instead.
     */
    public static final int VINSCANNER_REQUEST = 1;

    /**
     * Restored from the arguments on each attach; it decides which session store is read and which
     * step button1 opens.
     */
    protected FlowTypeEnum flowType;

    protected QuoteSession session;

    protected TextView message;
    protected LinearLayout list;
    /**
     * VIN input; its text colour, right padding and the icon's clickability follow whether the
     * text matches the pattern.
     */
    protected EditText vin;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Both fields are set here because onCreateView already reads the condition from session.
        flowType = FlowTypeEnum.getFlow(getArguments());
        session = flowType.getSession(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Base-class helper builds the frame for this step, given the description title and the
        // session's stored condition.
        final View view = inflate(container, R.string.description,
                session.get("condition"));
        // The progress indicator is hidden up front, and nothing on this step turns it back on.
        view.findViewById(android.R.id.progress)
                .setVisibility(View.GONE);
        message = (TextView) view.findViewById(android.R.id.message);
        list = (LinearLayout) view.findViewById(android.R.id.list);
        // First entry, id button1, which onClick routes into year/make/model selection.
        inflate(true, android.R.id.button1,
                getString(R.string.describe_vehicle), list);
        View input = inflater.inflate(R.layout.quote_describe_step_input, list,
                false);
        ((TextView) input.findViewById(android.R.id.title))
                .setText(R.string.add_by_vin);
        final View icon = input.findViewById(android.R.id.icon);
        // The search icon is wired to onClick but starts non-clickable, so it only triggers a
        // lookup after the text has matched the pattern.
        icon.setOnClickListener(this);
        icon.setClickable(false);
        vin = (EditText) input.findViewById(android.R.id.input);
        vin.setHint(R.string.enter_here);
        // With at most 17 characters allowed, the pattern check below only passes for complete
        // input.
        vin.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(17)
        });
        vin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Seventeen characters drawn from digits and letters other than i or I. This runs
                // after every edit, so each keystroke restarts one of the two padding animations.
                if (s.toString().matches("[a-hA-Hj-zJ-Z0-9]{17}")) {
                    vin.setTextColor(Color.BLACK);
                    icon.setVisibility(View.VISIBLE);
                    icon.setClickable(true);
                    final int left = vin.getPaddingLeft();
                    final int top = vin.getPaddingTop();
                    final int bottom = vin.getPaddingBottom();
                    final int oldRight = vin.getPaddingRight();
                    // Animates the right padding from its current value up to the icon width,
                    // since oldRight + delta equals the icon width at the end. For example,
                    // padding 8 and icon 48 give delta 40 and end at 48, leaving room for the
                    // icon.
                    final int delta = icon.getWidth() - vin.getPaddingRight();
                    final Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(final float interpolatedTime,
                                final Transformation t) {
                            vin.setPadding(left, top, oldRight
                                    + (int) (delta * interpolatedTime), bottom);
                        }
                    };
                    a.setDuration(DTApplication.DEFAULT_ANI_DURATION);
                    vin.startAnimation(a);
                } else {
                    // Non-matching text turns red, and the icon is hidden but keeps its layout
                    // space and stops taking clicks.
                    vin.setTextColor(Color.RED);
                    icon.setVisibility(View.INVISIBLE);
                    icon.setClickable(false);
                    final int left = vin.getPaddingLeft();
                    final int top = vin.getPaddingTop();
                    final int bottom = vin.getPaddingBottom();
                    final int oldRight = vin.getPaddingRight();
                    // Here the target is the left padding, so the right padding shrinks back to
                    // match it. For example, left 8 and right 48 give delta -40 and end at 8. If
                    // the padding already equals the target, delta is 0 and nothing moves.
                    final int delta = left - vin.getPaddingRight();
                    final Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(final float interpolatedTime,
                                final Transformation t) {
                            vin.setPadding(left, top, oldRight
                                    + (int) (delta * interpolatedTime), bottom);
                        }
                    };
                    a.setDuration(DTApplication.DEFAULT_ANI_DURATION);
                    vin.startAnimation(a);
                }
            }
        });
        // The keyboard search action is handled in onEditorAction.
        vin.setOnEditorActionListener(this);
        list.addView(input);
        // Third entry, id button3, which launches the scanner.
        inflate(false, android.R.id.button3, getString(R.string.vin_scan), list);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resize(view);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case android.R.id.icon:
                searchVIN(vin.getText().toString());
                break;
            case android.R.id.button1:
                // EDIT flows open YMMTDescription; CREATE and any other flow start from year
                // selection.
                switch (flowType) {
                    case EDIT:
                        LaunchUtil.pushSlide(this,
                                YMMTDescription.getInstance(flowType));
                        break;
                    default:
                        LaunchUtil.pushSlide(this,
                                YMMTImpl.Year.getInstance(flowType));
                        break;
                }
                break;
            case android.R.id.button3:
                // The scanner's answer comes back to onActivityResult under VINSCANNER_REQUEST.
                startActivityForResult(new Intent(getActivity(),
                        VINScannerActivity.class), VINSCANNER_REQUEST);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case VINSCANNER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    final String vinCode = data
                            .getStringExtra("VINCODE");
                    // Setting the text runs afterTextChanged, so the scanned code gets the same
                    // colouring and icon state. searchVIN is then called with only its empty
                    // check, not the pattern test applied to typed input.
                    vin.setText(vinCode);
                    searchVIN(vinCode);
                }
                break;
            // 31 is the request code searchVIN uses for CommonVehicleActivity on larger screens.
            case 31:
                if (resultCode == Activity.RESULT_OK) {
                    // The push to Summary is posted one default animation duration later rather
                    // than run at once.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LaunchUtil.pushSlide(Description.this,
                                    Summary.getInstance(flowType));
                        }
                    }, DTApplication.DEFAULT_ANI_DURATION);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId,
            final KeyEvent event) {
        boolean done = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                final String param = view.getText().toString();
                if (param.matches("[a-hA-Hj-zJ-Z0-9]{17}")) {
                    searchVIN(param);
                }
                // Search is reported as handled even when the text fails the pattern, so
                // incomplete input consumes the action without a lookup; every other action
                // returns false and gets default handling.
                done = true;
                break;
        }
        return done;
    }

    private void searchVIN(final String vinCode) {
        // Empty input does nothing: no service request and no navigation.
        if (TextUtils.isEmpty(vinCode)) {
            return;
        }
        final FragmentActivity activity = getActivity();
        // The lookup request goes to DTService, with the code under bundle_param, before any
        // navigation starts.
        activity.startService(DTService.getServiceIntent(activity,
                DTService.REQ_CV_VIN).putExtra(
                "bundle_param", vinCode));

        // Navigation runs in the callback passed to hideKeyboard instead of straight away.
        CommonUtil.hideKeyboard(vin, new Runnable() {
            @Override
            public void run() {
                if (DTApplication.IS_SMALL_SCREEN) {
                    LaunchUtil.pushSlide(Description.this,
                            CommonVehicleFragment.getInstance(flowType, vinCode, false));
                } else {
                    // Larger screens open a separate activity carrying the code as message plus
                    // the flow extras from setIntent, so that activity can rebuild the flow; its
                    // RESULT_OK leads to Summary through request 31.
                    final Intent intent = new Intent(getActivity(),
                            CommonVehicleActivity.class).putExtra(
                            "message", vinCode);
                    startActivityForResult(flowType.setIntent(intent),
                            31);
                }
            }
        });

    }

}
