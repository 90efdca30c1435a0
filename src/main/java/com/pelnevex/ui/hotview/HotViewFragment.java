/*
 * Shows up to three horizontal lists (bureau reports, credit decisions and contract statuses) in
 * three fixed slots of one layout. The sections come from the current dealer's product codes and
 * fill the slots in that order. A combined loader first reads all three cached lists. After that,
 * a DTService broadcast for one list either restarts that section's own loader or shows its error
 * message. Refresh, load-more and taps on an empty view call loadList, which asks DTService for a
 * page of data; item taps request the record's details and open its detail screen.
 */
package com.pelnevex.ui.hotview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.hotview.submit.bureau.BureauRequestFragment;
import com.pelnevex.ui.hotview.widget.DTCursorAdapter;
import com.pelnevex.ui.hotview.widget.DTHZView;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotViewFragment extends BaseFragment implements DataChangeReceiver.OnDataChangeListener,
        AdapterView.OnItemClickListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<HotViewData[]>, DTHZView.OnRefreshListener {

    /**
     * Positions within each row of ids: there is one row per slot, with the same seven kinds of
     * view in each.
     */
    private final int IDX_ADD = 0;
    private final int IDX_LIST = 1;
    private final int IDX_EMPTY = 2;
    private final int IDX_COUNT = 3;
    private final int IDX_PROGRESS = 4;
    private final int IDX_MESSAGE = 5;
    private final int IDX_HEADER = 6;

    private final int[] first = new int[]{R.id.first_add, R.id.first_list, R.id.first_empty, R.id.first_count, R.id.first_progress, R.id.first_message, R.id.first_header};
    private final int[] second = new int[]{R.id.second_add, R.id.second_list, R.id.second_empty, R.id.second_count, R.id.second_progress, R.id.second_message, R.id.second_header};
    private final int[] third = new int[]{R.id.third_add, R.id.third_list, R.id.third_empty, R.id.third_count, R.id.third_progress, R.id.third_message, R.id.third_header};
    /**
     * Rows are handed to sections in order, so the first enabled section gets the first_* views,
     * whichever section it is.
     */
    private final int[][] ids = new int[][]{first, second, third};

    /**
     * onCreateLoader tells the combined loader and the three per-section loaders apart by these
     * ids, so the four values must differ.
     */
    private final int loaderId = CommonUtil.getLoaderId();
    private final int bureauLoaderId = CommonUtil.getLoaderId();
    private final int creditLoaderId = CommonUtil.getLoaderId();
    private final int contractLoaderId = CommonUtil.getLoaderId();

    /**
     * Each holder is non-null only when the dealer has the matching product; a null holder means
     * the section is not shown.
     */
    private Holder bureau;

    private Holder credit;

    private Holder contract;

    private static enum Type {
        BUREAU, CREDIT, CONTRACT
    }

    /**
     * Holds the views and adapter of one section, filled in onCreateView from the slot the section
     * was given.
     */
    public static class Holder {
        public TextView empty;
        public TextView count;
        public DTHZView list;
        public DTCursorAdapter adapter;
        public ProgressBar progress;
        public TextView message;
    }

    public HotViewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Product codes 1, 3 and 4 create the bureau, credit and contract holders; other codes are
        // ignored. If reading the dealer throws, the exception is swallowed and any holders
        // created before it stay, so a dealer without readable products gets no sections.
        try {
            JSONObject dealer = new DTAuthUtil(activity).getCurrentDealer();
            JSONArray products = dealer.getJSONArray("Product");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                int code = product.optInt("ProductCode");
                switch (code) {
                    case 1:
                        bureau = new Holder();
                        break;
                    case 3:
                        credit = new Holder();
                        break;
                    case 4:
                        contract = new Holder();
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // index is the next free slot and advances only when a section is placed, so sections pack
        // to the front. For example, with only credit and contract enabled, credit takes the first
        // slot, contract the second, and the third slot is hidden.
        int index = 0;
        Activity activity = getActivity();
        DTAuthUtil authUtil = new DTAuthUtil(activity);
        View view = inflater.inflate(R.layout.hotview_fragment, container, false);
        if (bureau != null) {
            // Without this permission the add button is made INVISIBLE, which keeps its space in
            // the layout but hides it; it then gets no click listener.
            if (authUtil.is("RequestCreateBureau")) {
                View add = view.findViewById(ids[index][IDX_ADD]);
                add.setOnClickListener(this);
                // onClick reads this tag to choose which request screen to open.
                add.setTag(Type.BUREAU);
            } else {
                view.findViewById(ids[index][IDX_ADD]).setVisibility(View.INVISIBLE);
            }
            TextView header = (TextView) view.findViewById(ids[index][IDX_HEADER]);
            header.setText(R.string.bureaus);
            bureau.empty = (TextView) view.findViewById(ids[index][IDX_EMPTY]);
            bureau.count = (TextView) view.findViewById(ids[index][IDX_COUNT]);
            bureau.list = (DTHZView) view.findViewById(ids[index][IDX_LIST]);
            bureau.progress = (ProgressBar) view.findViewById(ids[index][IDX_PROGRESS]);
            bureau.message = (TextView) view.findViewById(ids[index][IDX_MESSAGE]);
            bureau.list.setItemMargin(10);
            bureau.adapter = new BureauAdapter(activity);
            bureau.list.setAdapter(bureau.adapter);
            bureau.list.setOnItemClickListener(this);
            // All lists share onItemClick, onRefresh and onLoadMore, which use this Type tag to
            // tell which section raised the event.
            bureau.list.setTag(Type.BUREAU);
            bureau.list.setListener(this);
            bureau.empty.setOnClickListener(this);
            bureau.empty.setTag(Type.BUREAU);
            index++;
        }
        if (credit != null) {
            if (authUtil.is("CreateApplication")) {
                View add = view.findViewById(ids[index][IDX_ADD]);
                add.setOnClickListener(this);
                add.setTag(Type.CREDIT);
            } else {
                view.findViewById(ids[index][IDX_ADD]).setVisibility(View.INVISIBLE);
            }
            TextView header = (TextView) view.findViewById(ids[index][IDX_HEADER]);
            header.setText(R.string.credit_decisions);
            credit.empty = (TextView) view.findViewById(ids[index][IDX_EMPTY]);
            credit.count = (TextView) view.findViewById(ids[index][IDX_COUNT]);
            credit.list = (DTHZView) view.findViewById(ids[index][IDX_LIST]);
            credit.progress = (ProgressBar) view.findViewById(ids[index][IDX_PROGRESS]);
            credit.message = (TextView) view.findViewById(ids[index][IDX_MESSAGE]);
            credit.list.setItemMargin(10);
            credit.adapter = new CreditDecisionAdapter(activity);
            credit.list.setAdapter(credit.adapter);
            credit.list.setOnItemClickListener(this);
            credit.list.setTag(Type.CREDIT);
            credit.list.setListener(this);
            credit.empty.setOnClickListener(this);
            credit.empty.setTag(Type.CREDIT);
            index++;
        }
        if (contract != null) {
            // Contracts never get an add button, so no listener or tag is set on it, and onClick's
            // add branch has no CONTRACT case.
            view.findViewById(ids[index][IDX_ADD]).setVisibility(View.INVISIBLE);
            TextView header = (TextView) view.findViewById(ids[index][IDX_HEADER]);
            header.setText(R.string.contract_status);
            contract.empty = (TextView) view.findViewById(ids[index][IDX_EMPTY]);
            contract.count = (TextView) view.findViewById(ids[index][IDX_COUNT]);
            contract.list = (DTHZView) view.findViewById(ids[index][IDX_LIST]);
            contract.progress = (ProgressBar) view.findViewById(ids[index][IDX_PROGRESS]);
            contract.message = (TextView) view.findViewById(ids[index][IDX_MESSAGE]);
            contract.list.setItemMargin(10);
            contract.adapter = new ContractStatusAdapter(activity);
            contract.list.setAdapter(contract.adapter);
            contract.list.setOnItemClickListener(this);
            contract.list.setTag(Type.CONTRACT);
            contract.list.setListener(this);
            contract.empty.setOnClickListener(this);
            contract.empty.setTag(Type.CONTRACT);
            index++;
        }
        // Hides all seven views of every unused slot, from index up to the third slot.
        for (int i = index; i < 3; i++) {
            for (int j = 0; j < ids[i].length; j++) {
                view.findViewById(ids[i][j]).setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The combined loader queries all three tables, even for sections that are not shown;
        // handleCursor closes those cursors.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onDataChange(Bundle data) {
        // Each request code maps to one section. On success only that section's loader is
        // restarted, so the other lists keep their cursors.
        switch (data.getInt("request")) {
            case DTService.REQ_BUREAU_LIST:
                if (data.getBoolean("success")) {
                    getLoaderManager().restartLoader(bureauLoaderId, null, this);
                } else {
                    handleError(bureau, data.getString("message"));
                }
                break;
            case DTService.REQ_CREDIT_LIST:
                if (data.getBoolean("success")) {
                    getLoaderManager().restartLoader(creditLoaderId, null, this);
                } else {
                    handleError(credit, data.getString("message"));
                }
                break;
            case DTService.REQ_CONTRACT_LIST:
                if (data.getBoolean("success")) {
                    getLoaderManager().restartLoader(contractLoaderId, null, this);
                } else {
                    handleError(contract, data.getString("message"));
                }
                break;
        }
    }

    /**
     * Replaces the section's content with the error text, stops the list's loading indicator and
     * turns off further load-more requests.
     */
    private void handleError(Holder holder, String message) {
        CommonUtil.hide(holder.list);
        CommonUtil.hide(holder.progress);
        CommonUtil.hide(holder.empty);
        holder.message.setText(message);
        CommonUtil.show(holder.message);
        holder.list.onFinishLoading();
        holder.list.setLoadMore(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent list carries the section's Type tag, and the item view's tag is the
        // ViewHolder from that adapter's newView, so the cast must match the section's adapter.
        switch ((Type) parent.getTag()) {
            case BUREAU:
                BureauAdapter.ViewHolder bureauHolder = (BureauAdapter.ViewHolder) view.getTag();
                FragmentActivity bureauActivity = getActivity();
                // Asks DTService to fetch this application's details; the detail screen opened
                // below is given the same app id.
                Intent bureauIntent = DTService.getServiceIntent(bureauActivity, DTService.REQ_BUREAU_DETAIL);
                bureauIntent.putExtra("bundle_app_id", bureauHolder.appId);
                bureauActivity.startService(bureauIntent);
                Bundle bureauBundle = new Bundle();
                bureauBundle.putString("bundle_title", getString(R.string.bureau_details));
                // The subtitle is the name currently shown in the tapped row.
                bureauBundle.putString("bundle_sub_title", bureauHolder.name.getText().toString());
                bureauBundle.putString("bundle_app_id", bureauHolder.appId);
                LaunchUtil.startActivity(getActivity(), BureauDetailFragment.class, bureauBundle);
                break;
            case CREDIT:
                CreditDecisionAdapter.ViewHolder decisionHolder = (CreditDecisionAdapter.ViewHolder) view.getTag();
                FragmentActivity decisionActivity = getActivity();
                Intent decisionIntent = DTService.getServiceIntent(decisionActivity, DTService.REQ_CREDIT_DETAIL);
                decisionIntent.putExtra("bundle_app_id", decisionHolder.appId);
                decisionActivity.startService(decisionIntent);
                Bundle decisionBundle = new Bundle();
                decisionBundle.putString("bundle_title", getString(R.string.decision_summary));
                decisionBundle.putString("bundle_sub_title", decisionHolder.name.getText().toString());
                decisionBundle.putString("bundle_app_id", decisionHolder.appId);
                LaunchUtil.startActivity(getActivity(), CreditSummaryFragment.class, decisionBundle);
                break;
            case CONTRACT:
                ContractStatusAdapter.ViewHolder contractHolder = (ContractStatusAdapter.ViewHolder) view.getTag();
                FragmentActivity contractActivity = getActivity();
                Intent contractIntent = DTService.getServiceIntent(contractActivity, DTService.REQ_CONTRACT_DETAIL);
                contractIntent.putExtra("bundle_app_id", contractHolder.appId);
                contractActivity.startService(contractIntent);
                Bundle contractBundle = new Bundle();
                contractBundle.putString("bundle_title", getString(R.string.contract_details));
                contractBundle.putString("bundle_sub_title", contractHolder.name.getText().toString());
                contractBundle.putString("bundle_app_id", contractHolder.appId);
                // Contracts also pass the displayed name as bundle_param.
                contractBundle.putString("bundle_param", contractHolder.name.getText().toString());
                LaunchUtil.startActivity(getActivity(), ContractDetailFragment.class, contractBundle);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Add buttons and empty views from all three slots share this handler; the view's Type
        // tag, not the slot id, selects the section.
        switch (view.getId()) {
            case R.id.first_add:
            case R.id.second_add:
            case R.id.third_add:
                Bundle bundle = new Bundle();
                switch ((Type) view.getTag()) {
                    case BUREAU:
                        bundle.putString("bundle_title", getString(R.string.new_request_bureau));
                        LaunchUtil.startActivity(getActivity(), BureauRequestFragment.class, bundle);
                        break;
                    case CREDIT:
                        bundle.putString("bundle_title", getString(R.string.new_request_credit));
                        LaunchUtil.startActivity(getActivity(), CreditRequestFragment.class, bundle);
                        break;
                }
                break;
            case R.id.first_empty:
            case R.id.second_empty:
            case R.id.third_empty:
                // Tapping an empty section reloads it from the first page, as a refresh does.
                switch ((Type) view.getTag()) {
                    case BUREAU:
                        loadList(bureau, Integer.MAX_VALUE, 11);
                        break;
                    case CREDIT:
                        loadList(credit, Integer.MAX_VALUE, 12);
                        break;
                    case CONTRACT:
                        loadList(contract, Integer.MAX_VALUE, 13);
                        break;
                }
                break;
        }
    }

    @Override
    public void onRefresh(DTHZView view) {
        // A refresh passes Integer.MAX_VALUE as the page size, so loadList computes page 1 for any
        // item count and restarts the list from the top.
        switch ((Type) view.getTag()) {
            case BUREAU:
                loadList(bureau, Integer.MAX_VALUE, 11);
                break;
            case CREDIT:
                loadList(credit, Integer.MAX_VALUE, 12);
                break;
            case CONTRACT:
                loadList(contract, Integer.MAX_VALUE, 13);
                break;
        }
    }

    @Override
    public void onLoadMore(DTHZView view) {
        // Pages hold 20 items. With 40 items loaded, loadList computes 40 / 20 = 2 and requests
        // page 3; with 45 items it still requests page 3, because integer division drops the
        // partial page.
        switch ((Type) view.getTag()) {
            case BUREAU:
                loadList(bureau, 20, 11);
                break;
            case CREDIT:
                loadList(credit, 20, 12);
                break;
            case CONTRACT:
                loadList(contract, 20, 13);
                break;
        }
    }

    /**
     * Computes the next page number from the adapter's item count and pageSize, adjusts the
     * section's views, and starts DTService with the section's request code and that page. This
     * only starts the request; the fragment handles the outcome in onDataChange by request code.
     */
    private void loadList(Holder holder, int pageSize, int req) {
        int current = holder.adapter.getCount() / pageSize;
        int page = current + 1;
        // For later pages the current items stay visible. For page 1 the count is cleared and the
        // progress bar replaces the list. A load-more with fewer than 20 items also lands here as
        // page 1, since the quotient is 0.
        if (1 < page) {
            CommonUtil.show(holder.list);
            CommonUtil.hide(holder.empty);
            CommonUtil.hide(holder.progress);
            CommonUtil.hide(holder.message);
        } else {
            holder.count.setText(null);
            CommonUtil.hide(holder.list);
            CommonUtil.hide(holder.empty);
            CommonUtil.show(holder.progress);
            CommonUtil.hide(holder.message);
        }
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, DTService.class);
        intent.putExtra("request", req);
        intent.putExtra("bundle_index", page);
        activity.startService(intent);
    }

    @Override
    public Loader<HotViewData[]> onCreateLoader(int id, Bundle args) {
        Loader<HotViewData[]> loader;
        if (id == loaderId) {
            loader = new HotViewLoader(getActivity(), true, true, true);
        } else if (id == bureauLoaderId) {
            loader = new HotViewLoader(getActivity(), true, false, false);
        } else if (id == creditLoaderId) {
            loader = new HotViewLoader(getActivity(), false, true, false);
        } else if (id == contractLoaderId) {
            loader = new HotViewLoader(getActivity(), false, false, true);
        } else {
            loader = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<HotViewData[]> loader, HotViewData[] data) {
        handleCursor(bureau, data[0]);
        handleCursor(credit, data[1]);
        handleCursor(contract, data[2]);
    }

    /**
     * There are three cases. With no holder the section is not shown, so the cursor is closed.
     * With no cursor this loader did not query that section, so the section is left as it is.
     * Otherwise the count is shown and either the list or the empty view is displayed.
     */
    private void handleCursor(Holder holder, HotViewData data) {
        if (holder == null) {
            CommonUtil.closeCursor(data.cursor);
        } else if (data.cursor != null) {
            holder.list.setLoadMore(data.loadMore);
            holder.list.onFinishLoading();
            int count = data.cursor.getCount();
            holder.count.setText(String.valueOf(count));
            if (0 < count) {
                // The adapter takes over the cursor together with the load-more flag; the cursor
                // is not closed here.
                holder.adapter.changeCursor(data.cursor, data.loadMore);
                CommonUtil.show(holder.list);
                CommonUtil.hide(holder.empty);
                CommonUtil.hide(holder.progress);
            } else {
                CommonUtil.hide(holder.list);
                CommonUtil.show(holder.empty);
                CommonUtil.hide(holder.progress);
                // With no rows, the adapter is detached from any earlier cursor and the empty
                // cursor is closed through its HotViewData.
                holder.adapter.changeCursor(null);
                CommonUtil.close(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HotViewData[]> loader) {

    }
}
