/*
 * Checks the quote request rules on a signed-in session, without any screens. The session helper
 * fills the QuoteSession with a Corolla in a given condition. Each test then either reads the
 * request built by buildParam, or runs service request 28 and reads what it cached. The VEHICLE
 * template takes the condition through %s, so the stored vehicle and the session's condition
 * agree.
 */
package com.pelnevex.quote;

import android.content.Context;
import android.database.Cursor;

import com.pelnevex.AppHost;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.util.QuoteSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {

    private static final String VEHICLE = "{\"StyleId\":\"400301\",\"Year\":\"2023\",\"Make\":\"Toyota\",\"Model\":\"Corolla\",\"Style\":\"LE\","
            + "\"Condition\":\"%s\",\"Msrp\":{\"Retail\":22100,\"Cost\":20800}}";

    private StubServer server;
    private Context app;

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("dealer", "dealer123");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private QuoteSession session(String condition) {
        QuoteSession session = QuoteSession.obtain(app);
        // Clears every stored value first, so keys from an earlier call do not reach the request.
        // The selling price 21890 differs from the template's Retail 22100, so a test can tell
        // which of the two is sent.
        session.edit().clear().putString("condition", condition).putString("selling_price", "21890").putString("odometer", "21450")
                .putString("zipcode", "90210").putString("vehicle", String.format(VEHICLE, condition)).commit();
        return session;
    }

    @Test
    public void newVehiclesAreQuotedRetailAndLeaseUsedOnesRetailOnly() throws Exception {
        // A New vehicle with two lease mileages gives two groups: group 0, and group 1 with lease
        // terms 24, 36, 39 and 48.
        JSONArray groups = new JSONObject(session("New").buildParam("1001", Arrays.asList("12000", "20000"))).getJSONArray("VehicleRebateInfo");
        assertEquals(2, groups.length());
        assertEquals("[24,36,39,48]", groups.getJSONObject(1).getJSONArray("TermList").toString());
        assertEquals(1, groups.getJSONObject(1).getInt("GroupId"));
        // Group 0's vehicle carries the session's selling price in place of the template's Retail,
        // and the session's odometer as a number.
        assertEquals(21890, groups.getJSONObject(0).getJSONObject("Vehicle").getJSONObject("Msrp").getInt("Retail"));
        assertEquals(21450, groups.getJSONObject(0).getJSONObject("Vehicle").getInt("Odometer"));

        // Without mileages, a Used vehicle gets AnnualMiles "0" and a single group with terms 36
        // to 72 months.
        JSONObject used = new JSONObject(session("Used").buildParam("1001", null));
        assertEquals("0", used.getString("AnnualMiles"));
        assertEquals(1, used.getJSONArray("VehicleRebateInfo").length());
        assertEquals("[36,48,60,72]", used.getJSONArray("VehicleRebateInfo").getJSONObject(0).getJSONArray("TermList").toString());
    }

    @Test
    public void aGroupWithoutAProgramIsStoredAsAnErrorBesideTheOtherGroupsPayments() throws Exception {
        session("Certified");
        // Starts service request 28 for the Certified session and runs it, then reads both result
        // tables.
        app.startService(DTService.getServiceIntent(app, 28));
        AppHost.runServices();
        Cursor payments = DTPersistence.open().rawQuery("SELECT group_id, term FROM quote_payment_cache ORDER BY term", null);
        // Group 0 is expected to store four payment rows, the first of which has group_id 0. Group
        // 1 is expected to store exactly one error row with the lease message.
        assertEquals(4, payments.getCount());
        payments.moveToFirst();
        assertEquals(0, payments.getInt(0));
        Cursor errors = DTPersistence.open().rawQuery("SELECT group_id, error_message FROM quote_payment_error_cache", null);
        assertEquals(1, errors.getCount());
        errors.moveToFirst();
        assertEquals(1, errors.getInt(0));
        assertEquals("No lease program for certified vehicles.", errors.getString(1));
    }
}
