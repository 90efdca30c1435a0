/*
 * Builds and maintains the main navigation drawer for the signed-in dealer and reacts to taps on
 * its entries. validateList decides which entries appear from the user type, the dealer's
 * subscribed product codes and the quick quote flag, storing the result in the shared counts
 * array. setupList and updateCountsView render that array. The static updateCounts queries the
 * local cache tables and broadcasts the totals under the same bundle keys that onDataChange reads
 * back into counts. Clicks either swap the main content, push a sub-drawer in place of this one,
 * or open a settings popup from which a dealer group user can switch dealerships.
 */
package com.pelnevex.ui.main.drawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupActivity;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.dashboard.DashboardFragment;
import com.pelnevex.ui.leads.LeadListFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.bureau.BureauDrawerFragment;
import com.pelnevex.ui.main.drawer.contract.ContractDrawerFragment;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;
import com.pelnevex.ui.main.drawer.quote.QuoteDrawerFragment;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.notifications.list.NotificationListFragment;
import com.pelnevex.ui.notifications.settings.NotificationSettingsFragment;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.ui.recent.RecentCustomerFragment;
import com.pelnevex.ui.search.SearchFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.NotificationCenter;
import com.pelnevex.util.QuoteUtils;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer menu fragment. It is its own listener for item clicks, settings popup rows and data
 * change bundles.
 */
