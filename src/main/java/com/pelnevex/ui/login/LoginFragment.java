/*
 * Collects a username and password, starts a login request on DTService and gets the result back
 * through onProfileChange. login hides the form behind a progress view, moves an optional
 * "SERVER/" prefix of the username into the stored "server" setting, and marks NotificationCenter
 * as logging in. onProfileChange takes one of two paths. On success it records a daily session,
 * starts a dashboard or dealership request and opens the main screen. On failure it restores the
 * form and reports the error. Both methods toggle the views bound in onCreateView, so they rely on
 * that view having been created.
 */
package com.pelnevex.ui.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.ProfileChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.NotificationCenter;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
        ProfileChangeReceiver.OnProfileChangeListener {

    private TextView id;
    private TextView password;
    private View loginWidget;
    private View disclosure;
    private View forgotPassword;
    private View progress;

    public LoginFragment() {

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_debug, menu);

        if ("PROD".equalsIgnoreCase("DEV")) {
            inflater.inflate(R.menu.dt_dev_auth, menu);
        } else if ("PROD".equalsIgnoreCase("QA")) {
            inflater.inflate(R.menu.dt_qa_auth, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.debug:
                new LoginSettingsFragment().show(getFragmentManager());
                break;

            // Any other menu item fills the form from its titles: the title becomes the username
            // and the condensed title the password.
            default:
                id.setText(item.getTitle());
                password.setText(item.getTitleCondensed());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        // Each new form view resets the login-in-progress flag that login sets to true.
        NotificationCenter.getInstance(getContext()).setLoginStatus(false);

        loginWidget = v.findViewById(android.R.id.widget_frame);

        id = (TextView) loginWidget.findViewById(R.id.username);
        password = (TextView) loginWidget.findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean ret = false;

                // Only the keyboard's Done action submits. Returning false for other actions lets
                // the default handling run.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        login();

                        ret = true;
                        break;
                    default:
                        break;
                }

                return ret;
            }
        });

        disclosure = v.findViewById(R.id.disclosure);
        forgotPassword = v.findViewById(R.id.forgot_password);

        // On KitKat and later, when the platform defines a navigation bar height, the disclosure
        // view gets that height as its top and bottom margins and half of it at the sides. For
        // example, a 144 px bar gives 144 px top and bottom and 72 px left and right. The cast
        // requires the disclosure's parent to use margin layout params.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            Resources res = getActivity().getResources();

            int naviBarHeightResId = res.getIdentifier("navigation_bar_height",
                    "dimen", "android");

            // getIdentifier returns 0 when no such resource exists, so the margins are then left
            // untouched.
            if (0 < naviBarHeightResId) {
                int naviBarHeight = res
                        .getDimensionPixelSize(naviBarHeightResId);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) disclosure
                        .getLayoutParams();
                mlp.bottomMargin = mlp.topMargin = naviBarHeight;
                mlp.leftMargin = mlp.rightMargin = naviBarHeight / 2;

                disclosure.setLayoutParams(mlp);
            }
        }

        // All three clickable views share onClick, which dispatches by view id.
        loginWidget.findViewById(R.id.login_button).setOnClickListener(this);
        disclosure.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);

        progress = v.findViewById(android.R.id.progress);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getActivity's action bar can be null, for example with a theme that has none, hence the
        // check.
        ActionBar actionBar = activity.getActionBar();

        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

        }
    }

    @Override
    public void onProfileChange(Bundle value) {
        // The service's result bundle: "success" picks the branch, and on failure "code",
        // "message" and "meta" decide how the error is shown.
        if (value.getBoolean("success")) {
            Activity activity = getActivity();

            ShortcutBadger.removeCount(getContext());

            // The fragment may already be detached when the result arrives; then only the badge
            // reset above happens.
            if (null != activity) {
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());

                // The yyyy-MM-dd string uses the device's time zone. The event therefore fires on
                // the first successful login of each calendar day and not again that day, and
                // "LastDaySession" is rewritten either way.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String today = sdf.format(new Date());

                String lastSessionDay = preference.getString("LastDaySession", null);

                if ((lastSessionDay == null) || !today.equals(lastSessionDay)) {
                    AnalyticsHandler.sendEvent("Login", "DailySession");
                }

                preference.edit().putString("LastDaySession", today).apply();

                DTAuthUtil authUtil = new DTAuthUtil(activity);

                // A "L" user type, ignoring case, gets the dashboard request. Every other value,
                // including a missing one, gets the dealership request.
                if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
                    activity.startService(DTService.getServiceIntent(activity, DTService.REQ_DASHBOARD));

                } else {
                    activity.startService(DTService.getServiceIntent(activity, DTService.REQ_DEALERSHIP));
                }

                NotificationCenter.getInstance(getContext()).checkNeedsRetry();

                startActivity(new Intent(activity, MainActivity.getClazz()));
                // Finishing after starting the main screen keeps back navigation from returning to
                // the login form.
                activity.finish();
            }

        } else {
            // Undoes what login did: clears the flag, empties the password, shows the form and
            // hides the spinner. This happens even if the fragment is detached, because the
            // activity is fetched only afterwards.
            NotificationCenter.getInstance(getContext()).setLoginStatus(false);

            password.setText(null);
            progress.setVisibility(View.GONE);
            loginWidget.setVisibility(View.VISIBLE);
            disclosure.setVisibility(View.VISIBLE);
            forgotPassword.setVisibility(View.VISIBLE);

            final Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            String code = value.getString("code");

            // SM003 gets a toast whose action button clears both fields.
            if ("SM003".equals(code)) {
                new PopupToast(activity) {

                    @Override
                    public void onActionClick() {
                        id.setText(null);
                        password.setText(null);
                    }

                }.push(activity).show(value.getString("message"),
                        R.string.action_clear, R.drawable.ic_action_warning);
            } else if ("S006".equals(code)) {
                // For S006, "meta" holds a URL that the dialog's only button opens. The dialog
                // can't be cancelled, and if opening the URL throws, the dialog is simply
                // dismissed.
                final String url = value.getString("meta");

                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(code)
                        .setMessage(value.getString("message"))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                                } catch (Exception e) {
                                    dialog.dismiss();
                                }
                            }

                        }).show();
            } else {
                // Any other code is shown by the PopupToast overload that takes the whole bundle.
                new PopupToast(activity).push(activity).show(value);
            }
        }
    }

    private void login() {

        // If either field is empty, the unauthorized message is shown, the form stays as it is and
        // nothing is sent.
        if (TextUtils.isEmpty(id.getText()) || TextUtils.isEmpty(password.getText())) {

            Activity activity = getActivity();

            new PopupToast(activity).push(activity).show(getString(R.string.quote_unauthorized));

        } else {

            progress.setVisibility(View.VISIBLE);
            loginWidget.setVisibility(View.GONE);
            disclosure.setVisibility(View.GONE);
            forgotPassword.setVisibility(View.GONE);

            Activity activity = getActivity();
            String username = id.getText().toString();

            // "SERVER/username" selects the server; otherwise PROD is used
            int slashIndex = username.indexOf("/");
            // Only a slash after at least one character counts. "qa/jdoe" stores server "QA" and
            // sends "jdoe", while "jdoe" or "/jdoe" stores "PROD" and sends the text unchanged.
            if (slashIndex > 0) {
                String server = username.substring(0, slashIndex).toUpperCase();
                new DTAuthUtil(activity).set("server", server);

                username = username.substring(slashIndex + 1);

            } else {
                new DTAuthUtil(activity).set("server", "PROD");

            }

            // Credentials travel as the extras "bundle_id" and "bundle_password"; the outcome
            // comes back later through onProfileChange.
            Intent intent = DTService.getServiceIntent(activity, DTService.REQ_LOGIN)
                    .putExtra("bundle_id", username)
                    .putExtra("bundle_password", password.getText().toString());

            activity.startService(intent);

            // onCreateView and the failure branch of onProfileChange set this back to false.
            NotificationCenter.getInstance(getContext()).setLoginStatus(true);

            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }

    }

    @Override
    public void onClick(View v) {
        // Clicks on views not listed here are ignored.
        switch (v.getId()) {

            case R.id.login_button:
                login();
                break;

            case R.id.disclosure:

                new LoginDisclosureFragment().show(getFragmentManager());
                break;

            case R.id.forgot_password:
                String url = getString(R.string.forgot_password_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
        }
    }

}
