/*
 * Exercises the e-contract signing room on a tablet configuration against the stub server, with
 * PrintManager shadowed so print only keeps the adapter it receives. Each test signs in and opens
 * the room with fixed extras. It reads the page the WebView loaded by fetching it again with the
 * WebView's cookies, then imitates the page's script by handing the bridge object's
 * invokeNativeCall a JSON message. Every room opened is recorded so teardown can end each one
 * after stopping the server. The static helpers are shared with ContractsTest.
 */
package com.pelnevex.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.contract.econtract.ConfirmFragment;
import com.pelnevex.ui.contract.econtract.ContractSignActivity;
import com.pelnevex.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-contract signing room (tablet only), opened as the contract detail's document action
 * opens it, driven through the JavaScript bridge as the server's page drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp", shadows = SigningRoomTest.PrintService.class)
public class SigningRoomTest {

    private StubServer server;
    /**
     * Every room openRoom builds, kept so teardown can end them all, including rooms a test has
     * already replaced with a new one.
     */
    private final List<FragmentActivity> rooms = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("dealer", "dealer123");
    }

    @After
    public void close() {
        server.stop();
        for (FragmentActivity room : rooms) close(room);
    }

    @Test
    public void exitStatusesCloseTheRoomOrShowTheirMessage() throws Exception {
        FragmentActivity room = openRoom();
        List<String> statuses = new ArrayList<>();
        // The statuses are read from the page's own exit('...') calls, so the list checked matches
        // what the served page can send.
        Matcher exit = Pattern.compile("exit\\('(\\w+)'\\)").matcher(page(room));
        while (exit.find()) statuses.add(exit.group(1));
        assertEquals(Arrays.asList("Signed", "Declined", "Back", "SessionTimeout"), statuses);

        // Paused is not among the page's statuses, and the room neither finishes nor shows a
        // confirmation for it.
        exit(room, "Paused");
        assertFalse(room.isFinishing());
        assertFalse(content(room) instanceof ConfirmFragment);
        // Declined shows its message in the room's content fragment.
        exit(room, "Declined");
        assertEquals("The customer declined to sign.\nPlease contact the dealer.",
                ((TextView) content(room).getView().findViewById(R.id.message)).getText().toString());

        // Back finishes the room, so a fresh room is opened for it and again for the next status.
        room = openRoom();
        exit(room, "Back");
        assertTrue(room.isFinishing());

        room = openRoom();
        // SessionTimeout finishes the room and sends a local profile broadcast with code
        // LOGGEDOFF, caught by this receiver, which is registered before the exit.
        final List<Intent> logoff = new ArrayList<>();
        LocalBroadcastManager.getInstance(room).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logoff.add(intent);
            }
        }, new IntentFilter("com.pelnevex.intent.profile"));
        exit(room, "SessionTimeout");
        assertTrue(room.isFinishing());
        assertEquals("LOGGEDOFF", logoff.get(0).getStringExtra("code"));
    }

    @Test
    public void lockKeepsTheCustomerInTheRoom() throws Exception {
        FragmentActivity room = openRoom();
        // Without a lock, back leaves the room.
        room.onBackPressed();
        assertTrue(room.isFinishing());

        room = openRoom();
        // The page's init calls lock; calling it directly makes back do nothing and sets the
        // low-profile system UI flag.
        assertTrue(page(room).contains("init: function (platform) { call('lock', {}); }"));
        call(room, "lock", "{}");
        room.onBackPressed();
        assertFalse(room.isFinishing());
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, room.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void printHandsTheServersPdfToThePrintService() throws Exception {
        FragmentActivity room = openRoom();
        // The print call's params object is taken from the page's own script and passed on
        // unchanged.
        Matcher print = Pattern.compile("call\\('print', (\\{url: '[^']+'\\})\\)").matcher(page(room));
        assertTrue(print.find());
        call(room, "print", print.group(1));
        // runServices lets the room's work finish before the shadowed print service's adapter is
        // used.
        AppHost.runServices();

        File file = File.createTempFile("contract", ".pdf");
        file.deleteOnExit();
        // Calling onWrite directly writes all pages into the temp file; the callback is an empty
        // subclass, so its results are ignored.
        PrintService.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                });
        // ISO-8859-1 maps every byte to one char, so the PDF's text can be searched as strings;
        // each line appears as a string followed by the ' operator.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("(Contract K8001 \\(DM8001\\)) '"));
        assertTrue(pdf.contains("(Name: Olivia Tremblay) '"));
    }

    @Test
    public void leavingTheConfirmationNeedsTheUsersPassword() throws Exception {
        FragmentActivity room = openRoom();
        // After Signed, back no longer closes the room; leaving needs the user's password.
        exit(room, "Signed");
        room.onBackPressed();
        assertFalse(room.isFinishing());

        // A wrong password shows the unauthorized message in a toast-like popup and keeps the room
        // open.
        typePassword(room, "wrong");
        TextView toast = (TextView) shadowOf(room.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.message);
        assertEquals(room.getString(R.string.quote_unauthorized), toast.getText().toString());
        assertFalse(room.isFinishing());

        typePassword(room, "dealer123");
        // The looper runs for one second before the check, so delayed work that ends the room has
        // time to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(room.isFinishing());
    }

    /** Opens the room with the extras ContractDetailFragment's document action sends for contract K8001. */
    private FragmentActivity openRoom() throws Exception {
        // getClazz picks the class the room is built from; the bundle_index value is the document
        // master id that shows up in the page URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractSignActivity.getClazz())
                .putExtra("bundle_param", "1FTFW1E50PFA10001")
                .putExtra("message", "2023 Ford F-150 XLT\nOlivia Tremblay")
                .putExtra("bundle_index", "DM8001");
        FragmentActivity room = Robolectric.buildActivity(ContractSignActivity.getClazz(), intent).setup().get();
        AppHost.runServices();
        rooms.add(room);
        return room;
    }

    /** The page the room's WebView loads, fetched with the cookies the WebView holds for it. */
    static String page(FragmentActivity room) throws Exception {
        String url = shadowOf((WebView) room.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection does not read CookieManager, so the WebView's cookies are sent by
        // hand, and any response other than 200 fails the test.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, connection.getResponseCode());
        return CommonUtil.read(connection.getInputStream());
    }

    /** Calls the native side as the page's call(func, params) does. */
    static void call(FragmentActivity room, String func, String params) throws Exception {
        // The bridge is the object the room registered under _webviewBridgeNative;
        // invokeNativeCall is found by reflection and given a JSON message with func, params and a
        // null callback.
        Object bridge = shadowOf((WebView) room.findViewById(R.id.webview)).getJavascriptInterface("_webviewBridgeNative");
        Method invoke = bridge.getClass().getMethod("invokeNativeCall", String.class);
        invoke.setAccessible(true);
        invoke.invoke(bridge, "{\"func\":\"" + func + "\",\"params\":" + params + ",\"callback\":null}");
        // The main looper is idled so that work the call posted to it runs before the caller
        // checks the room.
        ShadowLooper.idleMainLooper();
    }

    static void exit(FragmentActivity room, String status) throws Exception {
        call(room, "exitSigningRoom", "{\"status\":\"" + status + "\"}");
    }

    /** Ends a screen the test opened, so that it no longer takes broadcasts or lays out lists. */
    static void close(Activity activity) {
        // Pause, stop and destroy are called in that order, as when the system ends the activity.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    static Fragment content(FragmentActivity room) {
        // Returns the room's current fragment in android.R.id.content, such as the confirmation
        // shown after Signed.
        return room.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void typePassword(FragmentActivity room, String password) {
        // The debug menu item opens a dialog prefilled with the signed-in user name; the password
        // goes in the second field and the positive button submits it.
        assertTrue(shadowOf(room).clickMenuItem(R.id.debug));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("dealer", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        ((TextView) dialog.findViewById(android.R.id.text2)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The platform print service: keeps what the app hands it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so the test can reach the adapter after the app calls print; each call overwrites
         * it, and nothing resets it between tests.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // Returning null gives the app no print job object.
            return null;
        }
    }
}
