/*
 * Dialog for choosing lenders to submit a credit application to. Creating the dialog sends a
 * lenders request to DTService and shows a spinner. onDataChange replaces the spinner with a
 * multiple-choice list or an error message. Submit sends the checked lender ids in a second
 * request and shows the spinner again; a successful submit result dismisses the dialog.
 * onDataChange relies on the views found in onCreateDialog, so it must not run before that.
 */
package com.pelnevex.ui.credit.detail.summary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class CreditLendersFragment extends BaseFragment implements DataChangeReceiver.OnDataChangeListener,
        DialogInterface.OnClickListener {

    private ListView list;
    private ProgressBar progress;
    private TextView message;

    /**
     * Parallel to the list labels: checked position i submits ids[i].
     */
    private String[] ids;

    /**
     * The application id stored here is read again for both service requests.
     */
    public static BaseFragment getInstance(String id) {
        CreditLendersFragment fragment = new CreditLendersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_app_id", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // The lenders request starts before the view exists; its result comes back through
        // onDataChange.
        Intent intent = DTService.getServiceIntent(context, DTService.REQ_CREDIT_LENDERS);
        intent.putExtra("bundle_app_id", getArguments().getString("bundle_app_id"));
        context.startService(intent);

        // Build dialog view
        View view = LayoutInflater.from(context).inflate(R.layout.credit_submit_lenders_fragment, null);
        list = (ListView) view.findViewById(android.R.id.list);
        progress = (ProgressBar) view.findViewById(android.R.id.progress);
        message = (TextView) view.findViewById(android.R.id.message);

        // Build dialog
        final AlertDialog dialog = new DTDialogBuilder(context)
                .setTitle(R.string.credit_submit)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.submit, null)
                .setCancelable(false)
                .create();
        // The submit click is handled by replacing the button's listener once the dialog is shown,
        // so a click no longer dismisses the dialog automatically and it stays open while the
        // submission runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SparseBooleanArray selected = list.getCheckedItemPositions();
                        int length = list.getCount();
                        List<String> items = new ArrayList<String>(length);

                        for (int i = 0; i < length; i++) {

                            if (selected.get(i)) {
                                items.add(ids[i]);
                            }
                        }

                        // With nothing checked, submit just closes the dialog and sends no
                        // request.
                        if (items.isEmpty()) {
                            dismissAllowingStateLoss();
                        } else {
                            // Hide lenders list and show a spinner
                            Context context = getActivity();
                            Intent intent = DTService.getServiceIntent(context, DTService.REQ_CREDIT_SUBMIT);
                            intent.putExtra("bundle_app_id", getArguments().getString("bundle_app_id"));
                            intent.putExtra("bundle_lender_id", items.toArray(new String[0]));
                            context.startService(intent);

                            // The spinner stays until the REQ_CREDIT_SUBMIT result arrives in
                            // onDataChange.
                            list.setVisibility(View.GONE);
                            message.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onDataChange(Bundle bundle) {
        // The request code tells which of the two service calls this result answers.
        final int request = bundle.getInt("request");
        switch (request) {
            case DTService.REQ_CREDIT_LENDERS: {

                if (bundle.getBoolean("success")) {
                    String[] labels = bundle.getStringArray("bundle_param");
                    ids = bundle.getStringArray("bundle_lender_id");

                    // Both arrays must be non-empty; otherwise the no-lender message replaces the
                    // list.
                    if (labels.length > 0 && ids.length > 0) {

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_multiple_choice, labels);
                        list.setAdapter(adapter);
                        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        list.setVisibility(View.VISIBLE);

                        progress.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        message.setText(R.string.no_lender_filter);
                        message.setVisibility(View.VISIBLE);
                    }
                } else {
                    list.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    message.setText(bundle.getString("message"));
                    message.setVisibility(View.VISIBLE);
                }

                break;
            }
            case DTService.REQ_CREDIT_SUBMIT: {

                if (bundle.getBoolean("success")) {
                    // Only a successful submit closes the dialog; a failure keeps it open with the
                    // service's message.
                    dismissAllowingStateLoss();
                } else {
                    list.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    message.setText(bundle.getString("message"));
                    message.setVisibility(View.VISIBLE);
                }

                break;
            }
        }
    }

    /**
     * Nothing is done for the cancel button beyond the dialog's own dismissal on click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            default :
                break;
        }
    }
}
