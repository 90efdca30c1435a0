/*
 * Tests of the three web-backed screens, each run against a fresh stub server and a MainActivity
 * signed in as "dealer". A test opens a screen from the UI, then reads the URL its WebView last
 * loaded and checks that the cookie jar for it holds the signed-in session. With that cookie it
 * fetches over HttpURLConnection the same HTML and JSON the page would. It then calls the app's
 * JavaScript interface by reflection with the envelope the page's bridge() builds, and checks the
 * resulting fragment, title, dialog or started intent. bridge() runs the main looper after the
 * call; send() leaves the looper for the test to drive.
 */
package com.pelnevex.notifications;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.leads.JsLeadObject;
import com.pelnevex.ui.leads.LeadListFragment;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.notifications.list.NotificationListFragment;
import com.pelnevex.ui.notifications.settings.NotificationSettingsFragment;
import com.pelnevex.ui.recent.RecentCustomerFragment;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The leads, notification inbox and notification settings pages. Under Robolectric a WebView runs
 * no page, so each test checks the URL and session cookie the screen loads, fetches what the page
 * would fetch, and calls the app's bridge the way the page's script does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Path added to the configured ServerUrl for the inbox and settings pages; the leads pages use
     * LeadUrl and /LeadManagement/ instead.
     */
    private static final String DIST = "/dtcanada/mobility/content/html/dist/";

    private StubServer server;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // Server first, then the sign-in. The SMSession the sign-in stores is what sessionCookie
        // later expects in the WebView's cookies.
        server = AppHost.startServer();
        main = AppHost.openMain("dealer", "dealer123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void leadsOpenFromTheDrawerWithTheSessionAndHookTheConversion() throws Exception {
        main.findViewById(R.id.leads).performClick();
        // Commits the fragment transaction the drawer click queued, so webView finds the leads
        // fragment.
        ShadowLooper.idleMainLooper();

        WebView web = webView(LeadListFragment.class);
        String leads = CommonUtil.getConfiguration(main, "Server", "LeadUrl") + "/LeadManagement/";
        String url = shadowOf(web).getLastLoadedUrl();
        // The drawer opens the dealer's own list, myleads/index, for dealer 1001 with ismobile=Y.
        assertEquals(leads + "myleads/index?lang=en&dealerId=1001&ismobile=Y", url);
        String cookie = sessionCookie(url);
        // Fetched with the WebView's cookie, so this is the list the server returns for this
        // session: it must show the first two names and not the third.
        String list = fetch(url, cookie, null);
        assertTrue(list.contains("Olivia Tremblay") && list.contains("Ethan Martin"));
        assertFalse(list.contains("Lucas Pelletier"));

        // The lead's page carries the two buttons that the script the app injects on page end hooks.
        String lead = leads + "lead/index/3001?lang=en&dealerId=1001&ismobile=Y";
        // In the list, the lead's link is a relative href under /lead/ with &amp;-escaped
        // separators. The test builds the same address from LeadUrl.
        assertTrue(list.contains("href=\"/lead/LeadManagement/lead/index/3001?lang=en&amp;dealerId=1001&amp;ismobile=Y\""));
        String page = fetch(lead, cookie, null);
        assertTrue(page.contains("id=\"btnConvert\"") && page.contains("id=\"btnLeadConvert\""));
        // onPageFinished is called by hand because no page runs. The script the client then
        // evaluates is read back as the last evaluated JavaScript.
        shadowOf(web).getWebViewClient().onPageFinished(web, lead);
        String hook = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(hook.contains("getElementById(\"btnConvert\")") && hook.contains("getElementById(\"btnLeadConvert\")"));
        assertTrue(hook.contains("dtConversionListener.convertedLead()"));
        ((JsLeadObject) shadowOf(web).getJavascriptInterface("dtConversionListener")).convertedLead();

        // Confirming posts the conversion; the lead's page then shows it converted.
        page = fetch(leads + "lead/convert/3001?lang=en&dealerId=1001&ismobile=Y", cookie, "");
        assertTrue(page.contains("<dd id=\"Status\">Converted</dd>") && !page.contains("btnConvert"));
    }

    @Test
    public void inboxListsTheDealersMessagesAndOpensTheTappedOne() throws Exception {
        main.findViewById(R.id.notifications).performClick();
        ShadowLooper.idleMainLooper();

        WebView web = webView(NotificationListFragment.class);
        String base = CommonUtil.getConfiguration(main, "Server", "ServerUrl") + DIST;
        String url = shadowOf(web).getLastLoadedUrl();
        // The inbox URL puts its query after the # and carries the signed-in user, U1001, and
        // dealer 1001.
        assertEquals(base + "#/?dealerId=1001&userId=U1001&lang=en", url);
        String cookie = sessionCookie(url);
        String page = fetch(url, cookie, null);
        assertTrue(page.contains("bridge('listFinishedLoading')") && page.contains("bridge('listItemClicked', item)"));

        // What the page lists: the dealer's messages and the announcements, newest first.
        JsonArray items = JsonParser.parseString(fetch(base + "notifications?dealerId=1001&msgId=", cookie, null)).getAsJsonArray();
        assertEquals(3, items.size());
        // Newest first, so index 0 is the credit decision, 1 the lead and 2 the announcement.
        JsonObject credit = items.get(0).getAsJsonObject(), lead = items.get(1).getAsJsonObject(), announcement = items.get(2).getAsJsonObject();
        assertEquals("Lead", lead.get("MsgType").getAsString());

        // The inbox WebView stays invisible until the page reports listFinishedLoading through the
        // bridge.
        assertEquals(View.INVISIBLE, web.getVisibility());
        bridge(web, "listFinishedLoading", new JsonObject());
        assertEquals(View.VISIBLE, web.getVisibility());

        bridge(web, "listItemClicked", lead);
        web = webView(LeadListFragment.class);
        // A lead item opens the lead's own page. The title adds the dealer's name, Maple Ridge
        // Motors, after the Leads label.
        assertEquals(CommonUtil.getConfiguration(main, "Server", "LeadUrl") + "/LeadManagement/lead/index/3001?lang=en&dealerId=1001&ismobile=Y",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(main.getString(R.string.leads) + " - Maple Ridge Motors", title());

        // Popping the back stack returns to the inbox, which shows the lead screen was pushed on
        // top of it.
        main.getSupportFragmentManager().popBackStackImmediate();
        bridge(webView(NotificationListFragment.class), "listItemClicked", announcement);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Planned maintenance", shadowOf(dialog).getTitle().toString());
        // An announcement opens a dialog, not a screen: its title is the announcement's and its
        // message is the item's MsgDesc unchanged.
        assertEquals(announcement.get("MsgDesc").getAsString(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A credit decision starts its request and opens the credit summary; only the call itself
        // is run here, the summary's screen being another area's.
        send(webView(NotificationListFragment.class), "listItemClicked", credit);
        // A single task instead of a full idle, so only the first queued step runs before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Intent request = shadowOf(main).getNextStartedService();
        // Request code 7, with the credit application id from the item as bundle_app_id.
        assertEquals(7, request.getIntExtra("request", 0));
        assertEquals("C7001", request.getStringExtra("bundle_app_id"));
        assertEquals(main.getString(R.string.credit_decisions), title());
        // The subtitle puts the last name first: Tremblay, Olivia.
        assertEquals("Tremblay, Olivia", ((TextView) main.getActionBar().getCustomView().findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void settingsSavedOrCanceledGoBackHome() throws Exception {
        WebView web = openSettings();
        String base = CommonUtil.getConfiguration(main, "Server", "ServerUrl") + DIST;
        String url = shadowOf(web).getLastLoadedUrl();
        // Unlike the inbox, the settings URL carries no dealerId, only the user and language.
        assertEquals(base + "#/settings?userId=U1001&lang=en", url);
        String cookie = sessionCookie(url);
        assertTrue(fetch(url, cookie, null).contains("bridge('settingSaved', {newSettings: saved, oldSetting: old})"));

        // The page loads the settings, posts the user's choice and hands both to the app.
        JsonArray old = JsonParser.parseString(fetch(base + "settings", cookie, null)).getAsJsonArray();
        // deepCopy keeps old as loaded, so it can go to the app as oldSetting after now has been
        // changed.
        JsonArray now = old.deepCopy();
        for (JsonElement setting : now) {
            // Only the QT setting changes, from "off" to "on".
            if ("QT".equals(setting.getAsJsonObject().get("Settingname").getAsString())) setting.getAsJsonObject().addProperty("Settingvalue", "on");
        }
        assertEquals("off", value(old, "QT"));
        // POSTing the edited array returns the saved settings, which go to the app as newSettings.
        JsonArray saved = JsonParser.parseString(fetch(base + "settings", cookie, now.toString())).getAsJsonArray();
        JsonObject params = new JsonObject();
        params.add("newSettings", saved);
        params.add("oldSetting", old);
        bridge(web, "settingSaved", params);
        // Saving goes to RecentCustomerFragment, whose title is just the dealer's name.
        assertTrue(content() instanceof RecentCustomerFragment);
        assertEquals("Maple Ridge Motors", title());
        // A new GET shows QT "on", so the POST was kept by the server and not only echoed back.
        assertEquals("on", value(JsonParser.parseString(fetch(base + "settings", cookie, null)).getAsJsonArray(), "QT"));

        // Cancel takes no parameters and also returns home.
        bridge(openSettings(), "settingCanceled", new JsonObject());
        assertTrue(content() instanceof RecentCustomerFragment);
    }

    @Test
    public void aLoggedOffPageSendsTheUserToLogin() throws Exception {
        main.findViewById(R.id.notifications).performClick();
        ShadowLooper.idleMainLooper();
        WebView web = webView(NotificationListFragment.class);

        // What the server answers the page once the session is gone, handed to the WebView's client.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // A session value the server does not accept, so it answers 401 as it would for a page
        // whose session has ended.
        connection.setRequestProperty("Cookie", "SMSESSION=expired");
        assertEquals(401, connection.getResponseCode());
        Map<String, String> headers = new HashMap<>();
        // HttpURLConnection lists the status line under a null key. That entry is skipped, and
        // each header keeps only its first value.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) headers.put(header.getKey(), header.getValue().get(0));
        }
        // The request argument is null. The 401's headers and error body are handed to the client
        // as the WebView would receive them.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, null,
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", headers, connection.getErrorStream()));
        ShadowLooper.idleMainLooper();

        // The client's reaction starts LoginActivity with the session-expired text in its message
        // extra.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.getClazz().getName(), login.getComponent().getClassName());
        assertEquals(main.getString(R.string.user_session_expired), login.getStringExtra("message"));
    }

    private WebView openSettings() {
        main.findViewById(R.id.settings).performClick();
        // The settings button opens a popup list whose first item must be notification settings;
        // clicking it opens that screen.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(main.getString(R.string.notification_settings), popup.getListView().getAdapter().getItem(0));
        popup.performItemClick(0);
        ShadowLooper.idleMainLooper();
        return webView(NotificationSettingsFragment.class);
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private WebView webView(Class<? extends Fragment> screen) {
        Fragment fragment = content();
        assertEquals(screen, fragment.getClass());
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }

    private String title() {
        return ((TextView) main.getActionBar().getCustomView().findViewById(android.R.id.text1)).getText().toString();
    }

    /** The WebView's cookies for the URL, which must carry the session of the sign-in. */
    private String sessionCookie(String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie string itself is the failure message, so a missing session shows what was
        // actually there.
        assertTrue(cookie, cookie.contains("SMSESSION=" + new DTAuthUtil(main).get("SMSession")));
        return cookie;
    }

    /**
     * Returns null when no setting has that name, which fails the assertEquals that uses it.
     */
    private static String value(JsonArray settings, String name) {
        for (JsonElement e : settings) {
            if (name.equals(e.getAsJsonObject().get("Settingname").getAsString())) return e.getAsJsonObject().get("Settingvalue").getAsString();
        }
        return null;
    }

    /** GET (or POST the body) with the cookies as the WebView sends them, following a 303 as it does; the text of a 200 answer. */
    private static String fetch(String url, String cookie, String post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        // Redirects are switched off so a 303 is followed below with the same cookie, which
        // HttpURLConnection would not add by itself.
        connection.setInstanceFollowRedirects(false);
        if (post != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() == 303) {
            // A relative Location is resolved against the request URL. The next request is always
            // a GET (post null), as after a browser form post.
            return fetch(new URL(new URL(url), connection.getHeaderField("Location")).toString(), cookie, null);
        }
        // Any answer other than 303 or 200 fails here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body as one token.
            return text.useDelimiter("\\A").next();
        }
    }

    /** Calls the app as the page's bridge() does, then runs what the call posted to the main thread. */
    private static void bridge(WebView web, String func, JsonElement params) throws Exception {
        send(web, func, params);
        ShadowLooper.idleMainLooper();
    }

    /** _webviewBridgeNative.invokeNativeCall(JSON.stringify({func, params, callback: null})), as the page's bridge() does. */
    private static void send(WebView web, String func, JsonElement params) throws Exception {
        // Produces {"func":…,"params":…,"callback":null}, the string the page's bridge() passes to
        // invokeNativeCall.
        JsonObject message = new JsonObject();
        message.addProperty("func", func);
        message.add("params", params);
        message.add("callback", JsonNull.INSTANCE);
        Object nativeBridge = shadowOf(web).getJavascriptInterface("_webviewBridgeNative");
        // Found by reflection because the interface object's class is not named here.
        // setAccessible allows the call even when that class is not public.
        Method invoke = nativeBridge.getClass().getMethod("invokeNativeCall", String.class);
        invoke.setAccessible(true);
        invoke.invoke(nativeBridge, message.toString());
    }
}
