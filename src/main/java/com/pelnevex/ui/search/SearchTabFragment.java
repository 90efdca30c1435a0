/*
 * Base for the dealer search tabs. Submitting a trimmed term of at least three characters starts
 * the service for page 1 and locks the input; the result, matched by this fragment's target
 * request code, unlocks it and either restarts a loader that reads cached rows into the list or
 * shows a message. Scrolling near the end requests the next page while more pages exist, and
 * tapping a row starts a dealership switch behind a modal progress dialog. Subclasses supply the
 * layout and may add extras to the search intent.
 */
package com.pelnevex.ui.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.dealership.DealershipSearchRequest;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTTextWatcher;
import com.pelnevex.util.CommonUtil;

public abstract class SearchTabFragment extends BaseFragment implements View.OnClickListener,
        DataChangeReceiver.OnDataChangeListener, LoaderManager.LoaderCallbacks<SearchData>, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener {

    private ProgressDialog dialog;
    /**
     * Taken once per instance and reused by every restartLoader call, so each new result replaces
     * this tab's previous load.
     */
    private final int loaderId = CommonUtil.getLoaderId();

    protected View footer;
    protected View divider;
    protected View progress;
    protected TextView message;
    protected CursorAdapter adapter;

    /**
     * loading is set only when onScroll requests a follow-up page and blocks further requests
     * until a result arrives; loadMore mirrors the flag of the last loaded data.
     */
    protected boolean loading = false;
    protected boolean loadMore = false;

    protected View submit;
    protected EditText text;

    protected View clear;
    protected ListView list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        adapter = new SearchAdapter(activity);
        // Not cancelable, so the user waits for the switch result; onDataChange dismisses it on
        // failure and onDestroyView on teardown.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.switching_dealership));
        dialog.setCancelable(false);
    }

    @Override
    public void onDestroyView() {
        dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        progress = view.findViewById(android.R.id.progress);
        submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        divider = view.findViewById(R.id.divider);
        clear = view.findViewById(R.id.clear);
        clear.setOnClickListener(this);

        text = (EditText)view.findViewById(R.id.text);
        text.setOnEditorActionListener(this);
        text.addTextChangedListener(new DTTextWatcher(clear) {
            @Override
            public void onTextChanged(CharSequence text,
                                      int start,
                                      int before,
                                      int count) {
                super.onTextChanged(text, start, before, count);
                // Submit and its divider show only while the trimmed text has at least three
                // characters, the same minimum onClick checks; "ab " trims to two and hides them.
                if (text.toString().trim().length() < 3) {
                    SearchTabFragment.this.submit.setVisibility(View.GONE);
                    SearchTabFragment.this.divider.setVisibility(View.GONE);
                } else {
                    if (SearchTabFragment.this.submit.getVisibility() != View.VISIBLE) {
                        SearchTabFragment.this.submit.setVisibility(View.VISIBLE);
                        SearchTabFragment.this.divider.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        message = (TextView)view.findViewById(android.R.id.message);
        list = (ListView)view.findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        footer = LayoutInflater.from(getActivity()).inflate(R.layout.search_load_more_footer, list, false);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onEditorAction(TextView view,
                                  int actionId,
                                  KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            onClick(submit);
        }
        // Returning true consumes every editor action, not only the search action.
        return true;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.submit:
                Editable text = this.text.getText();
                if (text.toString().trim().length() >= 3) {
                    // The footer goes in before setAdapter because older platform versions accept
                    // footers only before an adapter is set; the count check stops it being added
                    // twice across searches.
                    if (list.getFooterViewsCount() == 0) {//Hasn't been added
                        list.addFooterView(footer, null, false);
                    }
                    list.setAdapter(adapter);
                    list.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    message.setVisibility(View.GONE);
                    Activity activity = getActivity();
                    // Page numbers start at 1 and onScroll asks for later ones; the input stays
                    // disabled and submit, divider and clear hidden until onDataChange sees this
                    // tab's request code.
                    activity.startService(getSearchIntent(activity, 1));
                    CommonUtil.hideKeyboard(view);
                    this.text.setEnabled(false);
                    submit.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    clear.setVisibility(View.GONE);
                }
                break;
            case R.id.clear:
                this.text.setText(null);
                message.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {

        final int request = bundle.getInt("request");

        if (request == getTargetRequestCode()) {// Search result related

            this.text.setEnabled(true);
            submit.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            clear.setVisibility(View.VISIBLE);

            if (bundle.getBoolean("success")) {

                // The loader reads its term from the copied bundle's "bundle_search_term" entry,
                // and restarting discards any earlier load under this id.
                getLoaderManager().restartLoader(loaderId, new Bundle(bundle), this);
            } else {

                String errMsg = bundle.getString("message");
                // A failure whose message reads "success" in any letter case is shown as the
                // no-results text instead.
                if (errMsg.toLowerCase().equals("success")) {
                    errMsg = getString(R.string.no_results_found);
                }
                message.setText(errMsg);
                // When a follow-up page fails, loading is still true, so rows already listed stay
                // visible above the message.
                if (!loading) {
                    list.setVisibility(View.GONE);
                }
                loading = false;
                progress.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
            }
        } else if (request == DTService.REQ_DEALERSHIP_SWITCH) {// Dealer switch result
            if (!bundle.getBoolean("success")) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public Loader<SearchData> onCreateLoader(int id, Bundle bundle) {
        return new SearchLoader(getActivity(), bundle.getString("bundle_search_term"));
    }

    @Override
    public void onLoadFinished(Loader<SearchData> loader, SearchData data) {

        CommonUtil.show(list);
        CommonUtil.hide(progress);

        // changeCursor closes the cursor it replaces.
        adapter.changeCursor(data.cursor);

        loadMore = data.loadMore;//Do we need to load more pages ?
        // Without more pages the footer is removed; the next submit adds it back.
        if (!loadMore) {//remove the footer
            list.removeFooterView(footer);
        }

        loading = false;
    }

    @Override
    public void onLoaderReset(Loader<SearchData> loader) {
        // NOP
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        dialog.show();

        // The holder set by SearchAdapter carries the dealer id; a failed switch reaches
        // onDataChange, which dismisses the dialog.
        SearchAdapter.ViewHolder holder = (SearchAdapter.ViewHolder)view.getTag();

        Activity activity = getActivity();
        Intent intent = DTService.getServiceIntent(activity, DTService.REQ_DEALERSHIP_SWITCH)
                                    .putExtra("bundle_dealer_id", holder.dealerId);
        activity.startService(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //NOP
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {

        if (loadMore && !loading) {

            final int maxNumberBeforeLoading = 5;
            // Fires once the first visible position is within five rows of the last full screen:
            // with 40 items and 10 visible, index is 30, so a request goes out when
            // firstVisibleItem is 25 or more.
            final int index = totalItemCount - visibleItemCount;

            if (index - maxNumberBeforeLoading <= firstVisibleItem) {
                loading = true;

                Activity activity = getActivity();
                // The next page is the row count divided by the page size, plus one; with 40 rows
                // and a page size of 20 it asks for page 3.
                Intent intent = getSearchIntent(activity, (totalItemCount / DealershipSearchRequest.PAGE_SIZE) + 1);
                activity.startService(intent);
            }
        }
    }

    /**
     * Subclasses extend this intent; the service request code is the target request code set
     * through their getInstance.
     */
    protected Intent getSearchIntent(Context context, int page) {
        return DTService.getServiceIntent(context, getTargetRequestCode())
                .putExtra("bundle_search_term", text.getText().toString())
                .putExtra("bundle_index", page);
    }
}
