/*
 * Popup for choosing the lenders to submit a credit application to. It is filled by onDataChange
 * when the REQ_CREDIT_LENDERS result arrives: one row per lender name, tagged with its id, then a
 * submit button, after which the popup is resized to fit. Tapping a row toggles its id in
 * selections and shows or clears a check mark; the button sends REQ_CREDIT_SUBMIT with the
 * selected ids and sets frozen until the REQ_CREDIT_SUBMIT result arrives. Success closes the
 * activity; failure restores the list for another try.
 */
package com.pelnevex.ui.credit.detail.summary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.AbstractListPopup;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.CommonUtil;

import java.util.LinkedList;
import java.util.List;

public class SubmitFragment extends AbstractListPopup
        implements DataChangeReceiver.OnDataChangeListener {

    /**
     * Selected lender ids in tap order; a second tap on a row removes its id.
     */
    private List<String> selections = new LinkedList<>();
    private View progress;
    private LinearLayout list;
    private TextView message;
    private String names[];
    private String ids[];
    /**
     * True from sending a submit request until a failed result, so all taps are ignored in
     * between.
     */
    private boolean frozen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared list popup layout, inflating its header stub and hiding the summary,
        // shadow and back control.
        View view = inflater.inflate(R.layout.popup_abstract_list, container, false);
        View header = ((ViewStub) view.findViewById(R.id.header)).inflate();
        view.findViewById(android.R.id.summary).setVisibility(View.GONE);
        view.findViewById(R.id.shadow).setVisibility(View.GONE);
        ((TextView) header.findViewById(android.R.id.title)).setText(R.string.credit_submit_title);
        header.findViewById(R.id.back).setVisibility(View.GONE);
        progress = view.findViewById(android.R.id.progress);
        message = (TextView) view.findViewById(android.R.id.message);
        list = (LinearLayout) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (!frozen) {
            switch (v.getId()) {
                case R.id.button:
                    // An empty selection shows a toast instead of sending a request.
                    if (selections.isEmpty()) {
                        new PopupToast(getActivity()).show(Integer.valueOf(R.string.lender_required), R.string.dismiss, R.drawable.ic_toast_dismiss);
                    } else {
                        CommonUtil.show(progress);
                        // The list is dimmed to half opacity while the request runs and restored
                        // to full on failure.
                        list.animate().setDuration(DTApplication.DEFAULT_ANI_DURATION).alpha(0.5f).start();
                        Context context = getActivity();
                        Intent intent = DTService.getServiceIntent(context
                                , DTService.REQ_CREDIT_SUBMIT)
                                .putExtra("bundle_app_id"
                                        , getArguments().getString("bundle_app_id"))
                                .putExtra("bundle_lender_id"
                                        , selections.toArray(new String[0]));
                        context.startService(intent);
                        frozen = true;
                    }
                    break;
                case android.R.id.text1:
                    // Compound drawables come back as left, top, right, bottom; only the right one
                    // (index 2) is changed, so the check mark toggles without touching the others.
                    Drawable draw[] = ((TextView) v).getCompoundDrawables();
                    String id = String.valueOf(v.getTag());
                    if (selections.remove(id)) {
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(draw[0], draw[1], null, draw[3]);
                    } else {
                        selections.add(id);
                        Resources r = v.getContext().getResources();
                        Drawable rr = null;
                        // Before API 15 the plain lookup is used; otherwise the drawable is
                        // fetched for the screen's own density.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            rr = r.getDrawable(R.drawable.ic_checked);
                        } else {
                            int den = r.getDisplayMetrics().densityDpi;
                            rr = r.getDrawableForDensity(R.drawable.ic_checked, den);
                        }
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(draw[0], draw[1], rr, draw[3]);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {
        int request = bundle.getInt("request");
        switch (request) {
            case DTService.REQ_CREDIT_LENDERS:
                CommonUtil.hide(progress);
                if (bundle.getBoolean("success")) {
                    names = bundle.getStringArray("bundle_param");
                    ids = bundle.getStringArray("bundle_lender_id");
                    if (names.length > 0 && ids.length > 0) {
                        // Both heights are read before any rows are added, so they describe the
                        // popup as it was without lenders.
                        int listHeight = ((View) list.getParent()).getMeasuredHeight();
                        int frameHeight = getView().getHeight();

                        for (int x = 0; x < names.length; x++) {
                            inflate(false, android.R.id.text1, names[x], list).setTag(ids[x]);
                        }

                        Button submit = (Button) inflater.inflate(R.layout.a_button, list, false);
                        submit.setText(R.string.submit);
                        submit.setOnClickListener(this);
                        list.addView(submit);

                        list.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);

                        // The frame grows by however much the filled list exceeds its old
                        // container. Example: list 600, container 200, frame 400 gives a new
                        // height of 800.
                        int resizedHeight = list.getMeasuredHeight() - listHeight + frameHeight;
                        resize(resizedHeight);
                    } else {
                        message.setText(R.string.no_lender_filter);
                    }
                } else {
                    new PopupToast(getActivity()).show(bundle);
                }
                break;
            case DTService.REQ_CREDIT_SUBMIT:
                // Success shows a toast and finishes the hosting activity; failure unfreezes
                // clicks so the user can resubmit.
                if (bundle.getBoolean("success")) {
                    PopupToast.show(getActivity(), R.string.request_new_bureau_success);
                    getActivity().finish();
                } else {
                    frozen = false;
                    CommonUtil.hide(progress);
                    list.animate().setDuration(DTApplication.DEFAULT_ANI_DURATION).alpha(1).start();
                    new PopupToast(getActivity()).show(bundle);
                }
                break;
        }

    }

}
