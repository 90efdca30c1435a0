/*
 * Drives the quick quote flow end to end in Robolectric against a stub server. Each test opens a
 * quote through openQuote, works the screens by clicking views, then calls settle so loopers and
 * services catch up before it asserts. The settle, rows, text and toast helpers are
 * package-visible so the other quote tests reuse them. A StubServer is started before and stopped
 * after each test. The main activity is kept in a field so one test can open several quotes from
 * the same signed-in screen. Assertions read both the views and the QuoteSession the screens
 * write.
 */
package com.pelnevex.quote;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.quote.VINScannerActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.QuoteSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickQuoteTest {

    /**
     * A 17-character VIN used on two paths: typed into the search field, and encoded as a barcode
     * in the scanner frame. Each path is expected to find exactly one vehicle.
     */
    private static final String ESCAPE_VIN = "1FMCU0F64RK183635";

    private StubServer server;
    /**
     * Set by the first openQuote call of a test and reused by later calls. JUnit creates a fresh
     * instance for each test, so it starts null in every test.
     */
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        // Started before each test. stopServer stops it afterwards, since @After runs whether the
        // test passes or fails.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paymentSearchPagesThroughTheInventoryAndPicksAVehicle() throws Exception {
        Activity quote = openQuote();
        ((TextView) quote.findViewById(R.id.search_payment_text)).setText("400");
        quote.findViewById(R.id.search_payment).performClick();
        // The first page of a payment search for 400 is expected to hold 20 vehicles. rows leaves
        // out the progress footer, which stays visible while more pages may follow.
        settle(() -> rows(quote) == 20);
        ListView list = (ListView) quote.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.findViewById(android.R.id.progress).getVisibility());

        // the user scrolls to the end of the list
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // Calls the list's own scroll listener directly. First visible 18 plus 3 visible equals
        // the 21 items (20 rows and the footer), which is the end-of-list case. The next page then
        // brings 2 more rows, and the footer's progress view is expected to go away.
        scroll.onScroll(list, 18, 3, 21);
        settle(() -> rows(quote) == 22);
        assertEquals(View.GONE, list.findViewById(android.R.id.progress).getVisibility());

        View first = list.getChildAt(0);
        // Picking row 0 opens the quote form. The asserted values belong to that vehicle, and its
        // style id is expected in the session too.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        settle(() -> quote.findViewById(R.id.done) != null);
        assertEquals("2023 Toyota Corolla LE", text(quote, R.id.description));
        assertEquals("$21,890", text(quote, R.id.selling_price));
        assertEquals("21450", text(quote, R.id.odometer));
        assertEquals("400301", QuoteSession.obtain(quote).get("vehicle_style_id"));
    }

    @Test
    public void filtersNarrowTheListThenSearchTheServerAndReset() throws Exception {
        Activity quote = openQuote();
        ((TextView) quote.findViewById(R.id.search_payment_text)).setText("400");
        quote.findViewById(R.id.search_payment).performClick();
        settle(() -> rows(quote) == 20);

        // Opens the condition filter and waits until its own list is on screen inside
        // filter_fragment.
        quote.findViewById(R.id.filter_condition).performClick();
        settle(() -> quote.findViewById(R.id.filter_fragment).findViewById(android.R.id.list) != null);
        ListView conditions = (ListView) quote.findViewById(R.id.filter_fragment).findViewById(android.R.id.list);
        // Position 2 of the condition list is expected to be Used. Choosing it narrows the 20
        // loaded rows to 5 without a new page.
        conditions.performItemClick(null, 2, 2);
        settle(() -> rows(quote) == 5);
        assertEquals("Used", text(quote, R.id.filter_condition_value));
        // Once the list is filtered, load_more is expected to be visible. Clicking it returns 6
        // rows, and every one has condition Used.
        View searchServer = quote.findViewById(R.id.load_more);
        assertEquals(View.VISIBLE, searchServer.getVisibility());

        searchServer.performClick();
        settle(() -> rows(quote) == 6);
        ListView list = (ListView) quote.findViewById(android.R.id.list);
        for (int i = 0; i < 6; i++) {
            Cursor vehicle = (Cursor) list.getItemAtPosition(i);
            assertEquals("Used", vehicle.getString(vehicle.getColumnIndex("condition")));
        }

        // Reset is expected to clear the filter, restore the 20-row first page and show the All
        // label again.
        shadowOf(quote).clickMenuItem(R.id.reset);
        settle(() -> rows(quote) == 20);
        assertEquals("All", text(quote, R.id.filter_condition_value));
    }

    @Test
    public void buildPathDescribesTheVehicleAndDoneChecksTheCustomer() throws Exception {
        // Every pager page that lacks the payment search field is switched to the new-vehicle
        // description path. settle(() -> true) then just lets two idle passes run.
        Activity quote = openQuote();
        ViewGroup pager = (ViewGroup) quote.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.search_payment_text) == null) {
                pager.getChildAt(i).findViewById(R.id.description_new).performClick();
            }
        }
        settle(() -> true);
        // Each step (year, make, model, style) waits until the next choice list has rendered
        // before clicking in it.
        clickText(quote, quote.getString(R.string.describe_vehicle));
        settle(() -> AppHost.find(quote, "2024") != null);
        clickText(quote, "2024");
        settle(() -> AppHost.find(quote, "Honda") != null);
        // The first rendered make row is expected to be Ford. Waiting for Honda first makes sure
        // the make list is on screen before it is read.
        assertEquals("Ford", rowTexts(quote)[0]);
        clickText(quote, "Ford");
        settle(() -> AppHost.find(quote, "Escape") != null);
        clickText(quote, "Escape");
        settle(() -> AppHost.find(quote, "SE FWD") != null);
        clickText(quote, "SE FWD");
        settle(() -> quote.findViewById(R.id.done) != null);
        assertEquals("2024 Ford Escape SE FWD, SUV, 1.5L I3", text(quote, R.id.description));
        assertEquals("$32,600", text(quote, R.id.selling_price));
        // For a vehicle built from a description, the price comes from the chosen style and the
        // field is expected to be locked.
        assertFalse(quote.findViewById(R.id.selling_price).isEnabled());

        View done = quote.findViewById(R.id.done);
        // Done checks one field at a time in a fixed order: odometer, name, zip, phone, email.
        // Each click shows the warning for the first failing check, so the test fixes one field
        // and clicks again.
        done.performClick();
        assertEquals(quote.getString(R.string.quote_odometer_missing_warning), toast(quote));
        ((TextView) quote.findViewById(R.id.odometer)).setText("25");
        done.performClick();
        assertEquals(quote.getString(R.string.quote_name_missing_warning), toast(quote));
        ((TextView) quote.findViewById(R.id.first_name)).setText("Lea");
        ((TextView) quote.findViewById(R.id.last_name)).setText("Martin");
        ((TextView) quote.findViewById(R.id.zipcode)).setText("123");
        done.performClick();
        // A 3-digit zip, a 5-digit phone and an email without a domain each get the review message
        // naming that field. QuoteDetailTest's quote helper completes with phone and email both
        // left empty.
        assertEquals(quote.getString(R.string.review_entered_information, quote.getString(R.string.zip_code)), toast(quote));
        ((TextView) quote.findViewById(R.id.zipcode)).setText("90210");
        ((TextView) quote.findViewById(R.id.phone)).setText("41655");
        done.performClick();
        assertEquals(quote.getString(R.string.review_entered_information, quote.getString(R.string.phone_number)), toast(quote));
        ((TextView) quote.findViewById(R.id.phone)).setText("4165550123");
        ((TextView) quote.findViewById(R.id.email)).setText("lea@");
        done.performClick();
        assertEquals(quote.getString(R.string.review_entered_information, quote.getString(R.string.email_address)), toast(quote));
        ((TextView) quote.findViewById(R.id.email)).setText("lea@example.com");
        done.performClick();

        // A passing done finishes the form and stores the customer, price and condition in the
        // session. It also starts a service intent with request 27 and the style id as
        // bundle_param.
        assertTrue(quote.isFinishing());
        QuoteSession session = QuoteSession.obtain(quote);
        assertEquals("410102", session.get("vehicle_style_id"));
        assertEquals("32600", session.getSellingPrice());
        assertEquals("Martin", session.get("last_name"));
        assertEquals("New", session.get("condition"));
        Intent incentives = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(27, incentives.getIntExtra("request", 0));
        assertEquals("410102", incentives.getStringExtra("bundle_param"));
        // Main only shows the new quote after the looper runs. Its name reads last name first.
        ShadowLooper.idleMainLooper();
        assertEquals("Martin, Lea", text(main, R.id.name));
        assertEquals("2024 Ford Escape SE FWD, SUV, 1.5L I3", text(main, R.id.description));
    }

    @Test
    public void vinTypedOrScannedFindsTheVehicle() throws Exception {
        Activity quote = openQuote();
        // After Used is chosen, the VIN input and its search icon are looked up by their framework
        // ids.
        clickText(quote, "Used");
        TextView vin = (TextView) quote.findViewById(android.R.id.input);
        View search = quote.findViewById(android.R.id.icon);
        // Differs from ESCAPE_VIN only in its last character. The icon is expected to stay
        // unclickable, and the keyboard search action to start no service.
        vin.setText("1FMCU0F64RK18363I");
        assertFalse(search.isClickable());
        vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        vin.setText(ESCAPE_VIN);
        assertTrue(search.isClickable());
        search.performClick();
        settle(() -> rows(quote) == 1);
        assertEquals(ESCAPE_VIN, text(quote, R.id.vin));

        // A second quote from the same main screen covers the scanner path. button3 starts the
        // scanner for a result, and that intent is used to build VINScannerActivity.
        Activity again = openQuote();
        clickText(again, "New");
        again.findViewById(android.R.id.button3).performClick();
        Intent scan = shadowOf(again).getNextStartedActivityForResult().intent;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered before the scanner activity is built, so a back-facing camera exists when it
        // sets up.
        ShadowCamera.addCameraInfo(0, info);
        VINScannerActivity scanner = Robolectric.buildActivity(VINScannerActivity.class, scan).setup().get();
        ShadowLooper.idleMainLooper();
        // The camera sits in the scanner object's mCamera and is reached by reflection. Its
        // preview size sets the sizes of both frames fed below.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "mScanner"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An all-black frame of the right NV21 size, 1.5 bytes per pixel (640×480 gives 460,800),
        // holds no barcode, so the scanner must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(ESCAPE_VIN, size.width, size.height));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are handed back to the quote screen by hand. The
        // screen then looks up the scanned VIN and is expected to show one vehicle.
        shadowOf(again).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle(() -> rows(again) == 1);
        assertEquals(ESCAPE_VIN, text(again, R.id.vin));
    }

    @Test
    public void onlyUsersWhoMayQuoteAreOfferedAQuote() throws Exception {
        MainActivity clerk = AppHost.openMain("clerk", "clerk123");
        // A clerk's options menu is expected to have no create quote item at all.
        assertEquals(null, shadowOf(clerk).getOptionsMenu().findItem(R.id.create_quote));
    }

    @Test
    public void paymentFieldTakesOneToSevenDigitsWithoutLeadingZero() throws Exception {
        Activity quote = openQuote();
        TextView payment = (TextView) quote.findViewById(R.id.search_payment_text);
        // A value with a leading zero and an 8-digit value are each expected to leave the field
        // empty. The 7-digit value is kept as typed.
        payment.setText("0450");
        assertEquals("", payment.getText().toString());
        payment.setText("12345678");
        assertEquals("", payment.getText().toString());
        payment.setText("1234567");
        assertEquals("1234567", payment.getText().toString());
    }

    /** A preview frame (NV21, white) with the VIN as a Code 39 barcode across the middle rows. */
    private static byte[] frame(String vin, int width, int height) throws Exception {
        // NV21 is a full-size luminance plane followed by interleaved chroma at half width and
        // half height, hence width*height*3/2 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, 0, width * height, (byte) 255);
        // Chroma 128 is neutral, so only luminance carries the bars.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // One row of bars, requested at three quarters of the frame width. ZXing's one-dimensional
        // writers return at least the code's own minimum width.
        BitMatrix bars = new Code39Writer().encode(vin, BarcodeFormat.CODE_39, width * 3 / 4, 1);
        // Centres the bars: a 640-wide frame with a 480-wide matrix gives left 80.
        int left = (width - bars.getWidth()) / 2;
        // The same bar row is copied into the middle half of the rows, for example rows 120 to 359
        // when the height is 480. Luminance is set to 0 wherever a bar is set.
        for (int y = height / 4; y < height * 3 / 4; y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, 0)) nv21[y * width + left + x] = 0;
            }
        }
        return nv21;
    }

    /** Signs in as the dealer (once) and opens the quick quote from the recent customers' Create menu. */
    private Activity openQuote() throws Exception {
        // Signs in only on the first call, so a second quote in the same test starts from the same
        // main screen.
        if (main == null) {
            main = AppHost.openMain("dealer", "dealer123");
        }
        // clickMenuItem returns false when the item is missing, and this assert turns that into a
        // failure.
        assertTrue(shadowOf(main).clickMenuItem(R.id.create_quote));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The activity class is read from the started intent, so this works for whichever quote
        // screen the menu launches. The intent is passed along so the screen sees its extras.
        Activity quote = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return quote;
    }

    static int rows(Activity activity) {
        View list = activity.findViewById(android.R.id.list);
        // Counts data rows only. Footers such as the paging progress view are subtracted, so 21
        // adapter items with one footer gives 20. -1 means no ListView is on screen, which none of
        // the wait conditions accept.
        return list instanceof ListView ? ((ListView) list).getAdapter().getCount() - ((ListView) list).getFooterViewsCount() : -1;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast(Activity activity) {
        // Runs the looper first so a message posted by the last click is showing. The text is read
        // from R.id.message in the latest popup window, not from a Toast.
        ShadowLooper.idleMainLooper();
        View bar = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) bar.findViewById(R.id.message)).getText().toString();
    }

    private static String[] rowTexts(Activity activity) {
        ViewGroup list = (ViewGroup) activity.findViewById(android.R.id.list);
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Only direct children that are TextViews are read, so only rows currently laid out count.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts.toArray(new String[0]);
    }

    private static void clickText(Activity activity, String text) throws Exception {
        // After the click, settle(() -> true) runs two idle passes so the next step of the screen
        // can appear.
        AppHost.find(activity, text).performClick();
        settle(() -> true);
    }

    /** Runs services, loaders and delayed posts until done holds (or 10 s pass). */
    static void settle(Callable<Boolean> done) throws Exception {
        // Each pass advances the main looper clock by 300 ms, runs queued services, then checks
        // done. The first pass never checks, so even a condition that is already true gets two
        // rounds of work. 200 passes of 50 ms real sleep give the 10 s, and the final assert
        // reports a timeout as an ordinary failure.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            AppHost.runServices();
            if (i > 0 && done.call()) return;
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }
}
