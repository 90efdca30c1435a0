package com.pelnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.DTAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("stub.server.data");
    }

    @Test
    public void signInStoresTheProfileAndOpensMain() throws Exception {
        server = AppHost.startServer();
        Activity login = AppHost.signIn("dealer", "dealer123");

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.getClazz().getName(), next.getComponent().getClassName());
        DTAuthUtil authUtil = new DTAuthUtil(login);
        assertEquals("1001", authUtil.get("DealerId"));
        assertEquals("MRM01", authUtil.get("DealerCode"));
        assertTrue(authUtil.is("EnableQuickQuote"));
        assertTrue(authUtil.get("TermFilters").contains("48"));
        assertFalse(authUtil.get("SMSession").isEmpty());
    }

    @Test
    public void wrongPasswordOffersToClearTheForm() throws Exception {
        server = AppHost.startServer();
        Activity login = AppHost.signIn("dealer", "wrong");

        assertNull(shadowOf(login).getNextStartedActivity());
        TextView password = (TextView) login.findViewById(R.id.password);
        assertEquals("", password.getText().toString());
        PopupWindow toast = shadowOf(login.getApplication()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        View bar = toast.getContentView();
        assertEquals(login.getString(R.string.quote_unauthorized), ((TextView) bar.findViewById(R.id.message)).getText().toString());
        TextView clear = (TextView) bar.findViewById(R.id.button);
        assertEquals(login.getString(R.string.action_clear), clear.getText().toString());
        clear.performClick();
        assertEquals("", ((TextView) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void oldVersionMustUpgrade() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.replace("\"MinimumAppVersion\": \"2.0.0\"", "\"MinimumAppVersion\": \"3.0\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.server.data", file.getPath());
        server = AppHost.startServer();
        Activity login = AppHost.signIn("dealer", "dealer123");

        assertNull(shadowOf(login).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
    }
}
