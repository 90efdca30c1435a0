/*
 * Shows the recent-activity list through a cursor loader filtered by a search keyword, using a
 * phone or tablet adapter chosen by screen size. The "bundle_store" argument sets loaded. Until
 * loaded is true, the loader is not started and the options menu is left empty. A dealership
 * refresh result arriving in onDataChange can set loaded, restart the loader and rebuild the menu.
 * The rebuilt menu offers search, refresh and a permission-gated create submenu. Search text
 * changes restart the same loader id with a new keyword, and onLoadFinished decides whether the
 * list, the empty message or neither is visible.
 */
package com.pelnevex.ui.recent;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.bureau.request.NewRequest;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.main.ActionButtonState;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.recent.phone.RecentPhoneAdapter;
import com.pelnevex.ui.recent.tablet.RecentTabletAdapter;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

public class RecentCustomerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, DataChangeReceiver.OnDataChangeListener {

	private RecentAdapter adapter;
	private AbsListView list;
	private TextView message;
	private View loading;

	/**
	 * Set only when the create submenu is built. Tablet popups use it as their anchor.
	 */
	private MenuItem createMenu = null;

	private String keyword;
	/**
	 * Gates both the options menu and starting the loader when the view is created. onDataChange
	 * can set it later.
	 */
	private boolean loaded = false;

	/**
	 * One id per fragment instance, so every restart replaces the same loader instead of adding
	 * another.
	 */
	private final int loaderId = CommonUtil.getLoaderId();

	/**
	 * True means data is already available, so onViewCreated hides the progress view and starts
	 * loading at once.
	 */
	public static BaseFragment getInstance(boolean restore) {
		return new RecentCustomerFragment().arguments(BundleBuilder.create("bundle_store", restore));
	}

