/*
 * Keeps the filter and sort choices for the vehicle grid and turns them into searches. Its five
 * cursors are set by the activity's background task and become single-choice submenus whose item
 * ids are row positions; the index fields track the selected positions. A menu choice rebuilds the
 * search from the intent's original parameter plus the selected rows' keys and calls the
 * activity's load(), while load(int) asks the service for a page. Service results arrive through a
 * local broadcast receiver registered in the constructor and removed in onDestroy. Each result is
 * cached so it can be saved and replayed; success leads to a reload and failure shows a toast.
 */
package com.pelnevex.ui.quote.vehicle.tablet;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.CommonUtil;

public class FilterModule implements DataChangeReceiver.OnDataChangeListener {

	/**
	 * Each constant serves as both the submenu's group id and the case in onOptionsItemSelected.
	 */
	private static final int MENU_CONDITION = 1;
	private static final int MENU_BODY_STYLE = 2;
	private static final int MENU_ODOMETER = 3;
	private static final int MENU_COLOR = 4;

	private static final int MENU_SORT = 5;

	/**
	 * Filled by CommonVehicleActivity's task and null until then. Filter rows supply "key" (menu
	 * label and parameter value) and "criteria" (query fragment); sort rows supply "value" as the
	 * label and "criteria" as the order.
	 */
	protected Cursor condition, bodyStyle, odometer, color;
	protected Cursor sort;

	/**
	 * Stored as a copy in onDataChange, written out in onSaveInstanceState and replayed by
	 * loadCachedBundle.
	 */
	private Bundle bundle; // Last result received from the service

	/**
	 * Row positions of the current selections; row 0 counts as no filter in getTitle and is where
	 * reset returns.
	 */
	private int conditionIndex;
	private int bodyStyleIndex;
	private int odometerIndex;
	private int colorIndex;

	private int sortIndex;

	private CommonVehicleActivity activity;
	private DataChangeReceiver dataReceiver;

	/**
	 * Registers immediately, so results broadcast before the option cursors arrive still reach
	 * onDataChange.
	 */
	protected FilterModule(CommonVehicleActivity activity) {
		this.activity = activity;
		dataReceiver = DataChangeReceiver.register(this);
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(dataReceiver,
				new IntentFilter("com.pelnevex.intent.data"));
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The flag marks state written by onSaveInstanceState; the restored result can still be
		// null if none had arrived.
		if (savedInstanceState != null && savedInstanceState.getBoolean("bundle_store")) {
			this.bundle = savedInstanceState.getBundle("bundle_param");
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("bundle_store", true);
		outState.putBundle("bundle_param", bundle);
	}

	protected void loadCachedBundle() {
		if (bundle != null) {
			// Replays the result as if it had just been broadcast; a successful search then
			// reloads the grid using the restored selections.
			onDataChange(bundle);
		}
	}

	protected void onDestroy() {
		// Closes all five option cursors and stops listening, so later broadcasts no longer reach
		// this module.
		CommonUtil.closeCursor(condition, bodyStyle, odometer, color, sort);
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(dataReceiver);
		dataReceiver = null;
		activity = null;
	}

	protected void onCreateOptionsMenu(Menu menu) {
		createMenuFromCursor(menu, R.string.condition, MENU_CONDITION, condition);
		createMenuFromCursor(menu, R.string.body_style, MENU_BODY_STYLE, bodyStyle);
		createMenuFromCursor(menu, R.string.odometer, MENU_ODOMETER, odometer);
		createMenuFromCursor(menu, R.string.color, MENU_COLOR, color);

		// Sort
		if (sort != null) {
			// Sort labels come from "value" rather than "key"; item ids are row positions, the
			// first row starts checked and the group is exclusive.
			SubMenu sub = menu.addSubMenu(MENU_SORT, -1, 0, R.string.sort);
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			final int index = sort.getColumnIndex("value");
			for (int i = 0; sort.moveToPosition(i); i++) {
				sub.add(MENU_SORT, i, i, sort.getString(index)).setChecked(i == 0);
			}
			sub.setGroupCheckable(MENU_SORT, true, true);
		}

		// If we have bundle parameter
		if (activity.getIntent().hasExtra("bundle_param")) {
			// Order 100 places reset after the submenus, which all use order 0 and so keep their
			// insertion order.
			menu.add(Menu.NONE, R.id.reset, 100, R.string.reset);
		}
	}

	/**
	 * A null cursor adds nothing, which shifts the positions onPrepareOptionsMenu addresses. The
	 * submenu header gets id -1 so selecting it is ignored, and the loop ends when moveToPosition
	 * runs past the last row, so an empty cursor gives an empty submenu.
	 */
	private static void createMenuFromCursor(Menu menu, int resId, int groupId, Cursor cursor) {
		if (cursor != null) {
			SubMenu sub = menu.addSubMenu(groupId, -1, 0, resId);
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			for (int i = 0; cursor.moveToPosition(i); i++) {
				sub.add(groupId, i, i, getKey(cursor)).setChecked(i == 0);
			}
			sub.setGroupCheckable(groupId, true, true);
		}
	}

	private static String getCriteria(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("criteria"));
	}

