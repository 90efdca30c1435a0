/*
 * Drives the login screen under Robolectric against a StubServer that each signing-in test starts
 * through AppHost.startServer. A test types into the real form and presses its button, AppHost
 * runs the services and requests this starts, and the test then checks the intent the login left,
 * the stored profile, or the popup or dialog shown. A test that needs other served data writes an
 * edited copy of stubs/server/data.json and names it in the stub.server.data property before the
 * server starts. stopServer undoes both after each test, and the last two tests run with no
 * server.
 */
package com.pelnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Assigned only by tests that start a server, so it stays null in the settings and disclosure
     * tests.
     */
    private StubServer server;

    /**
     * JUnit runs this after every test, failed ones too, so no server keeps its port and no data
     * override is left set for the next test.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("stub.server.data");
    }

    @Test
    public void signInStoresTheProfileAndOpensMain() throws Exception {
        server = AppHost.startServer();
        // signIn fills the form, runs the services until nothing is left and ends a login screen
        // that finished itself, so everything below reads settled state.
        Activity login = AppHost.signIn("dealer", "dealer123");

        // The main screen is not built here; the login's shadow only records the intent it
        // started.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.getClazz().getName(), next.getComponent().getClassName());
        // The profile fields the server returned are read back through DTAuthUtil on the login
        // activity's context.
        DTAuthUtil authUtil = new DTAuthUtil(login);
        assertEquals("1001", authUtil.get("DealerId"));
        assertEquals("MRM01", authUtil.get("DealerCode"));
        assertTrue(authUtil.is("EnableQuickQuote"));
        assertTrue(authUtil.get("TermFilters").contains("48"));
        // Only presence is checked, since the session value is whatever the server issued.
        assertFalse(authUtil.get("SMSession").isEmpty());
    }

    @Test
    public void wrongPasswordOffersToClearTheForm() throws Exception {
        server = AppHost.startServer();
        Activity login = AppHost.signIn("dealer", "wrong");

        // A rejected password starts no activity at all.
        assertNull(shadowOf(login).getNextStartedActivity());
        TextView password = (TextView) login.findViewById(R.id.password);
        assertEquals("", password.getText().toString());
        // The message is shown in a popup window, not a system toast, so the application shadow's
        // latest popup is read and its message and button views are checked.
        PopupWindow toast = shadowOf(login.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        View bar = toast.getContentView();
        assertEquals(login.getString(R.string.quote_unauthorized), ((TextView) bar.findViewById(R.id.message)).getText().toString());
        TextView clear = (TextView) bar.findViewById(R.id.button);
        assertEquals(login.getString(R.string.action_clear), clear.getText().toString());
        // The Clear action empties the username as well; the password was already emptied by the
        // failed attempt.
        clear.performClick();
        assertEquals("", ((TextView) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aLongPasswordIsSentOnOneLine() throws Exception {
        server = AppHost.startServer();
        // The password is 52 characters, which Base64 encodes to 72, and the expected outcome is
        // still the plain unauthorized message, as with a short wrong password.
        Activity login = AppHost.signIn("dealer", "a wrong password long enough to fill a line of Base64");

        assertNull(shadowOf(login).getNextStartedActivity());
        View bar = shadowOf(login.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(login.getString(R.string.quote_unauthorized), ((TextView) bar.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void oldVersionMustUpgrade() throws Exception {
        // The path is relative to the working directory the tests run in.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        // The replace only acts if the shipped file holds exactly this text with one space after
        // the colon; it raises the required minimum from 2.0.0 to 3.0.
        Files.write(file.toPath(), data.replace("\"MinimumAppVersion\": \"2.0.0\"", "\"MinimumAppVersion\": \"3.0\"").getBytes(StandardCharsets.UTF_8));
        // Set before startServer, so the server that starts next is given this copy.
        System.setProperty("stub.server.data", file.getPath());
        server = AppHost.startServer();
        Activity login = AppHost.signIn("dealer", "dealer123");

        assertNull(shadowOf(login).getNextStartedActivity());
        // ShadowAlertDialog keeps the alert dialog shown last, which here is the upgrade prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads, once the looper has run, to an ACTION_VIEW intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsDialogShowsVersionAndDevice() {
        // No server is started: these two tests check only screens the login shows by itself.
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.getClazz()).setup().get();
        shadowOf(login).clickMenuItem(R.id.debug);
        // Idling lets the fragment transaction that shows the dialog run, so findFragmentByTag
        // finds it.
        ShadowLooper.idleMainLooper();

        DialogFragment settings = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("LoginSettingsFragment");
        View view = settings.getView();
        assertEquals(DTApplication.VERSION_NAME, ((TextView) view.findViewById(R.id.version)).getText().toString());
        assertEquals(DTApplication.DEVICE_ID, ((TextView) view.findViewById(R.id.device_id)).getText().toString());
        // release builds drop the server, proxy and forced-bureau rows
        assertNull(view.findViewById(R.id.server_url));
        assertNull(view.findViewById(R.id.debug_credit_bureau));
    }

    @Test
    public void disclosureShowsTheTermsAndForgotPasswordOpensItsPage() {
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.getClazz()).setup().get();
        login.findViewById(R.id.disclosure).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment disclosure = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("LoginDisclosureFragment");
        TextView terms = (TextView) disclosure.getView().findViewById(android.R.id.text1);
        assertEquals(login.getString(R.string.terms_and_conditions_contents), terms.getText().toString());
        // The terms must carry at least one ClickableSpan, not only match the string resource.
        assertTrue(((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class).length > 0);

        login.findViewById(R.id.forgot_password).performClick();
        // Forgot password hands off to a viewer with the URL from the string resources instead of
        // opening an app screen.
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(login.getString(R.string.forgot_password_url), page.getDataString());
    }
}
