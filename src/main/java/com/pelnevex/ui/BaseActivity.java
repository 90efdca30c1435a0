/*
 * Base screen for the app's activities: it gates entry on a stored DealerId, listens for local
 * broadcasts, and routes back presses and results to fragments. onCreate sends the user to login
 * and closes the task when no DealerId is stored, except in LoginActivity itself. Otherwise it
 * registers two local receivers: one forwards notification maps to hasReceivedNotification, and
 * the other ends the session on a "LOGGEDOFF" code. Lifecycle callbacks forward to an optional
 * LifeCycle registry and keep isForeground and NotificationCenter's appIsOpen in step.
 * finishForResult and onActivityResult carry a fragment tag and request code through the result
 * Intent, so the result reaches the fragment that asked for it.
 */
package com.pelnevex.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelnevex.service.receiver.ReceiverHelper;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.NotificationCenter;

import java.util.HashMap;

public class BaseActivity extends FragmentActivity {
    /**
     * Container whose current fragment gets the first chance to handle a back press.
     */
    protected static final int CONTENT = android.R.id.content;
    /**
     * Extra keys that finishForResult copies from the launching Intent into the result and
     * onActivityResult reads back.
     */
    protected static final String FRAGMENT_FOR_RESULT = "fragment_for_result";
    protected static final String REQUEST_CODE_FOR_RESULT = "request_code_for_result";