	public RecentCustomerFragment() {
		super();
		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	public void restartLoader() {
		getLoaderManager().restartLoader(loaderId, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The adapter is chosen here, before onViewCreated attaches it to the list. It gets the
		// activity as its context, which RecentAdapter later casts to MainActivity.
		if (DTApplication.IS_SMALL_SCREEN) {
			adapter = new RecentPhoneAdapter(activity);
		} else {
			adapter = new RecentTabletAdapter(activity);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Before data has loaded, the menu gets no items at all.
		if (loaded) {
			menuInflater.inflate(R.menu.action_search_recent, menu);
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView search = (SearchView) menu.findItem(R.id.search_recent).getActionView();

			search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			search.setIconifiedByDefault(true);
			search.setOnQueryTextListener(this);

			menuInflater.inflate(R.menu.action_refresh, menu);

			DTAuthUtil authUtil = new DTAuthUtil(getActivity());
			// Bureau requests are allowed by the permission or by the debug override.
			final boolean canBureau = authUtil.is("CanPullCreditBureau") || DTAuthUtil.Debug.FORCE_CREDIT_BUREAU.is(authUtil);
			// Creating an application is never offered on small screens.
			final boolean canApplication = !DTApplication.IS_SMALL_SCREEN && (authUtil.is("CreateApplication"));
			final boolean canQuote = authUtil.is("EnableQuickQuote");
			if (canBureau || canApplication || canQuote) {
				// The submenu exists only if at least one create option passes. Item orders 1 to 3
				// keep bureau, application and quote in a fixed order.
				SubMenu submenu = menu.addSubMenu(R.id.create, R.id.create, 0, R.string.create);
				submenu.setIcon(R.drawable.ic_action_new);
				createMenu = submenu.getItem();
				createMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (canBureau) {
					submenu.add(R.id.create, R.id.create_bureau, 1, R.string.bureau_request);
				}
				if (canApplication) {
					submenu.add(R.id.create, R.id.create_application, 2, R.string.create_application);
				}
				if (canQuote) {
					submenu.add(R.id.create, R.id.create_quote, 3, R.string.quick_quote);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MainActivity activity = (MainActivity) getActivity();

		BaseFragment fragment, drawer;
		FragmentManager fragmentManager;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list and the message are hidden behind the progress view. The outcome
				// arrives later as a REQ_DEALERSHIP change in onDataChange.
				activity.startService(DTService.getServiceIntent(activity, DTService.REQ_DEALERSHIP));
				list.setVisibility(View.GONE);
				message.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				return true;
			}
			case R.id.create_bureau: {
				if (DTApplication.IS_SMALL_SCREEN) {
					LaunchUtil.startActivity(activity, NewRequest.class, BundleBuilder.create("bundle_title", getString(R.string.new_request_bureau)));
				} else {
					// On tablets the form opens as a popup tied to the create action item.
					PopupActivity.startActivity(activity, createMenu, NewRequest.class);
				}
				break;
			}
			case R.id.create_application: {

				activity.setTitleClosed(getString(R.string.new_request_credit), null);

				fragment = CreditRequestFragment.getInstance(null);
				drawer = new CreditDrawerFragment();

				fragmentManager = activity.getSupportFragmentManager();
				// One transaction both replaces the content and swaps the drawer, so they change
				// together.
				FragmentTransaction transaction = fragmentManager.beginTransaction()
						.replace(R.id.content_frame, fragment, fragment.getTagString())
						.detach(fragmentManager.findFragmentById(R.id.drawer_frame))
						.add(R.id.drawer_frame, drawer, drawer.getTagString())
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

				Fragment currentContent = fragmentManager.findFragmentById(R.id.content_frame);
				// If the current content is already a credit request form, committing is handed to
				// its safeCommit.
				if (currentContent instanceof CreditRequestFragment) {
					((CreditRequestFragment) currentContent).safeCommit(transaction);
				} else {
					if (currentContent instanceof DetailFragment) {
						// Leaving a quote detail screen first disables the quote action button
						// state.
						activity.state.disabled(ActionButtonState.Type.QUOTE);
					}
					transaction.commit();
				}
				break;
			}
			case R.id.create_quote: {
				// The shared quote session is cleared so the create flow starts empty.
				QuoteSession.obtain(activity).edit().clear().apply();

				Bundle bundle = FlowTypeEnum.CREATE.builder().create();
				if (DTApplication.IS_SMALL_SCREEN) {
					LaunchUtil.startActivity(activity, TabPager.class, bundle);
				} else {
					PopupActivity.startActivity(activity, createMenu, TabPager.class, bundle);
				}

				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		// The bureau, application and quote items fall through to here and are reported as
		// handled.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_customer_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		list = (AbsListView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		message = (TextView) view.findViewById(android.R.id.message);
		loading = view.findViewById(android.R.id.progress);

		loaded = getArguments().getBoolean("bundle_store");
		if (loaded) {
			loading.setVisibility(View.GONE);
			restartLoader();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// restartLoader passes null args, which leaves keyword as "". A plain reload therefore
		// also clears any search filter.
		keyword = args == null ? null : args.getString("bundle_param");
		keyword = TextUtils.isEmpty(keyword) ? "" : keyword;
		return new RecentLoader(getActivity(), keyword);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loading.setVisibility(View.GONE);
		// On an empty result, the message shows only when no keyword is set. An empty search shows
		// neither the list nor the message.
		if (cursor.getCount() > 0) {
			message.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		} else {
			if (TextUtils.isEmpty(keyword)) {
				message.setVisibility(View.VISIBLE);
			} else {
				message.setVisibility(View.GONE);
			}
			list.setVisibility(View.GONE);
		}
		// CursorAdapter.changeCursor also closes the previous cursor.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting does nothing more, because filtering already happens as the text changes.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// keyword is "" when unfiltered. An empty query after a reload therefore restarts nothing,
		// while typing "a" restarts the loader with "a".
		if (!TextUtils.equals(newText, keyword)) {
			Bundle bundle = new Bundle();
			bundle.putString("bundle_param", newText);
			getLoaderManager().restartLoader(loaderId, bundle, this);
		}
		return true;
	}

	@Override
	public void onDataChange(Bundle bundle) {
		switch (bundle.getInt("request", 0)) {
			case QuoteUtils.REQ_QUOTE_SAVED: {
				// A saved quote reloads the list unfiltered.
				restartLoader();
				break;
			}
			case DTService.REQ_DEALERSHIP: {
				// A failed refresh before any data was loaded leaves loaded false, so the
				// invalidated menu drops search, refresh and create until a later success.
				if (bundle.getBoolean("success", false)) {
					// A first success sets loaded, so the menu rebuilt below gains search, refresh
					// and create.
					loaded = true;
					restartLoader();
				} else if (loaded) {
					// After a failure, already-loaded data is reloaded and the error is shown in a
					// toast.
					restartLoader();
					new PopupToast(this).show(bundle);
				} else {
					// On a failure with nothing loaded, both the progress view and the message are
					// hidden, leaving only the toast.
					message.setVisibility(View.GONE);
					loading.setVisibility(View.GONE);
					new PopupToast(this).show(bundle);
				}
				// The menu is rebuilt after every dealership result so it matches the current
				// value of loaded.
				getActivity().invalidateOptionsMenu();
				break;
			}
		}
	}
}
