/*
 * Object exposed to page JavaScript; its convertedLead call is forwarded to the listener set by
 * the owning fragment.
 */
package com.pelnevex.ui.leads;

import android.webkit.JavascriptInterface;

public class JsLeadObject {

    private DTLeadList listener;

    protected void setListener(DTLeadList listener) {
        this.listener = listener;
    }

    public interface DTLeadList {
        public void convertedLead();
    }

    @JavascriptInterface
    public void convertedLead() {
        listener.convertedLead();
    }

}
