/*
 * Shows a grid of vehicle search results on tablets and lets the user pick one for the current
 * quote flow. Results come from a loader that load() restarts, and FilterModule turns menu choices
 * and service broadcasts into those load() calls and starts service searches for further pages.
 * The filter cursors are filled by a background task in onPostCreate. The cached service result is
 * replayed only after that task finishes, because replaying reads those cursors. filterSearch and
 * the loader's filterLock decide which menu entries are enabled, and picking a row writes its
 * fields to the flow session and finishes with RESULT_OK.
 */
package com.pelnevex.ui.quote.vehicle.tablet;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelnevex.R;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.main.drawer.LoadMoreHelper;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.vehicle.CVAdapter;
import com.pelnevex.ui.quote.vehicle.CVAdapterTask;
import com.pelnevex.ui.quote.vehicle.CVLoader;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;

public class CommonVehicleActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<CVLoader.CVData>,
		AdapterView.OnItemClickListener {

	/**
	 * Intent extra flag; when true, the first two menu entries stay disabled even while the other
	 * filters are enabled.
	 */
	public static final String BUNDLE_INVENTORY_YMMT = "bundle_inventory_ymmt";

	/**
	 * Set when the footer's load-more button starts a paged service search, and cleared by the
	 * filter reset; while true, menu entries 0 to 3 are disabled and menu choices search with the
	 * original parameter plus the filter values.
	 */
	protected boolean filterSearch = false;
	/**
	 * Mirrors filterLock from the last loader result; when true, every filter entry is disabled
	 * and onPrepareOptionsMenu also disables the entry at position 4.
	 */
	private boolean filterLock = false;

	/**
	 * One id per instance, reused by every restartLoader call so each new query replaces the
	 * previous one.
	 */
	private final int loaderId = CommonUtil.getLoaderId();
	private SwipeRefreshLayout widget;
	private GridView grid;
	private CVAdapter adapter;

	private FilterModule filter;
	private LoadMoreHelper helper;

	private View progress;

	private View footer;
	private View footerProgress;
	private View footerLoadMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.quick_quote);

			// Set action bar subtitle
			Bundle bundle = getIntent().getExtras();
			// The subtitle is a placeholder until onLoadFinished replaces it using the loader's
			// title format; its text comes from the search parameter when the intent has one,
			// otherwise from the plain message extra.
			String subtitle = "";
			if (bundle.containsKey("bundle_param")) {
				final VehicleSearchRequest.Parameter param = bundle.getParcelable("bundle_param");
				subtitle = param.toStringForTitle();
			} else {
				subtitle = bundle.getString("message");
			}
			actionBar.setSubtitle(String.format("Loading for \"%s\"", subtitle));
		}

		setContentView(R.layout.cv_activity);
		progress = findViewById(android.R.id.progress);
		widget = (SwipeRefreshLayout) findViewById(android.R.id.widget_frame);

		DTUtil.setColorScheme(widget);
		// Pull-to-refresh stays off; the widget only shows the refreshing spinner while a
		// footer-started search runs, and onLoadFinished clears it.
		widget.setEnabled(false);

		grid = (GridView) widget.findViewById(R.id.grid);
		// The adapter starts with no cursor; onLoadFinished swaps in each result through
		// changeCursor.
		grid.setAdapter(adapter = new CVAdapter(this, null));
		grid.setOnItemClickListener(this);

		footer = findViewById(R.id.footer);
		// The tag is a Boolean telling the scroll listener whether the current result uses the
		// footer; it starts false, so scrolling leaves the footer alone until a result offers more
		// rows.
		footer.setTag(Boolean.FALSE);
		footerProgress = footer.findViewById(android.R.id.progress);
		footerLoadMore = footer.findViewById(R.id.load_more);

		// Created before the click handler and the helper below, which both call into it, and
		// before filter.onCreate restores its cached result.
		filter = new FilterModule(this);

		footerLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				widget.setRefreshing(true);
				footer.setVisibility(View.GONE);

				// Load current filter
				filterSearch = true;
				// Invalidating after setting filterSearch disables the filter entries, so the menu
				// can't change while the service searches page 1 with the current filter.
				supportInvalidateOptionsMenu();
				filter.load(1); // Start from the first page
			}
		});

		helper = new LoadMoreHelper(grid) {

			@Override
			public void onLoadMore() {
				// The next page number comes from the rows already shown: with a page size of 20
				// and 40 rows, 40 / 20 + 1 asks for page 3.
				filter.load(adapter.getCount() / VehicleSearchRequest.PAGE_SIZE + 1);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Acts only when the latest result uses the footer; otherwise the visibility set
				// by onLoadFinished is kept.
				if ((Boolean) footer.getTag()) {
					// While the last item is on screen, the footer moves to just below the last
					// child (its y plus its height) with zero duration so it tracks the scroll;
					// otherwise it is hidden.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						View last = view.getChildAt(view.getChildCount() - 1);
						if (last != null) {
							if (footer.getVisibility() != View.VISIBLE) {
								footer.setVisibility(View.VISIBLE);
							}
							footer.animate().setDuration(0).translationY(last.getHeight() + last.getY());
						}
					} else {
						footer.setVisibility(View.GONE);
					}
				}

				// The base helper still needs every scroll event to decide when to call
				// onLoadMore.
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		};

		// Restore the cached service result, if any
		filter.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Builds the filter cursors in the background; each published cursor is routed to the
		// matching FilterModule field by the tag its toString() returns.
		new CVAdapterTask() {

			@Override
			protected void onProgressUpdate(Cursor... values) {
				// onDestroy sets filter to null, so callbacks that arrive after destruction do
				// nothing.
				if (filter == null) {
					return;
				}
				final String tag = values[0].toString();
				if ("Condition".equalsIgnoreCase(tag)) {
					filter.condition = values[0];
				} else if ("BodyStyle".equalsIgnoreCase(tag)) {
					filter.bodyStyle = values[0];
				} else if ("Odometer".equalsIgnoreCase(tag)) {
					filter.odometer = values[0];
				} else if ("Color".equalsIgnoreCase(tag)) {
					filter.color = values[0];
				} else if ("SortOrder".equalsIgnoreCase(tag)) {
					filter.sort = values[0];
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				if (filter == null) {
					return;
				}
				// Rebuilding the menu creates the filter submenus from the new cursors, and only
				// then is the saved service result replayed, because onDataChange reads those
				// cursors.
				supportInvalidateOptionsMenu();
				filter.loadCachedBundle();
			}
		}.execute(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		filter.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		filter.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final Intent intent = getIntent();
		// Filters apply only to searches started from a search parameter, and only while the
		// loaded data does not lock them.
		final boolean filterEnabled = (!filterLock && intent.hasExtra("bundle_param"));

		// Items are addressed by their position in the order FilterModule adds them; when the
		// cursors are not loaded yet the menu has fewer items, and the IndexOutOfBoundsException
		// stops the remaining updates.
		try {
			// Filter - Condition, Body Style, Odometer, Color
			menu.getItem(0).setEnabled(
					filterEnabled && !filterSearch && !intent.getBooleanExtra(BUNDLE_INVENTORY_YMMT, false));
			// Item 1 follows item 0, so the inventory YMMT flag disables both.
			menu.getItem(1).setEnabled(menu.getItem(0).isEnabled());
			menu.getItem(2).setEnabled(filterEnabled && !filterSearch);
			menu.getItem(3).setEnabled(filterEnabled && !filterSearch);

			// Position 4 is disabled here when filters are off; this method never enables it.
			if (!filterEnabled) {
				// Reset
				menu.getItem(4).setEnabled(false);
			}
		} catch (IndexOutOfBoundsException e) {
			// Menu items not created yet
		}
		return true;
	}

	/**
	 * Packs the query into loader arguments. onCreateLoader prefers a non-null param over where,
	 * and with neither it runs the default query with only the order; a null subtitle reaches the
	 * loader as an empty title.
	 */
	protected void load(String[] where, String order, VehicleSearchRequest.Parameter param, String subtitle) {
		final Bundle bundle = new Bundle();
		bundle.putString("bundle_title", subtitle);

		if (where != null) {
			bundle.putStringArray("bundle_where", where);
		}

		if (order != null) {
			bundle.putString("bundle_order", order);
		}

		if (param != null) {
			bundle.putParcelable("bundle_param", param);
		}

		// restartLoader drops any earlier load for this id, so onLoadFinished sees only the newest
		// query.
		getSupportLoaderManager().restartLoader(loaderId, bundle, this);
	}

	@Override
	public Loader<CVLoader.CVData> onCreateLoader(int id, Bundle bundle) {
		CVLoader.Loader loader = null;

		// getString with a default also returns "" when load() stored a null title.
		final String title = bundle.getString("bundle_title", "");
		final String order = bundle.getString("bundle_order");
		if (bundle.containsKey("bundle_param")) {
			final VehicleSearchRequest.Parameter param = bundle.getParcelable("bundle_param");
			loader = new CVLoader.Loader(this, title, param, order);
		} else if (bundle.containsKey("bundle_where")) {
			final String[] where = bundle.getStringArray("bundle_where");
			loader = new CVLoader.Loader(this, title, where, order);
		} else {
			loader = new CVLoader.Loader(this, title, order);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<CVLoader.CVData> loader, CVLoader.CVData data) {
		// Set title
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			String subtitle = "";
			if (getIntent().hasExtra("bundle_param")) {
				final VehicleSearchRequest.Parameter param = getIntent().getParcelableExtra("bundle_param");
				final StringBuilder sb = new StringBuilder(param.toStringForTitle());
				subtitle = sb.toString();
			} else {
				final StringBuilder sb = new StringBuilder(getIntent().getStringExtra("message"));
				subtitle = sb.toString();
			}
			// data.title is the format string, and the search description fills its placeholder.
			actionBar.setSubtitle(String.format(data.title, subtitle));
		}
		CommonUtil.hide(progress);

		adapter.changeCursor(data.cursor);

		// The footer is used when more pages load automatically (showing its spinner) or when the
		// load-more button is offered (showing the button); either can appear alone or both
		// together.
		final boolean finalLoadMore = (data.loadMore || data.loadMoreEnabled);
		footer.setVisibility(finalLoadMore ? View.VISIBLE : View.GONE);
		footer.setTag(Boolean.valueOf(finalLoadMore));

		if (finalLoadMore) {
			footerProgress.setVisibility(data.loadMore ? View.VISIBLE : View.GONE);
			footerLoadMore.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);

			// With no rows the footer sits at the top of the grid; otherwise it is placed at the
			// next pre-draw, once the grid has laid out children for the new cursor.
			if (adapter.getCount() == 0) {
				footer.animate().setDuration(0).translationY(0);
			} else {
				final ViewTreeObserver observer = grid.getViewTreeObserver();
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Removed first so the listener runs only once for this result.
						observer.removeOnPreDrawListener(this);
						final View last = grid.getChildAt(grid.getChildCount() - 1);
						footer.animate().setDuration(0).translationY(last.getHeight() + last.getY());
						return true;
					}
				});
			}
		}

		widget.setRefreshing(false);

		if (filterLock != data.filterLock) {
			// Invalidate menu if the current filter lock is not the same as data filter lock
			filterLock = data.filterLock;
			supportInvalidateOptionsMenu();
		}

		// Passes the automatic-loading flag to the scroll helper and marks the current load
		// finished.
		helper.setLoadMore(data.loadMore);
		helper.onFinishLoading();
	}

	@Override
	public void onLoaderReset(Loader<CVLoader.CVData> loader) {
		// Nothing to do here
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the last service result so a recreated activity can replay it once its filter
		// cursors reload.
		filter.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// FilterModule closes its cursors and unregisters its receiver before the reference is
		// cleared; the null then stops the adapter task's callbacks.
		filter.onDestroy();
		filter = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Moves the adapter's cursor to the clicked row and copies its columns into the session of
		// the flow named in the intent extras; dealer_price is rounded to whole units, so 18499.5
		// is stored as "18500".
		final Cursor c = ((CursorAdapter) parent.getAdapter()).getCursor();
		c.moveToPosition(position);
		final FlowTypeEnum flow = FlowTypeEnum.getFlow(getIntent().getExtras());
		flow.getSession(this)
				.edit()
				.putString("vehicle_style_id", c.getString(c.getColumnIndex("chrome_style_id")))
				.putString("condition", c.getString(c.getColumnIndex("condition")))
				.putString("vin", c.getString(c.getColumnIndex("vin")))
				.putString("odometer", c.getString(c.getColumnIndex("odometer")))
				.putString("selling_price",
						String.valueOf(Math.round(c.getDouble(c.getColumnIndex("dealer_price")))))
				.putString("description", c.getString(c.getColumnIndex("title")))
				.putString("vehicle_year", c.getString(c.getColumnIndex("autoYear")))
				.putString("vehicle_make", c.getString(c.getColumnIndex("autoMake")))
				.putString("vehicle_model", c.getString(c.getColumnIndex("autoModel")))
				.putString("vehicle_style", c.getString(c.getColumnIndex("autoTrim")))
				.putString("stock_number", c.getString(c.getColumnIndex("stock_number")))
				.putString("image_url", c.getString(c.getColumnIndex("vehicle_image_url")))
				.apply();
		// Returns RESULT_OK with no data; the caller reads the chosen vehicle from the session.
		finishForResult(RESULT_OK, null);
	}
}
