/*
 * Runs the credit bureau screens end to end: the main screen reached through the real login, the
 * drawer's bureau list and search, the report, ordering more bureaus, and the new bureau forms on
 * a phone and a tablet. Each test starts a StubServer through openMain and AppHost, drives views
 * with clicks and text, and calls AppHost.runServices after each action that sends a request, so
 * replies and their broadcasts have arrived before it asserts. Tests that need more applications
 * write an extended copy of stubs/server/data.json and name it in stub.server.data before the
 * server starts. Messages are read from the application's latest popup window.
 */
package com.pelnevex.bureau;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.bureau.detail.AlternativeDialog;
import com.pelnevex.ui.bureau.detail.BureauDetailFragment;
import com.pelnevex.ui.hotview.submit.bureau.BureauRequestFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.bureau.BureauDrawerFragment;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.QuoteSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BureauTest {

    /**
     * Assigned by openMain, which each test calls; stopServer uses it without a null check.
     */
    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("stub.server.data");
    }

    // ---- credit bureau list (J6)

    @Test
    public void listPagesRefreshesAndCountsInTheDrawer() throws Exception {
        // The 23 added applications and the dealer's shipped ones make 25 in all, as the asserts
        // below trace: a first page of 20, then a last page of 5.
        addApplications(23);
        MainActivity main = openMain();
        BureauDrawerFragment drawer = openBureaus(main);
        ListView list = list(drawer);
        // the dashboard's ten newest applications until the list is pulled
        assertEquals(10, names(list).size());

        // Called directly, as a pull-to-refresh would, to replace the dashboard's ten with the
        // server's first page.
        drawer.onRefresh();
        AppHost.runServices();
        assertEquals(20, names(list).size());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Olivia Tremblay", text(first, android.R.id.text1));
        // The second line joins each bureau's name and score with " | ".
        assertEquals("Equifax 742 | Experian 735 | Transunion 751", text(first, android.R.id.text2));

        // scrolling to the end loads page 2, the last one
        list.setSelection(list.getAdapter().getCount() - 1);
        // Idling lets the selection reach the list so it asks for the next page; runServices then
        // waits for that request.
        ShadowLooper.idleMainLooper();
        AppHost.runServices();
        assertEquals(25, names(list).size());
        // Index 24 is the last of the 25 rows.
        assertEquals("Customer 01", names(list).get(24));
        // Once the last page is in, the list carries no footer.
        assertEquals(0, list.getFooterViewsCount());

        back(main);
        // After going back to the drawer menu, its bureau counter shows the 25 loaded
        // applications.
        assertEquals("25", text(main.findViewById(R.id.drawer_frame), R.id.bureaus_count));
    }

    /**
     * A search first filters the loaded rows; load_more sends the term to the server; cancel
     * restores the full first page.
     */
    @Test
    public void searchFiltersLocallyThenOnTheServerAndClears() throws Exception {
        addApplications(23);
        MainActivity main = openMain();
        BureauDrawerFragment drawer = openBureaus(main);
        drawer.onRefresh();
        AppHost.runServices();
        ListView list = list(drawer);
        View view = drawer.getView();

        search(view, "Tremblay");
        // The term matches one loaded row, found without a request.
        assertEquals(Arrays.asList("Olivia Tremblay"), names(list));

        // Customer 01 is on page 2, which was never loaded: only the server finds it
        search(view, "Customer 01");
        // The local filter finds nothing, so the list is empty until load_more asks the server.
        assertEquals(0, names(list).size());
        view.findViewById(R.id.load_more).performClick();
        AppHost.runServices();
        assertEquals(Arrays.asList("Customer 01"), names(list));

        search(view, "Nobody");
        view.findViewById(R.id.load_more).performClick();
        AppHost.runServices();
        assertEquals(0, names(list).size());
        // A term the server finds nothing for leaves the list empty and shows the message view.
        assertEquals(View.VISIBLE, view.findViewById(android.R.id.message).getVisibility());

        view.findViewById(R.id.cancel).performClick();
        AppHost.runServices();
        // Cancel empties the search box, shows the 20 rows of the first page again and hides the
        // message.
        assertEquals("", text(view, R.id.text));
        assertEquals(20, names(list).size());
        assertEquals(View.GONE, view.findViewById(android.R.id.message).getVisibility());
    }

    // ---- credit bureau report (J7)

    @Test
    public void reportShowsTheTableFraudAlertRefreshAndQuickQuote() throws Exception {
        MainActivity main = openMain();
        View detail = openReport(main, openBureaus(main), "Noah Gagnon");

        // Rows are counted among the table's titled rows only; the score row holds the caption,
        // the score and two empty values.
        assertEquals(Arrays.asList("Score", "618", "", ""), row(detail, 0));
        assertEquals(Arrays.asList("Tradelines", "6", "", ""), row(detail, 3));
        // The alerts row has only a caption.
        assertEquals(Arrays.asList("Warnings/Alerts"), row(detail, 4));
        View alert = detail.findViewById(R.id.imageButton1);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The second alert button is INVISIBLE, not GONE, so it keeps its space in the row.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.imageButton2).getVisibility());
        alert.performClick();
        // The fraud alert opens a plain AlertDialog, the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fraud_alert), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Fraud alert on file"));
        dialog.dismiss();

        // refresh asks the server again while the bureau sub-drawer is in place
        choose(main, R.id.refresh);
        // The progress view shows as soon as refresh is chosen, before the request is answered.
        assertEquals(View.VISIBLE, detail.findViewById(android.R.id.progress).getVisibility());
        AppHost.runServices();
        assertEquals(View.GONE, detail.findViewById(android.R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.content).getVisibility());

        detail.findViewById(R.id.quick_quote).performClick();
        Intent quote = shadowOf(main).getNextStartedActivity();
        // The report's quick quote opens the quote flow at TabPager and puts the report's score of
        // 618 into the quote session.
        assertEquals(TabPager.class, quote.getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        assertEquals(618, QuoteSession.obtain(main).getCreditScore());
    }

    /**
     * A lender account sees the same report, but gets no menu item to create a bureau, no order
     * button and no quick quote.
     */
    @Test
    public void reportOffersNoOrderAndNoQuoteToAUserWhoMayNot() throws Exception {
        MainActivity main = openMain("lender", "lender123");
        BureauDrawerFragment drawer = openBureaus(main);
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.drawer_create_bureau));
        View detail = openReport(main, drawer, "Noah Gagnon");
        assertEquals(Arrays.asList("Score", "618", "", ""), row(detail, 0));
        // The order button stays INVISIBLE while the quick quote is GONE, so only the quote's
        // space is given up.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.experian_request).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.quick_quote).getVisibility());
    }

    // ---- order one more bureau (J7)

    @Test
    public void orderingABureauFromTheReportLeavesItPending() throws Exception {
        MainActivity main = openMain();
        View detail = openReport(main, openBureaus(main), "Noah Gagnon");
        TextView experian = (TextView) detail.findViewById(R.id.experian_request);
        assertEquals(View.VISIBLE, experian.getVisibility());
        // On this report only Experian can be ordered; Equifax is hidden.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.equifax_request).getVisibility());

        experian.performClick();
        // The button is disabled as soon as it is pressed, while the order is in flight.
        assertFalse(experian.isEnabled());
        AppHost.runServices();
        assertEquals(main.getString(R.string.pending), experian.getText().toString());

        // After a refresh the report must still show the order as pending, from the server's data
        // rather than from the earlier click.
        choose(main, R.id.refresh);
        AppHost.runServices();
        // Looked up again after the refresh, so the check reads whatever view the report now
        // holds.
        experian = (TextView) detail.findViewById(R.id.experian_request);
        assertEquals(main.getString(R.string.pending), experian.getText().toString());
        assertFalse(experian.isEnabled());
        // Only the bureau on order is disabled; TransUnion can still be pressed.
        assertTrue(detail.findViewById(R.id.transunion_request).isEnabled());
    }

    /**
     * The alternative dialog first refuses to confirm with nothing checked, then orders both
     * checked bureaus; ordering TransUnion again from the report gets the server's refusal.
     */
    @Test
    public void alternativeDialogOrdersEveryCheckedBureauAndTheServerRefusesTwice() throws Exception {
        MainActivity main = openMain();
        View detail = openReport(main, openBureaus(main), "Noah Gagnon");

        // Shown directly for application B5002, the report opened above.
        AlternativeDialog.getInstance("B5002").show(main.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals(3, choices.getCount());
        // Confirming with no choice checked sends nothing and shows the provider-required message
        // instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.bureau_provider_required), toast(main));

        AlternativeDialog.getInstance("B5002").show(main.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        choices = dialog.getListView();
        // Items 1 and 2 of the three are checked; the item at index 0 is left out.
        shadowOf(choices).performItemClick(1);
        shadowOf(choices).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runServices();

        // both are on order now: the report's button gets the server's refusal and stays usable
        View transunion = detail.findViewById(R.id.transunion_request);
        transunion.performClick();
        AppHost.runServices();
        // Server errors appear as "Request error: " plus the code, then the server's message on a
        // second line.
        assertEquals("Request error: B106\nTransUnion is already on order for application B5002.", toast(main));
        assertTrue(transunion.isEnabled());
    }

    // ---- pull a new credit bureau (J8)

    @Test
    public void newBureauFromRecentCustomersOnAPhoneAddsTheApplication() throws Exception {
        MainActivity main = openMain();
        // The main menu's create item opens the form with the new-request title passed as an
        // extra.
        choose(main, R.id.create_bureau);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.new_request_bureau), intent.getStringExtra("bundle_title"));
        Activity form = Robolectric.buildActivity(activityClass(intent), intent).setup().visible().get();
        // On a phone the form's own title view is GONE.
        assertEquals(View.GONE, form.findViewById(android.R.id.title).getVisibility());

        // fill leaves every bureau unchosen, so the clicks below choose Equifax and TransUnion.
        fill(form, "100200305");
        form.findViewById(R.id.red_flags_ofac).performClick();
        form.findViewById(R.id.equifax).performClick();
        form.findViewById(R.id.transunion).performClick();
        form.findViewById(R.id.submit).performClick();
        // The fields are disabled once submitted, while the request is in flight.
        assertFalse(form.findViewById(R.id.first_name).isEnabled());
        AppHost.runServices();
        assertEquals(main.getString(R.string.request_new_bureau_success), toast(form));
        toastAction(form).performClick();
        // The success message's action ends the form.
        assertTrue(form.isFinishing());

        BureauDrawerFragment drawer = openBureaus(main);
        drawer.onRefresh();
        AppHost.runServices();
        View row = list(drawer).getAdapter().getView(0, null, list(drawer));
        assertEquals("Singh, Ava", text(row, android.R.id.text1));
        // The new application tops the list, named last name first, showing Equifax 702.
        assertEquals("Equifax 702", text(row, android.R.id.text2));
    }

    /**
     * Each submit reports the first field the form still rejects, in form order: first name, SSN,
     * date of birth, address, city, state, ZIP, phone, then the bureau choice; Edit moves focus to
     * that field.
     */
    @Test
    public void newBureauFormChecksEachFieldAndEditGoesToIt() throws Exception {
        MainActivity main = openMain();
        openBureaus(main);
        choose(main, R.id.drawer_create_bureau);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(activityClass(intent), intent).setup().visible().get();

        assertEquals(review(form, R.string.first_name), submit(form));
        toastAction(form).performClick();
        assertTrue(form.findViewById(R.id.first_name).hasFocus());
        setText(form, R.id.first_name, "Ava");
        setText(form, R.id.last_name, "Singh");
        // Eight digits are not enough: the SSN is rejected until it has nine.
        setText(form, R.id.ssn, "10020030");
        assertEquals(review(form, R.string.social_security_number), submit(form));
        setText(form, R.id.ssn, "100200305");
        assertEquals(review(form, R.string.date_of_birth), submit(form));
        // Edit opens the date picker
        toastAction(form).performClick();
        // Advances the looper one second, so anything posted with a delay of up to a second runs
        // and the date picker is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pickDate();
        // The picked 2 January 1990 shows as month-day-year.
        assertEquals("01-02-1990", text(form.getWindow().getDecorView(), R.id.dob));
        assertEquals(review(form, R.string.address_1), submit(form));
        setText(form, R.id.address1, "1 Main St");
        assertEquals(review(form, R.string.city), submit(form));
        setText(form, R.id.city, "Toronto");
        assertEquals(review(form, R.string.state), submit(form));
        ((Spinner) form.findViewById(R.id.state)).setSelection(9);
        // A four-digit ZIP is rejected; nine digits are accepted below.
        setText(form, R.id.zip, "1234");
        assertEquals(review(form, R.string.zip), submit(form));
        setText(form, R.id.zip, "123456789");
        // A phone number with spaces is rejected; ten plain digits pass.
        setText(form, R.id.phone, "416 555 0100");
        assertEquals(review(form, R.string.phone_number), submit(form));
        setText(form, R.id.phone, "4165550100");
        assertEquals(form.getString(R.string.bureau_provider_required), submit(form));
        form.findViewById(R.id.experian).performClick();
        // A second click unchecks Experian, so no bureau is chosen and the same message comes
        // back.
        form.findViewById(R.id.experian).performClick();
        assertEquals(form.getString(R.string.bureau_provider_required), submit(form));
    }

    /**
     * The sw600dp qualifier makes the app take its tablet layout: the form opens in PopupActivity
     * with its title shown, and a failed submit keeps it open.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void newBureauOnATabletOpensAnchoredAndShowsAFailedSubmit() throws Exception {
        MainActivity main = openMain();
        openBureaus(main);
        choose(main, R.id.drawer_create_bureau);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.pelnevex.ui.simple.PopupActivity", intent.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(activityClass(intent), intent).setup().visible().get();
        assertEquals(View.VISIBLE, form.findViewById(android.R.id.title).getVisibility());

        fill(form, "999999999");
        form.findViewById(R.id.experian).performClick();
        form.findViewById(R.id.submit).performClick();
        AppHost.runServices();
        // The server refuses SSN 999999999 and its message names the last four digits; the submit
        // button is enabled again for a retry.
        assertEquals("Request error: B104\nExperian found no credit file for the SSN ending in 9999.", toast(form));
        assertTrue(form.findViewById(R.id.submit).isEnabled());

        // Correcting the SSN on the same form and submitting again succeeds.
        setText(form, R.id.ssn, "100200305");
        form.findViewById(R.id.submit).performClick();
        AppHost.runServices();
        assertEquals(form.getString(R.string.request_new_bureau_success), toast(form));
        toastAction(form).performClick();
        assertTrue(form.isFinishing());
    }

    /**
     * The older BureauRequestFragment form, opened through LaunchUtil, takes its SSN in a field
     * with the sin id and needs no date of birth or phone; the application it adds shows up with
     * an Experian score.
     */
    @Test
    public void olderFormSubmitsTheSameRequest() throws Exception {
        MainActivity main = openMain();
        LaunchUtil.startActivity(main, BureauRequestFragment.class, null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(activityClass(intent), intent).setup().visible().get();
        ((RadioButton) form.findViewById(R.id.ofac)).setChecked(true);
        setText(form, R.id.first_name, "Ava");
        setText(form, R.id.last_name, "Singh");
        ((Spinner) form.findViewById(R.id.suffix)).setSelection(1);
        setText(form, R.id.sin, "100200305");
        setText(form, R.id.address1, "1 Main St");
        setText(form, R.id.city, "Toronto");
        ((Spinner) form.findViewById(R.id.state)).setSelection(9);
        setText(form, R.id.zip, "12345");
        ((CheckBox) form.findViewById(R.id.experian)).setChecked(true);
        form.findViewById(R.id.submit).performClick();
        AppHost.runServices();

        BureauDrawerFragment drawer = openBureaus(main);
        drawer.onRefresh();
        AppHost.runServices();
        View row = list(drawer).getAdapter().getView(0, null, list(drawer));
        assertEquals("Singh, Ava", text(row, android.R.id.text1));
        assertEquals("Experian 694", text(row, android.R.id.text2));
    }

    // ---- helpers

    private MainActivity openMain() throws Exception {
        return openMain("dealer", "dealer123");
    }

    private MainActivity openMain(String user, String password) throws Exception {
        server = AppHost.startServer();
        return AppHost.openMain(user, password);
    }

    /** Serves the shipped data with n more bureau applications of the dealer 1001, older than the rest. */
    private static void addApplications(int n) throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The added entries are appended after the shipped ones.
        JsonArray apps = data.getAsJsonArray("bureauApps");
        for (int i = 1; i <= n; i++) {
            JsonObject app = JsonParser.parseString("{\"DealerId\": \"1001\", \"Date\": \"2024-01-01\", \"Bureaus\": []}").getAsJsonObject();
            // Numbers are zero-padded: i = 7 gives AppId B4007 and name Customer 07.
            app.addProperty("AppId", String.format("B4%03d", i));
            app.addProperty("Name", String.format("Customer %02d", i));
            apps.add(app);
        }
        // A temporary copy, deleted when the JVM exits, so the shipped data file is never changed.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Must be set before openMain starts the server.
        System.setProperty("stub.server.data", file.getPath());
    }

    /** Opens the drawer (as a swipe does) and its Credit Bureaus item. */
    private static BureauDrawerFragment openBureaus(MainActivity main) throws Exception {
        // leftOpened is checked so an already open drawer is not opened again; opening without
        // animation and idling a second lets the drawer settle.
        if (!main.leftOpened) {
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The bureau item loads its sub-drawer into drawer_frame; runServices waits for the list's
        // requests.
        main.findViewById(R.id.bureaus).performClick();
        AppHost.runServices();
        return (BureauDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
    }

    /** Picks the item the action bar offers. */
    private static void choose(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // Fails on a missing or hidden item rather than selecting something the user cannot see.
        assertTrue(item != null && item.isVisible());
        // Passed to onMenuItemSelected as the options panel, as a tap on the action bar would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The action bar's back arrow: from the sub-drawer to the drawer menu. */
    private static void back(MainActivity main) {
        // The arrow is the action bar's custom view, so a click on that view stands in for the
        // tap.
        main.getActionBar().getCustomView().performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Pulls the bureau sub-drawer's list and opens the report of the named application. */
    private static View openReport(MainActivity main, BureauDrawerFragment drawer, String name) throws Exception {
        drawer.onRefresh();
        AppHost.runServices();
        ListView list = list(drawer);
        // The name must be on the loaded page; indexOf gives -1 otherwise and the view lookup
        // fails.
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // the click closes the drawer; its slide is not drawn here, so it ends at once
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START, false);
        AppHost.runServices();
        BureauDetailFragment detail = (BureauDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The subtitle must name the application whose report opened.
        assertEquals(name, main.getActionSubTitle());
        return detail.getView();
    }

    private static ListView list(BureauDrawerFragment drawer) {
        return (ListView) drawer.getView().findViewById(android.R.id.list);
    }

    /** The names the list shows, footer left out. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Header and footer rows and disabled rows (such as a load-more footer) are skipped,
            // so only applications are counted.
            if (adapter.getItemViewType(i) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER && adapter.isEnabled(i)) {
                names.add(text(adapter.getView(i, null, list), android.R.id.text1));
            }
        }
        return names;
    }

    private static void search(View drawer, String term) throws Exception {
        ((TextView) drawer.findViewById(R.id.text)).setText(term);
        // The submit button shows once the box holds text; the test fails here if it does not.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.submit).getVisibility());
        drawer.findViewById(R.id.submit).performClick();
        AppHost.runServices();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static TextView toastView(Activity activity, int id) {
        return (TextView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String toast(Activity activity) {
        return toastView(activity, R.id.message).getText().toString();
    }

    private static TextView toastAction(Activity activity) {
        return toastView(activity, R.id.button);
    }

    private static String review(Activity form, int label) {
        // The label's text is placed into the review message, as the form does for the field it
        // rejects.
        return form.getString(R.string.review_entered_information, form.getString(label));
    }

    private static String submit(Activity form) {
        form.findViewById(R.id.submit).performClick();
        // Idling lets the popup show before its text is read.
        ShadowLooper.idleMainLooper();
        return toast(form);
    }

    /** Picks 2 January 1990 in the date picker the form opened. */
    private static void pickDate() {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 0 is January.
        picker.updateDate(1990, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills every field the form checks with the given SSN; no bureau is chosen. */
    private static void fill(Activity form, String ssn) {
        setText(form, R.id.first_name, "Ava");
        setText(form, R.id.last_name, "Singh");
        setText(form, R.id.ssn, ssn);
        // Tapping the date row opens the picker, which pickDate then answers.
        form.findViewById(R.id.dob_layout).performClick();
        pickDate();
        setText(form, R.id.address1, "1 Main St");
        setText(form, R.id.city, "Toronto");
        ((Spinner) form.findViewById(R.id.state)).setSelection(9);
        setText(form, R.id.zip, "12345");
        // This phone number has dashes, unlike the spaced one the form rejects.
        setText(form, R.id.phone, "416-555-0100");
    }

    /** Caption and values of row i of the report table (column heads and dividers left out). */
    private static List<String> row(View detail, int i) {
        ViewGroup table = (ViewGroup) detail.findViewById(R.id.brueau_details_table);
        List<View> rows = new ArrayList<>();
        for (int child = 0; child < table.getChildCount(); child++) {
            // Only children with a title view are rows; column heads and dividers have none.
            if (table.getChildAt(child).findViewById(R.id.title) != null) rows.add(table.getChildAt(child));
        }
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title, R.id.value1, R.id.value2, R.id.value3}) {
            // Values a row lacks are left out, so a caption-only row gives a one-item list.
            if (rows.get(i).findViewById(id) != null) texts.add(text(rows.get(i), id));
        }
        return texts;
    }
}
