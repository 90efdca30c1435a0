/*
 * Shows cached notifications in a list fed by a loader that queries notification_cache. Each load
 * can first mark one row as read, then sends the current unread count as a local broadcast before
 * returning the full list. So restarting the loader both refreshes the list and, when given a
 * bundle_id, marks a clicked item read. Clicks pass the row's id to the loader through the bundle
 * and show the row's title, date and message in a dialog. A change notification from the receiver
 * restarts the loader on success or shows a toast on failure.
 */
package com.pelnevex.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.receiver.NotificationChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;

public class NotificationFragment extends BaseFragment implements
		NotificationChangeReceiver.OnNotificationChangeListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final String QUERY = "SELECT * FROM notification_cache";
	private static final String QUERY_COUNT = "SELECT COUNT(*) FROM notification_cache WHERE read=0";
	private View progress;
	private View emptyTextView;
	private ListView list;
	private CursorAdapter adapter;
	private final int loaderId = CommonUtil.getLoaderId();

	/**
	 * The load flag is stored under bundle_store, and onViewCreated starts loading only when it is
	 * true.
	 */
	public static BaseFragment getInstance(boolean load) {
		return new NotificationFragment().arguments(BundleBuilder.create(
				"bundle_store", load));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter is created on attach, before onCreateView hands it to the list.
		adapter = new NotificationAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_notification_fragment,
				container, false);
		progress = view.findViewById(android.R.id.progress);
		emptyTextView = view.findViewById(android.R.id.empty);

		list = (ListView) view.findViewById(R.id.notification_list);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null && bundle.getBoolean("bundle_store")) {
			// restartLoader is used rather than initLoader, so every view creation runs a fresh
			// query.
			getLoaderManager().restartLoader(loaderId, null, this);
		}
	}

	@Override
	public void onNotificationChange(Bundle data) {
		// On success the list is queried again; otherwise the whole result bundle goes to the
		// toast.
		if (data.getBoolean("success")) {
			getLoaderManager().restartLoader(loaderId, null, this);
		} else {
			new PopupToast(getActivity()).show(data);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, final Bundle bundle) {
		return new ObjectLoader<Cursor>(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				SQLiteDatabase db = DTPersistence.open();

				// Mark the notification as read
				if (bundle != null && bundle.containsKey("bundle_id")) {
					int id = bundle.getInt("bundle_id");
					// For example, a bundle_id of 7 produces "UPDATE notification_cache SET read=1
					// WHERE _id=7".
					String query = "UPDATE notification_cache SET read=1 "
							+ " WHERE _id=" + id;
					db.execSQL(query);
				}

				// Broadcast the unread count
				Cursor cursor = db.rawQuery(QUERY_COUNT, null);
				// The count goes out under bundle_notification_count with action
				// com.pelnevex.intent.data. The count cursor is closed before the list query runs.
				if (cursor.moveToFirst()) {
					LocalBroadcastManager
							.getInstance(getContext())
							.sendBroadcast(
									new Intent("com.pelnevex.intent.data")
											.putExtra(
													"bundle_notification_count",
													cursor.getInt(0)));
				}
				cursor.close();

				// Generate new cursor
				return db.rawQuery(QUERY, null);
			}

			@Override
			protected void releaseResources(Cursor data) {
				// Closes each cursor the loader discards.
				data.close();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int count = cursor.getCount();
		// A non-empty cursor goes to the adapter, and changeCursor closes the one it replaces. An
		// empty cursor is closed here because the adapter is given null instead.
		if (count > 0) {
			emptyTextView.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			adapter.changeCursor(cursor);
		} else {
			emptyTextView.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			adapter.changeCursor(null);
			CommonUtil.closeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every row view carries a Holder, set in NotificationAdapter.newView.
		NotificationAdapter.Holder holder = (NotificationAdapter.Holder) view
				.getTag();

		// update the read status
		Bundle data = BundleBuilder.create("bundle_id", holder.id);
		// Restarting with bundle_id makes the loader mark this row read, broadcast the new unread
		// count and query again, which repaints the row gray.
		getLoaderManager().restartLoader(loaderId, data, this);

		// show details
		View view2 = LayoutInflater.from(getActivity()).inflate(
				R.layout.notification_popup_fragment, null);
		((TextView) view2.findViewById(R.id.title)).setText(holder.title
				.getText());
		((TextView) view2.findViewById(R.id.date)).setText(holder.date
				.getText());
		((TextView) view2.findViewById(R.id.message)).setText(holder.message);
		new DTDialogBuilder(getActivity()).setView(view2).show();
	}

}
