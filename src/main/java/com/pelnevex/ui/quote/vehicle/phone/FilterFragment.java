/*
 * A filter panel for a vehicle list: five rows (condition, body style, odometer, color, sort) each
 * show the chosen entry of a cursor that CVAdapterTask loads in the background. Tapping a row
 * detaches this fragment and adds a nested list fragment in the same container. Picking an item in
 * that list calls back into onItemClick, which records the index, rebuilds the search parameters
 * or sort order, asks the parent CommonVehicleFragment to reload and swaps this fragment back in.
 * The five cursors and five selected indices are state shared by every path. DTService results
 * arrive through onDataChange, and the last one handled is saved and replayed after the fragment
 * is recreated.
 */
package com.pelnevex.ui.quote.vehicle.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.common.FilterKeyAdapter;
import com.pelnevex.ui.quote.vehicle.CVAdapterTask;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.CommonUtil;

public class FilterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataChangeReceiver.OnDataChangeListener {

    /**
     * One cursor per filter row, each read through a "key" column (shown text and parameter value)
     * and a "criteria" column (passed to the parent's load); owned here and closed when replaced
     * and in onDestroy.
     */
    private Cursor condition, bodyStyle, odometer, color, sort;

    /**
     * Selected row of each cursor; 0 is the default row, restored by reset and left out of the
     * title by getTitle.
     */
    private int conditionIndex, bodyStyleIndex, odometerIndex, colorIndex, sortIndex;

    /**
     * Copy of the last VIN, stock or search result handled by onDataChange, saved with instance
     * state so it can be replayed.
     */
    private Bundle bundle;

