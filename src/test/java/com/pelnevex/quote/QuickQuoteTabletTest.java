/*
 * Runs the quick-quote vehicle search on a tablet-sized configuration against a fresh stub server.
 * The create-quote menu item starts PopupActivity. A payment search of 400 there starts
 * CommonVehicleActivity for a result. Its grid is checked, narrowed by a condition filter and
 * picked from. The popup then gets the pick back and shows the vehicle's description and price.
 * Each activity is built from the intent the previous one started, and results are handed back
 * explicitly.
 */
package com.pelnevex.quote;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.vehicle.tablet.CommonVehicleActivity;
import com.pelnevex.ui.simple.PopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet variant. Its own graphics mode gives it a sandbox of its own, so classes whose constants follow
 * the screen size (LaunchUtil.CONTENT, VehicleSearchRequest.PAGE_SIZE) are loaded for a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickQuoteTabletTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paymentSearchResultsFilterAndThePickComesBackToTheSummary() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");
        assertTrue(shadowOf(main).clickMenuItem(R.id.create_quote));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), intent.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        ((TextView) popup.findViewById(R.id.search_payment_text)).setText("400");
        popup.findViewById(R.id.search_payment).performClick();
        // Runs main-looper tasks due within one second, so work the search button posts with a
        // delay has run before the started activity is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult search = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(CommonVehicleActivity.class.getName(), search.intent.getComponent().getClassName());

        CommonVehicleActivity results = Robolectric.buildActivity(CommonVehicleActivity.class, search.intent).setup().get();
        // Runs the search services the results screen started, so the grid has its first page, 21
        // vehicles.
        AppHost.runServices();
        GridView grid = (GridView) results.findViewById(R.id.grid);
        assertEquals(21, grid.getAdapter().getCount());
        // An empty menu filled by onCreateOptionsMenu, whose first item must be the condition
        // filter.
        Menu menu = new MenuBuilder(results);
        results.onCreateOptionsMenu(menu);
        assertEquals(results.getString(R.string.condition), menu.getItem(0).getTitle().toString());
        // Choosing the third condition entry reruns the search: after the services run, 6 vehicles
        // remain.
        results.onOptionsItemSelected(menu.getItem(0).getSubMenu().getItem(2));
        AppHost.runServices();
        assertEquals(6, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        assertTrue(results.isFinishing());
        // The pick's result code and intent are handed back to the popup here, as the results
        // activity finished.
        shadowOf(popup).receiveResult(search.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        // Waits until the popup's summary has a description view before its texts are read.
        QuickQuoteTest.settle(() -> popup.findViewById(R.id.description) != null);
        assertEquals("2021 Ford Escape SE FWD, SUV, 1.5L I3", ((TextView) popup.findViewById(R.id.description)).getText().toString());
        assertEquals("$21,990", ((TextView) popup.findViewById(R.id.selling_price)).getText().toString());
    }
}