	private static String getKey(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("key"));
	}

	/**
	 * Appends the key at each cursor's current row for every filter past its first row; for
	 * example, conditionIndex 1 with key "Used" and colorIndex 2 with key "Red" gives " | Used |
	 * Red". Callers position the cursors first.
	 */
	private String getTitle() {
		final StringBuilder sb = new StringBuilder();

		if (conditionIndex > 0) {
			sb.append(" | ").append(getKey(condition));
		}

		if (bodyStyleIndex > 0) {
			sb.append(" | ").append(getKey(bodyStyle));
		}

		if (odometerIndex > 0) {
			sb.append(" | ").append(getKey(odometer));
		}

		if (colorIndex > 0) {
			sb.append(" | ").append(getKey(color));
		}

		return sb.toString();
	}

	protected void onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Go back
			activity.finish();
			break;

		// Returns every selection to row 0 and reloads the default query ordered by the first sort
		// row; clearing filterSearch enables the filter entries again.
		case R.id.reset:
			// Reset to default search
			activity.filterSearch = false;
			activity.supportInvalidateOptionsMenu();
			conditionIndex = 0;
			condition.moveToPosition(conditionIndex);
			bodyStyleIndex = 0;
			bodyStyle.moveToPosition(bodyStyleIndex);
			odometerIndex = 0;
			odometer.moveToPosition(odometerIndex);
			colorIndex = 0;
			color.moveToPosition(colorIndex);

			sortIndex = 0;
			sort.moveToPosition(sortIndex);
			activity.load(null, getCriteria(sort), null, null);
			break;

		default:
			// Submenu headers have id -1, so selecting a header changes nothing.
			if (item.getItemId() < 0) {
				// Don't proceed
				break;
			}

			switch (item.getGroupId()) {
			case MENU_CONDITION:
				// Choosing the row already selected, or a position the cursor cannot reach,
				// returns without a new search.
				if (conditionIndex == item.getItemId() || !condition.moveToPosition(item.getItemId())) {
					return;
				}
				conditionIndex = item.getItemId();
				break;

			case MENU_BODY_STYLE:
				if (bodyStyleIndex == item.getItemId() || !bodyStyle.moveToPosition(item.getItemId())) {
					return;
				}
				bodyStyleIndex = item.getItemId();
				break;

			case MENU_ODOMETER:
				if (odometerIndex == item.getItemId() || !odometer.moveToPosition(item.getItemId())) {
					return;
				}
				odometerIndex = item.getItemId();
				break;

			case MENU_COLOR:
				if (colorIndex == item.getItemId() || !color.moveToPosition(item.getItemId())) {
					return;
				}
				colorIndex = item.getItemId();
				break;

			case MENU_SORT:
				if (sortIndex == item.getItemId() || !sort.moveToPosition(item.getItemId())) {
					return;
				}
				sortIndex = item.getItemId();
				break;

			default:
				return;
			}

			// In an exclusive group, checking this item unchecks the others.
			if (item.isCheckable()) {
				item.setChecked(!item.isChecked());
			}

			// getKey and getCriteria read the current row, so every cursor is moved back to its
			// selected position; if any move fails, no search is made.
			if (!condition.moveToPosition(conditionIndex) || !bodyStyle.moveToPosition(bodyStyleIndex)
					|| !odometer.moveToPosition(odometerIndex) || !color.moveToPosition(colorIndex)
					|| !sort.moveToPosition(sortIndex)) {
				return;
			}

			// Search based on the dropdown/menu selection
			final String order = getCriteria(sort);
			final VehicleSearchRequest.Parameter param = getParameter() //
					.setCondition(getKey(condition)) //
					.setBodyStyle(getKey(bodyStyle)) //
					.setOdometer(getKey(odometer)) //
					.setColor(getKey(color));

			if (activity.filterSearch) {
				// Search with original parameters but with added filter menu values
				activity.load(null, order, param, getTitle());
			} else if (getParameter().equals(param)) {
				// Default search, only the order may differ
				activity.load(null, order, null, null);
			} else {
				// Re-create where based on the default search on top of the filter menu values
				final String[] where = new String[] { //
				getCriteria(condition), //
						getCriteria(bodyStyle), //
						getCriteria(odometer), //
						getCriteria(color) };
				// The where array holds each selected row's criteria in condition, body style,
				// odometer, color order, and the title lists the choices that are not the first
				// row.
				activity.load(where, order, null, getTitle());
			}
			break;
		}
	}

	/**
	 * index is the page number from the activity: 1 for the footer button, count / PAGE_SIZE + 1
	 * when scrolling. If any cursor cannot reach its selection, the original parameter is sent
	 * without filter values.
	 */
	protected void load(int index) {
		// Load the given page of the list based on the current filter from the menu
		final VehicleSearchRequest.Parameter param = getParameter();

		if (condition.moveToPosition(conditionIndex) && bodyStyle.moveToPosition(bodyStyleIndex)
				&& odometer.moveToPosition(odometerIndex) && color.moveToPosition(colorIndex)
				&& sort.moveToPosition(sortIndex)) {
			param.setCondition(getKey(condition));
			param.setBodyStyle(getKey(bodyStyle));
			param.setOdometer(getKey(odometer));
			param.setColor(getKey(color));
		}

		// Tells the service whether the filter values differ from the original parameter.
		final boolean filterPrevious = !getParameter().equals(param);
		final Intent intent = DTService.getServiceIntent(activity, DTService.REQ_CV_SEARCH) //
				.putExtra("bundle_index", index) //
				.putExtra("bundle_param", param) //
				.putExtra("bundle_filter", filterPrevious);
		activity.startService(intent);
	}

	protected VehicleSearchRequest.Parameter getParameter() {
		// Callers change only the clone, and a fresh clone is the unfiltered baseline that equals
		// compares against.
		final VehicleSearchRequest.Parameter param = activity.getIntent().getParcelableExtra("bundle_param");
		return param.clone();
	}

	@Override
	public void onDataChange(final Bundle bundle) {
		// Results of other request types are neither cached nor shown.
		switch (bundle.getInt("request")) {
		case DTService.REQ_CV_VIN:
		case DTService.REQ_CV_STOCK:
			// For filtering stuff
			this.bundle = new Bundle(bundle);
			// A successful VIN or stock request reloads the default query ordered by the first
			// sort row; without sort rows or after onDestroy, it falls through to the toast.
			if (bundle.getBoolean("success") && sort != null && activity != null) {
				sort.moveToFirst();
				activity.load(null, getCriteria(sort), null, null);
				// Proceed no further
				return;
			}
			break;

		case DTService.REQ_CV_SEARCH:
			this.bundle = new Bundle(bundle);
			if (bundle.getBoolean("success")) {
				// If a cursor cannot reach its selected row, a successful search returns without
				// reloading.
				if (condition.moveToPosition(conditionIndex) && bodyStyle.moveToPosition(bodyStyleIndex)
						&& odometer.moveToPosition(odometerIndex) && color.moveToPosition(colorIndex)
						&& sort.moveToPosition(sortIndex)) {
					final String order = getCriteria(sort);
					// The result's boolean "bundle_param" decides between loading with the
					// filtered parameter and loading the default query with only the order.
					if (bundle.getBoolean("bundle_param")) {
						final VehicleSearchRequest.Parameter param = getParameter() //
								.setCondition(getKey(condition)) //
								.setBodyStyle(getKey(bodyStyle)) //
								.setOdometer(getKey(odometer)) //
								.setColor(getKey(color));
						activity.load(null, order, param, getTitle());
					} else {
						activity.load(null, order, null, null);
					}
				}
				// On success nothing more to do
				return;
			}
			// Otherwise show the result
			break;

		default:
			// No need to proceed
			return;
		}

		// Reached for failed VIN, stock or search requests, and for VIN or stock successes that
		// could not reload; the toast shows the result bundle.
		new PopupToast(activity).show(bundle);
	}
}
