/*
 * Lists the current dealer's saved quotes in a drawer, searches them by name and opens one in the
 * content area. One loader, addressed by loaderId, runs QuoteLoader with an optional term stored
 * under bundle_search_term. Submit, cancel and a successful quote save each restart it, and
 * onLoadFinished hands non-empty results to the adapter. Picking a row restores that quote into
 * QuoteSession, moves the highlight, starts an incentives request and swaps in DetailFragment.
 * While the left drawer is open, the options menu offers a create-quote entry.
 */
package com.pelnevex.ui.main.drawer.quote;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

public class QuoteDrawerFragment extends BaseDrawerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        DataChangeReceiver.OnDataChangeListener {
    /**
     * Fixed for the fragment's lifetime, so initLoader and every restartLoader address the same
     * loader.
     */
    private final int loaderId = CommonUtil.getLoaderId();

    private TextView text;
    private ListView list;
    private QuoteAdapter adapter;
    private DTAuthUtil authUtil;

    public QuoteDrawerFragment() {
        // As in the other drawers, so the options menu callbacks below run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here, before onCreateView attaches it to the list. If DetailFragment already
        // fills the content frame, the session's style id is set so that quote starts highlighted.
        adapter = new QuoteAdapter(activity);
        authUtil = new DTAuthUtil(activity);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof DetailFragment) {
            adapter.setStyleId(QuoteSession.obtain(activity).get("vehicle_style_id"));
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The menu is replaced only while the left drawer is open, adding the create entry when
        // authUtil reports EnableQuickQuote; otherwise the existing menu is left unchanged.
        if (((MainActivity) getActivity()).leftOpened) {
            menu.clear();

            if (authUtil.is("EnableQuickQuote")) {
                inflater.inflate(R.menu.drawer_create_quote, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.drawer_create_quote:
                MainActivity activity = (MainActivity) getActivity();
                // The session is cleared first so the create flow does not start with the values
                // of a previously opened quote.
                QuoteSession.obtain(activity).edit().clear().apply();

                Bundle bundle = FlowTypeEnum.CREATE.builder().create();
                // Small screens open the flow as a full activity; larger ones open it as a popup
                // anchored to the menu item.
                if (DTApplication.IS_SMALL_SCREEN) {
                    LaunchUtil.startActivity(activity, TabPager.class, bundle);
                } else {
                    PopupActivity.startActivity(activity, item, TabPager.class, bundle);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_quote_fragment, container, false);

        text = (TextView) view.findViewById(R.id.text);

        list = (ListView) view.findViewById(R.id.local);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty bundle gives a null search term in onCreateLoader, so the first load is
        // unfiltered.
        Bundle bundle = new Bundle();
        getLoaderManager().initLoader(loaderId, bundle, this);
    }

    @Override
    public void onClick(View v) {
        CommonUtil.hideKeyboard(v);

        switch (v.getId()) {
            case R.id.submit:
                CharSequence s = text.getText();
                // A search needs at least two characters: Al restarts the loader, while A does
                // nothing.
                if (2 <= s.length()) {
                    Bundle bundle =
                            BundleBuilder.create("bundle_search_term", s.toString());
                    getLoaderManager().restartLoader(loaderId, bundle, this);
                }
                break;
            case R.id.cancel:
                text.setText(null);
                // Null args also give a null term, which reloads the full unfiltered list.
                getLoaderManager().restartLoader(loaderId, null, this);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new QuoteLoader(getActivity(), args == null ? null : args.getString("bundle_search_term"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            switch (data.getCount()) {
                case 0:
                    list.setVisibility(View.GONE);
                    // An empty result is never handed to the adapter, so it is closed here. The
                    // adapter keeps its previous cursor while the list is hidden.
                    CommonUtil.closeCursor(data);
                    break;
                default:
                    // changeCursor closes the cursor it replaces, so only the newest result stays
                    // open.
                    adapter.changeCursor(data);

                    list.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QuoteAdapter adapter = (QuoteAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();

        MainActivity activity = (MainActivity) getActivity();
        QuoteSession session = QuoteSession.obtain(activity);
        // Copies the clicked row into the session. The style id read back from it drives the
        // highlight, the incentives request and the detail screen.
        session.restore(cursor, position);

        final String styleId = session.get("vehicle_style_id");
        adapter.setStyleId(styleId);
        // Rebinds the visible rows so the shading moves to the new selection.
        adapter.notifyDataSetChanged();

        Intent service = DTService.getServiceIntent(activity, DTService.REQ_QUOTE_INCENTIVES)
                .putExtra("bundle_param", styleId);
        activity.startService(service);

        replaceContent(activity, DetailFragment.getInstance(styleId));
        activity.setTitleClosed(getString(R.string.quick_quote), null);
    }

    @Override
    public void onDataChange(Bundle bundle) {
        switch (bundle.getInt("request")) {
            case QuoteUtils.REQ_QUOTE_SAVED:
                if (bundle.getBoolean("success")) {
                    // Reloads with whatever is in the search field. An empty field makes
                    // QuoteLoader load unfiltered and broadcast the count again.
                    Bundle param = BundleBuilder.create("bundle_search_term", text.getText().toString());
                    getLoaderManager().restartLoader(loaderId, param, this);
                } else {
                    list.setVisibility(View.GONE);
                }
                break;
        }
    }
}
