/*
 * Shows a confirmation screen after a signing step: a status message, a description, the dealer
 * name as the title and an optional vehicle image. All of these come from the arguments built by
 * getInstance. The screen reapplies the low-profile system UI flag when it resumes and on each
 * back press. Its debug menu item opens a dialog with the stored user id filled in and a password
 * field, and it finishes the activity only when the typed password equals the stored one.
 */
package com.pelnevex.ui.contract.econtract;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

public class ConfirmFragment extends BaseFragment implements BaseActivity.OnBackPressedListener {

    /**
     * msg, param and imageUri are stored under "message", "bundle_param" and "bundle_param_image",
     * which onViewCreated reads back.
     */
    public static BaseFragment getInstance(String msg, String param, String imageUri) {
        final Bundle data = new BundleBuilder().put("message", msg)
                                               .put("bundle_param", param)
                                               .put("bundle_param_image", imageUri)
                                               .create();
        return new ConfirmFragment().arguments(data);
    }

    public ConfirmFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dims the system bars each time the screen resumes; onBackPressed sets the same flag
        // again.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.econtract_confirm_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle param = getArguments();
        TextView tvDescription = (TextView) view.findViewById(R.id.description);
        tvDescription.setText(param.getString("bundle_param"));
        TextView tvMessage = (TextView) view.findViewById(R.id.message);
        tvMessage.setText(param.getString("message"));
        FragmentActivity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        // The title is set from the stored "DealerName" only when the activity has an action bar.
        if (actionBar != null) {
            DTAuthUtil authUtil = new DTAuthUtil(activity);
            actionBar.setTitle(authUtil.get("DealerName"));
        }
        String imageUrl = param.getString("bundle_param_image");
        // An empty or null image URI skips loading entirely, so the layout's own image stays. A
        // failed load shows the no-car-image drawable.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            DTUtil.getPicasso(activity)
                  .load(imageUrl)
                  .error(R.drawable.no_image_car)
                  .into(imageView);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_debug, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.debug:
                final Context context = getActivity();
                // The dialog view is inflated without a parent, because the dialog builder
                // attaches it through setView.
                View view = LayoutInflater.from(context).inflate(R.layout.quote_user_password, null);
                DTAuthUtil authUtil = new DTAuthUtil(context);
                // The stored id and password are read once, when the menu item is tapped, and
                // captured by the OK handler.
                final String eid = authUtil.get("eid");
                final String epass = authUtil.get("epass");
                TextView user = (TextView) view.findViewById(android.R.id.text1);
                user.setText(eid);
                final TextView password = (TextView) view.findViewById(android.R.id.text2);

                new DTDialogBuilder(context).setTitle(getString(R.string.pelnevex_password))
                                            .setView(view)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final Activity activity = getActivity();
                                                    try {
                                                        String strPasswd = password.getText().toString();
                                                        // TextUtils.equals tolerates nulls, so the typed
                                                        // text is compared directly with the stored
                                                        // password.
                                                        if (TextUtils.equals(strPasswd, epass)) {
                                                            // The keyboard is hidden first, and the activity
                                                            // finishes in the Runnable passed with it. The early
                                                            // return skips the unauthorized toast.
                                                            CommonUtil.hideKeyboard(password, new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    activity.finish();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    new PopupToast(activity).show(R.string.quote_unauthorized);
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Every back press reapplies the low-profile flag and returns true, whatever the screen's
     * state.
     */
    @Override
    public boolean onBackPressed() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        return true;
    }
}
