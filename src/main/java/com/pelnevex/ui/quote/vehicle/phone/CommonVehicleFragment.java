/*
 * Shows a vehicle list fed by a restartable loader, with a filter drawer that hosts a child
 * FilterFragment. Tapping a vehicle copies its row into the flow session and pushes a summary
 * screen. The arguments carry either a search parameter or a message, and that value is used in
 * the action bar subtitle. load() restarts the loader with optional where, order and parameter
 * values, onCreateLoader picks a CVLoader constructor from them, and onLoadFinished swaps the
 * cursor, footers, empty message and filter lock. The flags backMenu, filterSearch and filterLock
 * decide which menu onCreateOptionsMenu inflates, so code here that changes them then invalidates
 * the options menu.
 */
package com.pelnevex.ui.quote.vehicle.phone;

import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.main.drawer.LoadMoreHelper;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.flow.SummaryFragment;
import com.pelnevex.ui.quote.vehicle.CVAdapter;
import com.pelnevex.ui.quote.vehicle.CVLoader;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;

public class CommonVehicleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CVLoader.CVData>,
                                                                    AdapterView.OnItemClickListener, BaseActivity.OnBackPressedListener {

    /**
     * Stores the search parameter under "bundle_param". The presence of that key is what enables
     * the filter menu item and makes the subtitle use the parameter's title text.
     */
    public static BaseFragment getInstance(FlowTypeEnum flow, VehicleSearchRequest.Parameter parameter, boolean ymmt) {
        return new CommonVehicleFragment()
            .arguments(flow.builder().put("bundle_param", parameter).put("bundle_inventory_ymmt", ymmt).create());
    }

    /**
     * Puts no "bundle_param" key, so the subtitle uses the message and onCreateOptionsMenu keeps
     * the filter item disabled.
     */
    public static BaseFragment getInstance(FlowTypeEnum flow, String message, boolean ymmt) {
        return new CommonVehicleFragment()
            .arguments(flow.builder().put("message", message).put("bundle_inventory_ymmt", ymmt).create());
    }

    private CVAdapter adapter;
    /**
     * Taken once per instance, so every restartLoader call reuses the same slot and replaces the
     * previous search instead of adding a loader.
     */
    private final int loaderId;
    private TextView message;
    private View progress;
    private SwipeRefreshLayout widget;
    private View footerProgress;
    private View footerLoadMore;
    private LoadMoreHelper helper;
    private DrawerLayout drawerLayout;

    /**
     * Set when the load-more button starts a filtered search; while true the menu shows the reset
     * action instead of filter.
     */
    private boolean filterSearch = false;
    /**
     * Mirrors the filterLock of the last loaded data; while true the filter item is disabled.
     */
    private boolean filterLock = false;

    /**
     * When true the menu shows the back action, and closing the drawer swaps the child fragment
     * back to the FilterFragment.
     */
    protected boolean backMenu;

    public CommonVehicleFragment() {
        // Needed in the constructor so the fragment's onCreateOptionsMenu is called at all.
        this.setHasOptionsMenu(true);
        this.loaderId = CommonUtil.getLoaderId();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.quick_quote);
            // The subtitle shows a loading text until onLoadFinished replaces it with data.title
            // formatted with the same input; getArguments() is expected to be set by one of the
            // factories.
            String input;
            Bundle args = getArguments();
            if (args.containsKey("bundle_param")) {
                VehicleSearchRequest.Parameter param = args.getParcelable("bundle_param");
                input = param.toStringForTitle();
            } else {
                input = args.getString("message");
            }
            actionBar.setSubtitle(String.format("Loading for \"%s\"", input));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cv_fragment, container, false);

        message = (TextView) root.findViewById(android.R.id.message);
        progress = root.findViewById(android.R.id.progress);

        widget = (SwipeRefreshLayout) root.findViewById(android.R.id.widget_frame);
        DTUtil.setColorScheme(widget);
        // Pull-to-refresh is turned off; the widget only shows a spinner that code switches on in
        // the load-more click and off in onLoadFinished.
        widget.setEnabled(false);

        ListView list = (ListView) widget.findViewById(android.R.id.list);
        View footer = inflater.inflate(R.layout.cv_list_footer, list, false);
        footerProgress = footer.findViewById(android.R.id.progress);
        footerLoadMore = footer.findViewById(R.id.load_more);

        // The footer is added before setAdapter, which older ListView versions require, and it is
        // marked not selectable so taps on it never reach onItemClick.
        list.addFooterView(footer, null, false);
        // The adapter starts with no cursor; rows appear once onLoadFinished calls changeCursor.
        list.setAdapter(adapter = new CVAdapter(getActivity(), null));
        list.setOnItemClickListener(CommonVehicleFragment.this);

        // The fragment is added under its tag string, and the reset, back and drawer-close paths
        // later find it by CommonUtil.getTagString(FilterFragment.class).
        final FilterFragment fragment = new FilterFragment();
        getChildFragmentManager().beginTransaction()
            .replace(R.id.filter_fragment, fragment, fragment.getTagString())
            .commit();

        footerLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts a filtered search from page 1: shows the spinner, hides the button, and
                // sets filterSearch so the rebuilt menu offers reset.
                widget.setRefreshing(true);
                CommonUtil.hide(footerLoadMore);
                filterSearch = true;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                fragment.load(1);
            }
        });

        helper = new LoadMoreHelper(list) {
            @Override
            public void onLoadMore() {
                // The next page is the raw adapter's row count divided by the page size, plus one;
                // the footer is not counted. With a page size of 20 and 40 rows loaded this
                // requests page 3, and 45 rows also gives page 3 because of integer division.
                fragment.load((adapter.getCount() / VehicleSearchRequest.PAGE_SIZE) + 1);
            }
        };

        drawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.shadow_from_right, GravityCompat.END);
        // The toggle is used only as a drawer listener, so the menu is rebuilt each time the
        // drawer opens or closes.
        DrawerLayout.DrawerListener listener = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.drawable.ic_drawer, -1, -1) {
            @Override
            public void onDrawerOpened(View drawerView) {
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // If another fragment has replaced the filter inside the drawer, closing the
                // drawer removes it and re-attaches the detached FilterFragment, without the
                // animation used by the back action.
                if (backMenu) {
                    backMenu = false;
                    FragmentManager manager = getChildFragmentManager();
                    manager.beginTransaction()
                        .remove(manager.findFragmentById(R.id.filter_fragment))
                        .attach(manager.findFragmentByTag(CommonUtil.getTagString(FilterFragment.class)))
                        .commit();
                }
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        };
        drawerLayout.setDrawerListener(listener);

        return root;
    }

    /**
     * Only non-null values go into the arguments. onCreateLoader checks the parameter before
     * where, so when both are given the parameter wins. restartLoader drops any results the
     * previous load had not yet delivered.
     */
    protected void load(String[] where, String order, VehicleSearchRequest.Parameter param, String title) {
        Bundle args = new Bundle();
        args.putString("bundle_title", title);
        if (where != null) {
            args.putStringArray("bundle_where", where);
        }
        if (order != null) {
            args.putString("bundle_order", order);
        }
        if (param != null) {
            args.putParcelable("bundle_param", param);
        }
        getLoaderManager().restartLoader(loaderId, args, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Priority order: back beats reset, and reset beats filter.
        if (backMenu) {
            inflater.inflate(R.menu.action_back, menu);
        } else if (filterSearch) {
            inflater.inflate(R.menu.action_reset, menu);
        } else {
            inflater.inflate(R.menu.action_filter, menu);
            Bundle args = getArguments();
            // The filter item is disabled either when the last data locked it or when the screen
            // was opened with a message instead of a search parameter.
            if (filterLock || !args.containsKey("bundle_param")) {
                menu.getItem(0).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.reset: {
                // Leaves filtered-search mode and asks the FilterFragment to reset itself.
                filterSearch = false;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                FilterFragment fragment = (FilterFragment) getChildFragmentManager()
                    .findFragmentByTag(CommonUtil.getTagString(FilterFragment.class));
                fragment.reset();
                consumed = true;
                break;
            }
            case R.id.back: {
                backMenu = false;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                String tag = CommonUtil.getTagString(FilterFragment.class);
                FragmentManager manager = getChildFragmentManager();

                // The same swap as closing the drawer while backMenu is set, but with a slide
                // animation.
                manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .remove(manager.findFragmentById(R.id.filter_fragment))
                    .attach(manager.findFragmentByTag(tag))
                    .commit();
                consumed = true;
                break;
            }


            case R.id.filter: {
                // The filter item toggles the end drawer.
                if(drawerLayout.isDrawerOpen(GravityCompat.END)){
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                }
                consumed = true;
                break;
            }
            default: {
                consumed = super.onOptionsItemSelected(item);
                break;
            }
        }
        return consumed;
    }

    @Override
    public Loader<CVLoader.CVData> onCreateLoader(int id, Bundle args) {
        CVLoader.Loader loader;
        // The title defaults to an empty string; the three constructors cover parameter, where,
        // and order-only queries.
        String title = args.getString("bundle_title", "");
        String order = args.getString("bundle_order");
        if (args.containsKey("bundle_param")) {
            VehicleSearchRequest.Parameter parameter = args.getParcelable("bundle_param");
            loader = new CVLoader.Loader(getActivity(), title, parameter, order);
        } else if (args.containsKey("bundle_where")) {
            String[] where = args.getStringArray("bundle_where");
            loader = new CVLoader.Loader(getActivity(), title, where, order);
        } else {
            loader = new CVLoader.Loader(getActivity(), title, order);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<CVLoader.CVData> loader, CVLoader.CVData data) {
        FragmentActivity activity = getActivity();
        // The loader can deliver after the fragment has detached, so all view updates are skipped
        // when there is no activity.
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                String input;
                Bundle args = getArguments();
                if (args.containsKey("bundle_param")) {
                    VehicleSearchRequest.Parameter param = args.getParcelable("bundle_param");
                    input = param.toStringForTitle();
                } else input = args.getString("message");
                // data.title is used as a format pattern that receives the same input text as the
                // loading subtitle.
                actionBar.setSubtitle(String.format(data.title, input));
            }
            CommonUtil.hide(progress);

            // changeCursor also closes the previous cursor.
            adapter.changeCursor(data.cursor);
            // The footer spinner is visible while more pages remain, and the helper is told the
            // same value below.
            footerProgress.setVisibility(data.loadMore ? View.VISIBLE : View.GONE);
            footerLoadMore.setVisibility(data.loadMoreEnabled ? View.VISIBLE : View.GONE);
            widget.setRefreshing(false);

            // The menu is rebuilt only when the lock actually changes, to avoid needless menu
            // rebuilds on each page.
            if (filterLock != data.filterLock) {
                filterLock = data.filterLock;
                ActivityCompat.invalidateOptionsMenu(activity);
            }

            if (data.emptyEnabled) {
                CommonUtil.show(message);
            } else {
                CommonUtil.hide(message);
            }

            helper.setLoadMore(data.loadMore);
            // Lets the helper request the next page again now that this load is done.
            helper.onFinishLoading();
        }
    }

    @Override
    public void onLoaderReset(Loader<CVLoader.CVData> loader) { }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FlowTypeEnum flowType = FlowTypeEnum.getFlow(getArguments());
        // The cursor is read from the raw CursorAdapter, and positions map straight onto its rows
        // because the only extra list item is the unclickable footer.
        CursorAdapter adapter = CommonUtil.getRawAdapter(parent);
        Cursor cursor = (Cursor) adapter.getItem(position);

        // Copies the tapped row's columns into the flow session. The dealer price is rounded to a
        // whole number, for example 19999.5 is stored as "20000". apply() writes in the
        // background, and the summary is pushed right after.
        flowType.getSession(getActivity())
                .edit()
                .putString("vehicle_style_id", cursor.getString(cursor.getColumnIndex("chrome_style_id")))
                .putString("condition", cursor.getString(cursor.getColumnIndex("condition")))
                .putString("vin", cursor.getString(cursor.getColumnIndex("vin")))
                .putString("odometer", cursor.getString(cursor.getColumnIndex("odometer")))
                .putString("selling_price", String.valueOf(Math.round(cursor.getDouble(cursor.getColumnIndex("dealer_price")))))
                .putString("description", cursor.getString(cursor.getColumnIndex("title")))
                .putString("vehicle_year", cursor.getString(cursor.getColumnIndex("autoYear")))
                .putString("vehicle_make", cursor.getString(cursor.getColumnIndex("autoMake")))
                .putString("vehicle_model", cursor.getString(cursor.getColumnIndex("autoModel")))
                .putString("vehicle_style", cursor.getString(cursor.getColumnIndex("autoTrim")))
                .putString("stock_number", cursor.getString(cursor.getColumnIndex("stock_number")))
                .putString("image_url", cursor.getString(cursor.getColumnIndex("vehicle_image_url")))
                .apply();

        LaunchUtil.pushSlide(CommonVehicleFragment.this, SummaryFragment.getInstance(flowType));
    }

    @Override
    public boolean onBackPressed() {
        // The first back press only closes an open drawer. Otherwise the child in the filter
        // container is removed before popping this screen. Returning true always consumes the
        // press.
        if(drawerLayout.isDrawerOpen(GravityCompat.END)){
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            getChildFragmentManager().beginTransaction()
                    .remove(getChildFragmentManager().findFragmentById(R.id.filter_fragment))
                    .commit();
            LaunchUtil.popSlide(this);
        }
        return true;
    }
}
