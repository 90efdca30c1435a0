/*
 * Declares handleCookies for page JavaScript to call; its body does nothing.
 */
package com.pelnevex.ui.notifications;

import android.webkit.JavascriptInterface;

public class NotificationCookieInterface {

    @JavascriptInterface
    public void handleCookies(String cookies) {
    }
}
