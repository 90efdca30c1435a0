/*
 * Walks a quote from inventory through its phone payment screens, against a stub server started
 * fresh for each test. The quote helper signs in as the dealer, picks one vehicle by stock number
 * and completes the form for Lea Martin, leaving main showing the quote. Each test then drives
 * main and the activities it starts, building them with open. Assertions read views, the
 * QuoteSession, popup messages and, for leads, the local database through DTPersistence. Waiting
 * and reading reuse settle, text and toast from QuickQuoteTest.
 */
package com.pelnevex.quote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import java.util.Collections;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.detail.phone.DetailListActivity;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.QuoteSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

import static com.pelnevex.quote.QuickQuoteTest.settle;
import static com.pelnevex.quote.QuickQuoteTest.text;
import static com.pelnevex.quote.QuickQuoteTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuoteDetailTest {

    private StubServer server;
    /**
     * Set by quote and used by every later step of the test.
     */
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paymentsOfTheQuoteAreListedAndOneIsSentAsALead() throws Exception {
        quote("F24111");
        assertEquals("Martin, Lea", text(main, R.id.name));
        assertEquals("$31,990", text(main, R.id.selling_price));
        // The main button starts the phone payment list as DetailListActivity.
        main.findViewById(R.id.button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailListActivity.class.getName(), next.getComponent().getClassName());

        Activity payments = open(next);
        ListView list = (ListView) payments.findViewById(android.R.id.list);
        // The list fills from a service, so it stays empty until settle has run it.
        settle(() -> list.getAdapter().getCount() > 0);
        // four retail terms, four lease terms at the two mileages of the dealer's lease filters, two headers
        assertEquals(14, list.getAdapter().getCount());
        list.setSelection(0);
        // Selecting row 0 and waiting for more than four children makes sure the header and the
        // first payments are laid out before getChildAt reads them.
        settle(() -> list.getChildCount() > 4);
        assertEquals(payments.getString(R.string.retail), ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        // lowest first: 72 months at 5.9 % (excellent tier) on 31,990 plus 6.5 % tax less the standard 1,000 customer cash
        assertEquals("$546", ((TextView) list.getChildAt(1).findViewById(R.id.price)).getText().toString().replaceAll("[^$0-9,]", ""));

        payments.findViewById(R.id.filter_type).performClick();
        settle(() -> payments.findViewById(R.id.filter_fragment).findViewById(android.R.id.list) != null);
        ListView types = (ListView) payments.findViewById(R.id.filter_fragment).findViewById(android.R.id.list);
        // All, all leases, 12K and 20K leases, finance (retail): the dealer's finance type filters
        assertEquals(5, types.getCount());
        // Position 4 is Finance. Only the retail header and its four terms remain, giving 5 items.
        types.performItemClick(null, 4, 4);
        settle(() -> list.getAdapter().getCount() == 5);
        assertEquals("Finance", text(payments, R.id.filter_type_value));

        // Row 1 is the first retail payment below the header. Its summary is expected to show 72
        // months.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Activity summary = open(shadowOf(payments).getNextStartedActivity());
        settle(() -> text(summary, R.id.term_caption).length() > 0);
        assertEquals(summary.getString(R.string.retail), text(summary, R.id.type_caption));
        assertEquals("72 mos", text(summary, R.id.term_caption));
        assertEquals(summary.getString(R.string.save_lead), text(summary, R.id.button));

        // Saving is expected to turn the button into update, show the saved message and store lead
        // id 3005 in the chrome_vehicle_cache row.
        summary.findViewById(R.id.button).performClick();
        settle(() -> summary.getString(R.string.update_lead).equals(text(summary, R.id.button)));
        assertEquals(summary.getString(R.string.lead_has_been_saved), toast(summary));
        Cursor saved = DTPersistence.open().rawQuery("SELECT lead_id FROM chrome_vehicle_cache", null);
        assertTrue(saved.moveToFirst());
        assertEquals("3005", saved.getString(0));
        // A second click on the same button is expected to update the lead, confirmed by the
        // updated message.
        summary.findViewById(R.id.button).performClick();
        settle(() -> summary.getString(R.string.lead_has_been_updated).equals(toast(summary)));
    }

    @Test
    public void aQuoteIsSavedEditedAndReopenedFromTheSavedQuotes() throws Exception {
        // T24311 arrives with a locked selling price. The auth control unlocks it so 24990 can be
        // typed.
        quote("T24311");
        View auth = main.findViewById(R.id.auth);
        TextView price = (TextView) main.findViewById(R.id.selling_price);
        assertFalse(price.isEnabled());
        auth.performClick();
        assertTrue(price.isEnabled());
        price.setText("24990");
        // Saving is expected to add the quote to main's local list, which must then hold exactly
        // one entry.
        main.findViewById(R.id.save_quote).performClick();
        settle(() -> main.getString(R.string.quick_quote_saved_successfully).equals(toast(main)));
        ListView saved = (ListView) main.findViewById(R.id.local);
        settle(() -> saved.getAdapter().getCount() == 1);

        // Edit reopens the quote form with its button labelled done. The changed last name flows
        // back to main's name view and to the session.
        assertTrue(shadowOf(main).clickMenuItem(R.id.edit_quote));
        Activity edit = open(shadowOf(main).getNextStartedActivity());
        assertEquals(edit.getString(R.string.done), text(edit, R.id.done));
        ((TextView) edit.findViewById(R.id.last_name)).setText("Moreau");
        edit.findViewById(R.id.done).performClick();
        settle(() -> "Moreau, Lea".equals(text(main, R.id.name)));
        assertEquals("Moreau", QuoteSession.obtain(main).get("last_name"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.create_quote));
        // Creating a quote while one is open first shows a dialog. Its positive button leads to
        // the TabPager launch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TabPager.class, shadowOf(main).getNextStartedActivity().getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
        // the new quote is for the same customer: the session keeps the names and zip, nothing else
        QuoteSession session = QuoteSession.obtain(main);
        assertEquals("Moreau Lea 90210", session.get("last_name") + " " + session.get("first_name") + " " + session.get("zipcode"));
        assertEquals("", session.get("vehicle_style_id"));

        ((TextView) main.findViewById(R.id.text)).setText("Zed");
        // A search for Zed is expected to hide the saved list. The lowercase martin then shows it
        // again with the quote saved earlier.
        main.findViewById(R.id.submit).performClick();
        settle(() -> saved.getVisibility() == View.GONE);
        ((TextView) main.findViewById(R.id.text)).setText("martin");
        main.findViewById(R.id.submit).performClick();
        settle(() -> saved.getVisibility() == View.VISIBLE);
        // The reopened quote is expected with the name and price it had when saved, Martin and
        // $24,990, not the later Moreau edit.
        saved.performItemClick(saved.getChildAt(0), 0, saved.getItemIdAtPosition(0));
        settle(() -> main.findViewById(R.id.button) != null && main.findViewById(R.id.button).isEnabled());
        assertEquals("Martin, Lea", text(main, R.id.name));
        assertEquals("$24,990", text(main, R.id.selling_price));

        // The drawer item is expected to start the same TabPager launch, with no dialog button
        // clicked here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.drawer_create_quote));
        assertEquals(TabPager.class, shadowOf(main).getNextStartedActivity().getSerializableExtra(LaunchUtil.LAUNCH_FRAGMENT));
    }

    @Test
    public void aChosenIncentiveLowersThePaymentsAndIsListedWithThem() throws Exception {
        quote("F24111");
        main.findViewById(R.id.incentives_row).performClick();
        Activity incentives = open(shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) incentives.findViewById(android.R.id.list);
        // Waits for the adapter and a single row, the one incentive expected for this vehicle.
        settle(() -> list.getAdapter() != null && list.getChildCount() == 1);
        View conquest = list.getChildAt(0);
        assertEquals("Conquest", ((TextView) conquest.findViewById(R.id.textview)).getText().toString());
        // The image opens an added fragment. Clicking the row itself is what puts incentive 7102
        // into the session.
        conquest.findViewById(R.id.imageview).performClick();
        settle(() -> ((FragmentActivity) incentives).getSupportFragmentManager().getFragments().size() > 1);
        conquest.performClick();
        assertEquals(Collections.singleton("7102"), QuoteSession.obtain(main).getIncentives());

        incentives.finish();
        // back on the main screen, which resumes
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        settle(() -> text(main, R.id.incentives).length() > 0);
        main.findViewById(R.id.button).performClick();
        // The payment list starts only once the click is handled, so settle waits for the started
        // activity before it is read.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity payments = open(shadowOf(main).getNextStartedActivity());
        ListView rows = (ListView) payments.findViewById(android.R.id.list);
        settle(() -> rows.getChildCount() > 1);
        // 72 months at 5.9 % on 31,990 plus tax less the standard 1,000 and the chosen 750
        assertEquals("$534", ((TextView) rows.getChildAt(1).findViewById(R.id.price)).getText().toString().replaceAll("[^$0-9,]", ""));
        // The payment's rebate control opens a dialog list. Its 2 entries match the two amounts
        // taken off that payment.
        rows.getChildAt(1).findViewById(R.id.rebate).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    /** Signs in, finds the stock number in the inventory and quotes it for Lea Martin. */
    private void quote(String stock) throws Exception {
        main = AppHost.openMain("dealer", "dealer123");
        assertTrue(shadowOf(main).clickMenuItem(R.id.create_quote));
        Activity quote = open(shadowOf(main).getNextStartedActivity());
        ((TextView) quote.findViewById(R.id.search_inventory_text)).setText(stock);
        quote.findViewById(R.id.search_inventory).performClick();
        // The stock number must match exactly one inventory row, which is then picked as row 0.
        settle(() -> QuickQuoteTest.rows(quote) == 1);
        ListView list = (ListView) quote.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle(() -> quote.findViewById(R.id.done) != null);
        ((TextView) quote.findViewById(R.id.first_name)).setText("Lea");
        ((TextView) quote.findViewById(R.id.last_name)).setText("Martin");
        ((TextView) quote.findViewById(R.id.zipcode)).setText("90210");
        // Phone and email are left empty. Done is expected to accept the quote, and main's button
        // becomes enabled once main has loaded it.
        quote.findViewById(R.id.done).performClick();
        settle(() -> main.findViewById(R.id.button) != null && main.findViewById(R.id.button).isEnabled());
    }

    private static Activity open(Intent intent) throws Exception {
        // Builds and fully sets up the activity class named in the intent, passing the intent so
        // its extras are read.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
