/*
 * Shows the non-standard rebates (incentives) as a checkable list on phones. Rows are loaded off
 * the main thread by a loader that runs the query shared with DialogIncentives. The set of chosen
 * incentive ids is read from the quote session in onAttach and handed by reference to the adapter,
 * so each bind reflects the toggles made in onClick. Tapping a row flips its checkbox, adds or
 * removes that id, and writes the set back to the session. Tapping a row's image opens a detail
 * dialog built from the category, program name and description stored in the image's tag.
 */
package com.pelnevex.ui.quote.detail.phone;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.detail.tablet.DialogIncentives;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;
import com.pelnevex.util.QuoteSession;

import java.util.Set;

public class IncentivesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Fixed for this fragment instance, so repeated initLoader calls with it hit the same loader
	 * rather than starting a new one.
	 */
	private final int loaderId = CommonUtil.getLoaderId();
	
	private ListView listView;
	
	private QuoteSession session;
	
	private Set<String> incentives;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		session = QuoteSession.obtain(activity);
		// The fragment keeps this set and changes it in place; session.setIncentives is called
		// after every change.
		incentives = session.getIncentives();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_incentives_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView)view.findViewById(android.R.id.list);
		
		// If a loader with this id already exists, its last cursor is delivered to onLoadFinished
		// again, and the adapter is rebuilt from it.
		getLoaderManager().initLoader(loaderId, null, this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// bindView gives both the row and its image this listener, so the image id selects the
		// detail case and every other view reaching here is a whole row.
		switch (v.getId()) {
		case R.id.imageview:
			// Tag order is category, program name, description, as built in bindView.
			String[] value = (String[])v.getTag();
			IncentiveDetailFragment.getInstance(value[0], value[1], value[2]).show(getFragmentManager());
			break;
			
		default:
			// v is the row itself, so the checkbox is looked up inside it and toggled by hand.
			CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
			checkBox.setChecked(!checkBox.isChecked());
			
			if(checkBox.isChecked()) {
				// The tag holds the row's incentive_id; because this is a Set, adding an id that
				// is already present leaves it unchanged.
				incentives.add(checkBox.getTag().toString());
			}else {
				incentives.remove(checkBox.getTag().toString());
			}
			
			session.setIncentives(incentives);
			
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ObjectLoader.CursorLoader(getActivity()) {

			@Override
			public Cursor loadInBackground() {
				// Runs on the loader's background thread; the cursor reaches onLoadFinished on the
				// main thread.
				return DTPersistence.open().rawQuery(DialogIncentives.QUERY, null);
			}
			
		};
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A new adapter is made for each cursor and shares the fragment's incentive set and click
		// listener.
		listView.setAdapter(new Adapter(getActivity(), data, incentives, this));
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Fills each row from the incentive_id, cash, condition_category, program_name and description
	 * columns of the incentive query.
	 */
	protected static class Adapter extends CursorAdapter {

		protected static class ViewHolder {
			
			public ImageView imageView;
			
			public CheckBox checkBox;
			
			public TextView textView;
		}
		
		private final Set<String> incentives;
		
		private final View.OnClickListener listener;
		
		public Adapter(Context context, Cursor cursor, Set<String> incentives, View.OnClickListener listener) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content
			// changes.
			super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
			
			this.incentives = incentives;
			this.listener = listener;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so every recycled row already carries one.
			final ViewHolder holder = (ViewHolder)view.getTag();
			
			String id = cursor.getString(cursor.getColumnIndex("incentive_id"));
			holder.checkBox.setText(cursor.getString(cursor.getColumnIndex("cash")));
			// Recomputed on every bind because a recycled row still shows the checked state of the
			// row it last held.
			holder.checkBox.setChecked(incentives.contains(id));
			// onClick reads this tag back to know which id to add or remove.
			holder.checkBox.setTag(id);
			
			holder.textView.setText(cursor.getString(cursor.getColumnIndex("condition_category")));
			
			holder.imageView.setOnClickListener(listener);
			
			String[] value = new String[] {
				cursor.getString(cursor.getColumnIndex("condition_category")),
				cursor.getString(cursor.getColumnIndex("program_name")),
				cursor.getString(cursor.getColumnIndex("description"))
			};
			
			holder.imageView.setTag(value);
			
			view.setOnClickListener(listener);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.quote_incentives_item, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
			holder.textView = (TextView)view.findViewById(R.id.textview);
			holder.imageView = (ImageView)view.findViewById(R.id.imageview);
			
			view.setTag(holder);
			return view;
		}
		
	}
	
}
