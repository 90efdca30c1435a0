/*
 * Runs a drawer list of bureau records that switches between a local cache mode and a remote
 * search mode, held in mode. User actions either start DTService requests or restart the single
 * loader: pull to refresh, scrolling near the end, and the load-more, submit and cancel buttons.
 * Service results come back through onDataChange, which sets mode and restarts the loader, so
 * onCreateLoader builds the matching local or remote BureauLoader. onLoadFinished turns the
 * BureauData flags into the empty view, header buttons, footer, pull-to-refresh state and paging
 * state. Tapping a row requests its details, shades it and puts a detail fragment in the content
 * pane.
 */
package com.pelnevex.ui.main.drawer.bureau;

import android.app.Activity;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.bureau.request.NewRequest;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.LoadMoreHelper;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.main.drawer.widget.EmptyAdapter;
import com.pelnevex.ui.main.drawer.widget.ListViewTouchHelper;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

public class BureauDrawerFragment extends BaseDrawerFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<BureauData>,
		SwipeRefreshLayout.OnRefreshListener, DataChangeReceiver.OnDataChangeListener {

	private SwipeRefreshLayout widget;

	private ListView listView;
	private BureauAdapter adapter;
	private TextView text;
	private TextView message;
	private View loadMore;
	private View clearFilter;
	/**
	 * Holds either LOCAL or REMOTE; it decides which loader is built and which service request
	 * paging and refresh send.
	 */
	private int mode;
	private LoadMoreHelper helper;
	private final int loaderId = CommonUtil.getLoaderId();
	private static final int LOCAL = 0;
	private static final int REMOTE = 1;

	private View footer;
	private DTAuthUtil authUtil;

	public BureauDrawerFragment() {
		// Lets this fragment add its create item to the options menu.
		super.setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		adapter = new BureauAdapter(activity);
		authUtil = new DTAuthUtil(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu changes only while the left drawer is open. It is cleared first, so the create
		// item is the only item shown, and only with the CanPullCreditBureau right or the debug
		// flag.
		if (((MainActivity) getActivity()).leftOpened) {
			menu.clear();
			if (authUtil.is("CanPullCreditBureau") || DTAuthUtil.Debug.FORCE_CREDIT_BUREAU.is(authUtil)) {
				inflater.inflate(R.menu.drawer_create_bureau, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.drawer_create_bureau:
			// Small screens open NewRequest as a full activity with a title; otherwise the menu
			// item is passed to PopupActivity.
			if (DTApplication.IS_SMALL_SCREEN) {
				Bundle data = BundleBuilder.create("bundle_title",
						getString(R.string.new_request_bureau));
				LaunchUtil.startActivity(getActivity(), NewRequest.class, data);
			} else {
				PopupActivity.startActivity(
						(MainActivity) getActivity(),
						item, NewRequest.class);
			}
			break;
		}
		// Other items (the report's refresh) go on to the fragments that offer them.
		return item.getItemId() == R.id.drawer_create_bureau;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_bureau_fragment,
				container, false);

		// List
		listView = (ListView) view.findViewById(android.R.id.list);
		// The list's own divider is kept in its tag because the empty state swaps in a transparent
		// one; onLoadFinished restores it from here.
		listView.setTag(listView.getDivider());
		listView.setOnItemClickListener(this);
		ListViewTouchHelper.set(
				listView,
				(ViewGroup) getActivity().findViewById(
						R.id.drawer_frame));

		// Pull to refresh widget
		widget = (SwipeRefreshLayout) view.findViewById(android.R.id.widget_frame);
		DTUtil.setColorScheme(widget);
		widget.setOnRefreshListener(this);

		// The footer's load_more and clear_filter buttons share ids with the header ones, so
		// onClick handles both the same way.
		footer = inflater.inflate(R.layout.load_more_footer_vertical, listView, false);
		footer.findViewById(R.id.load_more).setOnClickListener(this);
		footer.findViewById(R.id.clear_filter).setOnClickListener(this);

		// Header
		text = (TextView) view.findViewById(R.id.text);

		message = (TextView) view.findViewById(android.R.id.message);
		loadMore = view.findViewById(R.id.load_more);
		clearFilter = view.findViewById(R.id.clear_filter);
		loadMore.setOnClickListener(this);
		clearFilter.setOnClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		helper = new LoadMoreHelper(listView) {
			@Override
			public void onLoadMore() {
				// Local paging asks the service for the next page of the cached list; remote
				// paging repeats the current search text with the page index.
				if (mode == LOCAL) {
					// Page numbers start at 1 and assume 20 rows per page: 40 loaded rows gives 3,
					// and 45 also gives 3 because the division truncates.
					int index = (adapter.getCount() / 20 + 1);
					FragmentActivity context = getActivity();
					Intent intent = DTService.getServiceIntent(context, DTService.REQ_BUREAU_LIST)
				            .putExtra("bundle_index", index);
					context.startService(intent);

				} else if (mode == REMOTE) {
					int index = (adapter.getCount() / 20 + 1);
					FragmentActivity context = getActivity();
					Intent intent = DTService.getServiceIntent(context, DTService.REQ_BUREAU_SEARCH)
							.putExtra("bundle_search_term", text.getText().toString())
							.putExtra("bundle_index", index);
					context.startService(intent);
				}
			}
		};

		// The fragment starts in local mode, and the empty bundle makes the first load run with no
		// search term.
		mode = LOCAL;

		Bundle bundle = new Bundle();
		getLoaderManager().initLoader(loaderId, bundle, this);
	}

	@Override
	public void onClick(View view) {
		CommonUtil.hideKeyboard(view);
		switch (view.getId()) {

		case R.id.load_more:
			// loading remote request
			view.setVisibility(View.GONE);
			// The clicked button is hidden and the spinner shown while a remote search for the
			// current text runs without a page index. Its result arrives through onDataChange,
			// which switches to REMOTE.
			widget.setRefreshing(true);
			FragmentActivity mContext = getActivity();
			Intent intent = DTService.getServiceIntent(mContext, DTService.REQ_BUREAU_SEARCH)
					.putExtra("bundle_search_term", text.getText().toString());
			mContext.startService(intent);
			break;

		case R.id.submit:
			// load request cache
			CharSequence text = this.text.getText();
			// Terms shorter than two characters are ignored: "a" does nothing, while "ab" reloads
			// the cache filtered by it.
			if (2 <= text.length()) {
				mode = LOCAL;
				Bundle data = BundleBuilder.create("bundle_search_term", text.toString());
				getLoaderManager().restartLoader(loaderId, data, this);
			}
			break;

		case R.id.cancel:
			// clear search
			mode = LOCAL;
			this.text.setText(null);
			// A null bundle gives the loader no term, so the unfiltered cache is shown.
			getLoaderManager().restartLoader(loaderId, null, this);
			break;

		default:
			super.onClick(view);
		}
	}

	@Override
	public Loader<BureauData> onCreateLoader(int code, Bundle data) {
		// highlight the selected item

		Fragment detail = getFragmentManager().findFragmentById(R.id.content_frame);
		String appId = null;
		if (detail instanceof BureauDetailFragment) {
			appId = ((BureauDetailFragment) detail).getAppId();
		}
		adapter.setAppId(appId);

		// load request

		String term = data == null ? null : data.getString("bundle_search_term");

		BureauLoader.AbstractBureauLoader loader;
		// Any mode other than REMOTE builds the local loader. After onDataChange the bundle is a
		// copy of the service result, so term is whatever search term that result carried.
		switch (mode) {
		case REMOTE:
			loader = new BureauLoader.RemoteBureauLoader(getActivity(), term);
			break;

		default:
			loader = new BureauLoader.LocalBureauLoader(getActivity(), term);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<BureauData> loader, BureauData data) {
		widget.setRefreshing(false);

		// A null result leaves the list and the helper as they were.
		if (data == null) {
			return;
		}

		int count = data.cursor.getCount();

		// With no rows, the footer is dropped, and the cursor is closed here because the adapter
		// gets null. The placeholder adapter appears only for an unfiltered local list; a search
		// with no hits gets no adapter, and in remote mode the message view is shown too.
		if (count == 0) {

			listView.removeFooterView(footer);
			// set the empty view
			if (mode == LOCAL && TextUtils.isEmpty(text.getText())) {
				listView.setAdapter(new EmptyAdapter(getActivity()));
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
			}
			else {
				listView.setAdapter(null);
			}

			CommonUtil.closeCursor(data.cursor);
			adapter.changeCursor(null);

			// show search actions, if available
			loadMore.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
			// The header copies of load-more and clear-filter stand in for the footer ones, since
			// the footer has just been removed.
			clearFilter.setVisibility(data.clearFilterEnabled ? View.VISIBLE : View.GONE);

			if (mode == REMOTE) {
				message.setVisibility(View.VISIBLE);
			} else {
				message.setVisibility(View.GONE);
			}
		}

		else {
			message.setVisibility(View.GONE);
			// Restores the divider saved in the tag in onCreateView.
			listView.setDivider((Drawable) listView.getTag());

			// The footer is shown only when at least one of its three controls is needed, and each
			// control follows its own flag.
			if (data.progressEnabled || data.loadMoreEnabled || data.clearFilterEnabled) {

				footer.findViewById(R.id.load_more)
					.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
				footer.findViewById(R.id.clear_filter)
					.setVisibility(data.clearFilterEnabled ? View.VISIBLE : View.GONE);
				footer.findViewById(android.R.id.progress)
					.setVisibility(data.progressEnabled ? View.VISIBLE : View.GONE);

				// The footer is added only once. The adapter is then set again so the list wraps
				// it together with the footer.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footer);
					listView.setAdapter(adapter);
				}
			}
			else {
				listView.removeFooterView(footer);
			}

			// changeCursor closes the previous cursor.
			adapter.changeCursor(data.cursor);

			ListAdapter ad = CommonUtil.getRawAdapter(listView);
			// The adapter is set again when the list shows the placeholder, nothing, or anything
			// other than this adapter, as returned by CommonUtil.getRawAdapter.
			if (ad == null || ! adapter.equals(ad)) {
				listView.setAdapter(adapter);
			}


			// The header buttons are hidden whenever rows exist, since the footer holds their
			// copies.
			loadMore.setVisibility(View.GONE);
			clearFilter.setVisibility(View.GONE);
		}

		widget.setRefreshing(false);
		// Pull-to-refresh follows the result. The helper is reset, so scrolling can ask for the
		// next page only when loadMore allows it.
		widget.setEnabled(data.ptrEnabled);
		helper.onFinishLoading();
		helper.setLoadMore(data.loadMore);
	}

	@Override
	public void onLoaderReset(Loader<BureauData> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows without a ViewHolder tag, such as the footer or placeholder rows, are ignored.
		if (!(view.getTag() instanceof BureauAdapter.ViewHolder)) {
			return;
		}
		BureauAdapter.ViewHolder holder = (BureauAdapter.ViewHolder) view.getTag();
		MainActivity context = (MainActivity) getActivity();
		// The service fetches this record's details while the detail fragment is shown straight
		// away.
		Intent intent = DTService.getServiceIntent(context, DTService.REQ_BUREAU_DETAIL)
				.putExtra("bundle_app_id", holder.appId);
		context.startService(intent);

		// highlight the selected item
		adapter.setAppId(holder.appId);
		// Rebinding the visible rows moves the shading to the tapped one.
		adapter.notifyDataSetChanged();

		// show details
		replaceContent(context, BureauDetailFragment.getInstance(holder.appId));

		// update action bar title
		TextView textView = holder.primary;
		context.setTitleClosed(
				getString(R.string.bureaus),
				textView.getText()
				);
	}

	@Override
	public void onDataChange(Bundle bundle) {
		// On success, mode follows the request type and the loader restarts with a copy of the
		// result bundle. On failure, the error is shown and refresh and paging are re-enabled so
		// the user can try again.
		switch (bundle.getInt("request")) {
		case DTService.REQ_BUREAU_LIST:
			if (bundle.getBoolean("success")) {
				mode = LOCAL;
				getLoaderManager().restartLoader(loaderId,
						new Bundle(bundle), this);
			}
			else {
				showError(bundle.getString("message"));
				widget.setRefreshing(false);
				widget.setEnabled(true);
				helper.onFinishLoading();
			}
			break;

		case DTService.REQ_BUREAU_SEARCH:
			if (bundle.getBoolean("success")) {
				mode = REMOTE;
				getLoaderManager().restartLoader(loaderId,
						new Bundle(bundle), this);
			}
			else {
				showError(bundle.getString("message"));
				widget.setRefreshing(false);
				widget.setEnabled(true);
				helper.onFinishLoading();
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		if (mode == LOCAL) {
			FragmentActivity context = getActivity();
			context.startService(DTService.getServiceIntent(context, DTService.REQ_BUREAU_LIST));
		}
		else if (mode == REMOTE) {
			FragmentActivity context = getActivity();
			Intent intent = DTService.getServiceIntent(context, DTService.REQ_BUREAU_SEARCH)
					.putExtra("bundle_search_term", text.getText().toString());
			context.startService(intent);
		}
		// Pull-to-refresh stays disabled until onLoadFinished applies ptrEnabled or a failed
		// request re-enables it in onDataChange.
		widget.setEnabled(false);
	}

	private void showError(String message) {
		try {
			// If the list shows the EmptyAdapter, the error replaces its text. When the adapter is
			// another type or null, the cast or the call throws and the message goes to a toast
			// instead.
			EmptyAdapter adapter = (EmptyAdapter) listView.getAdapter();
			adapter.setText(message);
		} catch (Exception e) {
			new PopupToast(getActivity()).show(message,
					R.string.dismiss,
					R.drawable.ic_toast_dismiss);
		}
	}
}
