/*
 * Builds a settings panel showing the server URL, app version, device id, proxy setting and a
 * force-credit-bureau switch. In builds where DTApplication.DEBUG is set, edits write through on
 * every change. The server URL goes into a local configuration.xml, the version into
 * DTApplication.VERSION_NAME, the proxy into the "proxy_setting" file and the checkbox into a
 * DTAuthUtil debug flag. In other builds those rows are removed, or for the version disabled.
 * authUtil is created in onAttach, which runs before onCreateView reads it.
 */
package com.pelnevex.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.DTBaseApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

public class LoginSettingsFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener {

    private DTAuthUtil authUtil;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        authUtil = new DTAuthUtil(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_settings_fragment, container,
                false);

        TextView server = (TextView) v.findViewById(R.id.server_url);
        if (DTApplication.DEBUG) {
            // The field shows the current configured value. The listener is added after setText,
            // so filling the field does not itself trigger a rewrite.
            server.setText(CommonUtil.getConfiguration(getActivity(), "Server",
                    "ServerUrl"));

            server.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Context context = LoginSettingsFragment.this.getActivity();
                    String configuration = CommonUtil.readFile(context,
                            "configuration.xml");

                    // The saved file is edited if it has content. Otherwise the bundled resource
                    // is the base, so the first edit creates the file from it.
                    if (TextUtils.isEmpty(configuration)) {
                        configuration = CommonUtil.readRes(context,
                                DTBaseApplication.configuration);
                    }

                    // Replace the ServerUrl value following the PROD entry
                    int indexOfPROD = configuration.indexOf("PROD");

                    // Only the first ServerUrl element after the first "PROD" text is changed, and
                    // nothing is written unless "PROD" is found past position 0. For example, with
                    // "<ServerUrl>old</ServerUrl>" following it and input "new", that element
                    // becomes "<ServerUrl>new</ServerUrl>" and the rest is kept.
                    if (0 < indexOfPROD) {
                        String tag = "ServerUrl";
                        String begin = String.format("<%s>", tag);
                        String end = String.format("</%s>", tag);

                        // The begin index points just past the opening tag and the end index at
                        // the closing tag, so the text between them is exactly the old value being
                        // replaced.
                        int beginIndexOfServerUrl = configuration.indexOf(
                                begin, indexOfPROD) + begin.length();
                        int endIndexOfServerUrl = configuration.indexOf(end,
                                indexOfPROD);

                        configuration = configuration.substring(0,
                                beginIndexOfServerUrl)
                                + s.toString()
                                + configuration.substring(endIndexOfServerUrl);

                        CommonUtil.writeFile(context,
                                "configuration.xml",
                                configuration);
                    }
                }
            });
        } else {
            ((ViewGroup) v).removeView((View) server.getParent());
        }

        EditText version = (EditText) v.findViewById(R.id.version);
        // Shown in every build. Only debug builds let an edit replace the static version name, and
        // that value then lasts for the life of the process.
        version.setText(DTApplication.VERSION_NAME);
        if (DTApplication.DEBUG) {
            version.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    DTApplication.VERSION_NAME = s.toString();
                }
            });
        } else {
            version.setEnabled(false);
            version.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView deviceId = (TextView) v.findViewById(R.id.device_id);
        deviceId.setText(DTApplication.DEVICE_ID);

        TextView proxy = (TextView) v.findViewById(R.id.proxy);
        if (DTApplication.DEBUG) {
            // The proxy setting is a raw file, read back here and rewritten in full on each
            // change.
            proxy.setText(CommonUtil.readFile(getActivity(), "proxy_setting"));

            proxy.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    CommonUtil.writeFile(getActivity(), "proxy_setting",
                            s.toString());
                }
            });
        } else {
            ((ViewGroup) v).removeView((View) proxy.getParent());
        }

        CheckBox forceCreditBureau = (CheckBox) v
                .findViewById(R.id.debug_credit_bureau);

        if (DTApplication.DEBUG) {
            forceCreditBureau.setOnCheckedChangeListener(this);
            // The listener is set before setChecked. If the stored flag is on, this initial check
            // fires onCheckedChanged and adds the flag again.
            forceCreditBureau
                    .setChecked(DTAuthUtil.Debug.FORCE_CREDIT_BUREAU
                            .is(authUtil));
        } else {
            ((ViewGroup) v).removeView((View) forceCreditBureau.getParent());
        }

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {

            case R.id.debug_credit_bureau:
                DTAuthUtil.Debug forceCreditBureau = DTAuthUtil.Debug.FORCE_CREDIT_BUREAU;

                // Toggling takes effect immediately through authUtil; there is no separate save
                // step.
                if (isChecked) {
                    forceCreditBureau.add(authUtil);
                } else {
                    forceCreditBureau.remove(authUtil);
                }
                break;
        }
    }

}
