/*
 * Robolectric tests of the main shell against a stub server started before and stopped after each
 * test. The file also holds static helpers, reused by DealerSwitchTest, to read drawer rows, open
 * the drawer and pick rows of the settings and other popups. Popups are reached as the
 * application's latest PopupWindow, whose content view is a ListView.
 */
package com.pelnevex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 main shell: drawer, logout; J28 session expiry. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The text of a drawer row, or null when the row is hidden. */
    static String drawerText(Activity main, int id) {
        // The id must exist inside the drawer frame, or the call throws on a null view. Both
        // INVISIBLE and GONE rows give null.
        TextView view = (TextView) main.findViewById(R.id.drawer_frame).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens the drawer at once: the slide needs frames drawn, which the host doesn't draw. */
    static void openDrawer(Activity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the settings button of the drawer and then the row of the popup showing text. */
    static void chooseSetting(Activity main, String text) {
        // The settings button opens the popup that chooseFromPopup then searches.
        main.findViewById(R.id.settings).performClick();
        chooseFromPopup(text);
    }

    /** Clicks the row of the latest popup list whose item (or its toString) is text. */
    static void chooseFromPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching is by contains, so the first item whose text includes the given text is
            // chosen, even when a later item matches exactly.
            if (adapter.getItem(i).toString().contains(text)) {
                // No row view is passed; the list's item listener gets the index as both position
                // and id.
                list.performItemClick(null, i, i);
                // Runs what the choice posted before the caller checks its effects.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " is not in the popup");
    }

    @Test
    public void drawerShowsTheDealersScreensWithTheirCounts() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        // The drawer header shows the signed-in dealer's name.
        assertEquals("Maple Ridge Motors", ((TextView) main.findViewById(R.id.drawer_frame).findViewById(android.R.id.message)).getText().toString());
        // Dealer 1001 takes all four products and the user may quote: every row shows, with the
        // counts of the lists the dashboard request filled.
        assertEquals(main.getString(R.string.recent_customer), drawerText(main, R.id.recent_customer));
        assertEquals("5", drawerText(main, R.id.recent_customer_count));
        assertEquals("2", drawerText(main, R.id.bureaus_count));
        assertEquals("3", drawerText(main, R.id.credit_decisions_count));
        assertEquals("0", drawerText(main, R.id.contract_status_count));
        assertEquals("0", drawerText(main, R.id.quick_quote_count));
        assertEquals(main.getString(R.string.leads), drawerText(main, R.id.leads));
        assertEquals("0", drawerText(main, R.id.notifications));
        assertEquals(View.VISIBLE, main.materialMenu.getVisibility());

        // A drawer row opens its screen's sub-drawer under the screen's title.
        openDrawer(main);
        // The drawer row is clicked only after the drawer is open; the action bar title then
        // changes to that screen's name.
        main.findViewById(R.id.credit_decisions).performClick();
        assertEquals(main.getString(R.string.credit_decisions), ((TextView) main.getActionBar().getCustomView().findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void logoutFromTheSettingsPopup() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        // Logging out starts the login activity and finishes the main one.
        chooseSetting(main, main.getString(R.string.logout));

        assertEquals(LoginActivity.getClazz().getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksBeforeLoggingOut() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");

        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_message), shadowOf(dialog).getMessage().toString());
        // The negative button cancels, and the main screen keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The positive button logs out the same way the settings row does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.getClazz().getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRequestAfterTheServerRestartedSendsTheUserToLogin() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");
        int port = server.port();
        server.stop();
        // A new server on the same port still receives the app's requests; the test expects the
        // refresh that follows to end the session.
        server = StubServer.start(port);

        shadowOf(main).clickMenuItem(R.id.refresh);
        AppHost.runServices();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.getClazz().getName(), next.getComponent().getClassName());
        // The login screen is built from the recorded intent so its session-expired toast, shown
        // as a popup window, can be read.
        Activity login = Robolectric.buildActivity(LoginActivity.getClazz(), next).setup().get();
        PopupWindow toast = shadowOf(login.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        assertEquals(login.getString(R.string.user_session_expired),
                ((TextView) toast.getContentView().findViewById(R.id.message)).getText().toString());
        // The stored dealer id is cleared along with the session.
        assertFalse(new DTAuthUtil(login).has("DealerId"));
    }
}
