/*
 * Base adapter for the recent-activity list. Each row inflates one shared layout, and the adapter
 * itself handles every row's clicks. onClick reads a ViewHolder from the clicked row's tag, and
 * its type picks the branch. Each branch starts a DTService request for the item, swaps the
 * content-frame fragment, replaces the drawer fragment and sets the activity titles. newView does
 * not set that tag, so whatever binds rows must store a ViewHolder there. The icon helpers and
 * DTStringBuilder are for building rows.
 */
package com.pelnevex.ui.recent;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.bureau.BureauDrawerFragment;
import com.pelnevex.ui.main.drawer.contract.ContractDrawerFragment;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;
import com.pelnevex.ui.main.drawer.quote.QuoteDrawerFragment;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.util.QuoteSession;

public abstract class RecentAdapter extends CursorAdapter implements View.OnClickListener {

	/**
	 * Bureau labels read once from string resources in the constructor, for use by subclasses.
	 */
	protected final String equifax, experian, transunion;

	/**
	 * These are three separate span instances of one style because a span object can mark only one
	 * range in a Spannable, and setting it again moves it. Three instances allow up to three
	 * styled keys in one text.
	 */
	protected final Object[] spanKey = new Object[3];

	public RecentAdapter(Context context) {
		// Starts with no cursor and with auto-requery off. Rows appear only after a cursor is
		// supplied through changeCursor.
		super(context, null, false);

		equifax = context.getString(R.string.equifax);
		experian = context.getString(R.string.experian);
		transunion = context.getString(R.string.transunion);

		spanKey[0] = new TextAppearanceSpan(context, R.style.DT_Detail_Key);
		spanKey[1] = new TextAppearanceSpan(context, R.style.DT_Detail_Key);
		spanKey[2] = new TextAppearanceSpan(context, R.style.DT_Detail_Key);
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		final View view = LayoutInflater.from(context).inflate(R.layout.recent_customer_item, parent, false);
		// Every row shares this adapter as its click listener, so onClick receives the row view
		// and must find the item's data in its tag.
		view.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		// A row without a ViewHolder tag fails here.
		final ViewHolder holder = (ViewHolder) view.getTag();
		// The adapter's context must be a MainActivity, or this cast throws.
		final MainActivity activity = (MainActivity) mContext;
		final FragmentManager manager = activity.getSupportFragmentManager();

		BaseFragment fragment, drawer;
		String title;
		switch (holder.type) {
			case ViewHolder.TYPE_BUREAU: {
				// The detail request for this application id goes out before its fragment is
				// shown.
				activity.startService(DTService.getServiceIntent(mContext, DTService.REQ_BUREAU_DETAIL).putExtra("bundle_app_id", holder.appId));
				fragment = BureauDetailFragment.getInstance(holder.appId);
				manager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

				drawer = new BureauDrawerFragment();
				// The drawer swap is a separate transaction that detaches whatever drawer fragment
				// is current. It relies on drawer_frame already holding one.
				manager.beginTransaction().detach(manager.findFragmentById(R.id.drawer_frame)).add(R.id.drawer_frame, drawer, drawer.getTagString()).commit();

				title = activity.getString(R.string.bureaus);
				// The closed title shows the row's title as a subtitle. The open drawer shows the
				// section title alone.
				activity.setTitleClosed(title, holder.title.getText());
				activity.setTitleOpened(title, null);

				break;
			}
			case ViewHolder.TYPE_CREDIT: {
				// A row whose content text is "Saved" in any case opens the request form for that
				// id with no service call. Any other text requests and shows the summary.
				if ("Saved".equalsIgnoreCase(holder.content.getText().toString())) {
					fragment = CreditRequestFragment.getInstance(holder.appId);
				} else {
					activity.startService(DTService.getServiceIntent(mContext, DTService.REQ_CREDIT_DETAIL).putExtra("bundle_app_id", holder.appId));
					fragment = CreditSummaryFragment.getInstance(holder.appId, null, null);
				}
				manager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

				drawer = new CreditDrawerFragment();
				manager.beginTransaction().detach(manager.findFragmentById(R.id.drawer_frame)).add(R.id.drawer_frame, drawer, drawer.getTagString()).commit();

				title = activity.getString(R.string.credit_decisions);
				activity.setTitleClosed(title, holder.title.getText());
				activity.setTitleOpened(title, null);

				break;
			}
			case ViewHolder.TYPE_CONTRACT: {
				activity.startService(DTService.getServiceIntent(mContext, DTService.REQ_CONTRACT_DETAIL).putExtra("bundle_app_id", holder.appId));
				// The contract screen also receives the row's title text.
				fragment = ContractDetailFragment.getInstance(holder.appId, holder.title.getText().toString());
				manager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

				drawer = new ContractDrawerFragment();
				manager.beginTransaction().detach(manager.findFragmentById(R.id.drawer_frame)).add(R.id.drawer_frame, drawer, drawer.getTagString()).commit();

				title = activity.getString(R.string.contract_status);
				activity.setTitleClosed(title, null);
				activity.setTitleOpened(title, null);

				break;
			}
			case ViewHolder.TYPE_QUOTE: {
				// Quotes pass the id under "bundle_param", not "bundle_app_id".
				activity.startService(DTService.getServiceIntent(mContext, DTService.REQ_QUOTE_INCENTIVES).putExtra("bundle_param", holder.appId));

				QuoteSession session = QuoteSession.obtain(activity);
				// The content view's tag holds the saved session text. It is restored into the
				// shared QuoteSession before DetailFragment is created, and a missing tag would
				// throw here.
				session.restore(holder.content.getTag().toString());

				fragment = DetailFragment.getInstance(holder.appId);
				manager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getTagString()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

				drawer = new QuoteDrawerFragment();
				manager.beginTransaction().detach(manager.findFragmentById(R.id.drawer_frame)).add(R.id.drawer_frame, drawer, drawer.getTagString()).commit();

				title = activity.getString(R.string.quick_quote);
				activity.setTitleClosed(title, null);
				activity.setTitleOpened(title, null);

				break;
			}
		}
	}

