/*
 * Hosts the signed-in main screen: a DrawerLayout with a content frame and a drawer frame, under a
 * custom action bar that shows a title, a subtitle, a menu icon with a badge and an optional
 * branding logo. Results of DTService requests arrive in onDataChange, which swaps content and
 * drawer fragments, updates titles and moves notification navigation forward. Push-notification
 * values come either from the launching intent in onResume or from hasReceivedNotification.
 * needsNotificationNavigation then either navigates at once, or first changes the stored dealer
 * through REQ_DEALERSHIP, possibly after a REQ_SEARCH_BY_ID lookup read back through a Cursor
 * loader. Two title pairs are kept, and leftOpened decides which pair is on screen.
 */
package com.pelnevex.ui.main;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.notifications.MyFirebaseInstanceIdService;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.dashboard.DashboardFragment;
import com.pelnevex.ui.leads.LeadListFragment;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.drawer.DrawerFragment;
import com.pelnevex.ui.main.drawer.quote.QuoteDrawerFragment;
import com.pelnevex.ui.notifications.list.NotificationListFragment;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.ui.recent.RecentCustomerFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.material.MaterialMenuDrawable;
import com.pelnevex.ui.widget.material.MaterialMenuView;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.NotificationCenter;
import com.pelnevex.util.ObjectLoader;
import com.pelnevex.util.QuoteUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens for DTService results, search text, refreshed push tokens, and the Cursor loaded from
 * the dealer search cache.
 */
