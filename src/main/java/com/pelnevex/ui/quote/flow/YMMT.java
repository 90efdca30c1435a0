/*
 * Shared base for the step-by-step vehicle pickers: it loads a list of options and shows them as
 * rows under a header that summarises the vehicle chosen so far. When getItems() has nothing yet,
 * the loader starts a service request, records its request id and leaves a progress state on
 * screen. A later data-change broadcast carrying the same id either restarts the loader or shows
 * the failure message. Subclasses supply the items, the request intent, the title, the currently
 * selected item and the click handling.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.AbstractListPopup;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;
import com.pelnevex.util.QuoteSession;

public abstract class YMMT extends AbstractListPopup implements
        LoaderManager.LoaderCallbacks<Object[]>, View.OnClickListener, DataChangeReceiver.OnDataChangeListener {

    protected FlowTypeEnum flowType;
    protected TextView message;
    protected ProgressBar progress;
    protected LinearLayout list;
    protected QuoteSession session;

    /**
     * Each instance takes its own loader id, so pickers that are shown together do not share a
     * loader.
     */
    private final int loaderId = CommonUtil.getLoaderId();
    /**
     * Id of the last service request started. It stays MIN_VALUE until a request intent has been
     * sent, and onDataChange ignores broadcasts with any other id.
     */
    private int request = Integer.MIN_VALUE;

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
        flowType = FlowTypeEnum.getFlow(getArguments());
        // The session depends on the flow type, and onCreateView reads it, so this must run before
        // the view is created.
        session = flowType.getSession(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // condition
        String value;
        // The header is the condition followed by each non-empty year, make, model and style, each
        // with a trailing space. Example: a condition, a year and a make with no model or style
        // give "condition year make ", with the space kept at the end.
        final StringBuilder sb = new StringBuilder().append(session.get("condition")).append(" ");

        // year
        value = session.get("vehicle_year");
        if (!TextUtils.isEmpty(value)) {
            sb.append(value).append(" ");
        }
        // make
        value = session.get("vehicle_make");
        if (!TextUtils.isEmpty(value)) {
            sb.append(value).append(" ");
        }
        // model
        value = session.get("vehicle_model");
        if (!TextUtils.isEmpty(value)) {
            sb.append(value).append(" ");
        }
        // style
        value = session.get("vehicle_style");
        if (!TextUtils.isEmpty(value)) {
            sb.append(value).append(" ");
        }

        final View view = inflate(container, getTitleResource(), sb);
        message = (TextView) view.findViewById(android.R.id.message);
        progress = (ProgressBar) view.findViewById(android.R.id.progress);
        list = (LinearLayout) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // restartLoader rather than initLoader, so every new view asks again for fresh items
        // instead of reusing an old result.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<Object[]> onCreateLoader(final int id, final Bundle args) {

        return new ObjectLoader<Object[]>(getActivity()) {

            @Override
            public Object[] loadInBackground() {

                final Object[] objects = getItems();
                // With no items available, the intent's "request" extra becomes the id to wait
                // for; the current value is kept if the extra is missing. The loader then delivers
                // null, which puts the view into its progress state.
                if (objects == null) {
                    final Context context = getContext();
                    final Intent intent = getRequestIntent(context);
                    request = intent.getIntExtra("request", request);
                    context.startService(intent);
                } else {
                    // When items are already present, delivery is held back by one animation
                    // duration before the rows are built.
                    SystemClock.sleep(DTApplication.DEFAULT_ANI_DURATION);
                }
                return objects;
            }
        };
    }

    @Override
    public void onLoadFinished(final Loader<Object[]> loader, final Object[] data) {

        LayoutInflater inflater;
        // The parent's current height and the root view's height are read before any rows are
        // added, so the resize below changes the view only by the list's extra height.
        if (data != null) {
            final int frameHeight = ((View) list.getParent()).getMeasuredHeight();
            final int height = getView().getHeight();

            final String selected = getSelectedItem();
            for (final Object object : data) {

                if (object instanceof Title) {
                    // title
                    inflater = LayoutInflater.from(getActivity());
                    inflater.inflate(R.layout.quote_describe_step_item_title, list);
                    inflater.inflate(R.layout.list_divider, list);
                } else {
                    // Only the edit flow marks the row that equals getSelectedItem() with a check
                    // icon.
                    if (flowType == FlowTypeEnum.EDIT && object.equals(selected)) {
                        inflate(true, android.R.id.text1, object.toString(), list)
                                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_checked, 0);
                    } else {
                        inflate(false, android.R.id.text1, object.toString(), list);
                    }
                }
            }

            list.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);
            final int listHeight = list.getMeasuredHeight();
            // Example: a view 400 high whose list frame is 300, with a list that measures 500, is
            // resized to 500 - 300 + 400 = 600.
            resize(listHeight - frameHeight + height);

            message.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            // With no data, the popup shrinks to the standard frame height and shows only the
            // progress bar while the service request runs.
            resize(getResources().getDimensionPixelSize(R.dimen.popup_frame_height));

            message.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Object[]> loader) {

    }

    @Override
    public void onDataChange(final Bundle bundle) {

        // Broadcasts for other requests are ignored. On success the loader reruns, and getItems()
        // is expected to return data this time; on failure the broadcast's message replaces the
        // progress bar and the list.
        if (bundle.getInt("request") == request) {
            if (bundle.getBoolean("success")) {
                getLoaderManager().restartLoader(loaderId, null, this);
            } else {
                message.setText(bundle.getString("message"));
                CommonUtil.show(message);
                CommonUtil.hide(progress);
                CommonUtil.hide(list);
            }
        }
    }

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case android.R.id.text1:
                // The row's tag, as text, is the item handed to the subclass.
                onItemClick(view.getTag().toString());
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    /**
     * Returning null means the items still have to be fetched through getRequestIntent.
     */
    protected abstract Object[] getItems();

    protected abstract Intent getRequestIntent(Context context);

    protected abstract int getTitleResource();

    protected abstract String getSelectedItem();

    protected abstract void onItemClick(String item);

    /**
     * Marker for a section heading in the item array. onLoadFinished renders it as a heading with
     * a divider instead of a selectable row.
     */
    protected static final class Title {

        public final String title;

        public Title(final String title) {

            this.title = title;
        }

        @Override
        public String toString() {

            return title;
        }
    }
}
