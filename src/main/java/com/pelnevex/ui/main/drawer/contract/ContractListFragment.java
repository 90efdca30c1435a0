/*
 * Shows one page of contracts, picked by the "status" and "index" arguments, in a drawer list with
 * pull-to-refresh and paging. Pull-to-refresh, the load-more buttons and LoadMoreHelper ask
 * DTService for data. onDataChange then sets mode and reruns initLoader. Its async task hands a
 * ContractData to onLoadFinished, which swaps adapters, shows or hides the footer and buttons, and
 * sends price or lenders to the parent ContractDrawerFragment. The fields mode, query and lender
 * are shared by all these paths and decide which task and which service request run.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.LoadMoreHelper;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.main.drawer.widget.EmptyAdapter;
import com.pelnevex.ui.main.drawer.widget.ListViewTouchHelper;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;

public class ContractListFragment extends BaseFragment implements 
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, 
		ContractDrawerFragment.OnQueryListener, View.OnClickListener, DataChangeReceiver.OnDataChangeListener
{
	/**
	 * LOCAL pairs LocalContractAsyncTask with service request 13; REMOTE pairs
	 * RemoteContractAsyncTask with request 21, which carries the search term.
	 */
	private static final int LOCAL = 0;
	private static final int REMOTE = 1;
	private ContractAdapter adapter;
	private LoadMoreHelper helper;
	private SwipeRefreshLayout widget;
	private ListView listView;
	/**
	 * The footer is inflated on its own and added to or removed from the list as needed. loadMore
	 * and clearFilter below are the copies inside the layout, shown only when the list has no
	 * rows.
	 */
	private View footer;
	private Button loadMore;
	private Button clearFilter;
	private String query;
	private String lender;
	
	private int mode;
	
	/**
	 * Copies the target's arguments so that each page gets its own "status" and "index" without
	 * writing into the target's bundle.
	 */
	protected static ContractListFragment getInstance(BaseFragment target, int index, String status)
	{
		ContractListFragment fragment = new ContractListFragment();
		Bundle bundle = target.getArguments();
		if (bundle==null)
		{
			bundle = new Bundle();
		}
		else
		{
			bundle = new Bundle(bundle);
		}
		bundle.putString("status", status);
		bundle.putInt("index", index);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// Created on attach, before any view exists, so initLoader and onDestroyView always find
		// an adapter.
		adapter = new ContractAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.drawer_contract_list_fragment, container, false);
		listView = (ListView)view.findViewById(android.R.id.list);
		// keep the original divider so it can be restored after showing the empty view
		listView.setTag(listView.getDivider());
		listView.setOnItemClickListener(this);
		ListViewTouchHelper.set(listView, (ViewGroup)getActivity().findViewById(R.id.drawer_frame));
		widget = (SwipeRefreshLayout)view.findViewById(android.R.id.widget_frame);
		DTUtil.setColorScheme(widget);
		widget.setOnRefreshListener(this);
		footer = inflater.inflate(R.layout.load_more_footer_vertical, listView, false);
		footer.findViewById(R.id.load_more).setOnClickListener(this);
		footer.findViewById(R.id.clear_filter).setOnClickListener(this);
		loadMore = (Button)view.findViewById(R.id.load_more);
		clearFilter = (Button)view.findViewById(R.id.clear_filter);
		loadMore.setOnClickListener(this);
		clearFilter.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.load_more:
				// Hides whichever copy was clicked. Unlike onLoadMore, this search request puts no
				// bundle_index.
				view.setVisibility(View.GONE);
				CommonUtil.hideKeyboard(view);				
				widget.setRefreshing(true);
				Activity activity = getActivity();
				Intent intent = new Intent(activity, DTService.class);
				intent.putExtra("request", 21);
				intent.putExtra("bundle_search_term", query);
				activity.startService(intent);
				break;
			case R.id.clear_filter:
				view.setVisibility(View.GONE);
				// Assumes the parent fragment is a ContractDrawerFragment; onLoadFinished makes
				// the same cast.
				ContractDrawerFragment fragment = (ContractDrawerFragment)getParentFragment();
				fragment.clearSelectedLender();
				break;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		helper = new LoadMoreHelper(listView)
		{
			@Override
			public void onLoadMore()
			{
				int index;
				Activity activity;
				Intent intent;
				if (mode==LOCAL)
				{
					// Assumes pages of 20 rows, so the next page comes from integer division: 45
					// rows gives 45/20+1 = 3.
					index = adapter.getCount() / 20 + 1;
					activity = getActivity();
					intent = new Intent(activity, DTService.class);
					intent.putExtra("request", 13);
					intent.putExtra("bundle_index", index);
					activity.startService(intent);
				}
				else if (mode==REMOTE)
				{
					index = adapter.getCount() / 20 + 1;
					activity = getActivity();
					intent = new Intent(activity, DTService.class);
					intent.putExtra("request", 21);
					intent.putExtra("bundle_search_term", query);
					intent.putExtra("bundle_index", index);
					activity.startService(intent);
				}
			}
		};
		Bundle arguments = getArguments();
		// When bundle_param is true, no loader starts here and only the spinner shows; a later
		// onDataChange result starts the load.
		if (arguments==null || !arguments.getBoolean("bundle_param", false))
		{
			mode = LOCAL;
			initLoader(true);
		}
		else
		{
			widget.setRefreshing(true);
		}
	}
	
	public void initLoader(boolean lenderRequest)
	{
		// Marks the contract open in the content frame as selected; appId stays null when another
		// fragment is shown there.
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		String appId = null;
		if (fragment instanceof ContractDetailFragment)
		{
			appId = ((ContractDetailFragment)fragment).getAppId();
		}
		adapter.setAppId(appId);
		String status = null;
		Bundle bundle = getArguments();
		if (bundle!=null)
		{
			status = bundle.getString("status");
		}		
		if (mode==LOCAL)
		{
			// Only the local task gets lenderRequest; the remote task is built without it.
			new ContractLoader.LocalContractAsyncTask(lenderRequest)
			{
				@Override
				protected void onPostExecute(ContractData result)
				{
					onLoadFinished(result);
				}
			}.executeOnExecutor(status, query, lender);
		}
		else if (mode==REMOTE)
		{
			new ContractLoader.RemoteContractAsyncTask()
			{
				@Override
				protected void onPostExecute(ContractData result)
				{
					onLoadFinished(result);
				}
			}.executeOnExecutor(status, query, lender);
		}
	}
	
	public void onLoadFinished(ContractData data)
	{
		widget.setRefreshing(false);
		// A null result only stops the spinner, so the footer, the helper and the parent keep
		// their state.
		if (data==null)
		{
			return;
		}
		int count = data.cursor.getCount();
		if (count==0)
		{
			listView.removeFooterView(footer);
			// An unfiltered local list gets the empty placeholder; pages after the first pass it a
			// blank text. A search or filter with no hits shows nothing at all.
			if (mode==LOCAL && TextUtils.isEmpty(query))
			{
				EmptyAdapter adapter = new EmptyAdapter(getActivity());
				if (getArguments().getInt("index") > 0)
				{
					adapter.setText(" ");
				}
				listView.setAdapter(adapter);
				listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
			}
			else
			{
				listView.setAdapter(null);
			}
			// The empty cursor is closed here because it is never given to the adapter.
			CommonUtil.closeCursor(data.cursor);
			adapter.changeCursor(null);
			loadMore.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
			clearFilter.setVisibility(data.clearFilterEnabled ? View.VISIBLE : View.GONE);
		}
		else
		{
			// Restores the divider saved in the tag in onCreateView.
			listView.setDivider((Drawable)listView.getTag());
			boolean footerVisible = 
					data.progressEnabled || 
					data.loadMoreEnabled || 
					data.clearFilterEnabled;
			if (footerVisible)
			{
				footer.findViewById(R.id.load_more).setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
				footer.findViewById(R.id.clear_filter).setVisibility(data.clearFilterEnabled ? View.VISIBLE : View.GONE);
				footer.findViewById(android.R.id.progress).setVisibility(data.progressEnabled ? View.VISIBLE : View.GONE);
				// The footer is added only once, and setAdapter runs after addFooterView so the
				// list wraps the adapter with the footer.
				if (listView.getFooterViewsCount()==0)
				{
					listView.addFooterView(footer);
					listView.setAdapter(adapter);
				}
			}
			else
			{
				try
				{
					listView.removeFooterView(footer);
				}
				catch (ClassCastException e)
				{}
			}
			adapter.changeCursor(data.cursor);
			// The adapter is set only if the list isn't already showing it, since setAdapter
			// resets the scroll position.
			ListAdapter raw = CommonUtil.getRawAdapter(listView);
			if (raw==null||!adapter.equals(raw))
			{
				listView.setAdapter(adapter);
			}
			// Rows exist, so the footer copies of the buttons take over from the layout copies.
			loadMore.setVisibility(View.GONE);
			clearFilter.setVisibility(View.GONE);
		}
		
		// Clears the helper's loading state before giving it the new page flag.
		widget.setEnabled(data.ptrEnabled);
		helper.onFinishLoading();
		helper.setLoadMore(data.loadMore);
		
		ContractDrawerFragment df = (ContractDrawerFragment)getParentFragment();
		int index = getArguments().getInt("index");
		// Pages after the first report their price to the parent's tab; page 0 instead supplies
		// the lender list for the filter.
		if (index > 0)
		{
			df.setPrice(index, data.price);
		}		
		else 
		{
			if (data.lenders!=null)
			{
				df.setLenders(data.lenders);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View listItem, int position, long id)
	{
		// Only contract rows carry a ViewHolder tag, so taps on the footer or placeholder are
		// ignored.
		if (!(listItem.getTag() instanceof ContractAdapter.ViewHolder))
		{
			return;
		}
		ContractAdapter.ViewHolder vh = (ContractAdapter.ViewHolder)listItem.getTag();
		MainActivity activity = (MainActivity)getActivity();
		Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CONTRACT_DETAIL)
				.putExtra("bundle_app_id", vh.appId);
		activity.startService(intent);
		// Marks the tapped contract as selected right away, before the detail fragment replaces
		// the content.
		adapter.setAppId(vh.appId);
		adapter.notifyDataSetChanged();
		BaseFragment f = ContractDetailFragment.getInstance(vh.appId, vh.primary.getText().toString());
		BaseDrawerFragment.replaceContent(activity, f);
		activity.setTitleClosed(getString(R.string.contract_status), null);
	}

	@Override
	public void onQueryTextChange(String selectedLender, String query) 
	{
		// A new filter always goes back to LOCAL mode and reloads with lenderRequest false.
		lender = selectedLender;
		this.query = query;
		mode = LOCAL;
		initLoader(false);
	}

	@Override
	public void onDataChange(Bundle bundle)
	{
		// A successful list request reloads in LOCAL mode and a successful search in REMOTE mode.
		// A failure undoes what onRefresh set: it stops the spinner, turns pull-to-refresh back on
		// and clears the helper. Other request codes are ignored.
		switch (bundle.getInt("request"))
		{
			case DTService.REQ_CONTRACT_LIST:
				if (bundle.getBoolean("success"))
				{
					mode = LOCAL;
					initLoader(true);
				}
				else
				{
					showError(bundle.getString("message"));
					widget.setRefreshing(false);
					widget.setEnabled(true);
					helper.onFinishLoading();
				}
				break;
			case DTService.REQ_CONTRACT_SEARCH:
				if (bundle.getBoolean("success"))
				{
					mode = REMOTE;
					initLoader(true);
				}
				else
				{
					showError(bundle.getString("message"));
					widget.setRefreshing(false);
					widget.setEnabled(true);
					helper.onFinishLoading();
				}
				break;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The adapter outlives the view, so its cursor is closed here, not when the fragment is
		// destroyed.
		CommonUtil.closeCursor(adapter.getCursor());
	}

	@Override
	public void onRefresh()
	{
		if (mode==LOCAL)
		{
			Activity activity = getActivity();
			Intent intent = new Intent(activity, DTService.class)
					.putExtra("request", 13);
			activity.startService(intent);
		}
		else if (mode==REMOTE)
		{
			Activity activity = getActivity();
			Intent intent = new Intent(activity, DTService.class)
					.putExtra("request", 21)
					.putExtra("bundle_search_term", query);
			activity.startService(intent);
		}
		// Pull is disabled while the request runs; onLoadFinished or a failure in onDataChange
		// turns it back on.
		widget.setEnabled(false);
	}
	
	private void showError(String msg)
	{
		// Only the first page shows errors, so other pages stay silent.
		if (getArguments().getInt("index")!=0)
		{
			return;
		}
		try
		{
			// If the list isn't showing an EmptyAdapter, the cast or the null adapter throws, and
			// the message goes to a toast instead.
			EmptyAdapter adapter = (EmptyAdapter)listView.getAdapter();
			adapter.setText(msg);
		}
		catch (Exception e)
		{
			new PopupToast(getActivity())
				.show(msg, R.string.dismiss, R.drawable.ic_toast_dismiss);
		}
		
	}
	
}
