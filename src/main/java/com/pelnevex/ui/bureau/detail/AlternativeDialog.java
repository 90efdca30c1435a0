/*
 * Offers the current dealer's credit bureau providers in a multi-choice dialog and sends the
 * checked ones to the background service as an alternative bureau request for one application.
 * onCreateDialog fills items with localized labels, the multi-choice callback keeps param in step
 * with the checks, and the positive button sends param with the app id that getInstance stored in
 * the arguments.
 */
package com.pelnevex.ui.bureau.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.DTAuthUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlternativeDialog extends BaseFragment implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {

    /**
     * Localized labels in dialog order; the index a multi-choice click reports points into this
     * list.
     */
    private ArrayList<String> items;
    /**
     * Checked labels in the order they were checked, with no duplicates; this list is sent as the
     * request extra.
     */
    private ArrayList<String> param;

    public static BaseFragment getInstance(String appId) {

        BaseFragment fragment = new AlternativeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_app_id", appId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            JSONArray products = new DTAuthUtil(getActivity())
                    .getCurrentDealer()
                    .optJSONArray("Value");

            // The first product with ProductCode 1 supplies the providers; the break ignores any
            // later match.
            for (int i = 0; i < products.length(); i++) {

                JSONObject product = products.optJSONObject(i);
                if (product.optInt("ProductCode") == 1) {

                    JSONArray providers = product.optJSONArray("SubProducts");
                    // Provider names other than the three known ones are skipped, so the list can
                    // end shorter than the array.
                    items = new ArrayList<>(providers.length());
                    for (int j = 0, size = providers.length(); j < size; j++) {
                        String providerName = providers.optString(j);
                        if (TextUtils.equals(providerName, "EQUIFAX")) {
                            items.add(getString(R.string.equifax));
                        } else if (TextUtils.equals(providerName, "EXPERIAN")) {
                            items.add(getString(R.string.experian));
                        } else if (TextUtils.equals(providerName, "TRANSUNION")) {
                            items.add(getString(R.string.transunion));
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            // An exception while reading the dealer JSON, such as a missing array, leaves items
            // null or partly filled; this keeps it non-null for the dialog and both click
            // handlers.
            if (items == null)
                items = new ArrayList(0);
            param = new ArrayList(items.size());
        }

        return new DTDialogBuilder(getActivity())
                .setTitle(R.string.request_new_bureau)
                .setMultiChoiceItems(items.toArray(new String[0]), null, this)
                .setPositiveButton(R.string.submit, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        if (isChecked) {
            if (!param.contains(items.get(which))) {
                param.add(items.get(which));
            }
        } else {
            param.remove(items.get(which));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                // Submit does nothing when there are no items and only shows a prompt when none is
                // checked; Cancel has no case and sends nothing.
                if (items.size() > 0) {
                    FragmentActivity context = getActivity();
                    if(param.isEmpty()) {
                        new PopupToast(getActivity()).show(R.string.bureau_provider_required);
                    } else {
                        Intent intent = DTService.getServiceIntent(context, DTService.REQ_ALTERNATIVE_BUREAU)
                                .putExtra("bundle_param", param)
                                .putExtra("bundle_app_id", getArguments().getString("bundle_app_id"));
                        context.startService(intent);
                    }
                }
                break;
        }
    }
}
