/*
 * Drawer list of credit applications, filled by a Loader that reads either local data or remote
 * search results, while DTService fetches new data. The mode field chooses which loader
 * onCreateLoader builds. Refresh, search, cancel, lender filter and load-more actions set mode,
 * then either restart the loader or start the service. onDataChange restarts the loader when the
 * service reports a finished list or search request. onLoadFinished then sets the adapter, footer
 * and button visibility from the CreditData flags. The applied lender filter is held in index, and
 * the dialog's pending choice is held in _index until OK.
 */
package com.pelnevex.ui.main.drawer.credit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.LoadMoreHelper;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.main.drawer.widget.EmptyAdapter;
import com.pelnevex.ui.main.drawer.widget.ListViewTouchHelper;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

public class CreditDrawerFragment extends BaseDrawerFragment implements
		DialogInterface.OnClickListener,
		LoaderManager.LoaderCallbacks<CreditData>,
		AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		DataChangeReceiver.OnDataChangeListener {
	/**
	 * LOCAL and REMOTE are the two values of mode; a new fragment starts in LOCAL because an int
	 * field defaults to 0.
	 */
	private static final int LOCAL = 0;
	private static final int REMOTE = 1;
	/**
	 * Each instance takes its own id in the constructor and uses it for every initLoader and
	 * restartLoader call.
	 */
	private final int loaderId;
	private SwipeRefreshLayout ptr;
	private ListView listView;
	private View footer;
	private Button loadMore;
	private Button clearFilter;
	private TextView text;
	private TextView message;
	private String[] lenders;
	private DTAuthUtil authUtil;
	private LoadMoreHelper helper;
	private CreditAdapter adapter;

	/**
	 * Lender selection pending in the dialog, copied to index only on OK; -1 means none.
	 */
	private int _index = -1;
	/**
	 * Applied lender position in lenders; -1 means no lender filter, so onCreateLoader passes
	 * null.
	 */
	private int index = -1;
	private int mode;

	public CreditDrawerFragment(){
		loaderId = CommonUtil.getLoaderId();
		// Without this call, onCreateOptionsMenu would not run for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter needs a context, so it is built here, before onCreateView and any load can
		// use it.
		adapter = new CreditAdapter(activity);
		authUtil = new DTAuthUtil(activity);
	}

	// *********************************************************************************************
	// Actionbar stuff
	// *********************************************************************************************

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt only while the left drawer is open, and cleared first so other items
		// do not show. The create item appears only with the CreateApplication permission and not
		// on small screens.
		if(((MainActivity)getActivity()).leftOpened) {
			menu.clear();
			if (authUtil.is("CreateApplication") && !DTApplication.IS_SMALL_SCREEN) {
				inflater.inflate(R.menu.drawer_create_application, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.drawer_create_application: {
				MainActivity activity = (MainActivity) getActivity();

				activity.setTitleClosed(getString(R.string.new_request_credit), null);
				replaceContent(activity, CreditRequestFragment.getInstance(null));
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		return result;
	}

	// *********************************************************************************************
	// Lifecycle stuff
	// *********************************************************************************************

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.drawer_credit_fragment, container, false);
		listView = (ListView) view.findViewById(android.R.id.list);
		// The original divider is kept in the tag because the empty state replaces it with a
		// transparent one; it is restored when rows arrive.
		listView.setTag(listView.getDivider()); // for empty adapter
		listView.setOnItemClickListener(this);
		ListViewTouchHelper.set(listView, (ViewGroup) getActivity().findViewById(R.id.drawer_frame));
		ptr = (SwipeRefreshLayout) view.findViewById(android.R.id.widget_frame);
		DTUtil.setColorScheme(ptr);
		ptr.setOnRefreshListener(this);
		// The footer is inflated here but not attached; onLoadFinished adds or removes it as the
		// flags require.
		footer = inflater.inflate(R.layout.load_more_footer_vertical, listView, false);
		// The footer buttons share their ids with the standalone load_more and clear_filter
		// buttons, so onClick handles both copies by id.
		footer.findViewById(R.id.load_more).setOnClickListener(this);
		footer.findViewById(R.id.clear_filter).setOnClickListener(this);
		text = (TextView) view.findViewById(R.id.text);
		view.findViewById(R.id.option).setOnClickListener(this);
		message = (TextView) view.findViewById(android.R.id.message);
		loadMore = (Button) view.findViewById(R.id.load_more);
		clearFilter = (Button) view.findViewById(R.id.clear_filter);
		loadMore.setOnClickListener(this);
		clearFilter.setOnClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The next page number comes from the row count in pages of 20. For example, 45 rows give
		// 45/20 = 2, plus 1, so page 3 is requested. Request 12 asks for the plain list, and
		// request 20 asks for a search with the current term.
		helper = new LoadMoreHelper(listView) {
			@Override
			public void onLoadMore() {
				if (mode == LOCAL) {
					int index = (adapter.getCount() / 20) + 1;
					FragmentActivity activity = getActivity();
					Intent intent = new Intent(activity, DTService.class);
					intent.putExtra("request", 12);
					intent.putExtra("bundle_index", index);
					activity.startService(intent);
				} else if(mode == REMOTE) {
					int index = (adapter.getCount() / 20) + 1;
					FragmentActivity activity = getActivity();
					Intent intent = new Intent(activity, DTService.class);
					intent.putExtra("request", 20);
					intent.putExtra("bundle_search_term", text.getText().toString());
					intent.putExtra("bundle_index", index);
					activity.startService(intent);
				}
			}
		};

		Bundle bundle = getArguments();

		// If the arguments already carry bundle_param, this only shows the spinner and starts no
		// loader. Otherwise it starts in LOCAL mode with bundle_param true, which reaches
		// LocalCreditLoader as its ping flag.
		if (bundle != null &&
				bundle.getBoolean("bundle_param", false)) {
			ptr.setRefreshing(true);
		} else {
			mode = LOCAL;
			bundle = new Bundle();
			bundle.putBoolean("bundle_param", true);
			getLoaderManager().initLoader(loaderId, bundle, this);
		}
	}

	// *********************************************************************************************
	// OnClickListener
	// *********************************************************************************************

	@Override
	public void onClick(View view) {
		// The keyboard is hidden for every click before dispatching by id.
		CommonUtil.hideKeyboard(view);
		switch (view.getId()) {
			case R.id.load_more: {
				// The button hides itself and starts a search request with the current term and no
				// page index.
				view.setVisibility(View.GONE);
				ptr.setRefreshing(true);
				FragmentActivity activity = getActivity();
				Intent intent = new Intent(activity, DTService.class);
				intent.putExtra("request", 20);
				intent.putExtra("bundle_search_term", text.getText().toString());
				activity.startService(intent);
				break;
			}
			case R.id.submit: {
				CharSequence text = this.text.getText();
				// A search runs only with at least two characters; for example, "a" is ignored
				// without feedback.
				if (2 <= text.length()) {
					mode = LOCAL;
					Bundle bundle = BundleBuilder.create("bundle_search_term",
							text.toString());
					getLoaderManager().restartLoader(loaderId, bundle, this);
				}
				break;
			}
			case R.id.cancel: {
				mode = LOCAL;
				text.setText(null);
				// A null bundle gives a local loader with no search term and ping false.
				getLoaderManager().restartLoader(loaderId, null, this);
				break;
			}
			case R.id.clear_filter: {
				view.setVisibility(View.GONE);
				// Both the applied and pending lender choices are reset, but the search term in
				// the text box is kept for the reload.
				index = -1;
				_index = -1;
				mode = LOCAL;
				Bundle bundle = BundleBuilder.create("bundle_search_term",
						text.getText().toString());
				getLoaderManager().restartLoader(loaderId, bundle, this);
				break;
			}
			case R.id.option: {
				showLenderDialog();
				break;
			}
			default: {
				// Any other id goes to the base class.
				super.onClick(view);
			}
		}
	}

	// *********************************************************************************************
	// LoaderCallbacks
	// *********************************************************************************************

	@Override
	public Loader<CreditData> onCreateLoader(int id, Bundle bundle) {
		// The app id shown in the content frame is passed to the adapter so that application stays
		// highlighted after the reload.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
		String appId = null;

		if (fragment instanceof CreditSummaryFragment) {
			appId = ((CreditSummaryFragment) fragment).getAppId();
		} else if (fragment instanceof CreditRequestFragment) {
			appId = ((CreditRequestFragment) fragment).getAppId();
		}
		adapter.setAppId(appId);

		String searchTerm = (bundle != null) ? bundle.getString("bundle_search_term") :
				null;
		// index becomes non-negative only after OK in the lender dialog, and that dialog opens
		// only when lenders is non-empty.
		String lender = (index >= 0) ? lenders[index] : null;
		CreditLoader.AbstractCreditLoader loader;

		switch (mode) {
			case REMOTE: {
				loader = new CreditLoader.RemoteCreditLoader(getActivity(), searchTerm, lender);
				break;
			}
			default: {
				// ping is true only for bundles with bundle_param set; the search, cancel,
				// clear-filter and lender reloads build bundles without it.
				boolean ping = ((bundle != null) && bundle.getBoolean("bundle_param"));
				loader = new CreditLoader.LocalCreditLoader(getActivity(), ping, searchTerm, lender);
				break;
			}
		}
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<CreditData> loader, CreditData data) {
		ptr.setRefreshing(false);
		if (data != null) {
			int count = data.cursor.getCount();
			// In the empty case the footer is removed and the cursor is closed here, because the
			// adapter never receives it; changeCursor(null) releases the adapter's old cursor. The
			// local view with an empty search box shows EmptyAdapter with a transparent divider;
			// any other empty result shows a blank list. The standalone buttons stand in for the
			// footer ones, and the message shows only for empty remote results.
			if (count == 0) {
				listView.removeFooterView(footer);
				if (mode == LOCAL && TextUtils.isEmpty(text.getText())) {
					listView.setAdapter(new EmptyAdapter(getActivity()));
					listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
				} else {
					listView.setAdapter(null);
				}
				CommonUtil.closeCursor(data.cursor);
				adapter.changeCursor(null);
				loadMore.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
				clearFilter.setVisibility(data.clearFilterEnabled ? View.VISIBLE : View.GONE);
				if (mode == REMOTE) {
					message.setVisibility(View.VISIBLE);
				} else {
					message.setVisibility(View.GONE);
				}
			} else {
				message.setVisibility(View.GONE);
				listView.setDivider((Drawable) listView.getTag());
				if (data.progressEnabled || data.loadMoreEnabled || data.clearFilterEnabled) {
					footer.findViewById(R.id.load_more).setVisibility(data.loadMoreEnabled ?
							View.VISIBLE : View.GONE);
					footer.findViewById(R.id.clear_filter).setVisibility(data.clearFilterEnabled ?
							View.VISIBLE : View.GONE);
					footer.findViewById(android.R.id.progress).setVisibility(
							data.progressEnabled ? View.VISIBLE : View.GONE);
					// The footer is attached only once. Setting the adapter again after
					// addFooterView lets the list show the footer around it.
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(footer, null, false);
						listView.setAdapter(adapter);
					}
				} else {
					listView.removeFooterView(footer);
				}
				adapter.changeCursor(data.cursor);
				ListAdapter adapter = CommonUtil.getRawAdapter(listView);
				// Our adapter is set whenever the list holds something else, for example
				// EmptyAdapter or null from an earlier empty load.
				if (adapter == null || !(this.adapter.equals(adapter))) {
					listView.setAdapter(this.adapter);
				}
				loadMore.setVisibility(View.GONE);
				clearFilter.setVisibility(View.GONE);
			}
			ptr.setRefreshing(false);
			ptr.setEnabled(data.ptrEnabled);
			// Loading is marked finished so further load-more triggers are accepted, and
			// data.loadMore says whether more pages remain.
			helper.onFinishLoading();
			helper.setLoadMore(data.loadMore);
			if (data.lenders != null) {
				lenders = data.lenders;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<CreditData> loader) {}

	private void showLenderDialog() {
		if (lenders != null && lenders.length > 0) {
			// The pending choice starts from the current one, so OK without a new pick keeps the
			// filter unchanged.
			_index = index;
			DTDialogBuilder builder = new DTDialogBuilder(getActivity());
			builder.setTitle(R.string.lender_filter_title);
			builder.setSingleChoiceItems(lenders, index, this);
			builder.setPositiveButton(android.R.string.ok, this);
			builder.setNegativeButton(android.R.string.cancel, this);
			builder.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog constants BUTTON_POSITIVE and BUTTON_NEGATIVE are negative, while
		// setSingleChoiceItems reports list positions from 0 up, so the default branch receives
		// only positions.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				// OK applies the pending lender and reloads locally with the current search term;
				// Cancel leaves index untouched.
				index = _index;
				mode = LOCAL;
				Bundle bundle = new Bundle();
				bundle.putString("bundle_search_term", text.getText().toString());
				getLoaderManager().restartLoader(loaderId, bundle, this);
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE: {
				// do nothing
				break;
			}
			default: {
				_index = which;
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CreditAdapter.ViewHolder holder = (CreditAdapter.ViewHolder) view.getTag();
		MainActivity activity = (MainActivity) getActivity();

		// The decision uses the status text that bindView wrote. A row reading "Saved", in any
		// letter case, opens the request editor with its app id.
		if ("Saved".equalsIgnoreCase(holder.secondary.getText().toString())) {
			replaceContent(activity, CreditRequestFragment.getInstance(holder.appId));
		} else {
			// Other rows ask the service for details, highlight the chosen row, and open the
			// summary; notifyDataSetChanged redraws the highlight.
			activity.startService(DTService.getServiceIntent(activity,
					DTService.REQ_CREDIT_DETAIL).putExtra("bundle_app_id",
					holder.appId));
			adapter.setAppId(holder.appId);
			adapter.notifyDataSetChanged();
			replaceContent(activity, CreditSummaryFragment.getInstance(holder.appId, null, null));
		}
		activity.setTitleClosed(getString(R.string.credit_decisions), holder.primary.getText());
	}

	@Override
	public void onDataChange(Bundle bundle) {
		switch (bundle.getInt("request")) {
			// A successful list request reloads locally with bundle_param set. A successful search
			// switches to REMOTE and passes the service's bundle on, so the loader reads
			// bundle_search_term from it. A failure of either shows the error, stops the spinner,
			// re-enables pull-to-refresh and unlocks the load-more helper.
			case DTService.REQ_CREDIT_LIST: {
				if (bundle.getBoolean("success")) {
					mode = LOCAL;
					Bundle _bundle = new Bundle();
					_bundle.putBoolean("bundle_param", true);
					getLoaderManager().restartLoader(loaderId, _bundle, this);
				} else {
					showError(bundle.getString("message"));
					ptr.setRefreshing(false);
					ptr.setEnabled(true);
					helper.onFinishLoading();
				}
				break;
			}
			case DTService.REQ_CREDIT_SEARCH: {
				if (bundle.getBoolean("success")) {
					mode = REMOTE;
					Bundle _bundle = new Bundle(bundle);
					getLoaderManager().restartLoader(loaderId, _bundle, this);
				} else {
					showError(bundle.getString("message"));
					ptr.setRefreshing(false);
					ptr.setEnabled(true);
					helper.onFinishLoading();
				}
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		if (mode == LOCAL) {
			FragmentActivity activity = getActivity();
			Intent intent = new Intent(activity, DTService.class)
				.putExtra("request", 12);
			activity.startService(intent);
		} else if (mode == REMOTE) {
			FragmentActivity activity = getActivity();
			Intent intent = new Intent(activity, DTService.class)
				.putExtra("request", 20)
				.putExtra("bundle_search_term", text.getText().toString());
			activity.startService(intent);
		}
		// Pull-to-refresh stays disabled until onLoadFinished applies data.ptrEnabled or a failed
		// request re-enables it in onDataChange.
		ptr.setEnabled(false);
	}

	private void showError(String message) {
		// The message goes into the empty view when the list currently uses EmptyAdapter. With any
		// other adapter, or none, the cast or call throws, and the message appears as a toast
		// instead.
		try {
			((EmptyAdapter) listView.getAdapter()).setText(message);
		} catch (Exception e) {
			new PopupToast(getActivity()).show(message, R.string.dismiss,
					R.drawable.ic_toast_dismiss);
		}
	}
}
