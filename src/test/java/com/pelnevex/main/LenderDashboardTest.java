/*
 * Single Robolectric test of the lender home screen, a DTWebView showing a local dashboard page.
 * The page's JavaScript interface object, registered as dealer, stands in for the page here: the
 * test reads the dealer, time frame and chart data from it and triggers its actions. The dealer
 * helper is static and package-visible, and DealerSwitchTest calls it to read the dashboard.
 */
package com.pelnevex.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.dashboard.DTWebView;
import com.pelnevex.ui.dashboard.JsDealerObject;
import com.pelnevex.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 lender dashboard, the home screen of lender users (type L). */
@RunWith(RobolectricTestRunner.class)
public class LenderDashboardTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Asserts the web view is visible first, so a call made while the page reloads and the view is
     * GONE fails the test.
     */
    static JsDealerObject dealer(MainActivity main) {
        DTWebView web = (DTWebView) main.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        return (JsDealerObject) shadowOf(web).getJavascriptInterface("dealer");
    }

    @Test
    public void dashboardPageShowsTheDealerAndSwitchesTimeFrame() throws Exception {
        MainActivity main = AppHost.openMain("lender", "lender123");

        // The page from dashboard.v2.zip, with the figures of the current month.
        DTWebView web = (DTWebView) main.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.endsWith("app_dashboard/index.html"));
        assertTrue(new File(page.substring("file://".length())).isFile());
        JsDealerObject dealer = dealer(main);
        assertEquals("Maple Ridge Motors", dealer.dealerName());
        assertEquals(main.getString(R.string.current_month), dealer.timeFrame());
        assertTrue(dealer.chartData().contains("\"Count\":14"));
        assertEquals(main.getString(R.string.lender_dashboard), MainScreenTest.drawerText(main, R.id.recent_customer));
        assertNull(MainScreenTest.drawerText(main, R.id.recent_customer_count));
        assertNull(MainScreenTest.drawerText(main, R.id.notifications));

        // The page's time frame button: the user picks a frame, request 4 runs, the page reloads.
        dealer.switchTimeFrame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3, the fourth entry, is year to date, as the asserts below show; the web view is
        // GONE while the request runs.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(View.GONE, web.getVisibility());
        AppHost.runServices();
        // The interface is read again after the reload, which also checks that the view is visible
        // again.
        dealer = dealer(main);
        assertEquals(main.getString(R.string.year_to_date), dealer.timeFrame());
        assertTrue(dealer.chartData().contains("\"Count\":88"));

        // Credit decisions and contracts open their lists in the drawer.
        dealer.openCreditDecision();
        dealer.openContract();
        // getNextStartedService removes each intent it returns, so the two calls see the services
        // in start order: 12 for credit decisions, then 13 for contracts.
        Intent credit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(12, credit.getIntExtra("request", 0));
        assertEquals(13, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("request", 0));
    }
}
