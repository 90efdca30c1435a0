/*
 * Runs the tablet quote detail in the sw600dp configuration against a stub server started fresh
 * for each test. The single test creates an inventory quote through the popup flow and hands the
 * inventory search result back by hand. It then checks the payments grid: the price cards, the
 * rebate and incentive popups, the summary opened from a price, and the comparison of two checked
 * cards. It reuses settle and text from QuickQuoteTest and builds each started activity with its
 * own open helper.
 */
package com.pelnevex.quote;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.detail.tablet.DialogIncentives;
import com.pelnevex.ui.quote.detail.tablet.DialogRebate;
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

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static com.pelnevex.quote.QuickQuoteTest.settle;
import static com.pelnevex.quote.QuickQuoteTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet quote detail; its own graphics mode gives it a sandbox loaded for a tablet (see QuickQuoteTabletTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteDetailTabletTest {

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
    public void paymentsGridOpensSummariesComparesAndShowsRebates() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");
        assertTrue(shadowOf(main).clickMenuItem(R.id.create_quote));
        Activity popup = open(shadowOf(main).getNextStartedActivity());
        ((TextView) popup.findViewById(R.id.search_inventory_text)).setText("F24111");
        popup.findViewById(R.id.search_inventory).performClick();
        // Advances the looper one second so the inventory search can start its results screen for
        // a result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult search = shadowOf(popup).getNextStartedActivityForResult();
        Activity results = open(search.intent);
        // Runs the services once so the results grid has its items before row 0 is clicked.
        AppHost.runServices();
        GridView grid = (GridView) results.findViewById(R.id.grid);
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        // The results screen's code and intent are passed to the popup by hand. That loads the
        // chosen vehicle into the form that settle waits for.
        shadowOf(popup).receiveResult(search.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        settle(() -> popup.findViewById(R.id.done) != null);
        ((TextView) popup.findViewById(R.id.first_name)).setText("Lea");
        ((TextView) popup.findViewById(R.id.last_name)).setText("Martin");
        ((TextView) popup.findViewById(R.id.zipcode)).setText("90210");
        // Phone and email are left empty. Done is expected to accept the quote and make main's
        // scroll view visible with the recalculate button.
        popup.findViewById(R.id.done).performClick();
        settle(() -> main.findViewById(R.id.scroll) != null && main.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.recalculate), text(main, R.id.button));

        ArrayList<View> prices = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the dollar
        // sign, which here picks out the price views.
        main.findViewById(R.id.grid).findViewsWithText(prices, "$", View.FIND_VIEWS_WITH_TEXT);
        // four retail terms and four lease terms at each of the dealer's two lease mileages
        assertEquals(12, prices.size());

        // The price view's parent is its card, which holds the rebate button and the payment
        // checkbox used below.
        View card = (View) prices.get(0).getParent();
        card.findViewById(R.id.rebate).performClick();
        Intent rebate = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), rebate.getComponent().getClassName());
        // Rebates open in PopupActivity. The popup_bundle_launch_fragment extra names the dialog
        // fragment class it should show.
        assertEquals(DialogRebate.class, rebate.getSerializableExtra("popup_bundle_launch_fragment"));

        main.findViewById(R.id.incentives_row).performClick();
        Intent incentives = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogIncentives.class, incentives.getSerializableExtra("popup_bundle_launch_fragment"));
        Activity dialog = open(incentives);
        assertEquals("Conquest", text(dialog, R.id.textview));

        // Clicking a price is expected to open that payment's summary, with Retail as its type
        // caption.
        prices.get(0).performClick();
        settle(() -> main.findViewById(R.id.type_caption) != null);
        assertEquals(main.getString(R.string.retail), text(main, R.id.type_caption));

        ((CheckBox) card.findViewById(R.id.payment_checkbox)).setChecked(true);
        ((CheckBox) ((View) prices.get(5).getParent()).findViewById(R.id.payment_checkbox)).setChecked(true);
        // With the cards at prices 0 and 5 checked, compare is expected to be enabled. It then
        // shows exactly two cards carrying a comparison checkbox.
        View compare = main.findViewById(R.id.compare);
        assertTrue(compare.isEnabled());
        compare.performClick();
        settle(() -> main.findViewById(R.id.comparison_checkbox) != null);
        ViewGroup comparison = (ViewGroup) main.findViewById(R.id.grid);
        int compared = 0;
        for (int i = 0; i < comparison.getChildCount(); i++) {
            if (comparison.getChildAt(i).findViewById(R.id.comparison_checkbox) != null) compared++;
        }
        assertEquals(2, compared);
    }

    private static Activity open(Intent intent) throws Exception {
        // Builds and fully sets up the activity class named in the intent, passing the intent so
        // its extras are read.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