	protected void hideIcon(View icon) {
		// One dp in pixels, truncated to an int. At density 2.0 this gives 2, so 5dp becomes 10px.
		final int oneDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, icon.getContext().getResources().getDisplayMetrics());

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
		// Zero width hides the icon but keeps it in the layout. The 5dp top and end margins stay,
		// so the text's position shifts only by the icon's width.
		lp.width = 0;
		lp.setMargins(0, oneDp * 5, oneDp * 5, 0);
		icon.setLayoutParams(lp);
	}

	protected void restoreIcon(View icon) {
		final int oneDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, icon.getContext().getResources().getDisplayMetrics());

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
		// Restores a 20dp-wide icon with 5dp margins on every side. At density 2.0 that is 40px
		// wide with 10px margins.
		lp.width = oneDp * 20;
		lp.setMargins(oneDp * 5, oneDp * 5, oneDp * 5, oneDp * 5);
		icon.setLayoutParams(lp);
	}

	public static class ViewHolder {
		public final TextView title;
		public final TextView date;
		public final ImageView icon;
		public final TextView content;

		/**
		 * Holds one of the TYPE_ constants, which selects the onClick branch. Any other value
		 * makes a click do nothing.
		 */
		public int type;
		public String appId;

		public static final int TYPE_BUREAU = 0;
		public static final int TYPE_CREDIT = 1;
		public static final int TYPE_CONTRACT = 2;
		public static final int TYPE_QUOTE = 3;

		public ViewHolder(View view) {
			title = (TextView) view.findViewById(android.R.id.title);
			date = (TextView) view.findViewById(R.id.date);
			icon = (ImageView) view.findViewById(android.R.id.icon);
			content = (TextView) view.findViewById(android.R.id.content);
		}
	}

	public final class DTStringBuilder extends SpannableStringBuilder {

		public DTStringBuilder append(Object key, CharSequence content) {
			// The span covers exactly the text just appended. With "ab" already present,
			// append(key, "cd") gives length 4, so the span runs from 2 to 4. EXCLUSIVE_EXCLUSIVE
			// keeps later appends from growing it.
			append(content).setSpan(key, length() - content.length(), length(), SPAN_EXCLUSIVE_EXCLUSIVE);
			return this;
		}

		@Override
		public DTStringBuilder append(CharSequence content) {
			// Null or empty text is skipped, so chained calls with missing values add nothing.
			if (!TextUtils.isEmpty(content)) {
				super.append(content);
			}
			return this;
		}

		public DTStringBuilder newLine() {
			super.append("\n");
			return this;
		}
	}
}
