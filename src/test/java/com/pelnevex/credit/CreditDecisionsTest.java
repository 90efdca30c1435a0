/*
 * Robolectric tests that drive the credit decisions screens against a local stub HTTP server,
 * signing in through AppHost and then checking drawer rows, summary grid cells, detail pager pages
 * and editor WebView URLs. After each user action the test calls AppHost.runServices, and settle
 * idles the main looper so the views are laid out before any helper reads them. The editor's form
 * is posted straight to the server over HttpURLConnection with the dealer cookie. The redirect
 * that comes back is handed to the WebView client as if the page had navigated to it. The tests
 * share only the server field, which is replaced before each test.
 */
package com.pelnevex.credit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.ui.credit.detail.page.CreditDetailActivity;
import com.pelnevex.ui.credit.detail.summary.CreditSummaryFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.credit.CreditDrawerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies Android views, the main looper and the shadows queried through
 * shadowOf, so these UI tests run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditDecisionsTest {

    /**
     * Reassigned in startServer and again when a test restarts it with other data; creditAppServer
     * reads its port, so the field must always point at the running server.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a server of its own, started before the activity is opened.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() throws Exception {
        // the logos still loading, before their server goes
        AppHost.runServices();
        server.stop();
        // Removes the data file override that a test may set, so servers started by later tests do
        // not pick it up.
        System.clearProperty("stub.server.data");
    }

    @Test
    public void browseSearchRefreshAndOpen() throws Exception {
        // The dealer sees three applications, read in the order the list lays them out.
        MainActivity main = openCreditDrawer("dealer", "dealer123");
        assertEquals(Arrays.asList("Olivia Tremblay: Approved", "Noah Gagnon: Saved", "Ava Singh: Declined"), rows(main));
        // phones get no editor for new applications
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.drawer_create_application));

        // the lender filter offers the lenders of the listed applications
        main.findViewById(R.id.option).performClick();
        // Clicking the option view opens the lender filter as an AlertDialog; the latest one shown
        // is the filter dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lakeside Bank", dialog.getListView().getAdapter().getItem(0));
        // Ticking the first lender and confirming applies the filter; the list reloads only after
        // the queued services run.
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runServices();
        assertEquals(Arrays.asList("Ava Singh: Declined"), rows(main));
        // footerButton also asserts that the clear-filter button is visible once a filter is
        // active; clearing it restores all three rows.
        footerButton(main, R.id.clear_filter).performClick();
        AppHost.runServices();
        assertEquals(3, rows(main).size());

        // a name searched in the loaded list, then cleared
        ((TextView) main.findViewById(R.id.text)).setText("Noah");
        // The search runs on the list already loaded and keeps only the matching customer.
        main.findViewById(R.id.submit).performClick();
        AppHost.runServices();
        assertEquals(Arrays.asList("Noah Gagnon: Saved"), rows(main));
        main.findViewById(R.id.cancel).performClick();
        AppHost.runServices();
        assertEquals(3, rows(main).size());

        // pull to refresh brings an application saved meanwhile
        String editor = creditAppServer() + "/Applications/Create/Applicant?newApp=Y";
        // The application is saved on the server directly, behind the app's back, so the drawer
        // shows it only after a refresh.
        post(formTarget(editor), "FirstName=Liam&LastName=Moore&Product=Loan&action=save");
        // onRefresh is called directly, standing in for the pull gesture.
        drawerFragment(main).onRefresh();
        AppHost.runServices();
        // The new application is expected at the top of the refreshed list.
        assertEquals("Liam Moore: Saved", rows(main).get(0));

        // the main drawer counts the loaded list
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.runServices();
        assertEquals("4", ((TextView) main.findViewById(R.id.credit_decisions_count)).getText().toString());

        // a Saved application opens in the editor
        main.findViewById(R.id.credit_decisions).performClick();
        // Choosing Credit Decisions again lists the applications before a row is tapped.
        AppHost.runServices();
        clickRow(main, "Noah Gagnon");
        CreditRequestFragment request = (CreditRequestFragment) content(main);
        // A Saved row opens the request fragment, whose WebView loads the edit URL with that
        // application's id.
        assertEquals(creditAppServer() + "/Applications/edit/applicant/C7002/Y",
                shadowOf((WebView) request.getView()).getLastLoadedUrl());
    }

    @Test
    public void searchOnTheServerPagesTwentyAtATime() throws Exception {
        // 25 more applications named "Buyer", newer than the others
        StringBuilder apps = new StringBuilder();
        // Builds 25 entries with ids C8001 to C8025, each ending in a comma so they can sit in
        // front of the array's existing entries.
        for (int i = 1; i <= 25; i++) {
            apps.append(String.format("{\"DealerId\": \"1001\", \"AppId\": \"C80%02d\", \"Date\": \"2024-06-%02d\", \"Name\": \"Buyer %d\", "
                    + "\"ProdType\": \"Loan\", \"Status\": \"SU\", \"Lenders\": []},", i, i, i));
        }
        // The path is relative, so the test must run from the directory that holds the stubs
        // folder.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        // Inserts the entries right after the opening bracket, which needs that exact spelling of
        // the key in the data file.
        Files.write(file.toPath(), data.replace("\"creditApps\": [", "\"creditApps\": [" + apps).getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.server.data", file.getPath());
        server.stop();
        // The old server is stopped and a new one started so it reads the file named by the
        // property.
        server = AppHost.startServer();

        MainActivity main = openCreditDrawer("dealer", "dealer123");
        ((TextView) main.findViewById(R.id.text)).setText("Buyer");
        main.findViewById(R.id.submit).performClick();
        AppHost.runServices();
        // The load-more footer button starts the server-side search; its first page holds 20 rows.
        footerButton(main, R.id.load_more).performClick();
        AppHost.runServices();
        ListView list = drawerList(main);
        // The adapter count includes footer views, so subtracting them leaves the data rows.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        // A visible progress footer means more pages remain to be fetched.
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.progress).getVisibility());

        // scrolling to the end of the page fetches the next one, the last
        scrollToEnd(list);
        AppHost.runServices();
        // The second page adds the last 5 rows, 25 in all; Buyer 25 comes first.
        assertEquals(25, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertTrue(rows(main).get(0).startsWith("Buyer 25"));
        // Scrolling to the end again, with no pages left, must start no service.
        scrollToEnd(list);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void summaryShowsEachLendersDecision() throws Exception {
        MainActivity main = openCreditDrawer("dealer", "dealer123");
        clickRow(main, "Ava Singh");
        // Tapping a row opens its summary and puts the customer's name in the action bar subtitle.
        assertEquals("Ava Singh", main.getActionSubTitle());
        assertEquals("C7003", ((CreditSummaryFragment) content(main)).getAppId());
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // The cells are read only after every logo has a drawable, so the image loads have
        // finished and later layout does not change them.
        waitForLogos(grid);

        // The order is name, decision, amount, rate, term; a declined lender shows dashes and
        // 0.00.
        assertEquals(Arrays.asList("Northwind Finance", "Declined", "-", "-", "0.00"), cell(grid, 0));
        assertEquals(Arrays.asList("Lakeside Bank", "Conditionally Approved", "$18,000.00", "8.99%", "48"), cell(grid, 1));
        assertNotNull(((ImageView) grid.getChildAt(1).findViewById(R.id.logo)).getDrawable());
        // The conditional approval draws a status icon.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.icon).getVisibility());
    }

    @Test
    public void decisionPagesPerLender() throws Exception {
        MainActivity main = openCreditDrawer("dealer", "dealer123");
        clickRow(main, "Ava Singh");
        GridView grid = (GridView) main.findViewById(R.id.grid);
        waitForLogos(grid);
        // Clicking the second cell asks to start the detail activity; Robolectric does not launch
        // it, so the test builds it from that intent.
        shadowOf(grid).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity class comes from CreditDetailActivity.getClazz rather than a class literal.
        Activity detail = Robolectric.buildActivity(CreditDetailActivity.getClazz(), intent).setup().get();
        AppHost.runServices();

        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the page of the lender whose cell was clicked: position 1 of 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Lakeside Bank", detail.getActionBar().getTitle());
        // Pages are found by the lender's reference text, so the test does not depend on the order
        // of the pager's children.
        List<String> page = texts(page(pager, "LKB-20417"));
        assertEquals("Ava Singh", page.get(0));
        assertTrue(page.containsAll(Arrays.asList("Application", "Status", "Conditionally Approved", "Deal ID", "C7003",
                "Vehicle", "Year/Make/Model", "2021 Ford Escape", "Financing Information", "Rate", "8.99%", "Tier", "C",
                "Stipulations & Comments", "Contact Information", "Toll-Free Phone", "1-800-555-0133")));

        // the stipulations open in full in a popup
        findText(page(pager, "LKB-20417"), "Co-applicant required Minimum down payment $3,000").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Co-applicant required\nMinimum down payment $3,000",
                ((TextView) popup.getContentView().findViewById(R.id.text)).getText().toString());

        // the other lender's page; its "-" stipulations open nothing
        pager.setCurrentItem(0);
        // Switching pages updates the action bar title to that lender.
        assertEquals("Northwind Finance", detail.getActionBar().getTitle());
        View page0 = page(pager, "NWF-88342");
        assertTrue(texts(page0).contains("Declined"));
        // The "-" stipulations of the declined lender have no click listener, so no popup can
        // open.
        assertFalse(findText(page0, "-").hasOnClickListeners());
    }

    @Test
    public void submitToOtherLenders() throws Exception {
        MainActivity main = openCreditDrawer("dealer", "dealer123");
        clickRow(main, "Olivia Tremblay");
        // The submit menu item is present for this approved application.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.credit_submit));
        shadowOf(main).clickMenuItem(R.id.credit_submit);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started activity's class is resolved from the intent's component name, so the test
        // needs no compile-time reference to it.
        Class<? extends Activity> host = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity popup = Robolectric.buildActivity(host, intent).setup().get();
        AppHost.runServices();

        LinearLayout list = (LinearLayout) popup.findViewById(android.R.id.list);
        // Three lenders can be ticked, and the Submit view is the last child, at index 3.
        assertEquals(Arrays.asList("Lakeside Bank", "Summit Credit Union", "Crestview Auto Finance", "Submit"), texts(list));
        View submit = list.getChildAt(3);

        // no lender ticked: a message, no request
        submit.performClick();
        assertEquals(popup.getString(R.string.lender_required), toastText());
        // With nothing ticked, a toast explains why and no service is started, so no request goes
        // out.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Ticks the second lender, Summit Credit Union.
        list.getChildAt(1).performClick();
        submit.performClick();
        AppHost.runServices();
        // The success toast has a custom view, so its text is read from the view's message field.
        assertEquals(popup.getString(R.string.request_new_bureau_success),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        // After a successful submit the popup activity finishes.
        assertTrue(popup.isFinishing());

        // the summary now shows the lender that got the application
        clickRow(main, "Olivia Tremblay");
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // Opening the summary again shows the new lender in the second cell with the decision
        // Submitted.
        assertEquals(Arrays.asList("Summit Credit Union", "Submitted"), cell(grid, 1).subList(0, 2));
    }

    @Test
    public void decisionCodesShowTheirNamesAndGroups() throws Exception {
        // every code the app names or draws has its text and icon
        for (Map.Entry<String, Integer> name : StatusMapper.names.entrySet()) {
            // The code is the assertion message, so a failure names the code whose string is
            // empty.
            assertFalse(name.getKey(), RuntimeEnvironment.getApplication().getString(name.getValue()).isEmpty());
        }
        for (Map.Entry<String, Integer> icon : StatusMapper.icons.entrySet()) {
            // Each icon resource must resolve to a drawable.
            assertNotNull(icon.getKey(), RuntimeEnvironment.getApplication().getDrawable(icon.getValue()));
        }

        // a transmission status is shown as its group, without an icon
        MainActivity main = openCreditDrawer("clerk", "clerk123");
        assertEquals(Arrays.asList("Jack Wilson: Pending"), rows(main));
        clickRow(main, "Jack Wilson");
        GridView grid = (GridView) main.findViewById(R.id.grid);
        assertEquals("Pending", cell(grid, 0).get(1));
        // Group names draw no icon, so the icon view is GONE.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.icon).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void editorSavesThenSubmits() throws Exception {
        MainActivity main = openCreditDrawer("dealer", "dealer123");
        // Settling lets the options menu be built before it is queried.
        settle();
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.drawer_create_application));
        shadowOf(main).clickMenuItem(R.id.drawer_create_application);
        AppHost.runServices();

        String create = creditAppServer() + "/Applications/Create/Applicant?newApp=Y";
        WebView web = (WebView) content(main).getView();
        assertEquals(create, shadowOf(web).getLastLoadedUrl());
        // The editor page is loaded with the dealer code cookie already set for its URL.
        assertTrue(CookieManager.getInstance().getCookie(create).contains("CURRENTDEALERCODE=MRM01"));

        // save: the editor opens again on the stored application (the dashboard refresh that
        // follows puts the main drawer back), which the credit decisions list shows as Saved
        String saved = post(formTarget(create), "AppId=&FirstName=Zoe&LastName=Adams&Product=Loan"
                + "&Vehicle=2024+Kia+Soul&Amount=%2422%2C000.00&Term=60&Lender=NWF&action=save");
        // Passing the redirect to the WebView client stands in for the page's navigation; true
        // means the app handled the URL instead of the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, saved));
        AppHost.runServices();
        CreditRequestFragment editor = (CreditRequestFragment) content(main);
        // The stored application gets the next id, C7006.
        assertEquals("C7006", editor.getAppId());
        String edit = creditAppServer() + "/Applications/edit/applicant/C7006/Y";
        web = (WebView) editor.getView();
        assertEquals(edit, shadowOf(web).getLastLoadedUrl());
        assertEquals(main.getString(R.string.application_saved), toastText());
        main.findViewById(R.id.credit_decisions).performClick();
        AppHost.runServices();
        // The new application tops the credit decisions list with status Saved.
        assertEquals("Zoe Adams: Saved", rows(main).get(0));

        // submit with no lender ticked gets the form back; with one, the decision summary
        String target = formTarget(edit);
        // The submit has no Lender field, so the server answers without a redirect and post
        // returns null.
        assertNull(post(target, "AppId=C7006&FirstName=Zoe&LastName=Adams&Product=Loan&action=submit"));
        String submitted = post(target, "AppId=C7006&FirstName=Zoe&LastName=Adams&Product=Loan"
                + "&Vehicle=2024+Kia+Soul&Amount=%2422%2C000.00&Term=60&Lender=NWF&action=submit");
        // A submit with a lender redirects, and the app then shows the decision summary for C7006.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted));
        AppHost.runServices();
        assertEquals("C7006", ((CreditSummaryFragment) content(main)).getAppId());
        assertEquals(main.getString(R.string.application_submitted), toastText());
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // A submitted decision has no rate yet, so the rate field is empty, while amount and term
        // come from the form.
        assertEquals(Arrays.asList("Northwind Finance", "Submitted", "$22,000.00", "", "60"), cell(grid, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void editorOnlyForUsersWhoMayCreate() throws Exception {
        // The group user is not allowed to create, so even on a tablet the item is missing.
        MainActivity main = openCreditDrawer("group", "group123");
        settle();
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.drawer_create_application));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Signs in, opens the navigation drawer (settled at once: Robolectric runs no drawer
     * animation) and picks Credit Decisions in it.
     */
    private static MainActivity openCreditDrawer(String user, String password) throws Exception {
        // AppHost.openMain signs in with these credentials and returns the main activity.
        MainActivity main = AppHost.openMain(user, password);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        main.findViewById(R.id.credit_decisions).performClick();
        AppHost.runServices();
        return main;
    }

    private static CreditDrawerFragment drawerFragment(MainActivity main) {
        // The credit list lives in the fragment hosted in the drawer frame.
        return (CreditDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
    }

    private static ListView drawerList(MainActivity main) {
        return (ListView) main.findViewById(R.id.drawer_frame).findViewById(android.R.id.list);
    }

    private static View footerButton(MainActivity main, int id) {
        // The footer buttons are views inside the list, so they are looked up through it by id.
        View button = drawerList(main).findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    /** The rows of the credit drawer as "name: status". */
    private static List<String> rows(MainActivity main) {
        // Settling first lets the list lay out its children; only rows laid out on screen are
        // read, not every adapter item.
        settle();
        ListView list = drawerList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            // Views without text1, such as the footers, are skipped.
            if (name != null) {
                rows.add(name.getText() + ": " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
            }
        }
        return rows;
    }

    /** Taps the drawer row of that customer; the drawer closes (settled at once) on the screen it opens. */
    private static void clickRow(MainActivity main, String name) throws Exception {
        ListView list = drawerList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            // contentEquals compares the name with the CharSequence text without converting it to
            // a String first.
            if (text != null && name.contentEquals(text.getText())) {
                // The child index is passed as the adapter position; the two match only while the
                // list is scrolled to its top.
                shadowOf(list).performItemClick(i);
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
                AppHost.runServices();
                settle();
                return;
            }
        }
        // Failing here names the missing customer, rather than a later step failing with a null
        // view.
        throw new AssertionError(name + " is not listed");
    }

    private static void scrollToEnd(ListView list) {
        int count = list.getAdapter().getCount();
        // Reports the last five items as visible, e.g. with 20 rows and one footer, count 21 gives
        // first visible 16 and ends at 21, which counts as reaching the end.
        shadowOf(list).getOnScrollListener().onScroll(list, count - 5, 5, count);
    }

    private static Fragment content(MainActivity main) {
        // The content frame holds whichever screen was opened last: summary, editor or list.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Lender name, decision, amount, rate and term of a cell of the decision grid. */
    private static List<String> cell(GridView grid, int index) {
        // Settling makes sure the grid's cells exist before they are read.
        settle();
        View cell = grid.getChildAt(index);
        List<String> texts = new ArrayList<>();
        // The order of the ids sets the order of the returned texts.
        for (int id : new int[] {R.id.name, R.id.state, R.id.amount, R.id.rate, R.id.term}) {
            texts.add(((TextView) cell.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Lets Picasso deliver the logos: its dispatcher thread batches the results on the looper
     * clock, which only moves when the main looper is idled forward.
     */
    private static void waitForLogos(GridView grid) throws Exception {
        // Gives up after 100 rounds, each a 20 ms sleep and 250 ms of looper time.
        for (int i = 0; i < 100; i++) {
            // An empty grid counts as not done, so the wait cannot pass before cells are laid out.
            boolean done = grid.getChildCount() > 0;
            for (int c = 0; c < grid.getChildCount(); c++) {
                done &= ((ImageView) grid.getChildAt(c).findViewById(R.id.logo)).getDrawable() != null;
            }
            if (done) {
                return;
            }
            // The sleep gives the dispatcher thread real time to run before the looper clock
            // moves.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("the logos did not load");
    }

    /**
     * Lets the screen lay out what it was given: Robolectric draws frames only as the looper
     * clock moves on.
     */
    private static void settle() {
        // Moving the clock 100 ms runs the layout and any posted tasks due in that time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The page of the pager that shows that text. */
    private static View page(ViewPager pager, String text) {
        // Only pages the pager has created are searched, so the text must be on one of them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(text)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is on no page");
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView is checked first, so buttons contribute their text; texts are collected depth
        // first in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View findText(View view, String text) {
        // Returns the first match in depth-first order, or null when no view has that exact text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String toastText() {
        // Idling the looper lets a pending toast appear before it is read.
        ShadowLooper.idleMainLooper();
        // The toast is read as the latest popup window, using its message view.
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return ((TextView) toast.getContentView().findViewById(R.id.message)).getText().toString();
    }

    private String creditAppServer() {
        // Every editor URL is built on this base, using the port of the current server.
        return "http://localhost:" + server.port() + "/creditapp";
    }

    /** The save/submit target of the editor's form page at that URL, checking it offers both actions. */
    private static String formTarget(String page) throws Exception {
        // The page is fetched with the same dealer cookie the app sets, so the server returns the
        // editor form.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setRequestProperty("Cookie", "CURRENTDEALERCODE=MRM01");
        String html;
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(html.contains("name=\"action\" value=\"save\"") && html.contains("name=\"action\" value=\"submit\""));
        // Takes the action of the first post form on the page, which may be relative.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        // Resolves the action against the page URL, so a relative path becomes a full URL.
        return new URL(new URL(page), action.group(1)).toString();
    }

    /** Posts the form as the page would; returns the page the answer leads to, null for none. */
    private static String post(String target, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        // Redirects are not followed, so the Location header of the reply can be read and
        // returned.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Cookie", "CURRENTDEALERCODE=MRM01");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; without a redirect, Location
        // is null.
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }
}