public class DrawerFragment extends BaseFragment implements DataChangeReceiver.OnDataChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private DTAuthUtil authUtil;
    /**
     * Holds one slot per drawer item: 0 recent customer or dashboard, 1 bureaus, 2 credit
     * decisions, 3 contract status, 4 quick quote, 5 leads, 6 notification count. A negative value
     * hides the item; zero or more is shown and is the count displayed beside it.
     */
    private int counts[] = new int[7];
    /**
     * Settings popup rows, built on first use by getPopupAdapter and then reused for the life of
     * this fragment.
     */
    private ArrayAdapter<String> popupAdapter = null;
    /**
     * Shown while a dealership switch is in progress. onDataChange dismisses it when the
     * dealership request comes back, and so does validateList.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Single projection column, so each per-table query returns one row holding the row count.
     */
    private static final String SELECT[] = {"COUNT(*)"};
    /**
     * Adds four counts into one total: rows flagged recent_customer=1 in the bureau, credit and
     * customer caches, plus vehicle cache rows whose dealer_id matches the bound parameter. For
     * example, 2 + 3 + 0 + 4 gives a single row holding 9.
     */
    private static final String RECENT_CUSTOMER_COUNT = new StringBuilder("SELECT ")
            .append("SUM(count)")
            .append(" FROM (")
            .append("SELECT COUNT(*) AS count")
            .append(" FROM ").append("bureau_app_cache")
            .append(" WHERE ").append("recent_customer").append("=1")
            .append(" UNION ALL ")
            .append("SELECT COUNT(*) AS count FROM ").append("credit_app_cache")
            .append(" WHERE ").append("recent_customer").append("=1")
            .append(" UNION ALL ")
            .append("SELECT COUNT(*) AS count FROM ").append("customer_cache")
            .append(" WHERE ").append("recent_customer").append("=1")
            .append(" UNION ALL ")
            .append("SELECT COUNT(*) AS count FROM ").append("chrome_vehicle_cache")
            .append(" WHERE ").append("dealer_id").append("=?")
            .append(")")
            .toString();

    /**
     * Runs on the caller's thread, reading the cache tables and putting each total into one local
     * broadcast whose keys match those read in onDataChange. Each query selects COUNT(*) from one
     * cache table, passing a column name and value. Returns the result of
     * LocalBroadcastManager.sendBroadcast, which is true only when at least one registered
     * receiver matches the intent.
     */
    public static boolean updateCounts(final Context context) {
        final Intent intent = new Intent("com.pelnevex.intent.data");

        //bureaus
        Cursor cursor = DTPersistence.query(SELECT, "bureau_app_cache", "recent_customer", 0, null);
        // An extra is added only when the cursor has a row. A missing key makes onDataChange keep
        // that item's previous count.
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_bureau_count", cursor.getInt(0));
        }
        cursor.close();

        //credit decisions
        cursor = DTPersistence.query(SELECT, "credit_app_cache", "recent_customer", 0, null);
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_credit_count", cursor.getInt(0));
        }
        cursor.close();

        //contracts
        cursor = DTPersistence.query(SELECT, "customer_cache", "recent_customer", 0, null);
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_contract_count", cursor.getInt(0));
        }
        cursor.close();

        // The quote count and the recent customer total are both tied to the stored dealer id, so
        // it is read once and used for both.
        DTAuthUtil authUtil = new DTAuthUtil(context);
        final String dealerId = authUtil.get("DealerId");

        //quotes
        cursor = DTPersistence.query(SELECT, "chrome_vehicle_cache", "dealer_id", dealerId, null);
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_quote_count", cursor.getInt(0));
        }
        cursor.close();

        //recent customer
        cursor = DTPersistence.query(RECENT_CUSTOMER_COUNT, dealerId);
        // The summed total arrives as column 0 of the single result row.
        if (cursor.moveToFirst()) {
            intent.putExtra("bundle_recent_customer_count", cursor.getInt(0));
        }
        cursor.close();

        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registers for options menu callbacks so onCreateOptionsMenu can clear the activity menu
     * while the left drawer is open.
     */
    public DrawerFragment() {
        setHasOptionsMenu(true);
        subscribeUntilDestroy = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs again every time onClick calls invalidateOptionsMenu, so the menu is emptied
        // whenever the activity reports the left drawer as open.
        if (((MainActivity) getActivity()).leftOpened) {
            menu.clear();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // authUtil must exist before validateList runs, because validateList reads the user type,
        // dealer and flags through it.
        authUtil = new DTAuthUtil(activity);
        // Fills counts in onAttach, so the array is ready when onCreateView calls setupList.
        validateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.drawer_menu_fragment, container, false);

        // Passes false so the bold entry is chosen from the fragment currently in the content
        // frame.
        setupList(v, false);

        AnalyticsHandler.screenView("SearchAndLookup");

        v.findViewById(R.id.settings).setOnClickListener(this);
        View notificationView = v.findViewById(R.id.notifications);
        // The type match here is case sensitive, while validateList compares the type
        // case-insensitively.
        if ("L".equals(authUtil.get("UserType"))) {
            notificationView.setVisibility(View.GONE);  //always hide for user type L
        } else {
            notificationView.setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Writes the counts and the notification count into the views that were just created.
        updateCountsView();
    }

    /**
     * Shows or hides each entry from counts and bolds the entry for the current content. With
     * switched false, entries are checked in order and the first one matching the content
     * fragment's type is bolded; entries after it keep their typeface. For example, with a
     * CreditSummaryFragment showing, the recent customer entry is set normal, bureaus is left
     * alone, credit decisions is bolded, and the later entries are untouched. With switched true,
     * the first entry is bolded and every later visible entry is set normal.
     */
    public void setupList(View v, boolean switched) {
        boolean hasActive = false;
        // The fragment currently in the main content frame decides which entry is treated as
        // active.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);

        //get the message header
        TextView message = (TextView) v.findViewById(android.R.id.message);
        message.setText(authUtil.get("DealerName"));
        Log.d("dt", "message text is " + message.getText());

        //recent_customer
        if (counts[0] < 0) {
            // A negative slot 0 means a lender user: the first entry becomes the lender dashboard
            // with no count, instead of the recent customer list.
            TextView view = (TextView) v.findViewById(R.id.recent_customer);
            view.setText(R.string.lender_dashboard);
            view.setOnClickListener(this);

            // The else-if test is always true when reached, so the entry is set normal whenever it
            // is not active.
            if (switched || fragment instanceof DashboardFragment) {
                hasActive = true;
                view.setTypeface(null, Typeface.BOLD);
            } else if (!switched) {
                view.setTypeface(null, Typeface.NORMAL);
            }

            //hide count
            v.findViewById(R.id.recent_customer_count).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.recent_customer);
            view.setText(R.string.recent_customer);
            view.setOnClickListener(this);

            if (switched || fragment instanceof RecentCustomerFragment) {
                hasActive = true;
                view.setTypeface(null, Typeface.BOLD);
            } else if (!switched) {
                view.setTypeface(null, Typeface.NORMAL);
            }

            view = (TextView) v.findViewById(R.id.recent_customer_count);
            view.setText(String.valueOf(counts[0]));
        }

        //bureaus
        if (counts[1] < 0) {
            // Entries hidden here are made visible again in the else branch, so calling setupList
            // again after counts change can show or hide them.
            v.findViewById(R.id.bureaus).setVisibility(View.GONE);
            v.findViewById(R.id.bureaus_count).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.bureaus);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);

            // Once an earlier entry is active, this one is only reset to normal during a switch;
            // otherwise its typeface is left as it was.
            if (hasActive) {
                if (switched) {
                    view.setTypeface(null, Typeface.NORMAL);
                }
            } else if (fragment instanceof BureauDetailFragment) {
                hasActive = true;
                view.setTypeface(null, Typeface.BOLD);
            }

            view = (TextView) v.findViewById(R.id.bureaus_count);
            view.setText(String.valueOf(counts[1]));
            view.setVisibility(View.VISIBLE);
        }

        //credit decisions
        if (counts[2] < 0) {
            v.findViewById(R.id.credit_decisions).setVisibility(View.GONE);
            v.findViewById(R.id.credit_decisions_count).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.credit_decisions);
            view.setOnClickListener(this);
            view.setVisibility(View.VISIBLE);

            if (hasActive) {
                if (switched) {
                    view.setTypeface(null, Typeface.NORMAL);
                }
            } else if (fragment instanceof CreditSummaryFragment || fragment instanceof CreditRequestFragment) {
                hasActive = true;
                view.setTypeface(null, Typeface.BOLD);
            }

            view = (TextView) v.findViewById(R.id.credit_decisions_count);
            view.setText(String.valueOf(counts[2]));
            view.setVisibility(View.VISIBLE);
        }

        //contract status
        if (counts[3] < 0) {
            v.findViewById(R.id.contract_status).setVisibility(View.GONE);
            v.findViewById(R.id.contract_status_count).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.contract_status);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);

            if (hasActive) {
                if (switched) {
                    view.setTypeface(null, Typeface.NORMAL);
                }
            } else if (fragment instanceof ContractDetailFragment) {
                hasActive = true;
                view.setTypeface(null, Typeface.BOLD);
            }

            view = (TextView) v.findViewById(R.id.contract_status_count);
            view.setText(String.valueOf(counts[3]));
            view.setVisibility(View.VISIBLE);
        }

        //quick quote
        if (counts[4] < 0) {
            v.findViewById(R.id.quick_quote).setVisibility(View.GONE);
            v.findViewById(R.id.quick_quote_count).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.quick_quote);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);

            // Unlike the entries above, a match here bolds quick quote without setting hasActive.
            if (hasActive) {
                if (switched) {
                    view.setTypeface(null, Typeface.NORMAL);
                }
            } else if (fragment instanceof DetailFragment) {
                view.setTypeface(null, Typeface.BOLD);
            }

            view = (TextView) v.findViewById(R.id.quick_quote_count);
            view.setVisibility(View.VISIBLE);
            view.setText(String.valueOf(counts[4]));
        }

        //leads
        if (counts[5] < 0) {
            // Leads has no count view, so only its label is shown or hidden.
            v.findViewById(R.id.leads).setVisibility(View.GONE);
        } else {
            TextView view = (TextView) v.findViewById(R.id.leads);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);

            if (hasActive) {
                if (switched) {
                    view.setTypeface(null, Typeface.NORMAL);
                }
            } else if (fragment instanceof LeadListFragment) {
                view.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Recomputes which entries are visible. Every entry starts hidden and is switched on only by
     * the user type, a subscribed product code or the quick quote flag. Shown entries start with a
     * count of zero until a data change supplies real numbers.
     */
    public void validateList() {
        // Negative hides an item, otherwise it is shown with its count
        // 0 to 5 is recentCustomer, bureau, creditDecision, contractStatus, quickQuote, myLeads
        Arrays.fill(counts, 1, 4, -1);

        // Hide if User Type is L
        boolean isLenderUser = "L".equalsIgnoreCase(authUtil.get("UserType"));
        // Arrays.fill above covers indices 1 to 3 only; slots 0, 4 and 5 are set explicitly here
        // and below, and slot 6 is left unchanged.
        counts[0] = isLenderUser ? -1 : 0;    //0 ->RecentCustomer

        counts[5] = -1;                      //5 ->Leads
        // With no current dealer, or no ProductsSubscribed array, bureaus, credit decisions,
        // contract status and leads all stay hidden.
        JSONObject dealer = authUtil.getCurrentDealer();
        if (dealer != null) {
            JSONArray psarray = dealer.optJSONArray("ProductsSubscribed");
            if (psarray != null) {
                for (int i = 0; i < psarray.length(); i++) {
                    JSONObject json = psarray.optJSONObject(i);
                    // Maps product code to slot: 1 to bureaus, 3 to credit decisions, 4 to
                    // contract status, 2 to leads. Other codes are ignored, and a repeated code
                    // only sets the same slot to zero again.
                    switch (json.optInt("ProductCode")) {
                        case 1:
                            counts[1] = 0;  //1 -> Bureaus
                            break;
                        case 3:
                            counts[2] = 0;  //2 -> CreditDecisions
                            break;
                        case 4:
                            counts[3] = 0;  //3 -> Contract Status
                            break;
                        case 2:
                            counts[5] = 0;  //5 ->Leads
                            break;
                    }
                }
            }
        }

        counts[4] = authUtil.is("EnableQuickQuote") ? 0 : -1; //4 -> Quotes

        //dismiss the progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            // Cleared after dismissal so a later dismissal check does nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Writes only the counts of visible entries, so hidden count views keep whatever they held.
     * Does nothing until the fragment has a view. The notification label shows
     * NotificationCenter's count, not slot 6, and gets its icon and enabled state here.
     */
    private void updateCountsView() {
        final View view = getView();
        if (view != null) {
            if (counts[0] >= 0) {
                ((TextView) view.findViewById(R.id.recent_customer_count)).setText(String.valueOf(counts[0]));
            }
            if (counts[1] >= 0) {
                ((TextView) view.findViewById(R.id.bureaus_count)).setText(String.valueOf(counts[1]));
            }
            if (counts[2] >= 0) {
                ((TextView) view.findViewById(R.id.credit_decisions_count)).setText(String.valueOf(counts[2]));
            }
            if (counts[3] >= 0) {
                ((TextView) view.findViewById(R.id.contract_status_count)).setText(String.valueOf(counts[3]));
            }
            if (counts[4] >= 0) {
                ((TextView) view.findViewById(R.id.quick_quote_count)).setText(String.valueOf(counts[4]));
            }
            // The notification label is also given its icon and enabled state on each refresh.
            TextView notification = (TextView) view.findViewById(R.id.notifications);
            notification.setEnabled(true);
            notification.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_read, 0, 0, 0);
            notification.setText(String.valueOf(NotificationCenter.getInstance(getContext()).getNotificationCount()));
        }
    }

    /**
     * Handles bundles carrying the same keys that updateCounts broadcasts, plus request codes. A
     * bundle with no request value is read as request 0.
     */
    public void onDataChange(Bundle bundle) {
        View view = getView();
        switch (bundle.getInt("request", 0)) {
            // A new quote makes quick quote the bold entry and sets every other visible counted
            // entry normal; leads is left as it is.
            case QuoteUtils.REQ_QUOTE_CREATED:
                if (view != null) {
                    if (counts[0] >= 0) {
                        ((TextView) view.findViewById(R.id.recent_customer)).setTypeface(null, Typeface.NORMAL);
                    }
                    if (counts[1] >= 0) {
                        ((TextView) view.findViewById(R.id.bureaus)).setTypeface(null, Typeface.NORMAL);
                    }
                    if (counts[2] >= 0) {
                        ((TextView) view.findViewById(R.id.credit_decisions)).setTypeface(null, Typeface.NORMAL);
                    }
                    if (counts[3] >= 0) {
                        ((TextView) view.findViewById(R.id.contract_status)).setTypeface(null, Typeface.NORMAL);
                    }
                    if (counts[4] >= 0) {
                        ((TextView) view.findViewById(R.id.quick_quote)).setTypeface(null, Typeface.BOLD);
                    }
                }
                break;
            default:
                // needUpdate records whether any visible count changed, so the count views are
                // redrawn at most once per bundle.
                boolean needUpdate = false;
                // Hidden entries ignore incoming counts, so a broadcast cannot make a negative
                // slot non-negative and reveal an entry.
                if (counts[0] >= 0 && bundle.containsKey("bundle_recent_customer_count")) {
                    counts[0] = bundle.getInt("bundle_recent_customer_count", counts[0]);
                    needUpdate = true;
                }

                if (counts[1] >= 0 && bundle.containsKey("bundle_bureau_count")) {
                    counts[1] = bundle.getInt("bundle_bureau_count", counts[1]);
                    needUpdate = true;
                }

                if (counts[2] >= 0 && bundle.containsKey("bundle_credit_count")) {
                    counts[2] = bundle.getInt("bundle_credit_count", counts[2]);
                    needUpdate = true;
                }

                if (counts[3] >= 0 && bundle.containsKey("bundle_contract_count")) {
                    counts[3] = bundle.getInt("bundle_contract_count", counts[3]);
                    needUpdate = true;
                }

                if (counts[4] >= 0 && bundle.containsKey("bundle_quote_count")) {
                    counts[4] = bundle.getInt("bundle_quote_count", counts[4]);
                    needUpdate = true;
                }

                // Slot 6 is updated even though the label text is read from NotificationCenter.
                if (bundle.containsKey("bundle_notification_count")) {
                    counts[6] = bundle.getInt("bundle_notification_count", counts[6]);

                    // Only updates the label directly when no count changed, because
                    // updateCountsView also rewrites the notification label.
                    if (view != null && !needUpdate) {
                        TextView notification = (TextView) view.findViewById(R.id.notifications);
                        notification.setText(String.valueOf(NotificationCenter.getInstance(getContext()).getNotificationCount()));
                    }
                }

                // A finished dealership request redraws the list with switched set, which bolds
                // the first entry, and dismisses the switching dialog. setupList uses counts as
                // they stand; validateList is not run here.
                if (bundle.containsKey("request") && bundle.getInt("request", 0) == DTService.REQ_DEALERSHIP) {
                    if (view != null) {
                        setupList(view, true);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                // Runs after the dealership branch, so updated counts are written into the views
                // that branch has just redrawn.
                if (view != null && needUpdate) {
                    updateCountsView();
                }
                break;
        }
    }

    /**
     * Dispatches on the tapped view id. Every branch, including the early breaks, ends with
     * invalidateOptionsMenu.
     */
    public void onClick(View v) {
        BaseFragment f;
        MainActivity activity = (MainActivity) getActivity();
        // The current content fragment decides whether a tap only toggles the drawers or replaces
        // the content.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);

        switch (v.getId()) {
            // Lender users get a null title; others see the dealer name.
            case R.id.recent_customer:
                if ("L".equals(authUtil.get("UserType"))) {
                    activity.setTitleClosed(null, null);
                } else {
                    activity.setTitleClosed(authUtil.get("DealerName"), null);
                }

                // The content already matches this entry, so the drawers are toggled and no new
                // fragment is created.
                if (fragment instanceof RecentCustomerFragment || fragment instanceof DashboardFragment) {
                    activity.toggle(Gravity.START, Gravity.END);
                    break;
                }

                ((TextView) v.findViewById(R.id.recent_customer)).setTypeface(null, Typeface.BOLD);
                // Sets normal only the entry whose content is currently showing, since at most one
                // entry was bold.
                if (fragment instanceof BureauDetailFragment) {
                    ((TextView) getView().findViewById(R.id.bureaus)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof CreditSummaryFragment || fragment instanceof CreditRequestFragment) {
                    ((TextView) getView().findViewById(R.id.credit_decisions)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof ContractDetailFragment) {
                    ((TextView) getView().findViewById(R.id.contract_status)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof DetailFragment) {
                    ((TextView) getView().findViewById(R.id.quick_quote)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof LeadListFragment) {
                    ((TextView) getView().findViewById(R.id.leads)).setTypeface(null, Typeface.NORMAL);
                }

                // Lender users go to the dashboard. Everyone else goes to recent customers and
                // also starts a fresh dealership request for the stored dealer id.
                if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
                    f = DashboardFragment.getInstance(true);
                } else {
                    f = RecentCustomerFragment.getInstance(true);

                    // Send service request again
                    activity.startService(DTService.getServiceIntent(activity, DTService.REQ_DEALERSHIP)
                            .putExtra("bundle_dealer_id", authUtil.get("DealerId")));
                }

                // The content swap happens after the typefaces are set, so the drawer already
                // reflects the new selection.
                BaseDrawerFragment.replaceContent(activity, f);
                break;
            // The four product entries each set a title and push their own sub-drawer over this
            // one rather than changing the content.
            case R.id.bureaus:
                activity.setTitleOpened(getString(R.string.bureaus), null);
                navigate(new BureauDrawerFragment());
                break;
            case R.id.credit_decisions:
                activity.setTitleOpened(getString(R.string.credit_decisions), null);
                navigate(new CreditDrawerFragment());
                break;
            case R.id.contract_status:
                activity.setTitleOpened(getString(R.string.contract_status), null);
                navigate(new ContractDrawerFragment());
                break;
            case R.id.quick_quote:
                activity.setTitleOpened(getString(R.string.quick_quote), null);
                navigate(new QuoteDrawerFragment());
                break;
            case R.id.leads:
                activity.setTitleClosed(getString(R.string.leads) + " - " + authUtil.get("DealerName"), null);

                // As with recent customers, an already shown lead list only toggles the drawers.
                if (fragment instanceof LeadListFragment) {
                    activity.toggle(Gravity.START, Gravity.END);
                    break;
                }

                ((TextView) v.findViewById(R.id.leads)).setTypeface(null, Typeface.BOLD);
                if (fragment instanceof BureauDetailFragment) {
                    ((TextView) getView().findViewById(R.id.bureaus)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof CreditSummaryFragment || fragment instanceof CreditRequestFragment) {
                    ((TextView) getView().findViewById(R.id.credit_decisions)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof ContractDetailFragment) {
                    ((TextView) getView().findViewById(R.id.contract_status)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof DetailFragment) {
                    ((TextView) getView().findViewById(R.id.quick_quote)).setTypeface(null, Typeface.NORMAL);
                } else if (fragment instanceof RecentCustomerFragment) {
                    ((TextView) getView().findViewById(R.id.recent_customer)).setTypeface(null, Typeface.NORMAL);
                }

                // Unlike the recent customer branch, this does not start a dealership request.
                f = LeadListFragment.getInstance(null);
                BaseDrawerFragment.replaceContent(activity, f);
                break;
            case R.id.settings:
                // French labels are wider, so the popup is 280dp in French and 200dp for any other
                // language.
                String language = Locale.getDefault().getLanguage();

                int width = "fr".equalsIgnoreCase(language) ? 280 : 200;

                final ListPopupWindow popup = new ListPopupWindow(activity);
                popup.setModal(true);
                popup.setWidth(CommonUtil.fromDP(activity, width));
                popup.setAdapter(getPopupAdapter());
                popup.setAnchorView(v);
                // Dismisses the popup first, then passes the row to onItemClick, which picks the
                // action from the row's position.
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        popup.dismiss();
                        DrawerFragment.this.onItemClick(adapterView, view, i, l);
                    }
                });
                popup.show();
                break;
            case R.id.notifications:
                activity.setTitleClosed(getString(R.string.notifications), null);
                BaseFragment baseFragment = NotificationListFragment.getInstance(true, null);
                BaseDrawerFragment.replaceContent(activity, baseFragment);
                break;
        }

        // Makes the activity rebuild its menu, which calls onCreateOptionsMenu again.
        activity.invalidateOptionsMenu();
    }

    /**
     * Adds the sub-drawer to the drawer frame under its own tag and detaches this fragment in the
     * same transaction, so this menu's view is torn down until the fragment is attached again.
     */
    private void navigate(BaseFragment f) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                .add(R.id.drawer_frame, f, f.getTagString())
                .detach(this)
                .commit();
    }

    /**
     * Rows depend on the user type at the time of first use: L gets dealer search and logout; C
     * gets dealer search, notification settings and logout; a dealer group user gets dealer group,
     * notification settings and logout; anyone else gets notification settings and logout. Logout
     * is always the last row.
     */
    private ArrayAdapter<String> getPopupAdapter() {
        String[] items;

        // Built once and then reused, so a later change to the user type does not rebuild the
        // rows.
        if (popupAdapter == null) {
            Context context = getActivity();
            final String type = authUtil.get("UserType");
            if ("L".equalsIgnoreCase(type)) {
                items = new String[]{getString(R.string.dealer_search), getString(R.string.logout)};
            } else if ("C".equalsIgnoreCase(type)) {
                items = new String[]{getString(R.string.dealer_search), getString(R.string.notification_settings), getString(R.string.logout)};
            } else if (authUtil.is("_DealerGroupUser")) {
                items = new String[]{getString(R.string.dealer_group), getString(R.string.notification_settings), getString(R.string.logout)};
            } else {
                items = new String[]{getString(R.string.notification_settings), getString(R.string.logout)};
            }
            popupAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items);
        }

        return popupAdapter;
    }

    /**
     * Chooses the action by position, counted from the end of the list. For a C user with three
     * rows, row 2 logs out, row 1 opens notification settings and row 0 opens dealer search. For
     * an L user with two rows, row 0 fails the notification test because of the type check and
     * falls through to the later branches.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MainActivity activity = (MainActivity) getActivity();
        final String type = authUtil.get("UserType");
        if (parent.getAdapter().getCount() - 1 == position) {
            activity.logout();
        } else if (parent.getAdapter().getCount() - 2 == position && !"L".equalsIgnoreCase(type)) {
            // The second to last row is notification settings for every non-L type, so it opens
            // full screen here.
            activity.setTitleClosed(getString(R.string.notification_settings), null);
            BaseDrawerFragment.replaceContent(activity, NotificationSettingsFragment.getInstance(true));
        } else if (authUtil.is("_DealerGroupUser")) {
            // A second popup lists the dealers parsed from the stored _Dealers string. If that
            // string fails to parse, the exception is swallowed and no popup appears.
            try {
                final ListPopupWindow popup = new ListPopupWindow(activity);
                popup.setModal(true);
                popup.setWidth(CommonUtil.fromDP(activity, 250));
                popup.setAdapter(new Adapter(activity, authUtil.get("_Dealers")));
                popup.setAnchorView(getView().findViewById(R.id.settings));
                popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The adapter saves the chosen dealer and starts the dealership request
                        // before the dialog is shown.
                        popup.dismiss();

                        ((Adapter) adapterView.getAdapter()).onItemClick(adapterView, view, i, l);

                        Context context = adapterView.getContext();

                        // Showing the progress dialog
                        progressDialog = new ProgressDialog(context);
                        // The dialog cannot be cancelled, so it stays until onDataChange receives
                        // the dealership result or validateList runs.
                        progressDialog.setMessage(context.getString(R.string.switching_dealership));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                });
                popup.show();
            } catch (JSONException e) {
                //ignore
            }
        } else {
            // Small screens open dealer search as a full fragment; larger screens show it in a
            // popup above the settings button.
            if (DTApplication.IS_SMALL_SCREEN) {
                LaunchUtil.startFragment(activity, SearchFragment.class, BundleBuilder.create("bundle_title", getString(R.string.dealer_search)));
            } else {
                PopupActivity.startActivity(activity, getView().findViewById(R.id.settings), SearchFragment.class, BasePopupActivity.Position.ABOVE);
            }
        }
    }

    /**
     * Lists the dealers of a dealer group, one row each. A tapped row becomes the active
     * dealership.
     */
    protected static class Adapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final Context context;
        private final JSONArray array;

        /**
         * Parses the dealer list up front, so a malformed string throws before any popup is built.
         */
        public Adapter(Context context, String dealers) throws JSONException {
            this.context = context;
            this.array = new JSONArray(dealers);
        }

        /**
         * Writes the dealer id, name and code with apply, which commits asynchronously, then
         * starts the dealership request for the same id.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            JSONObject json = array.optJSONObject(i);
            DTAuthUtil authUtil = new DTAuthUtil(context);
            // The new dealer id, name and code are stored before the service request, which also
            // carries the id as an extra.
            SharedPreferences.Editor editor = authUtil.edit()
                    .putString("DealerId", json.optString("DealerId"))
                    .putString("DealerName", json.optString("DealerName"))
                    .putString("DealerCode", json.optString("DealerCode"));
            // apply returns at once; the write completes in the background.
            editor.apply();

            // Send a service request
            context.startService(DTService.getServiceIntent(context, DTService.REQ_DEALERSHIP)
                    .putExtra("bundle_dealer_id", json.optString("DealerId")));
        }

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public JSONObject getItem(int i) {
            return array.optJSONObject(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the row view and its holder when one is passed in, and inflates a new row only
         * when the view is null.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // First use of this row view: find its three text views once and keep them in the tag.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.dealer_group_item, viewGroup, false);

                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(android.R.id.title);
                holder.text1 = (TextView) view.findViewById(android.R.id.text1);
                holder.text2 = (TextView) view.findViewById(android.R.id.text2);
                view.setTag(holder);
            }

            // The holder is always present here, because it is attached whenever a row is
            // inflated.
            ViewHolder holder = (ViewHolder) view.getTag();

            JSONObject json = getItem(i);
            holder.title.setText(json.optString("DealerName"));

            // Recycled rows still hold the previous dealer's text, which must be cleared before
            // appending.
            holder.text1.setText(null);
            holder.text2.setText(null);
            // Product names go in text1 and their counts in text2, line for line. For example,
            // CreditBureau with count 5 and CreditDecision with count 2 give the bureaus label and
            // the credit decisions label on two lines beside 5 and 2.
            JSONArray array = json.optJSONArray("ProductsSubscribed");
            int length = array != null ? array.length() : 0;
            for (int j = 0; j < length; j++) {
                json = array.optJSONObject(j);
                // Products named MyLead are left out of the row.
                if (!json.optString("ProductName").equalsIgnoreCase("MyLead")) {
                    holder.text1.append(mapName(view.getContext(), json.optString("ProductName")));    //set the product name
                    holder.text2.append(json.optString("Count"));  //set the product count

                    // A newline follows each listed product except the one at the last index.
                    if (j + 1 < length) {
                        holder.text1.append("\n");
                        holder.text2.append("\n");
                    }
                }
            }

            return view;
        }

        /**
         * Swaps the two known product names for their localized labels. Comparison ignores case,
         * and any other name is returned unchanged.
         */
        private String mapName(Context context, String name) {
            if (name.equalsIgnoreCase("CreditDecision")) {
                return context.getString(R.string.credit_decisions);
            } else if (name.equalsIgnoreCase("CreditBureau")) {
                return context.getString(R.string.bureaus);
            }

            return name;
        }

        /**
         * Holds the three text views of a row so getView does not look them up again when a view
         * is reused.
         */
        private static class ViewHolder {
            public TextView title;
            public TextView text1;
            public TextView text2;
        }
    }
}