public class MainActivity extends BaseActivity implements DataChangeReceiver.OnDataChangeListener,
        SearchView.OnQueryTextListener, MyFirebaseInstanceIdService.TokenUpdateListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The "Opened" pair is shown while the start drawer is open and the "Closed" pair otherwise.
     * Both are stored even when hidden, so the next drawer event can show them.
     */
    private CharSequence titleOpened, subTitleOpened, titleClosed, subTitleClosed;

    private DrawerLayout drawerLayout;
    /**
     * Recomputed in the drawer listener from the real state of the start drawer. Only the start
     * drawer counts, so an open end drawer leaves this false.
     */
    public boolean leftOpened;
    private TextView title;
    private TextView subTitle;
    public MaterialMenuView materialMenu;
    public ActionButtonState state;

    /**
     * Returns the empty Portrait subclass on small screens and MainActivity otherwise, so callers
     * pick the right class when building an Intent.
     */
    public static Class<? extends MainActivity> getClazz() {
        return DTApplication.IS_SMALL_SCREEN ? Portrait.class : MainActivity.class;
    }

    /**
     * Gives the closed-state title as a String, or "" when none has been set.
     */
    public String getActionTitle() {
        return titleClosed == null ? "" : titleClosed.toString();
    }

    public String getActionSubTitle() {
        return subTitleClosed == null ? "" : subTitleClosed.toString();
    }

    /**
     * Stores the pair and then applies it. The views change only if the start drawer is currently
     * open; otherwise the values wait for onDrawerOpened.
     */
    public void setTitleOpened(CharSequence title, CharSequence subTitle) {
        this.titleOpened = title;
        this.subTitleOpened = subTitle;
        setTitleOpened();
    }

    /**
     * Null or empty text hides its view instead of showing a blank line. Relies on title and
     * subTitle having been found in onCreate's action bar setup.
     */
    public void setTitleOpened() {
        if (leftOpened) {
            if (TextUtils.isEmpty(titleOpened)) {
                this.title.setVisibility(View.GONE);
            } else {
                this.title.setVisibility(View.VISIBLE);
                this.title.setText(titleOpened);
            }
            if (TextUtils.isEmpty(subTitleOpened)) {
                this.subTitle.setVisibility(View.GONE);
            } else {
                this.subTitle.setVisibility(View.VISIBLE);
                this.subTitle.setText(subTitleOpened);
            }
        }
    }

    /**
     * Stores the pair and applies it only while the start drawer is closed; onDrawerClosed shows
     * it later otherwise.
     */
    public void setTitleClosed(CharSequence title, CharSequence subTitle) {
        this.titleClosed = title;
        this.subTitleClosed = subTitle;
        setTitleClosed();
    }

    public void setTitleClosed() {
        if (!leftOpened) {
            if (TextUtils.isEmpty(titleClosed)) {
                this.title.setVisibility(View.GONE);
            } else {
                this.title.setVisibility(View.VISIBLE);
                this.title.setText(titleClosed);
            }
            if (TextUtils.isEmpty(subTitleClosed)) {
                this.subTitle.setVisibility(View.GONE);
            } else {
                this.subTitle.setVisibility(View.VISIBLE);
                this.subTitle.setText(subTitleClosed);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("dt", "MainActivity onCreate " + this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Only users whose UserType is not "L" (compared ignoring case) bind NotificationCenter to
        // this activity and register for push tokens.
        if(!"L".equalsIgnoreCase(authUtil.get("UserType"))) {
            NotificationCenter.getInstance(this).setBaseActivity(this);

            // setup notification token
            MyFirebaseInstanceIdService.setUpdateListener(this);

            // If a token already exists it is registered now. Otherwise the token listener
            // delivers it later through sendRegistrationToServer.
            if (FirebaseInstanceId.getInstance().getToken() != null) {
                Log.d("dt", "token is available");
                sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
            }
        }

        // True when the activity is rebuilt from saved state, because onSaveInstanceState always
        // writes true; an intent extra of the same key overrides it. Example: a fresh launch
        // without the extra gives false, while a recreation after rotation gives true.
        boolean storeSession = savedInstanceState != null && savedInstanceState.getBoolean("bundle_store");
        storeSession = getIntent().getBooleanExtra("bundle_store", storeSession);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar);

            View v = actionBar.getCustomView();
            title = (TextView) v.findViewById(android.R.id.text1);
            subTitle = (TextView) v.findViewById(android.R.id.text2);
            materialMenu = (MaterialMenuView) v.findViewById(R.id.action_bar_menu);
            // The badge TextView is handed to the menu view before the stored notification count
            // is shown on it.
            materialMenu.badgeCount = (TextView) v.findViewById(R.id.badge);
            materialMenu.setBadgeCount(NotificationCenter.getInstance(getApplicationContext()).getNotificationCount());

            // On a stored session the menu icon is shown at once. Otherwise it appears after
            // REQ_DEALERSHIP or REQ_DASHBOARD succeeds, or when notification navigation starts.
            if (storeSession) {
                materialMenu.setVisibility(View.VISIBLE);
            }

            // BrandingLogo holds a Base64 image that is decoded into a Bitmap and set on the bar's
            // icon view; an empty value leaves the icon untouched.
            String image = authUtil.get("BrandingLogo");

            if(!TextUtils.isEmpty(image)) {
                byte[] bytes = Base64.decode(image,Base64.DEFAULT);

                if(bytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                    BitmapDrawable brandingImage = new BitmapDrawable(getResources(),bitmap);
                    ImageView i = (ImageView) v.findViewById(android.R.id.icon);
                    i.setImageDrawable(brandingImage);
                }
            }

            // The whole custom bar acts as the home button.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHomeClicked();
                }
            });
        }
        // "L" users start on the dashboard and all others on recent customers; both receive
        // storeSession.
        BaseFragment content;
        if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
            content = DashboardFragment.getInstance(storeSession);
        } else {
            content = RecentCustomerFragment.getInstance(storeSession);
        }
        DrawerFragment drawerFragment = new DrawerFragment();

        // Both frames are filled in one transaction. updateDrawer and onHomeClicked later look up
        // the main drawer by the DrawerFragment simple class name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, content, content.getTagString())
                .replace(R.id.drawer_frame, drawerFragment, drawerFragment.getTagString())
                .commit();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.shadow_from_left, Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.shadow_from_right, Gravity.END);

        // Created after materialMenu has been found, because it drives that view from the drawer
        // callbacks below.
        state = new ActionButtonState(materialMenu);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // This callback also fires for the end drawer, so the real start-drawer state is
                // read rather than assumed.
                leftOpened = drawerLayout.isDrawerOpen(Gravity.START);
                if (leftOpened) {
                    state.onDrawerOpened();
                }
                setTitleOpened();
                // Rebuilds the options menu so it matches the new drawer state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Same check as on open: closing the end drawer while the start drawer stays open
                // does not count as a close.
                leftOpened = drawerLayout.isDrawerOpen(Gravity.START);
                if (!leftOpened) {
                    state.onDrawerClose();
                }
                setTitleClosed();
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                state.onDrawerSlide(slideOffset);
            }
        });

    }

    @Override
    public void hasReceivedNotification(HashMap<String, String> map) {
        // A push that arrives while the activity runs is stored in NotificationCenter and then
        // handled at once.
        NotificationCenter.getInstance(this).setupValues(map);

        needsNotificationNavigation();
    }

    @Override
    public void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on the intent after handling, so a later resume with the same intent
        // does not navigate again.
        if(getIntent().getBooleanExtra("notification", false)) {
            if(getIntent().getSerializableExtra("notificationValue") != null) {
                HashMap<String,String> map = (HashMap<String, String>) getIntent().getSerializableExtra("notificationValue");
                Log.d("dt", "notification map is "+map.toString());
                NotificationCenter.getInstance(this).setupValues(map);
                getIntent().putExtra("notification", false);
                needsNotificationNavigation();
            }
        }

        // Each resume asks DTService to set the badge, passing the current token, which may still
        // be null.
        Log.d("dt","notification navigation is "+NotificationCenter.getInstance(this).navigationType);

        // set badge request
        Intent intent = DTService.getServiceIntent(this,DTService.REQ_SET_BADGE)
                .putExtra("device_token",FirebaseInstanceId.getInstance().getToken());

        startService(intent);

    }

    /**
     * Called from onCreate and through the token listener. The result comes back in onDataChange
     * as REQ_REGISTER_TOKEN.
     */
    @Override
    public void sendRegistrationToServer(String token) {
        Log.d("dt","SEND REGISTRATION TO SERVER");

        // register token request
        Intent intent = DTService.getServiceIntent(this, DTService.REQ_REGISTER_TOKEN)
                .putExtra("device_token",token);

        startService(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the saved state so onCreate treats the recreated activity as a stored session.
        outState.putBoolean("bundle_store", true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submit hides the keyboard and then runs the same filtering as a text change.
        CommonUtil.hideKeyboard(findViewById(android.R.id.content));
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only RecentCustomerFragment is filtered; any other content ignores the query. The method
        // always returns true, so the query counts as handled.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (fragment instanceof RecentCustomerFragment) {
            ((RecentCustomerFragment) fragment).onQueryTextChange(newText);
        }
        return true;
    }

    /**
     * Flips the activate drawer and closes the deactivate drawer if it is open. Example:
     * toggle(START, END) with start closed and end open opens start and closes end.
     */
    public void toggle(int activate, int deactivate) {
        if (drawerLayout.isDrawerOpen(activate)) {
            drawerLayout.closeDrawer(activate);
        } else {
            drawerLayout.openDrawer(activate);
        }
        if (drawerLayout.isDrawerOpen(deactivate)) {
            drawerLayout.closeDrawer(deactivate);
        }
    }

    /**
     * With the icon in its default state, this toggles the start drawer. Otherwise, if the DRAWER
     * type is enabled, it steps back from a sub-drawer: it clears the opened titles, reattaches
     * the detached DrawerFragment found by its tag and removes whatever fills drawer_frame. In any
     * other state it does nothing.
     */
    private void onHomeClicked() {
        MaterialMenuDrawable.IconState icon = materialMenu.getState();
        if (icon == ActionButtonState.stateDefault) {
            toggle(Gravity.START, Gravity.END);
        } else if (state.isEnabled(ActionButtonState.Type.DRAWER)) {
            setTitleOpened(null, null);
            state.disabled(ActionButtonState.Type.DRAWER);
            final FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .attach(manager.findFragmentByTag(DrawerFragment.class.getSimpleName()))
                    .remove(manager.findFragmentById(R.id.drawer_frame))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and debug both report the item as handled; debug does nothing else.
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onHomeClicked();
                success = true;
                break;
            }
            case R.id.debug: {
                break;
            }
            default: {
                success = super.onOptionsItemSelected(item);
            }
        }
        return success;
    }

    @Override
    public void onDataChange(Bundle data) {
        Log.d("dt", "on data change, MainActivity " + this);

        // Dispatches on the "request" int that DTService puts in the result bundle.
        switch (data.getInt("request")) {
            // A created quote replaces the content with its DetailFragment, using the style id
            // from bundle_param. commitAllowingStateLoss lets this run even if the result arrives
            // after state was saved.
            case QuoteUtils.REQ_QUOTE_CREATED: {
                // quick quote
                FragmentManager fm = getSupportFragmentManager();

                String StyleId = data.getString("bundle_param");

                BaseFragment quote = DetailFragment.getInstance(StyleId);
                fm.beginTransaction()
                        .replace(R.id.content_frame, quote, quote.getTagString())
                        .commitAllowingStateLoss();

                BaseFragment qquote = new QuoteDrawerFragment();
                Fragment drawer = fm.findFragmentById(R.id.drawer_frame);
                // The main drawer is detached rather than removed, so onHomeClicked and
                // updateDrawer can reattach it by tag. Any other drawer, such as an earlier quote
                // drawer, is simply replaced.
                if (drawer instanceof DrawerFragment) {
                    fm.beginTransaction()
                            .detach(drawer)
                            .add(R.id.drawer_frame, qquote, qquote.getTagString())
                            .commitAllowingStateLoss();
                } else {
                    fm.beginTransaction()
                            .replace(R.id.drawer_frame, qquote, qquote.getTagString())
                            .commitAllowingStateLoss();
                }
                // The same title is used for both drawer states, then the start drawer is closed
                // so the new detail is visible.
                String quick_quote = getString(R.string.quick_quote);
                setTitleClosed(quick_quote, null);
                setTitleOpened(quick_quote, null);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            }
            case DTService.REQ_DEALERSHIP:

                // On success the menu is shown and the title becomes the dealer name, or stays
                // empty for "L" users.
                if(data.getBoolean("success")) {
                    materialMenu.setVisibility(View.VISIBLE);
                    if("L".equals(authUtil.get("UserType"))) {
                        setTitleClosed(null,null);
                    }
                    else {
                        setTitleClosed(authUtil.get("DealerName"),null);
                    }

                    // With no notification pending, "D" users reload their content through
                    // switchDealership, and the inner break leaves the switch with the progress
                    // bar untouched.
                    if(NotificationCenter.getInstance(this).navigationType.equals(NotificationCenter.NOTIFICATION_NAV_NONE)) {
                        if("D".equals(authUtil.get("UserType"))) {
                            switchDealership();
                        }
                        break;
                    }

                    // A notification is pending and the stored dealer now matches it, so the
                    // progress bar is hidden, the drawer is refreshed and navigation runs again.
                    // needsNotificationNavigation then finds equal dealer ids and navigates.
                    AnalyticsHandler.updateDealer(authUtil.get("DealerId"));
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    updateDrawer();

                    needsNotificationNavigation();
                }
                break;
            case DTService.REQ_DASHBOARD:
                if (data.getBoolean("success")) {
                    materialMenu.setVisibility(View.VISIBLE);
                    if("L".equals(authUtil.get("UserType"))) {
                        setTitleClosed(null,null);
                    }
                    else{
                        setTitleClosed(authUtil.get("DealerName"),null);
                    }
                }
                break;
            case DTService.REQ_SET_BADGE:
                Log.d("dt", "RECEIVED SET BADGE");
                // Badge and token requests only affect the UI when they fail, by hiding the
                // progress bar.
                if (!data.getBoolean("success")) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
                break;
            case DTService.REQ_REGISTER_TOKEN:
                Log.d("dt", "RECEIVED REGISTER TOKEN");
                if (!data.getBoolean("success")) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
                break;
            case DTService.REQ_DEALERSHIP_SWITCH:
                if (data.getBoolean("success")) {
                    // When NotificationCenter flags a notification-driven switch, only the drawer
                    // is refreshed; otherwise content, drawer and title are all reloaded.
                    if(NotificationCenter.getInstance(this).needsNotificationSwitch) {
                        updateDrawer();
                    }
                    else {
                        switchDealership();
                    }
                }
                break;
            case DTService.REQ_SEARCH_BY_ID:

                // A search result is used only while a notification navigation is pending. On
                // success the loader restarts with a copy of the result bundle, and onCreateLoader
                // reads bundle_search_term from that bundle.
                if(!NotificationCenter.getInstance(this).navigationType.equals(NotificationCenter.NOTIFICATION_NAV_NONE)) {
                    if(data.getBoolean("success")) {
                        getSupportLoaderManager().restartLoader(CommonUtil.getLoaderId(), new Bundle(data), this);
                    }
                }

                break;
            default:
                // Any other request that carries a notification count updates the badge.
                if (data.containsKey("bundle_notification_count")) {
                    int count = data.getInt("bundle_notification_count");
                    materialMenu.setBadgeCount(count);
                }
        }
    }

    /**
     * Picks one of three paths from the notification's dealerID. Example: dealerID "12" with a
     * stored DealerId of "12" navigates now. A different id for a group user writes that dealer
     * into the preferences and requests REQ_DEALERSHIP, whose success calls this again with
     * matching ids. Any other user searches for the dealer id, and the loader result then leads to
     * the same REQ_DEALERSHIP path. Without a dealerID key it navigates directly.
     */
    private void needsNotificationNavigation() {
        materialMenu.setVisibility(View.VISIBLE);

        NotificationCenter center = NotificationCenter.getInstance(this);
        Map<String,String> values = center.getNotificationValues();

        String currentDealerId = authUtil.get("DealerId");

        if(values.containsKey("dealerID")) {
            String newDealerId = values.get("dealerID");

            if(newDealerId.equals(currentDealerId)) {
                // handle notification navigation
                handleNotificationNavigation(center);
            }
            else if(authUtil.is("_DealerGroupUser")) {
                // change dealership
                JSONObject object = authUtil.getDealerForDealerId(newDealerId);
                // The new dealer is written before the request starts, because both the request
                // extra and the later id comparison read DealerId from the preferences. If
                // getDealerForDealerId returns null, the exception is swallowed, nothing is
                // written and no request starts.
                try {
                    SharedPreferences.Editor editor = authUtil.edit()
                            .putString("DealerId", object.optString("DealerId"))
                            .putString("DealerName", object.optString("DealerName"));
                    editor.apply();
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    startService(DTService.getServiceIntent(this, DTService.REQ_DEALERSHIP)
                            .putExtra("bundle_dealer_id",authUtil.get("DealerId")));
                }
                catch (Exception e) { }

            }
            else {
                // search dealership
                startService(DTService.getServiceIntent(this, DTService.REQ_SEARCH_BY_ID)
                        .putExtra("bundle_search_term", newDealerId)
                        .putExtra("bundle_index",1));
            }
        }
        else {
            handleNotificationNavigation(center);
        }
    }

    /**
     * Maps the pending navigationType to a content fragment and title for the list, credit and
     * lead types. The credit type also starts a REQ_CREDIT_DETAIL fetch for the application id.
     */
    private void handleNotificationNavigation(NotificationCenter center) {
        String title = null;

        BaseFragment fragment = null;

        Map<String,String> values = center.getNotificationValues();

        // handle redirect
        if(center.navigationType.equalsIgnoreCase(NotificationCenter.NOTIFICATION_NAV_LIST)) {
            fragment = NotificationListFragment.getInstance(false,
                    NotificationCenter.getInstance(this).getNotificationValues().get("notificationID"));
            title = getString(R.string.notifications);
        }
        else if(center.navigationType.equalsIgnoreCase(NotificationCenter.NOTIFICATION_NAV_CREDIT)) {
            String AppId = values.get("notificationID");
            String LenderId = values.get("lenderID");
            String ProductType = values.get("productType");
            startService(DTService.getServiceIntent(this, DTService.REQ_CREDIT_DETAIL)
                    .putExtra("bundle_app_id", AppId));
            fragment = CreditSummaryFragment.getInstance(AppId, LenderId, ProductType);
            title = getString(R.string.credit_decisions);
        }

        else if(center.navigationType.equalsIgnoreCase(NotificationCenter.NOTIFICATION_NAV_LEAD)) {
            String leadId = values.get("notificationID");
            title = getString(R.string.leads)+" - "+
                    authUtil.get("DealerName");
            fragment = LeadListFragment.getInstance(leadId);
        }

        NotificationCenter notificationCenter = NotificationCenter.getInstance(this);
        // The pending navigation is cleared for every type, including unmatched ones, so one
        // notification is handled only once. onDataChange relies on NONE to tell whether anything
        // is still pending.
        notificationCenter.navigationType = NotificationCenter.NOTIFICATION_NAV_NONE;

        // An unmatched type leaves the content and the title as they are.
        if (fragment != null) {

            final FragmentManager manager = getSupportFragmentManager();

            final FragmentTransaction transaction = manager.beginTransaction()
                    .replace(R.id.content_frame, fragment, fragment.getTagString())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            transaction.commitAllowingStateLoss();

            setTitleClosed(title, null);
        }
    }

    /**
     * Reloads everything for the dealer now stored in the preferences. The current content
     * fragment is reused by restarting its loader when it already has the right type; otherwise a
     * fresh one replaces it.
     */
    private void switchDealership() {

        AnalyticsHandler.updateDealer(authUtil.get("DealerId"));
        FragmentManager manager = getSupportFragmentManager();
        Fragment content = manager.findFragmentById(R.id.content_frame);

        if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
            // "L" users lose their stored TimeFrame. commit() writes it synchronously, before the
            // dashboard reloads.
            authUtil.edit().remove("TimeFrame").commit();
            if (content instanceof DashboardFragment) {
                ((DashboardFragment) content).restartLoader();
            } else {
                BaseFragment fragment = DashboardFragment.getInstance(true);
                manager.beginTransaction()
                        .replace(R.id.content_frame, fragment, fragment.getTagString())
                        .commitAllowingStateLoss();
            }
        } else {
            if (content instanceof RecentCustomerFragment) {
                ((RecentCustomerFragment) content).restartLoader();
            } else {
                BaseFragment fragment = RecentCustomerFragment.getInstance(true);
                manager.beginTransaction()
                        .replace(R.id.content_frame, fragment, fragment.getTagString())
                        .commitAllowingStateLoss();
            }
        }

        updateDrawer();
        if("L".equals(authUtil.get("UserType"))) {
            setTitleClosed(null,null);
        }
        else{
            setTitleClosed(authUtil.get("DealerName"),null);
        }
        // Closes the start drawer so the reloaded content is visible.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * When the main drawer is showing, its list is revalidated and rebuilt from its view.
     * Otherwise a sub-drawer is removed and the detached main drawer is reattached by its tag.
     */
    private void updateDrawer() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment drawerFragment = manager.findFragmentById(R.id.drawer_frame);

        if (drawerFragment instanceof DrawerFragment) {
            DrawerFragment frag = (DrawerFragment) drawerFragment;
            frag.validateList();
            frag.setupList(drawerFragment.getView(), true);
        } else {
            String s = DrawerFragment.class.getSimpleName();
            DrawerFragment mainDrawer = (DrawerFragment) manager.findFragmentByTag(s);
            manager.beginTransaction().remove(drawerFragment)
                    .attach(mainDrawer)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, the start drawer before the end one. Only with both
        // closed does it offer logout.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            // Counts logout prompts. logout sends this count with its screen view.
            AnalyticsHandler.logoutMessageCount++;
            new DTDialogBuilder(this)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logout_message)
                    .setIcon(R.drawable.logo)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Records a Logout screen view with the prompt count stored under key 8. It then opens the
     * login activity chosen by LoginActivity.getClazz and finishes this one.
     */
    public void logout() {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(8, Integer.toString(AnalyticsHandler.logoutMessageCount));
        AnalyticsHandler.screenView("Logout", map);
        startActivity(new Intent(this, LoginActivity.getClazz()));
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle data) {
        // The search term comes from the bundle passed to restartLoader in onDataChange.
        final String termString = data.getString("bundle_search_term");

        return new ObjectLoader<Cursor>(this) {
            @Override
            public Cursor loadInBackground() {
                // Reads the dealers cached for the term on the loader's background thread; the
                // name uses dba_name when it is not null and dealer_name otherwise.
                String sql = "SELECT _id, dealer_id, ifnull(dba_name, dealer_name) AS name FROM search_dealer_cache WHERE term=?";
                return DTPersistence.open().rawQuery(sql, new String[]{termString});
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used. An empty result does nothing, so the pending navigation
        // stays set.
        if (data.getCount() > 0) {
            data.moveToFirst();

            // Stores the found dealer, shows the progress bar and requests REQ_DEALERSHIP. That
            // request's success reruns needsNotificationNavigation, which now finds matching
            // dealer ids.
            SharedPreferences.Editor editor = authUtil.edit()
                    .putString("DealerId", data.getString(data.getColumnIndex("dealer_id")))
                    .putString("DealerName", data.getString(data.getColumnIndex("name")));
            editor.apply();
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            startService(DTService.getServiceIntent(this, DTService.REQ_DEALERSHIP)
                    .putExtra("bundle_dealer_id",authUtil.get("DealerId")));
        }
    }

    /**
     * Adds nothing to MainActivity; getClazz selects it on small screens.
     */
    public static class Portrait extends MainActivity { }

}
