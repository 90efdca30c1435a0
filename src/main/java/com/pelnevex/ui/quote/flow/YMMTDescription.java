/*
 * Shows the vehicle description editor as a list of year, make, model and trim rows, each row
 * opening the matching picker in edit mode. Each level counts as invalid when the level above it
 * is invalid or its own id is missing from the local quote session. Invalid levels are greyed out,
 * and their session values are removed before the view is returned. Leaving with the back button
 * is refused while no style has been chosen.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.AbstractListPopup;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.QuoteLocalSession;
import com.pelnevex.util.QuoteSession;

public class YMMTDescription extends AbstractListPopup {

    public static BaseFragment getInstance(final FlowTypeEnum flowType) {
        return new YMMTDescription().arguments(flowType.builder().create());
    }

    protected TextView message;
    protected LinearLayout list;
    private QuoteSession session;

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
        // This always uses the local quote session, whatever flow type the arguments carry.
        session = QuoteLocalSession.obtain(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        boolean yearInvalid = false;
        final String year = session.get("vehicle_year");
        try {
            // Example: a stored year of "0" makes the year invalid and so, by the cascade below,
            // the make, model and trim too. The header is then just the condition, and every
            // vehicle key is removed.
            yearInvalid = Integer.parseInt(year) <= 0;
        } catch (final Exception e) {
            // a year that cannot be parsed is left as valid
        }
        // each level is invalid when the level above it is
        final boolean makeInvalid = yearInvalid || TextUtils.isEmpty(session.get("vehicle_make_id"));
        final boolean modelInvalid = makeInvalid || TextUtils.isEmpty(session.get("vehicle_model_id"));
        final boolean trimInvalid = modelInvalid || TextUtils.isEmpty(session.get("vehicle_style_id"));

        // The header stops at the first invalid level, so it never names a model whose make is
        // invalid.
        final StringBuilder sb = new StringBuilder(session.get("condition"));
        if (!yearInvalid) {
            sb.append(" ").append(year);
            if (!makeInvalid) {
                sb.append(" ").append(session.get("vehicle_make"));
                if (!modelInvalid) {
                    sb.append(" ").append(session.get("vehicle_model"));
                    if (!trimInvalid) {
                        sb.append(" ").append(session.get("vehicle_style"));
                    }
                }
            }
        }

        final View view = inflate(container, R.string.description, sb);

        view.findViewById(android.R.id.progress).setVisibility(View.GONE);
        message = (TextView) view.findViewById(android.R.id.message);
        list = (LinearLayout) view.findViewById(android.R.id.list);
        final SharedPreferences.Editor editor = session.edit();
        final int gray = getResources().getColor(android.R.color.darker_gray);
        TextView textView;

        // year
        inflate(true, R.id.year, getString(R.string.year), list);
        if (yearInvalid) {
            editor.remove("vehicle_year");
        }
        // make
        textView = inflate(makeInvalid, R.id.make, getString(R.string.make), list);
        if (makeInvalid) {
            textView.setTextColor(gray);
            textView.setEnabled(false);
            editor.remove("vehicle_make")
                    .remove("vehicle_make_id");
        }
        // model
        textView = inflate(modelInvalid, R.id.model, getString(R.string.model), list);
        if (modelInvalid) {
            textView.setTextColor(gray);
            textView.setEnabled(false);
            editor.remove("vehicle_model")
                    .remove("vehicle_model_id");
        }
        // trim
        textView = inflate(trimInvalid, R.id.trim, getString(R.string.trim), list);
        if (trimInvalid) {
            textView.setTextColor(gray);
            textView.setEnabled(false);
            editor.remove("vehicle_style")
                    .remove("vehicle_style_id");
        }
        // All removals are committed together in one apply(). The header text above was built
        // before this, but it already leaves out every level being removed.
        editor.apply();

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The popup is sized to the inflated rows once the view exists.
        resize(view);
    }

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.year:
                // Each picker is opened in the edit flow, whatever flow this popup was started
                // from.
                LaunchUtil.pushSlide(this, YMMTImpl.Year.getInstance(FlowTypeEnum.EDIT));
                break;

            case R.id.make:
                LaunchUtil.pushSlide(this, YMMTImpl.Make.getInstance(FlowTypeEnum.EDIT));
                break;

            case R.id.model:
                LaunchUtil.pushSlide(this, YMMTImpl.Model.getInstance(FlowTypeEnum.EDIT));
                break;

            case R.id.trim:
                LaunchUtil.pushSlide(this, YMMTImpl.Trim.getInstance(FlowTypeEnum.EDIT));
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {

        boolean consumed = false;
        // Back is consumed, and an error toast is shown, while no style is stored. Only a complete
        // vehicle lets super handle the back press.
        if (TextUtils.isEmpty(session.get("vehicle_style"))) {
            consumed = true;
            new PopupToast(getActivity()).show(R.string.quote_edit_incomplete_error);
        } else {
            consumed = super.onBackPressed();
        }
        return consumed;
    }
}
