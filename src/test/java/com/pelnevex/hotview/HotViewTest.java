/*
 * Robolectric tests that drive the hot view screen against a stub server. open signs in, launches
 * HotViewFragment into a GenericActivity through LaunchUtil, and waits for the first load. Taps
 * and pulls are raw touch events dispatched to the list views, and rows reads each card through
 * the list's adapter. Robolectric only records started activities, so detail and form screens are
 * built by hand from the recorded intents. The server field is set only inside open, so each test
 * must call open before the @After method stops it.
 */
package com.pelnevex.hotview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.hotview.HotViewFragment;
import com.pelnevex.ui.hotview.submit.bureau.BureauRequestFragment;
import com.pelnevex.ui.hotview.widget.DTHZView;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.simple.GenericActivity;
import com.pelnevex.ui.simple.LaunchUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotViewTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithThreeListsAndTheirIcons() throws Exception {
        Activity screen = open("dealer", "dealer123");

        assertEquals("Credit Bureaus", text(screen, R.id.first_header));
        assertEquals("2", text(screen, R.id.first_count));
        // rows gives the name, then the icon's resource name only when its icon is visible, so the
        // first card shows no status icon and the second shows ic_warning.
        assertEquals("[Olivia Tremblay, Noah Gagnon ic_warning]", rows(screen, R.id.first_list).toString());
        assertEquals("Credit Decisions", text(screen, R.id.second_header));
        assertEquals("[Olivia Tremblay ic_approved, Noah Gagnon, Ava Singh ic_declined]", rows(screen, R.id.second_list).toString());
        // Reads the status label of the laid-out child at index 1 of the list view, not a row
        // built by the adapter, so it checks what is on screen.
        assertEquals("Approved", text(((DTHZView) screen.findViewById(R.id.second_list)).getChildAt(1), R.id.status));

        // the sign-in cached no contracts: the empty list loads them when tapped
        assertEquals("Contract Status", text(screen, R.id.third_header));
        screen.findViewById(R.id.third_empty).performClick();
        AppHost.runServices();
        // Once the services have run, the count shows the 20 loaded contracts; only the first five
        // rows are compared below.
        assertEquals("20", text(screen, R.id.third_count));
        List<String> contracts = rows(screen, R.id.third_list);
        assertEquals("[Olivia Tremblay, Noah Gagnon, Ava Singh, Lucas Martin ic_intransit, Mia Bouchard ic_funded]", contracts.subList(0, 5).toString());

        // a tap on a card asks for its record and opens its detail, which shows it
        Activity contract = openCard(screen, R.id.third_list, ContractDetailFragment.class, 8, "K8001");
        assertEquals("Olivia Tremblay", text(contract, android.R.id.title));
        assertNotNull(AppHost.find(contract, "Financing"));
        Activity report = openCard(screen, R.id.first_list, BureauDetailFragment.class, 6, "B5001");
        assertEquals(View.VISIBLE, report.findViewById(R.id.content).getVisibility());
        assertNotNull(AppHost.find(report, "742"));
        assertNotNull(AppHost.find(report, "751"));
        assertNotNull(shadowOf(report).getOptionsMenu().findItem(R.id.refresh));
        Activity decision = openCard(screen, R.id.second_list, CreditSummaryFragment.class, 7, "C7001");
        assertNotNull(AppHost.find(decision, "Northwind Finance"));
    }

    @Test
    public void pullToRefreshReloadsTheLists() throws Exception {
        Activity screen = open("dealer", "dealer123");

        screen.findViewById(R.id.first_add).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The bureau list's add button opens the bureau request form, which the test builds from
        // the recorded intent and fills in.
        assertEquals(BureauRequestFragment.class, intent.getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        Activity form = Robolectric.buildActivity(GenericActivity.getClazz(), intent).setup().visible().get();
        ((RadioButton) form.findViewById(R.id.ofac)).setChecked(true);
        type(form, R.id.first_name, "Ella");
        type(form, R.id.last_name, "Fortin");
        ((Spinner) form.findViewById(R.id.suffix)).setSelection(1);
        type(form, R.id.sin, "100200305");
        type(form, R.id.address1, "5 Elm St");
        type(form, R.id.city, "Toronto");
        ((Spinner) form.findViewById(R.id.state)).setSelection(9);
        type(form, R.id.zip, "41005");
        ((CheckBox) form.findViewById(R.id.equifax)).setChecked(true);
        form.findViewById(R.id.submit).performClick();
        AppHost.runServices();

        // The hot view does not pick up the new request on its own: the count stays 2 until the
        // list is pulled.
        assertEquals("2", text(screen, R.id.first_count));
        pull(screen.findViewById(R.id.first_list));
        // The progress indicator shows as soon as the pull ends, before any reply has been
        // applied.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.first_progress).getVisibility());
        AppHost.runServices();
        assertEquals("3", text(screen, R.id.first_count));
        // The new request is at index 0, and its name reads last name, comma, first name, unlike
        // the seeded rows.
        assertEquals("Fortin, Ella", rows(screen, R.id.first_list).get(0));

        pull(screen.findViewById(R.id.second_list));
        // While the second list reloads, its count text is empty; it reads 3 once the reply is
        // applied.
        assertEquals("", text(screen, R.id.second_count));
        AppHost.runServices();
        assertEquals("3", text(screen, R.id.second_count));
    }

    @Test
    public void addButtonsFollowTheUsersPermissions() throws Exception {
        Activity screen = open("dealer", "dealer123");
        screen.findViewById(R.id.second_add).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // This dealer may create credit applications: the second list's add button starts
        // CreditRequestFragment with its title in the bundle_title extra.
        assertEquals(CreditRequestFragment.class, intent.getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        assertEquals("New Credit Application", intent.getStringExtra("bundle_title"));
        // open replaces the server field, so the first server is stopped here; the @After method
        // stops only the second.
        server.stop();

        // the clerk's dealer has credit decisions and contracts, and the clerk may not create
        screen = open("clerk", "clerk123");
        assertEquals("Credit Decisions", text(screen, R.id.first_header));
        // For the clerk the lists shift up, so the first list holds credit decisions. Its add
        // button is INVISIBLE rather than GONE, so it keeps its place in the header.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.first_add).getVisibility());
        assertEquals("Contract Status", text(screen, R.id.second_header));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.third_header).getVisibility());
    }

    /**
     * Signs in and opens the hot view from the main screen the way the app opens its screens,
     * LaunchUtil into a GenericActivity; waits for its first load.
     */
    private Activity open(String user, String password) throws Exception {
        server = AppHost.startServer();
        MainActivity main = AppHost.openMain(user, password);
        Bundle extras = new Bundle();
        extras.putString("bundle_title", main.getString(R.string.hot_view));
        LaunchUtil.startActivity(main, HotViewFragment.class, extras);
        // The started activity is only recorded, so the screen is built from that intent and made
        // visible before any touches.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(GenericActivity.getClazz(), intent).setup().visible().get();
        AppHost.runServices();
        return screen;
    }

    /** Taps the list's first card: checks the request it starts, and opens the detail it launches. */
    private static Activity openCard(Activity screen, int listId, Class<?> fragment, int requestId, String appId) throws Exception {
        View list = screen.findViewById(listId);
        // A DOWN and an UP at the same point, with no MOVE between them, make a tap on the card
        // under (20, 20).
        touch(list, MotionEvent.ACTION_DOWN, 20, 20);
        touch(list, MotionEvent.ACTION_UP, 20, 20);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(fragment, detail.getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        assertEquals("Olivia Tremblay", detail.getStringExtra("bundle_sub_title"));
        // peek leaves the service intent queued, unlike getNextStartedService; an intent without a
        // request extra reads as 0 and fails the check.
        Intent request = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(requestId, request.getIntExtra("request", 0));
        assertEquals(appId, request.getStringExtra("bundle_app_id"));
        Activity card = Robolectric.buildActivity(GenericActivity.getClazz(), detail).setup().visible().get();
        AppHost.runServices();
        return card;
    }

    /** Drags from the list's start to the right, far enough to refresh, and lets the header fold back. */
    private static void pull(View list) {
        touch(list, MotionEvent.ACTION_DOWN, 10, 20);
        // Sixteen MOVE events step x from 30 to 330 by 20 with y fixed at 20: a 320-pixel
        // horizontal drag from the DOWN at x = 10.
        for (int x = 30; x <= 330; x += 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, 20);
        }
        touch(list, MotionEvent.ACTION_UP, 330, 20);
        // Idling the main looper for one simulated second runs the callbacks the list posted with
        // delays up to that long before the caller checks the progress view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are both the current uptime. The event goes straight to the
        // view's dispatchTouchEvent, with coordinates in the view's own space.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Each row the list's adapter shows: its name, and the name of its status icon when one shows. */
    private static List<String> rows(Activity screen, int id) {
        DTHZView list = (DTHZView) screen.findViewById(id);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only items of view type 1 are cards; items of other types are skipped. Indexes in
            // the returned list can therefore differ from adapter positions.
            if (adapter.getItemViewType(i) == 1) {
                View row = adapter.getView(i, null, list);
                ImageView icon = (ImageView) row.findViewById(R.id.icon);
                // The icon is named from the resource id that Robolectric recorded for its
                // drawable, giving entry names such as ic_warning.
                rows.add(((TextView) row.findViewById(R.id.name)).getText() + (icon.getVisibility() == View.VISIBLE
                        ? " " + screen.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()) : ""));
            }
        }
        return rows;
    }
}
