/*
 * WebView that can expose a JsDealerObject to page scripts under the name "dealer" and keeps the
 * coordinates of the latest touch event.
 */
package com.pelnevex.ui.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class DTWebView extends WebView {
    private float[] point = new float[2];

    public DTWebView(Context context) {
        super(context);
    }

    public DTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DTWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Must be called before the page loads, so scripts see both JavaScript and the "dealer"
     * object.
     */
    protected void init(JsDealerObject dealer) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(dealer, "dealer");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Saves x and y before the normal WebView touch handling, which still decides the return
        // value.
        point[0] = event.getX();
        point[1] = event.getY();
        return super.onTouchEvent(event);
    }
}
