/*
 * Drives the main screen's contract drawer end to end under Robolectric against a stub server.
 * Each test starts the server, opens the main activity signed in, opens the drawer with the
 * contract-status control and runs the pending background work before it touches any view. Helpers
 * reach each status tab's list and refresh widget through the pager adapter, and count rows
 * without footers. They wait for images or animations by idling the main looper and running
 * services in turns. The tablet test reuses SigningRoomTest's static helpers to drive the signing
 * room it opens. Teardown stops the server and ends the main activity.
 */
package com.pelnevex.contract;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.contract.detail.ContractDetailFragment;
import com.pelnevex.ui.contract.econtract.ConfirmFragment;
import com.pelnevex.ui.contract.econtract.ContractSignActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.contract.ContractDrawerFragment;
import com.pelnevex.ui.main.drawer.contract.ContractPagerAdapter;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contracts through the main screen: the contract sub-drawer with its status tabs (J14), the
 * contract detail (J15) and, on a tablet, the way into the e-contract signing room (J16).
 * The dealer of the shipped data has 24 contracts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    private StubServer server;
    private MainActivity main;
    /**
     * Set in setup to the fragment in the drawer frame, which setup asserts is a
     * ContractDrawerFragment; the tab, search and filter helpers all look up their views under it.
     */
    private Fragment drawer;

    @Before
    public void openContracts() throws Exception {
        server = AppHost.startServer();
        main = AppHost.openMain("dealer", "dealer123");
        main.findViewById(R.id.contract_status).performClick();
        // The click only starts the drawer's work, so runServices runs the queued background work
        // before the drawer frame is read.
        AppHost.runServices();
        drawer = main.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
        assertTrue(drawer instanceof ContractDrawerFragment);
    }

    @After
    public void close() {
        server.stop();
        // Ends the main activity through pause, stop and destroy, so it no longer takes broadcasts
        // once the test is over.
        SigningRoomTest.close(main);
    }

    @Test
    public void statusTabsShowTheirContractsAndTotalsPageByPage() throws Exception {
        ListView all = list(0);
        // Before any refresh the All list holds a placeholder whose first item is the empty
        // message, not a contract.
        assertEquals(main.getString(R.string.empty_message), all.getAdapter().getItem(0));

        refresh(0);
        assertEquals(20, rows(all));
        // The first page holds 20 contract rows; position 20, just past them, is a loading row
        // whose progress view is visible, which shows a further page is expected.
        assertEquals(View.VISIBLE, all.getAdapter().getView(20, null, all).findViewById(android.R.id.progress).getVisibility());
        View first = all.getChildAt(0);
        assertEquals("Olivia Tremblay", text(first, android.R.id.text1));
        assertEquals("eSigned - Northwind Finance", text(first, android.R.id.text2));
        assertEquals("05/28/2024", text(first, R.id.date));
        // Each status tab title carries a total on its second line, and the All tab has none; the
        // totals grow once page two arrives, so they sum only the rows loaded so far.
        assertEquals(Arrays.asList("All", "eSigned\n$143,700", "eVerified\n$146,350", "In Transit\n$168,300", "Funded\n$138,000"), tabs());

        // Selecting the last loaded row scrolls to the end of the list, which asks for the next
        // page: 20 plus the remaining 4 gives all 24 contracts, and with nothing more to fetch the
        // footer is gone.
        all.setSelection(19);
        AppHost.runServices();
        assertEquals(24, rows(all));
        assertEquals(0, all.getFooterViewsCount());
        assertEquals(Arrays.asList("All", "eSigned\n$188,550", "eVerified\n$146,350", "In Transit\n$209,650", "Funded\n$210,150"), tabs());
        // The Funded and eVerified tabs hold 6 rows each out of the 24 loaded.
        assertEquals(6, rows(list(4)));
        assertEquals("Funded by Northwind Finance", text(list(4).getChildAt(0), android.R.id.text2));
        assertEquals(6, rows(list(2)));
    }

    @Test
    public void searchAsksTheServerForOneOrMorePages() throws Exception {
        search("Tremblay");
        ListView all = list(0);
        // A search clears the All list's adapter, so nothing shows until load_more on the first
        // page fragment asks the server.
        assertNull(all.getAdapter());
        Fragment page = adapter().getItem(0);
        page.getView().findViewById(R.id.load_more).performClick();
        AppHost.runServices();
        assertEquals(1, rows(all));
        assertEquals(0, all.getFooterViewsCount());
        assertEquals("Olivia Tremblay", text(all.getChildAt(0), android.R.id.text1));
        // The single match also appears in the eSigned tab but not in the Funded tab, so search
        // results are split across the status tabs like the unfiltered list.
        assertEquals(1, rows(list(1)));
        assertEquals(0, rows(list(4)));

        // This term matches all 24 contracts, so it pages like the unfiltered list: 20 rows first,
        // then 4 more after scrolling to the last row.
        search("K80");
        assertNull(all.getAdapter());
        page.getView().findViewById(R.id.load_more).performClick();
        AppHost.runServices();
        assertEquals(20, rows(all));
        all.setSelection(19);
        AppHost.runServices();
        assertEquals(24, rows(all));

        // Cancelling the search puts the All list back to its empty-message placeholder.
        drawer.getView().findViewById(R.id.cancel).performClick();
        AppHost.runServices();
        assertEquals(main.getString(R.string.empty_message), all.getAdapter().getItem(0));
    }

    @Test
    public void lenderFilterHidesTheTabsUntilCleared() throws Exception {
        refresh(0);
        // The option button opens a lender dialog; picking its first entry and confirming filters
        // the list by that lender.
        drawer.getView().findViewById(R.id.option).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lakeside Bank", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tab strip fades out in an animation, so the looper must run before its alpha is
        // read.
        animate();

        View tabs = drawer.getView().findViewById(R.id.tabs);
        assertEquals(0f, tabs.getAlpha(), 0f);
        ListView all = list(0);
        assertEquals(10, rows(all));
        // The loop stops before the last child, which is left out of the lender check.
        for (int i = 0; i < all.getChildCount() - 1; i++) {
            assertTrue(text(all.getChildAt(i), android.R.id.text2).endsWith("Lakeside Bank"));
        }
        // Position rows(all), one past the 10 contract rows, is the footer, and it holds the
        // clear-filter control.
        View clear = all.getAdapter().getView(rows(all), null, all).findViewById(R.id.clear_filter);
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clearing the filter brings the tabs back to full alpha and the list back to its
        // unfiltered first page of 20.
        clear.performClick();
        animate();
        assertEquals(1f, tabs.getAlpha(), 0f);
        assertEquals(20, rows(all));
    }

    @Test
    public void detailShowsTheSectionsWithStatusIconAndLenderLogo() throws Exception {
        refresh(0);
        ListView all = list(0);
        // Clicking the third row opens that contract's detail in the content frame once the
        // background work has run.
        all.performItemClick(all.getChildAt(2), 2, all.getItemIdAtPosition(2));
        AppHost.runServices();

        ContractDetailFragment detail = (ContractDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View view = detail.getView();
        assertEquals("K8003", detail.getAppId());
        assertEquals("Ava Singh", text(view, android.R.id.title));
        // On a phone the detail is one column whose children alternate section header and section
        // body.
        assertEquals(Arrays.asList("Customer", "Vehicle", "Financing"), headers((ViewGroup) view.findViewById(R.id.contract_detail)));
        TextView status = value(view, "Status");
        assertEquals("ePartiallySigned", status.getText().toString());
        // A partially signed status shows the eVerified icon, which the drawable's source resource
        // id proves.
        assertEquals(R.drawable.ic_everified, shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("$25,000", value(view, "Amount").getText().toString());
        ImageView logo = (ImageView) view.findViewById(android.R.id.icon);
        // This contract's logo is the no_logo drawable, and without the tablet qualifier the
        // options menu has no document action.
        assertEquals(R.drawable.no_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(main).getOptionsMenu().findItem(R.id.document));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletDetailHasTwoColumnsAndOpensTheSigningRoom() throws Exception {
        refresh(0);
        ListView all = list(0);
        all.performItemClick(all.getChildAt(0), 0, all.getItemIdAtPosition(0));
        AppHost.runServices();
        View view = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The tablet layout has no single contract_detail column; its sections are split between a
        // left and a right column.
        assertNull(view.findViewById(R.id.contract_detail));
        assertEquals(Arrays.asList("Customer", "Vehicle"), headers((ViewGroup) view.findViewById(R.id.contract_detail_left)));
        assertEquals(Arrays.asList("Financing", "Comments"), headers((ViewGroup) view.findViewById(R.id.contract_detail_right)));
        assertEquals(R.drawable.ic_esigned, shadowOf(value(view, "Status").getCompoundDrawables()[0]).getCreatedFromResId());
        Bitmap logo = picture((ImageView) view.findViewById(android.R.id.icon));
        // The logo is fetched from the stub server; its corner pixel is fully transparent and a
        // pixel inside it is opaque, which shows a real image arrived.
        assertEquals(0, logo.getPixel(0, 0));
        assertEquals(0xFF1565C0, logo.getPixel(80, 24));

        // The document menu item starts ContractSignActivity, but Robolectric only records the
        // intent, so the test builds the room from it.
        assertTrue(shadowOf(main).clickMenuItem(R.id.document));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContractSignActivity.class.getName(), intent.getComponent().getClassName());
        ContractSignActivity room = Robolectric.buildActivity(ContractSignActivity.class, intent).setup().get();
        AppHost.runServices();
        String url = shadowOf((WebView) room.findViewById(R.id.webview)).getLastLoadedUrl();
        // The room loads the signing page from the stub server with the contract's document master
        // id and initial=Y.
        assertEquals("http://localhost:" + server.port() + "/esign/SigningRoom/doclist.aspx?DocMasterIndexId=DM8001&initial=Y", url);
        assertEquals("CURRENTDEALERCODE=MRM01", CookieManager.getInstance().getCookie(url));
        // Besides the dealer-code cookie for the page, the room sets a session cookie holding the
        // stored SMSession value for a separate domain.
        assertEquals("SMSESSION=" + new DTAuthUtil(room).get("SMSession"), CookieManager.getInstance().getCookie(".vendor.example"));
        assertTrue(SigningRoomTest.page(room).contains("exit('Signed')"));

        // Exiting with Signed replaces the room's content with the confirmation, which shows a
        // signed message, the vehicle description and an image fetched like the logo.
        SigningRoomTest.exit(room, "Signed");
        ConfirmFragment confirm = (ConfirmFragment) SigningRoomTest.content(room);
        assertEquals("The contract has been signed.\nThank you.", text(confirm.getView(), R.id.message));
        assertEquals("2023 Ford F-150 XLT\n", text(confirm.getView(), R.id.description));
        assertEquals(0xFF37474F, picture((ImageView) confirm.getView().findViewById(R.id.image)).getPixel(160, 100));
        // Teardown only ends the main activity, so the room built here is ended by the test
        // itself.
        SigningRoomTest.close(room);
    }

    private ContractPagerAdapter adapter() {
        return (ContractPagerAdapter) ((ViewPager) drawer.getView().findViewById(R.id.pager)).getAdapter();
    }

    /** The list of a status tab: 0 All, 1 eSigned, 2 eVerified, 3 In Transit, 4 Funded. */
    private ListView list(int tab) {
        // The tab's page fragment must already have a view; its list is the child with id
        // android.R.id.list.
        return (ListView) adapter().getItem(tab).getView().findViewById(android.R.id.list);
    }

    private static int rows(ListView list) {
        // Counts contract rows only: footers are subtracted, and a list with no adapter, as right
        // after a search, counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Pulls the tab's list down. */
    private void refresh(int tab) throws Exception {
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly, as a pull gesture would; the field name must match the support library
        // in use.
        SwipeRefreshLayout widget = (SwipeRefreshLayout) adapter().getItem(tab).getView().findViewById(android.R.id.widget_frame);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(widget)).onRefresh();
        AppHost.runServices();
    }

    private void search(String term) throws Exception {
        ((TextView) drawer.getView().findViewById(R.id.text)).setText(term);
        drawer.getView().findViewById(R.id.submit).performClick();
        AppHost.runServices();
    }

    private List<String> tabs() {
        // The tab strip's children are TextViews, and their texts, second line included, are the
        // titles the tests compare.
        ViewGroup strip = (ViewGroup) drawer.getView().findViewById(android.R.id.widget_frame);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Lets the drawer's tab and pager animations run to their end. */
    private static void animate() throws Exception {
        // Four rounds of 400 ms, each followed by runServices, give 1.6 s of looper time for the
        // animations and any work they start.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            AppHost.runServices();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> headers(ViewGroup column) {
        List<String> headers = new ArrayList<>();
        // Children alternate header and body starting with a header at index 0, so every second
        // child is a section title.
        for (int i = 0; i < column.getChildCount(); i += 2) headers.add(((TextView) column.getChildAt(i)).getText().toString());
        return headers;
    }

    /** The value shown beside a caption of the detail. */
    private static TextView value(View detail, String caption) {
        // Finds every view whose text contains the caption, skips UnderlineTextView matches, and
        // returns the sibling right after the caption in the same parent; if none qualifies, the
        // test fails naming the caption.
        ArrayList<View> found = new ArrayList<>();
        detail.findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        for (View key : found) {
            ViewGroup grid = (ViewGroup) key.getParent();
            int index = grid.indexOfChild(key);
            if (!(key instanceof com.pelnevex.ui.widget.UnderlineTextView) && index + 1 < grid.getChildCount()) {
                return (TextView) grid.getChildAt(index + 1);
            }
        }
        throw new AssertionError("no " + caption);
    }

    /** The bitmap Picasso puts in the view once it has fetched it from the server. */
    private static Bitmap picture(ImageView view) throws Exception {
        // Waits up to 20 rounds of 100 ms for the image to arrive, then fails if the view is still
        // empty; the drawable must be a BitmapDrawable.
        for (int i = 0; i < 20 && view.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AppHost.runServices();
        }
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
