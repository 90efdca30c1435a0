/*
 * Shows one contract's details: a header with the customer name and dealer logo, then a titled
 * grid for each tagged section, with an optional action that opens the signing screen. The
 * fragment is built with arguments from getInstance, caches its views in onViewCreated, and then
 * waits for onDataChange to deliver the parsed sections for the contract-detail request. A
 * successful result runs createView and may store the document index, VIN and description that the
 * options menu needs. The fragment also acts as the Picasso transformation applied to the logo.
 */
package com.pelnevex.ui.contract.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.LoadingFragment;
import com.pelnevex.ui.contract.econtract.ContractSignActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.ui.widget.UnderlineTextView;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.xml.ResXmlParser;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public class ContractDetailFragment extends LoadingFragment implements DataChangeReceiver.OnDataChangeListener, Transformation {


    /**
     * Stores appId under "bundle_app_id", which getAppId reads back, and custName under
     * "bundle_param", which createView shows as the header title.
     */
    public static BaseFragment getInstance(String appId, String custName) {
        //return instance
        Bundle bundle = new Bundle();
        bundle.putString("bundle_app_id", appId);
        bundle.putString("bundle_param", custName);
        return new ContractDetailFragment().arguments(bundle);
    }

    private View content;
    private TextView message;
    private View progress;
    /**
     * docIndex, vin and parameter stay null until onDataChange gets a signed result on a large
     * screen; the options menu and both launch actions depend on them.
     */
    private String docIndex;
    private String vin;
    private String parameter;

    public ContractDetailFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While docIndex is empty the menu is cleared, so no document action is shown;
        // onDataChange calls invalidateOptionsMenu after setting docIndex so this runs again and
        // inflates the document menu.
        if (TextUtils.isEmpty(docIndex)) {
            menu.clear();
        } else {
            inflater.inflate(R.menu.action_document, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.document:
                FragmentActivity activity = getActivity();
                // ContractSignActivity.getClazz picks the Portrait subclass on small screens, and
                // the extras carry the VIN, the combined description and the document index that
                // the signing activity reads.
                Intent intent = new Intent(activity, ContractSignActivity.getClazz())
                        .putExtra("bundle_param", vin)
                        .putExtra("message", parameter)
                        .putExtra("bundle_index", docIndex);
                startActivity(intent);
                break;
            case R.id.debug:
                activity = getActivity();
                // Same launch as the document item, plus a "debug" flag set to true.
                intent = new Intent(activity, ContractSignActivity.getClazz())
                        .putExtra("bundle_param", vin)
                        .putExtra("message", parameter)
                        .putExtra("bundle_index", docIndex)
                        .putExtra("debug", true);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public String getAppId() {
        return getArguments().getString("bundle_app_id");
    }

    /**
     * Walks the sections in order: an untagged section only supplies the logo, and each tagged
     * section adds a header and a grid of caption/value rows to the current column.
     */
    private void createView(ArrayList<ResXmlParser.Section> contract) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        TextView tvTitle = (TextView) content.findViewById(android.R.id.title);
        tvTitle.setText(getArguments().getString("bundle_param"));
        LinearLayout container = (LinearLayout) content.findViewById(R.id.contract_detail);
        // the dual-pane layout has no single detail container
        final boolean isDualPane = container == null;
        if (isDualPane) {
            container = (LinearLayout) content.findViewById(R.id.contract_detail_left);
        }
        ResXmlParser.Section model;
        for (int i = 0; i < contract.size(); i++) {
            model = contract.get(i);
            if (TextUtils.isEmpty(model.tag)) {
                String imageUrl = null;
                // Only the first entry tagged "Logo" (case-insensitive) is used, and the loop
                // stops there even when its caption is blank. So a caption of spaces leaves
                // imageUrl null and shows the no-logo drawable.
                for (ResXmlParser.Entry entry : model.entries) {
                    if ("Logo".equalsIgnoreCase(entry.tag)) {
                        if (entry.caption != null && !entry.caption.matches("[\\s]*")) {
                            imageUrl = entry.caption;
                        }
                        break;
                    }
                }
                ImageView ivIcon = (ImageView) content.findViewById(android.R.id.icon);
                if (imageUrl == null) {
                    ivIcon.setImageResource(R.drawable.no_logo);
                } else {
                    // Applying this fragment as the transformation runs transform on the
                    // downloaded bitmap, and the no-logo drawable replaces the image if loading
                    // fails.
                    DTUtil.getPicasso(getActivity())
                            .load(imageUrl)
                            .transform(this)
                            .error(R.drawable.no_logo)
                            .into(ivIcon);
                }
            } else {
                // Moves to the right column when the section at index 2 is tagged. The index
                // counts every section, including the untagged logo section, so with the logo at
                // 0, section 1 goes left and sections 2 onward go right.
                if (isDualPane && i==2) {
                    container = (LinearLayout) content.findViewById(R.id.contract_detail_right);
                }
                TextView tvHeader = (TextView) inflater.inflate(R.layout.detail_header, container, false);
                tvHeader.setText(model.caption);
                container.addView(tvHeader);
                final GridLayout detailSection = (GridLayout) inflater.inflate(R.layout.detail_section, container, false);
                GridLayout.LayoutParams lparams;
                int size = model.entries.size();
                // Each entry takes grid row j. An entry without a caption becomes a single text
                // row showing only its value; otherwise a key view and a value view are added for
                // that row.
                for (int j = 0; j < size; j++) {
                    ResXmlParser.Entry entry = model.entries.get(j);
                    if (TextUtils.isEmpty(entry.caption)) {
                        TextView tv = (TextView) inflater.inflate(R.layout.detail_single_row, detailSection, false);
                        tv.setText(entry.value);
                        lparams = (GridLayout.LayoutParams) tv.getLayoutParams();
                        lparams.columnSpec = GridLayout.spec(0);
                        lparams.rowSpec = GridLayout.spec(j);
                        detailSection.addView(tv, lparams);
                    } else {
                        TextView tv = (TextView) inflater.inflate(R.layout.detail_key, detailSection, false);
                        tv.setText(entry.caption);
                        lparams = (GridLayout.LayoutParams) tv.getLayoutParams();
                        lparams.columnSpec = GridLayout.spec(0);
                        lparams.rowSpec = GridLayout.spec(j);
                        detailSection.addView(tv, lparams);

                        UnderlineTextView etValue = (UnderlineTextView) inflater.inflate(R.layout.detail_value, detailSection, false);
                        // Only the last row's value has no underline. For example, with size 3,
                        // rows 0 and 1 are underlined and row 2 is not.
                        etValue.setUnderlineEnabled(j + 1 < size);
                        etValue.setText(entry.value);
                        lparams = (GridLayout.LayoutParams) etValue.getLayoutParams();
                        lparams.columnSpec = GridLayout.spec(0);
                        lparams.rowSpec = GridLayout.spec(j);
                        // A "status" row gets a leading icon chosen by its value,
                        // case-insensitively. "eVerified" and "ePartiallySigned" share one icon,
                        // and any other value gets no icon.
                        if ("status".equalsIgnoreCase(entry.caption)) {
                            if ("funded".equalsIgnoreCase(entry.value)) {
                                etValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_funded, 0, 0, 0);
                            } else if ("In Transit".equalsIgnoreCase(entry.value)) {
                                etValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_intransit, 0, 0, 0);
                            } else if ("eSigned".equalsIgnoreCase(entry.value)) {
                                etValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_esigned, 0, 0, 0);
                            } else if ("eVerified".equalsIgnoreCase(entry.value) || "ePartiallySigned".equalsIgnoreCase(entry.value)) {
                                etValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_everified, 0, 0, 0);
                            }
                        }
                        detailSection.addView(etValue, lparams);
                    }
                }
                container.addView(detailSection);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views must be cached here, before any data arrives, because onDataChange and
        // createView use them directly.
        progress = view.findViewById(android.R.id.progress);
        message = (TextView) view.findViewById(android.R.id.message);
        content = view.findViewById(R.id.content);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Used by Picasso on the logo bitmap, with the true flag passed through to
        // CommonUtil.eraseColor.
        return CommonUtil.eraseColor(source, true);
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key for transformed images, so every instance of this
        // fragment shares one key.
        return ContractDetailFragment.class.getSimpleName();
    }

    @Override
    public void onDataChange(Bundle data) {
        // Only results for the contract-detail request are handled. The progress view is hidden
        // for both success and failure.
        if (data.getInt("request") == DTService.REQ_CONTRACT_DETAIL) {
            progress.setVisibility(View.GONE);
            if (data.getBoolean("success")) {
                message.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                @SuppressWarnings("unchecked")
                ArrayList<ResXmlParser.Section> contract = data.<ResXmlParser.Section>getParcelableArrayList("message");
                final BaseActivity activity = (BaseActivity) getActivity();
                // The view is built only while the fragment is attached to an activity, because
                // createView inflates through getActivity.
                if (activity != null) {
                    createView(contract);
                    final boolean isSigned = data.getBoolean("DocButtonVisible");
                    // The document action is enabled only when the result reports the button as
                    // visible and the screen is not small. parameter joins the result's
                    // "bundle_param" and the activity subtitle with a newline, and is later passed
                    // as the "message" extra.
                    if (isSigned && !DTApplication.IS_SMALL_SCREEN) {
                        docIndex = data.getString("DocMasterIndex");
                        vin = data.getString("Vin");
                        parameter = data.getString("bundle_param") + "\n" + activity.getActionSubTitle();
                        activity.invalidateOptionsMenu();
                    }
                }
            } else {
                message.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                // On failure, the message and content views are both hidden and the whole result
                // bundle goes to PopupToast for display.
                new PopupToast(getActivity()).show(data);
            }
        }
    }
}
