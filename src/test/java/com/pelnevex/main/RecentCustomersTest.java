/*
 * Robolectric tests of the recent customers home screen, each with its own stub server. The list
 * in the content frame is read row by row through its adapter, and action bar items are chosen
 * through chooseMenuItem. The phone and sw600dp layouts are compared for where the scores show and
 * which create options are offered.
 */
package com.pelnevex.main;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.bureau.request.NewRequest;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J4 recent customers, the home screen of non-lender users. */
@RunWith(RobolectricTestRunner.class)
public class RecentCustomersTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Chooses the action bar item as the user does; fails when the menu doesn't offer it. */
    static void chooseMenuItem(Activity main, int id) {
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
        assertNotNull(item);
        // Dispatches through onMenuItemSelected with the options panel feature, the same entry
        // point the activity's menu uses.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.content_frame).findViewById(android.R.id.list);
    }

    private static String row(Activity main, int position, int id) {
        ListView list = list(main);
        // A fresh row is built for the position with no recycled view, so rows that are not on
        // screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listSearchRefreshCreateAndOpenOnPhone() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        // The dealer's bureau and credit apps, newest first.
        ListView list = list(main);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Olivia Tremblay", row(main, 0, android.R.id.title));
        assertEquals(main.getString(R.string.status_ap), row(main, 0, android.R.id.content));
        // Row 1's content line carries the three bureau scores joined with " | ", while row 0
        // shows its status text.
        assertEquals("Equifax 742 | Experian 735 | TransUnion 751", row(main, 1, android.R.id.content));

        // The search filters the list by whole words of the name, here and now.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search_recent).getActionView();
        // setQuery without submit filters the list: "olivia" in lower case leaves 2 of the 5 rows,
        // and an empty query brings all 5 back.
        search.setQuery("olivia", false);
        AppHost.runServices();
        assertEquals(2, list.getAdapter().getCount());
        search.setQuery("", false);
        AppHost.runServices();
        assertEquals(5, list.getAdapter().getCount());

        // Refresh asks the server for the dashboard again.
        chooseMenuItem(main, R.id.refresh);
        // Refresh hides the list and queues request 3, which is peeked so it stays queued; the
        // list shows again with its 5 rows once the services run.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra("request", 0));
        AppHost.runServices();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(5, list.getAdapter().getCount());

        // Create offers what the user may do; no credit application on a phone.
        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.create_bureau));
        assertNotNull(menu.findItem(R.id.create_quote));
        assertNull(menu.findItem(R.id.create_application));
        chooseMenuItem(main, R.id.create_bureau);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(NewRequest.class, request.getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        assertEquals(main.getString(R.string.new_request_bureau), request.getStringExtra("bundle_title"));

        // A bureau row asks for its report and opens it under the bureaus title.
        list.getAdapter().getView(1, null, list).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(6, detail.getIntExtra("request", 0));
        assertEquals("B5001", detail.getStringExtra("bundle_app_id"));
        View bar = main.getActionBar().getCustomView();
        assertEquals(main.getString(R.string.bureaus), ((TextView) bar.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Olivia Tremblay", ((TextView) bar.findViewById(android.R.id.text2)).getText().toString());
    }

    /** The drawer's count sums one count per table, equal ones too: a bureau and a credit application. */
    @Test
    public void drawerCountsEveryRecentCustomer() throws Exception {
        // The group user's dealer has two recent rows, and the drawer count reads 2, one per row.
        MainActivity main = AppHost.openMain("group", "group123");
        assertEquals(2, list(main).getAdapter().getCount());
        assertEquals("2", ((TextView) main.findViewById(R.id.recent_customer_count)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsScoresBesideTheRowAndOffersApplications() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        // On sw600dp the three scores show beside the row, one per line, in the value view.
        assertEquals("742\n735\n751", row(main, 1, R.id.value));
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.create_application));
        chooseMenuItem(main, R.id.create_bureau);
        // On a tablet, create bureau starts PopupActivity, whereas the phone test saw an intent
        // carrying NewRequest as its launch fragment.
        assertEquals(PopupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