    /**
     * Returning true means the fragment consumed the back press, and the activity does nothing
     * more.
     */
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }

    protected NotificationBroadcastReceiver notificationBroadcastReceiver;
    /**
     * True only between onResume and onPause; the logout receiver uses it to decide which activity
     * opens the login screen.
     */
    public boolean isForeground = false;
    private ReceiverHelper rcvHelper;
    protected DTAuthUtil authUtil;

    private IntentFilter filter = new IntentFilter("com.pelnevex.intent.profile");

    /**
     * Each live activity registers this receiver, so all of them finish their task, but only the
     * resumed one starts LoginActivity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String code = intent.getStringExtra("code");

            if (isUnauthorizedMessage(code)) {
                if (NotificationCenter.getInstance(getApplicationContext()).userIsLoggedIn) {
                    NotificationCenter.getInstance(getApplicationContext()).sessionTimedOut();

                    if (isForeground) {
                        Intent startIntent = new Intent(context, LoginActivity.getClazz()).putExtras(intent.getExtras());
                        // Clears activities above an existing LoginActivity in the task instead of
                        // stacking another one.
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startIntent);
                    }

                    ActivityCompat.finishAffinity(BaseActivity.this);
                }
            }
        }

        private boolean isUnauthorizedMessage(final String message) {
            // Only an exact, case-sensitive match counts, so null or "loggedoff" is false.
            return !TextUtils.isEmpty(message) && "LOGGEDOFF".equals(message);
        }
    };

    private LifeCycle lifeCycle = null;

    /** The subtitle the screen was launched with ("bundle_sub_title"); MainActivity keeps its own. */
    public String getActionSubTitle() {
        String subTitle = getIntent().getStringExtra("bundle_sub_title");
        return subTitle == null ? "" : subTitle;
    }

    /**
     * The registry is created on first use. onCreate forwards only if it already exists, so
     * listeners added later never get that callback.
     */
    public boolean addOnLifeCycleListener(LifeCycle.Cycle cycle, LifeCycle.OnLifeCycleListener listener) {
        if (lifeCycle == null)
            lifeCycle = new LifeCycle();
        return lifeCycle.add(cycle, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authUtil = new DTAuthUtil(this);
        // Without the LoginActivity exemption, the login screen would redirect to itself. On this
        // path rcvHelper and notificationBroadcastReceiver stay null, which onDestroy checks.
        if (!LoginActivity.class.isInstance(this) && !authUtil.has("DealerId")) {
            startActivity(new Intent(this, LoginActivity.getClazz()));
            ActivityCompat.finishAffinity(this);
        } else {

            rcvHelper = new ReceiverHelper(this);

            Log.d("dt", "create notification broadcast receiver");
            notificationBroadcastReceiver = new NotificationBroadcastReceiver();
            // Gives the receiver a way back to this activity's hasReceivedNotification.
            notificationBroadcastReceiver.parentActivity = this;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.addAction("broadcast_notification_fired");
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, intentFilter);

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

            ActionBar actionBar = getActionBar();

            //Show branding logo, but not in main pages
            if (!MainActivity.class.isInstance(this) && actionBar != null) {
                // A missing or empty stored logo leaves the action bar's default logo.
                String imageBase64Encoded = authUtil.get("BrandingLogo");
                if (!TextUtils.isEmpty(imageBase64Encoded)) {
                    byte[] bytes = Base64.decode(imageBase64Encoded, Base64.DEFAULT);
                    if (bytes != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        BitmapDrawable icon = new BitmapDrawable(getResources(), bmp);
                        actionBar.setLogo(icon);
                    }
                }
            }

            if (lifeCycle != null)
                lifeCycle.onCreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lifeCycle != null)
            lifeCycle.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appIsOpen is true while a screen is resumed and is cleared again in onPause.
        NotificationCenter.getInstance(this).appIsOpen = true;
        if (lifeCycle != null)
            lifeCycle.onResume();
        isForeground = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (lifeCycle != null)
            lifeCycle.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("dt", "on pause");
        NotificationCenter.getInstance(this).appIsOpen = false;
        if (lifeCycle != null)
            lifeCycle.onPause();
        isForeground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("dt", "on stop");
        if (lifeCycle != null)
            lifeCycle.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the registry after the final callback so it does not hold listeners past
        // destruction.
        if (lifeCycle != null) {
            lifeCycle.onDestroy();
            lifeCycle.release();
            lifeCycle = null;
        }

        if (rcvHelper != null) {
            rcvHelper.unregister(this);
        }
        if (notificationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(CONTENT);

        // Falls back to the default behaviour when there is no fragment, it does not implement the
        // listener, or it returns false.
        if (!(fragment instanceof OnBackPressedListener) || !((OnBackPressedListener) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * A null intent is replaced with an empty one. Missing launch extras give a null tag and
     * request code 0. For example, a launch with tag "edit" and code 7 returns "edit" and 7.
     */
    protected void finishForResult(int resultCode, Intent intent) {
        if (intent == null) {
            intent = new Intent();
        }
        Intent activityIntent = getIntent();
        intent.putExtra(FRAGMENT_FOR_RESULT, activityIntent.getStringExtra(FRAGMENT_FOR_RESULT));
        intent.putExtra(REQUEST_CODE_FOR_RESULT, activityIntent.getIntExtra(REQUEST_CODE_FOR_RESULT, 0));
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;
        // If the tag is present and the fragment is found, the code from the extras replaces the
        // activity-level one: a launch with 100 and an extra of 7 reaches the fragment as 7.
        // Otherwise super gets the original requestCode.
        if (data != null && data.hasExtra(FRAGMENT_FOR_RESULT)) {
            String fragmentTag = data.getStringExtra(FRAGMENT_FOR_RESULT);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                requestCode = data.getIntExtra(REQUEST_CODE_FOR_RESULT, requestCode);
                fragment.onActivityResult(requestCode, resultCode, data);
                processed = true;
            }
        }
        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Empty hook for subclasses. It receives the notification map, which is null when the extra is
     * absent.
     */
    public void hasReceivedNotification(HashMap<String, String> userInfo) {

    }

    class NotificationBroadcastReceiver extends BroadcastReceiver {
        public BaseActivity parentActivity;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("broadcast_notification_fired")) {
                // Unchecked cast: the extra is assumed to be a String-to-String map.
                HashMap<String, String> userInfo = (HashMap<String, String>) intent.getSerializableExtra("notificationValue");

                parentActivity.hasReceivedNotification(userInfo);
            }
        }
    }


}
