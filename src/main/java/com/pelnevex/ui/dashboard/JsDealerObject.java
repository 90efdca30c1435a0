/*
 * Bridge object the dashboard page calls through JavaScript. Its getters return fields the loader
 * filled. Its action methods forward to the listener, and it always reports credit decisions as
 * available and contracts as not.
 */
package com.pelnevex.ui.dashboard;

import android.webkit.JavascriptInterface;

import java.util.Locale;

public class JsDealerObject {
    private DTLenderDashboard listener;
    public String data, time, name, image, path;

    public interface DTLenderDashboard {
        void switchTimeFrame();

        void openCreditDecision();

        void openContract();
    }

    /**
     * Must be set before the page calls an action method, because those dereference listener
     * directly.
     */
    protected void setListener(DTLenderDashboard listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public String chartData() {
        return data;
    }

    @JavascriptInterface
    public String dealerName() {
        return name;
    }

    @JavascriptInterface
    public String timeFrame() {
        return time;
    }

    @JavascriptInterface
    public void switchTimeFrame() {
        listener.switchTimeFrame();
    }

    @JavascriptInterface
    public String language() {
        // Returns the default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String deviceType() {
        return "android";
    }

    @JavascriptInterface
    public String getLenderLogo() {
        return image;
    }

    @JavascriptInterface
    public boolean hasCreditDecision() {
        return true;
    }

    @JavascriptInterface
    public boolean hasContract() {
        return false;
    }

    @JavascriptInterface
    public void openCreditDecision() {
        listener.openCreditDecision();
    }

    @JavascriptInterface
    public void openContract() {
        listener.openContract();
    }
}
