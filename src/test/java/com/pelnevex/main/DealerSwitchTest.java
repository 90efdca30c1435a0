/*
 * Robolectric tests of switching the signed-in account to another dealer, each against a stub
 * server started before and stopped after the test. In the search path, the test opens Dealer
 * Search from the settings popup, types a term into one pager tab and submits it. It then reads
 * result rows from the tab's list adapter and clicks one. In the group path, the test picks a
 * dealer from the settings popup's dealer list. Results are checked in the values DTAuthUtil reads
 * back, the drawer, the action bar and the recent customers list, using helpers from
 * MainScreenTest and LenderDashboardTest.
 */
package com.pelnevex.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.search.SearchFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 dealer search by id and by name, switching to a found dealer, and the dealer group switch. */
@RunWith(RobolectricTestRunner.class)
public class DealerSwitchTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens Dealer Search from the settings popup: the screen the main screen starts. */
    private static Activity openSearch(MainActivity main) throws Exception {
        MainScreenTest.chooseSetting(main, main.getString(R.string.dealer_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The target class is read from the intent's component rather than named here, so the test
        // follows whatever activity the settings row starts.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity search = Robolectric.buildActivity(screen, intent).setup().visible().get();
        // Runs the work the screen posted during setup before the test touches its tabs.
        ShadowLooper.idleMainLooper();
        return search;
    }

    /** Types the term in the open tab and submits it. */
    private static View search(Activity search, int page, String term) throws Exception {
        // Pager children are taken by index as the tabs: 0 searches by id, and 1 searches by name
        // and state.
        View tab = ((ViewPager) search.findViewById(R.id.pager)).getChildAt(page);
        ((TextView) tab.findViewById(R.id.text)).setText(term);
        tab.findViewById(R.id.submit).performClick();
        AppHost.runServices();
        return tab;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View result(View tab, int position) {
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        // Fails first when the result list is not visible, before any row is built.
        assertEquals(View.VISIBLE, list.getVisibility());
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void clerkFindsADealerByIdAndSwitchesToIt() throws Exception {
        MainActivity main = AppHost.openMain("clerk", "clerk123");
        // Dealer 1004 takes credit decisions and contracts only; the user may not quote.
        assertNull(MainScreenTest.drawerText(main, R.id.bureaus));
        assertEquals("1", MainScreenTest.drawerText(main, R.id.credit_decisions_count));
        assertEquals("0", MainScreenTest.drawerText(main, R.id.contract_status_count));
        assertNull(MainScreenTest.drawerText(main, R.id.quick_quote));
        assertNull(MainScreenTest.drawerText(main, R.id.leads));

        Activity search = openSearch(main);
        assertEquals(SearchFragment.class, search.getIntent().getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        assertEquals(main.getString(R.string.dealer_search), search.getActionBar().getTitle().toString());

        View tab = search(search, 0, "999");
        // An id that matches no dealer shows the no-results message in the tab.
        assertEquals(main.getString(R.string.no_results_found), text(tab, android.R.id.message));

        tab = search(search, 0, "1002");
        View row = result(tab, 0);
        assertEquals("Harbour Auto North", text(row, R.id.name));
        assertEquals("8 Water St Halifax, NS B3H 1A1", text(row, R.id.address));

        // Others than lenders switch their account to the dealer.
        ((ListView) tab.findViewById(android.R.id.list)).performItemClick(row, 0, 0);
        // A progress dialog shows while the switch request is pending; the search closes once the
        // services have run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.runServices();
        assertTrue(search.isFinishing());
        DTAuthUtil auth = new DTAuthUtil(main);
        assertEquals("1002", auth.get("DealerId"));
        assertEquals("HAN02", auth.get("DealerCode"));
        // _Dealers holds the dealer ids in quotes, so the check looks for "1002" with its quotes.
        assertTrue(auth.get("_Dealers").contains("\"1002\""));
        assertEquals("Harbour Auto North", MainScreenTest.drawerText(main, android.R.id.message));
        assertEquals("1", MainScreenTest.drawerText(main, R.id.bureaus_count));
        assertEquals("Harbour Auto North", ((TextView) main.getActionBar().getCustomView().findViewById(android.R.id.text1)).getText().toString());
        ListView recent = (ListView) main.findViewById(R.id.content_frame).findViewById(android.R.id.list);
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("Emma Roy", text(recent.getAdapter().getView(0, null, recent), android.R.id.title));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void lenderFindsADealerByNameAndStateAndKeepsTheAccount() throws Exception {
        MainActivity main = AppHost.openMain("lender", "lender123");

        Activity search = openSearch(main);
        // On sw600dp the screen's title is in its content's title view, whereas the phone test
        // reads it from the action bar.
        assertEquals(main.getString(R.string.dealer_search), text(search.findViewById(R.id.content), android.R.id.title));
        ((ViewPager) search.findViewById(R.id.pager)).setCurrentItem(1);
        View tab = ((ViewPager) search.findViewById(R.id.pager)).getChildAt(1);
        Spinner state = (Spinner) tab.findViewById(R.id.state);
        // The name field is disabled until a state is picked.
        assertFalse(tab.findViewById(R.id.text).isEnabled());
        // The spinner position is the index of NS in the state array plus one, so the spinner has
        // one entry ahead of the array. If NS were missing, indexOf would give -1 and the
        // selection would be position 0.
        state.setSelection(Arrays.asList(main.getResources().getStringArray(R.array.select_state_array)).indexOf("NS") + 1);
        // Runs the selection's posted callbacks before the term is typed.
        ShadowLooper.idleMainLooper();
        // The lowercase term matches both Harbour dealers of the chosen state.
        tab = search(search, 1, "harbour");
        assertEquals("Harbour Auto North", text(result(tab, 0), R.id.name));
        assertEquals("Harbour Auto South", text(result(tab, 1), R.id.name));

        // Lenders stay on their account and look at the dealer's figures.
        ((ListView) tab.findViewById(android.R.id.list)).performItemClick(result(tab, 0), 0, 0);
        AppHost.runServices();
        assertTrue(search.isFinishing());
        DTAuthUtil auth = new DTAuthUtil(main);
        // For a lender, DealerId moves to 1002 while UserCode and _Dealers stay those of the
        // lender's own account, unlike the clerk's switch above.
        assertEquals("1002", auth.get("DealerId"));
        assertEquals("U9001", auth.get("UserCode"));
        assertTrue(auth.get("_Dealers").contains("\"1001\""));
        assertFalse(auth.get("_Dealers").contains("\"1002\""));
        assertEquals("Harbour Auto North", LenderDashboardTest.dealer(main).dealerName());
        assertTrue(LenderDashboardTest.dealer(main).chartData().contains("\"Count\":5"));
    }

    @Test
    public void aFailedSwitchKeepsTheSearchAndTheDealer() throws Exception {
        MainActivity main = AppHost.openMain("clerk", "clerk123");
        Activity search = openSearch(main);
        View tab = search(search, 0, "1002");

        // The server is stopped before the click so the switch request fails. It is then restarted
        // on the same port so the @After method has a running server to stop.
        int port = server.port();
        server.stop();
        ((ListView) tab.findViewById(android.R.id.list)).performItemClick(result(tab, 0), 0, 0);
        AppHost.runServices();
        server = StubServer.start(port);

        assertFalse(search.isFinishing());
        // On failure the progress dialog is dismissed, the search stays open, and a toast popup
        // carries the connection error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PopupWindow toast = shadowOf(search.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        assertTrue(text(toast.getContentView(), R.id.message).contains("Connection refused"));
        assertEquals("1004", new DTAuthUtil(main).get("DealerId"));
    }

    @Test
    public void groupUserSwitchesToAnotherDealerOfTheGroup() throws Exception {
        MainActivity main = AppHost.openMain("group", "group123");
        assertEquals("Harbour Auto North", MainScreenTest.drawerText(main, android.R.id.message));

        MainScreenTest.chooseSetting(main, main.getString(R.string.dealer_group));
        // The dealer group popup's content view is itself the ListView of the group's dealers.
        ListView dealers = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        View row = dealers.getAdapter().getView(1, null, dealers);
        assertEquals("Harbour Auto South", text(row, android.R.id.title));
        // Each row lists that dealer's products in text1 and their counts in text2, one per line
        // and in the same order.
        assertEquals(main.getString(R.string.bureaus) + "\n" + main.getString(R.string.credit_decisions), text(row, android.R.id.text1));
        assertEquals("1\n0", text(row, android.R.id.text2));
        MainScreenTest.chooseFromPopup("Harbour Auto South");
        // The dialog is captured before the services run so its state can be checked after the
        // switch completes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        AppHost.runServices();

        assertFalse(progress.isShowing());
        DTAuthUtil auth = new DTAuthUtil(main);
        assertEquals("1003", auth.get("DealerId"));
        assertEquals("HAS03", auth.get("DealerCode"));
        assertEquals("Harbour Auto South", MainScreenTest.drawerText(main, android.R.id.message));
        assertNull(MainScreenTest.drawerText(main, R.id.contract_status));
        assertEquals("1", MainScreenTest.drawerText(main, R.id.recent_customer_count));
        ListView recent = (ListView) main.findViewById(R.id.content_frame).findViewById(android.R.id.list);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("Liam Cote", text(recent.getAdapter().getView(0, null, recent), android.R.id.title));
    }
}