    public FilterFragment() {
        subscribeUntilDestroy = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cv_filter_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the parent's "bundle_inventory_ymmt" argument set, the condition and body style
        // rows get no listener, so those two lists cannot be opened.
        final boolean isYMMT = getParentFragment().getArguments().getBoolean("bundle_inventory_ymmt");
        view.findViewById(R.id.filter_condition).setOnClickListener(isYMMT ? null : this);
        view.findViewById(R.id.filter_body_style).setOnClickListener(isYMMT ? null : this);
        view.findViewById(R.id.filter_odometer).setOnClickListener(this);
        view.findViewById(R.id.filter_color).setOnClickListener(this);
        view.findViewById(R.id.filter_sort).setOnClickListener(this);
        view.findViewById(R.id.reset).setOnClickListener(this);
        // restore is true only when the saved state came from this fragment's own
        // onSaveInstanceState.
        final boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("bundle_store");
        if (restore) {
            bundle = savedInstanceState.getBundle("bundle_param");
        }
        // Cursors arrive one by one through progress updates; the saved result is replayed only in
        // onPostExecute, after the task's work ends, since onDataChange moves and reads the
        // cursors.
        new CVAdapterTask() {

            @Override
            protected void onProgressUpdate(Cursor... values) {
                // The cursor's toString() names which list it holds; an unknown name is ignored.
                final String tag = values[0].toString();
                if ("Condition".equalsIgnoreCase(tag)) {
                    // Closing the previous cursor of the same kind before replacing the field
                    // keeps a repeated delivery from leaking it; the label then shows the row at
                    // the stored index.
                    CommonUtil.closeCursor(condition);
                    cursor(condition = values[0], conditionIndex, R.id.filter_condition_value);
                } else if ("BodyStyle".equalsIgnoreCase(tag)) {
                    CommonUtil.closeCursor(bodyStyle);
                    cursor(bodyStyle = values[0], bodyStyleIndex, R.id.filter_body_style_value);
                } else if ("Odometer".equalsIgnoreCase(tag)) {
                    CommonUtil.closeCursor(odometer);
                    cursor(odometer = values[0], odometerIndex, R.id.filter_odometer_value);
                } else if ("Color".equalsIgnoreCase(tag)) {
                    CommonUtil.closeCursor(color);
                    cursor(color = values[0], colorIndex, R.id.filter_color_value);
                } else if ("SortOrder".equalsIgnoreCase(tag)) {
                    CommonUtil.closeCursor(sort);
                    cursor(sort = values[0], sortIndex, R.id.filter_sort_value);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                if (restore && bundle != null) {
                    onDataChange(bundle);
                }
            }

        }.executeOnExecutor(getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag and the last result are saved so onViewCreated can replay the result once the
        // cursors reload.
        outState.putBoolean("bundle_store", true);
        outState.putBundle("bundle_param", bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the cursors here, not when the view goes, keeps them open while onClick has only
        // detached this fragment, because the nested lists still read them.
        CommonUtil.closeCursor(condition, bodyStyle, odometer, color, sort);
    }

    /**
     * Returns a clone of the parent's stored parameter, so the setters chained on it in
     * onItemClick and load leave the parent's arguments unchanged; null when the parent has none.
     */
    protected VehicleSearchRequest.Parameter getParameter() {
        final Bundle bundle = getParentFragment().getArguments();
        return bundle.containsKey("bundle_param") ? ((VehicleSearchRequest.Parameter) bundle.getParcelable("bundle_param")).clone() : null;
    }

    /**
     * Shows the key of the given row in the TextView with the given id and leaves the cursor on
     * that row; nothing changes when the view is gone, the cursor is not loaded yet, or the
     * position is out of range.
     */
    private void cursor(final Cursor cursor, final int position, final int id) {
        final View parent = getView();
        if (parent != null && cursor != null && cursor.moveToPosition(position)) {
            final TextView value = (TextView) parent.findViewById(id);
            value.setText(getKey(cursor));
        }
    }

    private String getCriteria(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("criteria"));
    }

    private String getKey(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("key"));
    }

    /**
     * Reads the current row of each cursor without moving it, so callers must position them first.
     * Rows at index 0 and the sort order are left out; e.g. conditionIndex 2 and colorIndex 1 with
     * the rest at 0 give " | <condition key> | <color key>", with a leading separator.
     */
    private String getTitle() {
        final StringBuilder title = new StringBuilder();
        if (conditionIndex > 0) {
            title.append(" | ").append(getKey(condition));
        }
        if (bodyStyleIndex > 0) {
            title.append(" | ").append(getKey(bodyStyle));
        }
        if (odometerIndex > 0) {
            title.append(" | ").append(getKey(odometer));
        }
        if (colorIndex > 0) {
            title.append(" | ").append(getKey(color));
        }
        return title.toString();
    }

    @Override
    public void onClick(final View v) {
        // Each row opens the list of its own cursor; reset acts in place without opening anything.
        final AbstractFilterFragment fragment;
        switch (v.getId()) {
            case R.id.filter_condition:
                fragment = new FilterConditionFragment();
                break;
            case R.id.filter_body_style:
                fragment = new FilterBodyStyleFragment();
                break;
            case R.id.filter_odometer:
                fragment = new FilterOdometerFragment();
                break;
            case R.id.filter_color:
                fragment = new FilterColorFragment();
                break;
            case R.id.filter_sort:
                fragment = new FilterSortFragment();
                break;
            case R.id.reset:
                reset();
                return;
            default:
                return;
        }
        ((CommonVehicleFragment) getParentFragment()).backMenu = true;
        ActivityCompat.invalidateOptionsMenu(getActivity());
        // Detaching rather than removing keeps this fragment, its fields and its cursors alive
        // under the list; onItemClick reattaches it.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                .detach(this)
                .add(R.id.filter_fragment, fragment, CommonUtil.getTagString(fragment.getClass()))
                .commit();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The list is identified by comparing its adapter's cursor with the five fields, so each
        // nested list must be built on one of them.
        final Cursor cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
        if (cursor.equals(condition)) {
            // Picking the already selected row, or a position the cursor cannot reach, returns
            // early and leaves the list on screen.
            if (conditionIndex == position || !condition.moveToPosition(position)) {
                return;
            } else {
                cursor(condition, conditionIndex = position, R.id.filter_condition_value);
            }
        } else if (cursor.equals(bodyStyle)) {
            if (bodyStyleIndex == position || !bodyStyle.moveToPosition(position)) {
                return;
            } else {
                cursor(bodyStyle, bodyStyleIndex = position, R.id.filter_body_style_value);
            }
        } else if (cursor.equals(odometer)) {
            if (odometerIndex == position || !odometer.moveToPosition(position)) {
                return;
            } else {
                cursor(odometer, odometerIndex = position, R.id.filter_odometer_value);
            }
        } else if (cursor.equals(color)) {
            if (colorIndex == position || !color.moveToPosition(position)) {
                return;
            } else {
                cursor(color, colorIndex = position, R.id.filter_color_value);
            }
        } else if (cursor.equals(sort)) {
            if (sortIndex == position || !sort.moveToPosition(position)) {
                return;
            } else {
                cursor(sort, sortIndex = position, R.id.filter_sort_value);
            }
        } else return;
        final CommonVehicleFragment fragment = (CommonVehicleFragment) getParentFragment();
        fragment.backMenu = false;
        // Every cursor must sit on its selected row before keys and criteria are read; if any move
        // fails, no reload is requested, but the list is still closed below.
        if (condition.moveToPosition(conditionIndex) && bodyStyle.moveToPosition(bodyStyleIndex) && odometer.moveToPosition(odometerIndex) && color.moveToPosition(colorIndex) && sort.moveToPosition(sortIndex)) {
            // The filtered clone is compared with a fresh, untouched clone: e.g. picking only a
            // new sort row keeps them equal, so the parent reloads with the new order alone, with
            // no where clauses and no title.
            final VehicleSearchRequest.Parameter parameter = getParameter()
                    .setCondition(getKey(condition))
                    .setBodyStyle(getKey(bodyStyle))
                    .setOdometer(getKey(odometer))
                    .setColor(getKey(color));
            final String order = getCriteria(sort);
            if (getParameter().equals(parameter)) {
                fragment.load(null, order, null, null);
            } else {
                // Otherwise the four criteria, in condition, body style, odometer, color order, go
                // to the parent together with the title.
                final String[] where = {getCriteria(condition), getCriteria(bodyStyle), getCriteria(odometer), getCriteria(color)};
                fragment.load(where, order, null, getTitle());
            }
        }
        ActivityCompat.invalidateOptionsMenu(getActivity());
        final FragmentManager fm = getFragmentManager();
        // Removes whatever list fragment sits in the container and reattaches this one, reversing
        // onClick's transaction.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .remove(fm.findFragmentById(R.id.filter_fragment))
                .attach(this)
                .commit();
    }

    /**
     * Moves every row back to index 0 and reloads the parent with the first sort row's order and
     * no filter; the reload reads the sort cursor, hence the null check, while cursor() itself
     * skips null cursors.
     */
    protected void reset() {
        cursor(condition, conditionIndex = 0, R.id.filter_condition_value);
        cursor(bodyStyle, bodyStyleIndex = 0, R.id.filter_body_style_value);
        cursor(odometer, odometerIndex = 0, R.id.filter_odometer_value);
        cursor(color, colorIndex = 0, R.id.filter_color_value);
        cursor(sort, sortIndex = 0, R.id.filter_sort_value);
        if (sort != null) {
            ((CommonVehicleFragment) getParentFragment()).load(null, getCriteria(sort), null, null);
        }
    }

    /**
     * Asks DTService for a vehicle search at the given index with the current filter keys applied;
     * if the cursors cannot all be positioned, the unfiltered clone is sent. bundle_filter is true
     * only when the keys differ from the parent's stored parameter.
     */
    protected void load(final int index) {
        final VehicleSearchRequest.Parameter parameter = getParameter();
        if (condition.moveToPosition(conditionIndex) && bodyStyle.moveToPosition(bodyStyleIndex) && odometer.moveToPosition(odometerIndex) && color.moveToPosition(colorIndex) && sort.moveToPosition(sortIndex)) {
            parameter.setCondition(getKey(condition));
            parameter.setBodyStyle(getKey(bodyStyle));
            parameter.setOdometer(getKey(odometer));
            parameter.setColor(getKey(color));
        }
        final boolean filter = !getParameter().equals(parameter);
        final FragmentActivity activity = getActivity();
        final Intent service = DTService.getServiceIntent(activity, DTService.REQ_CV_SEARCH)
                .putExtra("bundle_index", index)
                .putExtra("bundle_param", parameter)
                .putExtra("bundle_filter", filter);
        activity.startService(service);
    }

    @Override
    public void onDataChange(Bundle bundle) {
        // Only VIN, stock and search replies are stored and handled; other request codes return
        // without a toast.
        switch (bundle.getInt("request")) {
            case DTService.REQ_CV_VIN:
            case DTService.REQ_CV_STOCK:
                this.bundle = new Bundle(bundle);
                if (bundle.getBoolean("success")) {
                    // A successful VIN or stock lookup reloads the parent with the first sort
                    // order and no filter; sortIndex itself is not changed.
                    sort.moveToFirst();
                    ((CommonVehicleFragment) getParentFragment()).load(null, getCriteria(sort), null, null);
                    return;
                }
                break;
            case DTService.REQ_CV_SEARCH:
                this.bundle = new Bundle(bundle);
                if (bundle.getBoolean("success")) {
                    if (condition.moveToPosition(conditionIndex) && bodyStyle.moveToPosition(bodyStyleIndex) && odometer.moveToPosition(odometerIndex) && color.moveToPosition(colorIndex) && sort.moveToPosition(sortIndex)) {
                        final String order = getCriteria(sort);
                        final CommonVehicleFragment fragment = (CommonVehicleFragment) getParentFragment();
                        // When the reply's "bundle_param" flag is set, the parent gets the
                        // filtered parameter and the title along with the order; otherwise it gets
                        // only the order.
                        if (bundle.getBoolean("bundle_param")) {
                            fragment.load(null, order, getParameter()
                                    .setCondition(getKey(condition))
                                    .setBodyStyle(getKey(bodyStyle))
                                    .setOdometer(getKey(odometer))
                                    .setColor(getKey(color)), getTitle());
                        } else {
                            fragment.load(null, order, null, null);
                        }
                    }
                    return;
                }
                break;
            default:
                return;
        }
        // Failed VIN, stock or search replies fall through to here and are shown as a toast.
        new PopupToast(getActivity()).show(bundle);
    }

    /**
     * Static, as the support library requires of an added fragment; each list reads the live
     * cursors of the filter fragment it was added beside (found by its tag).
     */
    protected static abstract class AbstractFilterFragment extends ListFragment {

        /**
         * Finds the filter fragment through the fragment manager by the tag built from its class,
         * the same scheme onClick uses to tag the lists.
         */
        protected FilterFragment outer() {
            return (FilterFragment) getFragmentManager().findFragmentByTag(CommonUtil.getTagString(FilterFragment.class));
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.WHITE);
            // The adapter is built here, after onClick has detached the filter fragment but not
            // removed it, so outer() can still find it by tag.
            setListAdapter(getAdapter(getActivity()));
        }

        @Override
        public void onListItemClick(final ListView l, final View v, final int position, final long id) {
            // Forwards the pick to onItemClick, which works out which list it came from by the
            // adapter's cursor, so every list is handled the same way.
            outer().onItemClick(l, v, position, id);
        }

        protected abstract BaseAdapter getAdapter(Context context);

    }

