/*
 * Shows the payment results of a quick quote as a list grouped into retail and lease rows, with a
 * filter drawer at the end side. The FilterFragment placed in the drawer calls load with its type,
 * term and sort criteria. load restarts a loader whose background query runs against the local
 * database, and onLoadFinished counts the leading retail rows and hands the cursor and both counts
 * to DetailListAdapter. FilterFragment sets the shared backMenu flag when a filter sub-list takes
 * its place; while the flag is set, the action bar shows a back item, and going back or closing
 * the drawer removes the sub-list and reattaches the FilterFragment.
 */
package com.pelnevex.ui.quote.detail.phone;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.detail.ControlSummaryFragment;
import com.pelnevex.ui.simple.GenericActivity;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;
import com.pelnevex.util.QuoteUtils;

public class DetailListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	/**
	 * One id per activity instance, so restartLoader in load replaces this activity's previous
	 * query instead of adding a second loader.
	 */
	private final int loaderId = CommonUtil.getLoaderId();
	
	private DetailListAdapter adapter;
	
	private TextView message;
	private ListView list;
	
	private DrawerLayout drawerLayout;
	
	/**
	 * True while a filter sub-list occupies the drawer. onCreateOptionsMenu reads it to choose the
	 * menu. The back item, a closing drawer and FilterFragment's pick handler each clear it.
	 */
	protected boolean backMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.quick_quote);
		
		setContentView(R.layout.quote_detail_list_activity);
		
		message = (TextView) findViewById(android.R.id.message);
		list = (ListView) findViewById(android.R.id.list);
		
		adapter = new DetailListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		// The filter panel starts the first load itself once its option cursors arrive, so no
		// query is issued here.
		final BaseFragment fragment = new FilterFragment();
		getSupportFragmentManager()
				.beginTransaction().replace(R.id.filter_fragment, fragment, fragment.getTagString()).commit();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.shadow_from_right, GravityCompat.END);
		
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, R.drawable.ic_drawer, -1, -1) {
			
			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
			
			// Closing the drawer while a sub-list is showing undoes the sub-list without
			// animation, so the drawer next opens on the main filter view.
			@Override
			public void onDrawerClosed(View drawerView) {
				if (backMenu) {
					backMenu = false;
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction()
							.remove(fm.findFragmentById(R.id.filter_fragment))
							.attach(fm.findFragmentByTag(CommonUtil.getTagString(FilterFragment.class)))
							.commit();
				}
				supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	/**
	 * Called by FilterFragment. onCreateLoader reads the three captions back as the string array
	 * bundle_param and passes entries 0, 1 and 2 to the query by position.
	 */
	protected void load(String typeCaption, String termCaption, String sortCaption) {
		Bundle bundle = BundleBuilder.create("bundle_param", typeCaption, termCaption, sortCaption);
		getSupportLoaderManager().restartLoader(loaderId, bundle, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (backMenu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.action_back, menu);
		} else {
			getMenuInflater().inflate(R.menu.action_filter, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Follows the same return path as FilterFragment.onItemClick, with the slide-back
			// animation, but it reloads nothing, so the current criteria stay.
			case R.id.back:
				backMenu = false;
				invalidateOptionsMenu();
				String tag = CommonUtil.getTagString(FilterFragment.class);
				FragmentManager fm = getSupportFragmentManager();
				fm.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
						.remove(fm.findFragmentById(R.id.filter_fragment))
						.attach(fm.findFragmentByTag(tag))
						.commit();
				break;
			case R.id.filter:
				// The filter item toggles the drawer; onDrawerOpened and onDrawerClosed then
				// refresh the menu.
				if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
					drawerLayout.closeDrawer(GravityCompat.END);
				} else {
					drawerLayout.openDrawer(GravityCompat.END);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer before it can leave the activity.
		if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
			drawerLayout.closeDrawer(GravityCompat.END);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		final String[] param = bundle.getStringArray("bundle_param");
		
		// The query runs off the main thread in loadInBackground, and the loader delivers the
		// resulting cursor to onLoadFinished.
		return new ObjectLoader.CursorLoader(this) {
			
			@Override
			public Cursor loadInBackground() {
				String sql = QuoteUtils.getPaymentQuery(param[0], param[1], param[2]);
				return DTPersistence.open().rawQuery(sql, null);
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int count = cursor.getCount();
		
		ActionBar actionBar = getActionBar();
		// The subtitle comes from a plural resource, so one result and many results can be worded
		// differently.
		actionBar.setSubtitle(getResources().getQuantityString(R.plurals.results, count, count));
		
		if (count == 0) {
			// The single-argument changeCursor resets the adapter's group counts to zero, so no
			// header rows are shown.
			adapter.changeCursor(cursor);
			
			CommonUtil.show(message);
			CommonUtil.hide(list);
		} else {
			int index = cursor.getColumnIndex("group_id");
			
			// retail rows (group_id 0) come first, the rest are lease rows
			int retail = 0;
			// Walks from position 0 until it meets a nonzero group_id or passes the end, where
			// moveToPosition returns false. For group ids 0, 0, 1, 1, 1 the loop stops at position
			// 2, so retail is 2 and lease is 5 - 2 = 3. If every row is retail, retail equals
			// count and lease is 0.
			while (cursor.moveToPosition(retail)) {
				if (cursor.getInt(index) != 0) {
					break;
				}
				++retail;
			}
			
			int lease = count - retail;
			
			// The adapter throws if the two counts do not add up to the cursor's row count.
			adapter.changeCursor(cursor, retail, lease);
			
			CommonUtil.hide(message);
			CommonUtil.show(list);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object holder = view.getTag();
		// Only item rows carry an ItemViewHolder tag, so taps on header rows do nothing. The row's
		// group_id is passed as bundle_param and its _id as bundle_id.
		if (holder instanceof DetailListAdapter.ItemViewHolder) {
			DetailListAdapter.ItemViewHolder itemHolder = (DetailListAdapter.ItemViewHolder) holder;
			Intent intent = new Intent(this, GenericActivity.getClazz());
			intent.putExtra("launch_fragment", ControlSummaryFragment.class);
			intent.putExtra("bundle_title", getString(R.string.summary));
			intent.putExtra("bundle_param", itemHolder.type);
			intent.putExtra("bundle_id", itemHolder.id);
			startActivity(intent);
		}
	}
}
