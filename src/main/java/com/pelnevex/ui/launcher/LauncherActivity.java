/*
 * Entry activity that keeps a second copy of the app from stacking up. It scans up to 10 running
 * tasks and finishes without starting anything if a task of this package already has another
 * activity on top, or if more than one task is topped by this launcher. Otherwise it opens login
 * when no dealer id is stored, or the main screen with the bundle_store extra set.
 */
package com.pelnevex.ui.launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;

import java.util.Iterator;
import java.util.List;

public class LauncherActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored dealer the base has already sent the user to login and finished.
        if (isFinishing()) {
            return;
        }

        List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskInfo.iterator();
        boolean alreadyTask = false;
        int launcherCount = 0;
        while (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo info = iterator.next();
            ComponentName componentInfo = info.topActivity;
            String value = componentInfo.getPackageName();
            Log.d("dt", "top activity class name is " + info.topActivity.getClassName());
            if (value.contains(getPackageName())) {
                launcherCount++;
                // A task of this package with a non-launcher activity on top means the app is
                // already running, so the scan stops there.
                if (!info.topActivity.getClassName().contains(LauncherActivity.class.getName())) {
                    alreadyTask = true;
                    break;
                }
            }
        }

        if(alreadyTask || launcherCount > 1) {
            // finish() only schedules closing, so return before the activity below is started.
            finish();
            return;
        }

        startActivity(getLauncherIntent());
    }

    private Intent getLauncherIntent() {
        // An empty or missing DealerId selects the login screen.
        return TextUtils.isEmpty(authUtil.get("DealerId")) ?
               new Intent(this, LoginActivity.getClazz()) :
               new Intent(this, MainActivity.getClazz()).putExtra("bundle_store", true);
    }

}