    @SuppressLint("ValidFragment")
    public static class FilterConditionFragment extends AbstractFilterFragment {
        /**
         * Each subclass differs only in which of the filter fragment's cursors backs its list.
         */
        @Override
        protected BaseAdapter getAdapter(Context context) {
            return new FilterKeyAdapter(context, outer().condition);
        }
    }

    @SuppressLint("ValidFragment")
    public static class FilterBodyStyleFragment extends AbstractFilterFragment {
        @Override
        protected BaseAdapter getAdapter(Context context) {
            return new FilterKeyAdapter(context, outer().bodyStyle);
        }
    }

    @SuppressLint("ValidFragment")
    public static class FilterOdometerFragment extends AbstractFilterFragment {
        @Override
        protected BaseAdapter getAdapter(Context context) {
            return new FilterKeyAdapter(context, outer().odometer);
        }
    }

    @SuppressLint("ValidFragment")
    public static class FilterColorFragment extends AbstractFilterFragment {
        @Override
        protected BaseAdapter getAdapter(Context context) {
            return new FilterKeyAdapter(context, outer().color);
        }
    }

    @SuppressLint("ValidFragment")
    public static class FilterSortFragment extends AbstractFilterFragment {
        @Override
        protected BaseAdapter getAdapter(Context context) {
            return new FilterKeyAdapter(context, outer().sort);
        }
    }

}
