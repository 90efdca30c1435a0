/*
 * Shows a grid of credit decisions read from the local database and opens a detail screen for a
 * row. Nothing is queried until onDataChange gets a successful REQ_CREDIT_DETAIL result; that sets
 * loaded and starts the loader. onLoadFinished then hands the cursor to the adapter and finds the
 * row matching the lender id and product type arguments. The adapter's finishedLoading callback
 * opens that row once through onItemClick, which passes every row's name and id plus the logo's
 * on-screen bounds to CreditDetailActivity. When loaded and permitted, the options menu offers
 * submission, which requests the lender list and opens SubmitFragment.
 */
package com.pelnevex.ui.credit.detail.summary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.detail.page.CreditDetailActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.ObjectLoader;

public class CreditSummaryFragment extends BaseFragment
        implements DataChangeReceiver.OnDataChangeListener
        , AdapterView.OnItemClickListener
        , CreditSummaryAdapter.CreditAdapterListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onAttach with no cursor; it gets one only when the loader returns rows.
     */
    private CursorAdapter adapter;
    private DTAuthUtil authUtil;
    /**
     * Set by onDataChange from the service's success flag; the submit menu item is only inflated
     * while this is true.
     */
    private boolean loaded = false;
    private View progress;
    private TextView message;
    private GridView gridView;
    /**
     * Row opened automatically by finishedLoading; it stays 0 unless onLoadFinished finds a
     * lender/product match.
     */
    private int selectedLenderIdx;
    /**
     * Makes the automatic open in finishedLoading happen at most once per fragment instance.
     */
    private boolean goneToDetail = false;
    /**
     * Taken once per instance from CommonUtil so the loader started in onDataChange has its own
     * id.
     */
    private final int loaderId;

    /**
     * A null lender id or product type leaves its key out, so the matching getter returns null and
     * onLoadFinished skips row matching.
     */
    public static BaseFragment getInstance(final String appId
            , final String lenderId, final String productType) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_app_id", appId);
        if (lenderId != null) {
            bundle.putString("bundle_lender_id", lenderId);
        }
        if (productType != null) {
            bundle.putString("bundle_product_type", productType);
        }
        return new CreditSummaryFragment().arguments(bundle);
    }


    public CreditSummaryFragment() {
        super();
        // Without this, onCreateOptionsMenu is never called and the submit action cannot appear.
        setHasOptionsMenu(true);
        loaderId = CommonUtil.getLoaderId();
    }

    public String getAppId() {
        return getArguments().getString("bundle_app_id");
    }

    @Override
    public String getLenderId() {
        return getArguments().getString("bundle_lender_id");
    }

    public String getProductType() {
        return getArguments().getString("bundle_product_type");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        authUtil = new DTAuthUtil(activity);
        com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        };
        // Passing this registers the fragment as the adapter's CreditAdapterListener, which is how
        // finishedLoading is reached.
        adapter = new CreditSummaryAdapter(activity, null, this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        return inflater.inflate(R.layout.credit_summary_fragment
                , container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsHandler.screenView("CreditApplication LenderDecisionList");
        message = (TextView) view.findViewById(android.R.id.message);
        progress = view.findViewById(android.R.id.progress);
        gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
    }


    /**
     * CreditAdapterListener callback; the first call opens the detail for selectedLenderIdx,
     * passing a null parent, which onItemClick never reads.
     */
    @Override
    public void finishedLoading(View view) {
        if (!goneToDetail) {
            goneToDetail = true;
            onItemClick(null, view, selectedLenderIdx, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view must carry the adapter's ViewHolder as its tag, and the host must be a
        // BaseActivity, or these casts fail.
        CreditSummaryAdapter.ViewHolder vh = (CreditSummaryAdapter.ViewHolder) view.getTag();
        BaseActivity activity = (BaseActivity) getActivity();
        String customerName = activity.getActionSubTitle();
        Intent intent = new Intent(activity, CreditDetailActivity.getClazz());
        Drawable drawable = vh.logo.getDrawable();
        if (null != drawable) {
            // Screen bounds of the scaled logo bitmap, passed on for the detail transition
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Index 0 of each array is the view's size and index 1 the bitmap's; the smaller ratio
            // fits the bitmap inside the view, keeping its aspect, centred on the other axis.
            // Example: view 200x100, bitmap 400x100 gives ratios 0.5 and 1.0, so width 200, height
            // 50, y shifted down by 25.
            float[] destinationSize = new float[]{
                    vh.logo.getWidth(), bitmap.getWidth()
            }, destinationHeight = new float[]{
                    vh.logo.getHeight(), bitmap.getHeight()
            }, ratio = new float[]{
                    destinationSize[0] / destinationSize[1],
                    destinationHeight[0] / destinationHeight[1]
            };
            int pop[] = new int[2];
            vh.logo.getLocationOnScreen(pop);
            float x, y, width, height;
            if (ratio[0] < ratio[1]) {
                width = vh.logo.getWidth();
                height = destinationHeight[1] * ratio[0];
                x = pop[0];
                y = pop[1] + (destinationHeight[0] - height) / 2;
            } else {
                width = destinationSize[1] * ratio[1];
                height = vh.logo.getHeight();
                x = pop[0] + (destinationSize[0] - width) / 2;
                y = pop[1];
            }

            intent = intent.putExtra("x", x)
                    .putExtra("y", y)
                    .putExtra("width", width)
                    .putExtra("height", height)
                    .putExtra("bitmap", bitmap);
        }
        // Walks every row, not just the tapped one, so the detail screen gets all titles and ids
        // and can page between them starting at position.
        Cursor cursor = adapter.getCursor();
        String title[] = new String[cursor.getCount()];
        String ids[] = new String[cursor.getCount()];
        int titleIndex = cursor.getColumnIndex("name");
        int idIndex = cursor.getColumnIndex("_id");
        int customerIndex = cursor.getColumnIndex("customername");
        int i = 0;
        while (cursor.moveToPosition(i)) {
            title[i] = cursor.getString(titleIndex);
            ids[i] = cursor.getString(idIndex);
            // customerName starts as the activity subtitle; each row with a non-null customername
            // overwrites it, so the last such row wins.
            if (cursor.getString(customerIndex) != null)

            {
                customerName = cursor.getString(customerIndex);
            }
            i++;
        }
        intent.putExtra("name", customerName);
        intent.putExtra("bundle_title", title).putExtra("bundle_id", ids).putExtra("bundle_index", position);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Turns off the default window animation when the detail activity starts.
        activity.overridePendingTransition(0, 0);
        // When there is a logo, it is hidden 100 ms after the launch and shown again at 1000 ms.
        if (null != drawable) {
            final View v = vh.logo;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.INVISIBLE);
                }
            }, 100);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setVisibility(View.VISIBLE);
                }
            }, 1000);

        }


    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs CreditSummaryAdapter.QUERY on the DTPersistence database off the main thread;
        // onLoadFinished receives the result.
        return new ObjectLoader.CursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                return DTPersistence.open().rawQuery(CreditSummaryAdapter.QUERY
                        , null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        progress.setVisibility(View.GONE);
        // With no rows the empty message is shown and the adapter keeps no cursor, so
        // finishedLoading has no rows to open.
        if (data.getCount() == 0) {
            message.setVisibility(View.VISIBLE);
        } else {
            adapter.changeCursor(data);
            String lenderId = getLenderId();
            if (lenderId != null) {
                int count = adapter.getCount();
                String productType = getProductType();
                // Matching ignores case on both fields; later matches overwrite earlier ones, so
                // the last matching row is chosen.
                for (int i = 0; i < count; i++) {
                    Cursor cursor = (Cursor) adapter.getItem(i);
                    String dbLenderId = cursor.getString(cursor.getColumnIndex("lenderid"));
                    String dbProductType = cursor.getString(cursor.getColumnIndex("product"));
                    // The product column is compared with the localized label, not the raw
                    // argument; an unrecognized product type maps to null, and
                    // equalsIgnoreCase(null) is false, so nothing matches.
                    if (dbLenderId.equalsIgnoreCase(lenderId) && dbProductType.equalsIgnoreCase(getTranslatedVal(productType))) {
                        selectedLenderIdx = i;
                    }
                }
            }
        }

    }

    /**
     * Maps the four known product type arguments, ignoring case, to their localized string
     * resources; null or any other value gives null.
     */
    private String getTranslatedVal(String productType) {
        String translatedValue = null;
        if (productType == null) {
            return translatedValue;
        }
        if (productType.equalsIgnoreCase("loan")) {
            translatedValue = getString(R.string.loan);
        } else if (productType.equalsIgnoreCase("lease")) {
            translatedValue = getString(R.string.lease);
        } else if (productType.equalsIgnoreCase("pre-approval")) {
            translatedValue = getString(R.string.pre_approval);
        } else if (productType.equalsIgnoreCase("balloon loan")) {
            translatedValue = getString(R.string.balloon_loan);
        }
        return translatedValue;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The lender request is started here, and the SubmitFragment popup opened next handles
            // its REQ_CREDIT_LENDERS response.
            case R.id.credit_submit:
                String appId = getAppId();
                BaseActivity activity = (BaseActivity) getActivity();
                Intent intent = DTService.getServiceIntent(activity
                        , DTService.REQ_CREDIT_LENDERS)
                        .putExtra("bundle_app_id", appId);
                activity.startService(intent);
                PopupActivity.startActivity(activity
                        , item
                        , SubmitFragment.class
                        , BundleBuilder.create("bundle_app_id", appId));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item appears only after a successful load, not while MainActivity reports its left
        // panel open, and only when authUtil grants SubmitApplication; onDataChange calls
        // invalidateOptionsMenu so this is rechecked.
        if (loaded
                && !(getActivity() instanceof MainActivity && ((MainActivity) getActivity()).leftOpened)
                && authUtil.is("SubmitApplication")) {
            inflater.inflate(R.menu.action_credit_submit, menu);
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {
        switch (bundle.getInt("request")) {
            case DTService.REQ_CREDIT_DETAIL:
                // Assignment, not comparison: loaded takes the success flag before the branch.
                if (loaded = bundle.getBoolean("success")) {
                    getLoaderManager().initLoader(loaderId, null, this);
                } else {
                    // On failure both the progress and empty message are hidden and the service
                    // bundle is shown as a toast.
                    message.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    new PopupToast(getActivity()).show(bundle);
                }
                getActivity().invalidateOptionsMenu();
                break;
        }
    }
}
