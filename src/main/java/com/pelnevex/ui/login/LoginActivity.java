/*
 * Hosts the login screen: on creation it wipes stored preferences except the debug option, shows a
 * LoginFragment as the whole content, and pops up any "message" extra as a toast. Notification
 * data arrives either through hasReceivedNotification or as intent extras. onNewIntent stores the
 * extras with setIntent so that onResume can read them, pass them to NotificationCenter and then
 * strip them.
 */
package com.pelnevex.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.NotificationCenter;

import java.util.HashMap;

public class LoginActivity extends BaseActivity {

    public static class Portrait extends LoginActivity {

    }

    /**
     * Callers start whichever class this returns. Portrait declares nothing of its own, so on
     * small screens the same code runs under a separate activity class.
     */
    public static Class<? extends LoginActivity> getClazz() {
        return DTApplication.IS_SMALL_SCREEN ? Portrait.class : LoginActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationCenter.getInstance(this).setBaseActivity(this);

        // Clear stored preferences but keep the debug option
        int debugOption = DTApplication.preference.getInt(DTAuthUtil.Debug.class.getSimpleName(), 0);

        DTApplication.preference.edit().clear()
                .putInt(DTAuthUtil.Debug.class.getSimpleName(), debugOption)
                .apply();

        BaseFragment f = new LoginFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, f, f.getTagString())
                .commit();


        String text = getIntent().getStringExtra("message");

        if (!TextUtils.isEmpty(text)) {

            new PopupToast(this)
                    .push(this)
                    .show(text, R.string.dismiss, R.drawable.ic_toast_dismiss);
        }
    }

    @Override
    public void hasReceivedNotification(HashMap<String,String> value) {
        NotificationCenter.getInstance(this).showNotificationForLogin(value);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without replacing the stored intent, onResume would keep reading the extras the activity
        // was first started with.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getIntent().getBooleanExtra("notification", false)) {
            Log.d("dt", "has notification value");
            if (getIntent().getSerializableExtra("notificationValue") != null) {
                Log.d("dt", "SHOW NOTIFICATION FOR LOGIN");
                HashMap<String,String> notificationMap = (HashMap<String,String>) getIntent().getSerializableExtra("notificationValue");
                NotificationCenter.getInstance(this).showNotificationForLogin(notificationMap);
            }
            // Removing both extras means a later resume with the same intent does not show the
            // notification again.
            getIntent().removeExtra("notification");
            getIntent().removeExtra("notificationValue");
        } else {
            Log.d("dt", "doesn't have notification value");
        }
    }

}
