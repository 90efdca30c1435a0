/*
 * Fragment base for content hosted in BasePopupActivity, forwarding content height to the host's
 * setHeight. Resizes before onStart apply immediately and later ones animate. Outside such a host,
 * resize does nothing and getContentView throws.
 */
package com.pelnevex.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnevex.ui.simple.LaunchUtil;

public class BasePopupFragment extends BaseFragment {

    protected boolean animated = false;

    @Override
    public void onStart() {
        super.onStart();
        animated = true; // resize calls after start are animated
    }

    protected void resize(View view) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BasePopupActivity) {
            // Measures the view with LaunchUtil's specs and passes the measured height to the
            // host.
            view.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);
            ((BasePopupActivity) activity).setHeight(view.getMeasuredHeight(), animated);
        }
    }

    protected void resize(int height) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BasePopupActivity) {
            ((BasePopupActivity) activity).setHeight(height, animated);
        }
    }

    protected View getContentView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BasePopupActivity) {
            return ((BasePopupActivity) activity).getContentView();
        } else {
            // Calling it when the host is not a BasePopupActivity is treated as a usage error.
            throw new IllegalStateException();
        }
    }

}
