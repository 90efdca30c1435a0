// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Credit applications and lender decisions: creditapp/list (CreditsRequest, CreditSearchRequest),
 * creditapp/detail (CreditDetailRequest), credit/lender (LendersRequest), credit/submit
 * (LendersSubmitRequest), the lender logos, and the credit-application editor pages that the app's
 * WebView opens on CreditAppServerUrl (CreditRequestFragment). Applications are the "creditApps"
 * entities (shared with DealershipDashboard), lenders the "lenders" and decisions the
 * "creditDecisions" ones; submitting adds decisions, the editor adds and updates applications.
 */
final class CreditApi {

    /** The path of CreditAppServerUrl in configuration.xml. */
    private static final String EDITOR = "creditapp";
    private static final String[] PRODUCTS = {"Loan", "Lease", "Pre-Approval", "Balloon Loan"};
    /** The decision a lender gives an application it has just received. */
    private static final String SUBMITTED = "SU";

    private CreditApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "dtcanada/mobility/creditapp/list/*/*/*/*", false, call -> list(store, call, ""));
        server.route("GET", "dtcanada/mobility/creditapp/list/*/*/*/*/*", false, call -> list(store, call, call.params.get(4)));
        server.route("GET", "dtcanada/mobility/creditapp/detail/*/*", false, call -> detail(store, call));
        server.route("GET", "credit/lender/*/*/json", false, call -> lenders(store, call));
        server.route("PUT", "credit/submit/*/*/json", false, call -> submit(store, call));
        server.route("GET", "credit/logo/*", true, call -> logo(store, call));
        // The editor's pages get no SMSESSION: the app sets it for the credit-app domain only, and
        // identifies the dealer with the CURRENTDEALERCODE cookie it sets for the page's URL.
        server.route("GET", EDITOR + "/applications/create/applicant", true, call -> form(store, call, null));
        server.route("GET", EDITOR + "/applications/edit/applicant/*/y", true, call -> form(store, call, call.params.get(0)));
        server.route("POST", EDITOR + "/applications/save", true, call -> save(store, call));
        server.route("GET", EDITOR + "/retrieved/transummary.aspx", true, call -> page("Application saved", "The application " + call.query("AppId") + " was saved."));
        server.route("GET", EDITOR + "/loan_app/app_summary.aspx", true, call -> page("Application submitted", "The application " + call.query("AppId") + " was sent to the lenders."));
        server.route("GET", EDITOR + "/common/error/index", true, call -> page("Error", "The application could not be opened (" + call.query("reason") + ")."));
    }

    /** The dealer's application with this id, or null. */
    private static JsonObject app(Store store, String dealerId, String appId) {
        for (JsonObject app : store.where("creditApps", "AppId", appId)) {
            if (Store.str(app, "DealerId").equals(dealerId)) return app;
        }
        return null;
    }

    /**
     * list/{D}/{size}/{page}/{days}[/{term}]: {CreditApps} of the dealer, newest first, whose name
     * or id contains the term, one page of them with Header.Paging. The days window is not applied:
     * the shipped data keeps fixed dates.
     */
    private static Object list(Store store, StubServer.Call call, String term) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "C001");
        int size = Math.max(1, Integer.parseInt(call.params.get(1)));
        int page = Math.max(1, Integer.parseInt(call.params.get(2)));
        String q = term.toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject app : store.where("creditApps", "DealerId", dealerId)) {
            if (Store.str(app, "Name").toLowerCase().contains(q) || Store.str(app, "AppId").equalsIgnoreCase(q)) {
                found.add(app);
            }
        }
        // Newest first; of two with the same date the one added later.
        Collections.reverse(found);
        found.sort((a, b) -> Store.str(b, "Date").compareTo(Store.str(a, "Date")));

        JsonArray rows = new JsonArray();
        for (JsonObject app : call.paged(found, size, page)) {
            rows.add(Store.without(app, "DealerId", "Form"));
        }
        JsonObject body = new JsonObject();
        body.add("CreditApps", rows);
        return body;
    }

    /** detail/{D}/{app}: {CreditAppDetailInfo:{AppId, Name, CreditAppLenderDetails}}, one per decision. */
    private static Object detail(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "C001");
        JsonObject app = app(store, dealerId, call.params.get(1));
        if (app == null) {
            throw new StubServer.Failure("C002", "Credit application " + call.params.get(1) + " was not found.");
        }
        JsonArray lenders = new JsonArray();
        for (JsonObject decision : store.where("creditDecisions", "AppId", Store.str(app, "AppId"))) {
            lenders.add(lenderDetail(store.find("lenders", "LenderId", Store.str(decision, "LenderId")), decision));
        }
        JsonObject info = new JsonObject();
        info.addProperty("AppId", Store.str(app, "AppId"));
        info.addProperty("Name", Store.str(app, "Name"));
        info.add("CreditAppLenderDetails", lenders);
        JsonObject body = new JsonObject();
        body.add("CreditAppDetailInfo", info);
        return body;
    }

    /**
     * The sections of one lender's decision. ShowOnSummaryPage names the summary field an item
     * fills (Amount, Rate, Term); items that are not on the summary leave it empty.
     */
    private static JsonObject lenderDetail(JsonObject lender, JsonObject decision) {
        JsonObject out = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("LenderId", Store.str(lender, "LenderId"));
        info.addProperty("Name", Store.str(lender, "Name"));
        info.addProperty("Logo", "/credit/logo/" + Store.str(lender, "LenderId") + ".png");
        out.add("SecLenderInfo", info);
        out.add("SecApplicationInfo", pick(decision, "Decision", "LenderReferenceID", "Date"));
        out.add("SecVehicleInfo", pick(decision, "Vehicle", "Trim", "Vin", "Product"));
        JsonArray financing = new JsonArray();
        for (String label : new String[] {"Amount", "Rate", "Term", "Tier"}) {
            JsonObject item = new JsonObject();
            item.addProperty("ItemLabel", label);
            item.addProperty("ItemValue", Store.str(decision, label));
            item.addProperty("ShowOnSummaryPage", "Tier".equals(label) ? "" : label);
            financing.add(item);
        }
        out.add("SecFinancingInfo", financing);
        out.add("SecCommentstipulation", pick(decision, "Stipulations", "Comments"));
        JsonObject analyst = new JsonObject();
        analyst.addProperty("Name", Store.str(lender, "Analyst"));
        analyst.addProperty("Phone", Store.str(lender, "Phone"));
        analyst.addProperty("TollFree", Store.str(lender, "TollFree"));
        out.add("SecAnalystInfo", analyst);
        return out;
    }

    private static JsonObject pick(JsonObject from, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) out.addProperty(f, Store.str(from, f));
        return out;
    }

    /** credit/lender/{D}/{app}/json: {Lenders:[{LenderId, Name}]}, the lenders the application has not been sent to. */
    private static Object lenders(Store store, StubServer.Call call) throws Exception {
        JsonObject app = sentApp(store, call);
        JsonArray lenders = new JsonArray();
        for (JsonObject lender : store.list("lenders")) {
            if (!sentTo(app, Store.str(lender, "LenderId"))) {
                JsonObject row = new JsonObject();
                row.addProperty("LenderId", Store.str(lender, "LenderId"));
                row.addProperty("Name", Store.str(lender, "Name"));
                lenders.add(row);
            }
        }
        JsonObject body = new JsonObject();
        body.add("Lenders", lenders);
        return body;
    }

    /**
     * credit/submit/{D}/{app}/json with {Body:{Lenders:[ids]}}: each lender gets the application
     * (a new decision "submitted", and a row in the application's Lenders).
     */
    private static Object submit(Store store, StubServer.Call call) throws Exception {
        JsonObject app = sentApp(store, call);
        JsonArray ids;
        try {
            ids = JsonParser.parseString(read(call.exchange.getRequestBody())).getAsJsonObject()
                    .getAsJsonObject("Body").getAsJsonArray("Lenders");
        } catch (RuntimeException e) {
            throw new StubServer.Failure("C003", "The request names no lenders.");
        }
        if (ids == null || ids.size() == 0) {
            throw new StubServer.Failure("C003", "Select at least one lender.");
        }
        List<JsonObject> lenders = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject lender = store.find("lenders", "LenderId", id.getAsString());
            if (lender == null || sentTo(app, id.getAsString())) {
                throw new StubServer.Failure("C004", "The application can't be sent to lender " + id.getAsString() + ".");
            }
            lenders.add(lender);
        }
        List<JsonObject> earlier = store.where("creditDecisions", "AppId", Store.str(app, "AppId"));
        JsonObject terms = earlier.isEmpty() ? app.getAsJsonObject("Form") : earlier.get(0);
        for (JsonObject lender : lenders) addDecision(store, app, lender, terms);
        call.message = "The application was sent to " + lenders.size() + " lender(s).";
        return null;
    }

    /** The application named in the path of a lender or submit request; it must have been submitted before. */
    private static JsonObject sentApp(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "C001");
        JsonObject app = app(store, dealerId, call.params.get(1));
        if (app == null || "Saved".equalsIgnoreCase(Store.str(app, "Status"))) {
            throw new StubServer.Failure("C002", "Credit application " + call.params.get(1) + " was not found.");
        }
        return app;
    }

    private static boolean sentTo(JsonObject app, String lenderId) {
        for (JsonElement e : app.getAsJsonArray("Lenders")) {
            if (Store.str(e.getAsJsonObject(), "LenderId").equalsIgnoreCase(lenderId)) return true;
        }
        return false;
    }

    /** Records that the lender got the application: a decision "submitted" with the terms asked for. */
    private static synchronized void addDecision(Store store, JsonObject app, JsonObject lender, JsonObject terms) {
        String appId = Store.str(app, "AppId");
        String lenderId = Store.str(lender, "LenderId");
        JsonObject decision = pick(terms, "Product", "Vehicle", "Trim", "Vin", "Amount", "Term");
        decision.addProperty("AppId", appId);
        decision.addProperty("LenderId", lenderId);
        decision.addProperty("Decision", SUBMITTED);
        decision.addProperty("LenderReferenceID", lenderId + "-" + appId.replaceAll("\\D", ""));
        decision.addProperty("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        decision.addProperty("Rate", "");
        decision.addProperty("Tier", "");
        decision.addProperty("Stipulations", "");
        decision.addProperty("Comments", "");
        store.add("creditDecisions", decision);
        JsonObject row = new JsonObject();
        row.addProperty("LenderId", lenderId);
        row.addProperty("LenderName", Store.str(lender, "Name"));
        app.getAsJsonArray("Lenders").add(row);
    }

    /** credit/logo/{id}.png: a plain placeholder, a box in the lender's colour on white. */
    private static Object logo(Store store, StubServer.Call call) throws IOException {
        JsonObject lender = store.find("lenders", "LenderId", call.params.get(0).replaceFirst("(?i)\\.png$", ""));
        if (lender == null) return StubServer.html(404, "Not Found");
        return new StubServer.Raw(200, "image/png", png(160, 80, Integer.parseInt(Store.str(lender, "Color"), 16)));
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                out.write(0);
                for (int x = 0; x < width; x++) {
                    boolean box = x >= width / 8 && x < width - width / 8 && y >= height / 4 && y < height - height / 4;
                    int c = box ? rgb : 0xFFFFFF;
                    out.write(c >> 16);
                    out.write(c >> 8);
                    out.write(c);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        writeInt(png, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        png.write(name);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    // ---------------------------------------------------------------------------------------------
    // The credit-application editor (WebView pages)
    // ---------------------------------------------------------------------------------------------

    /** The dealer named by the CURRENTDEALERCODE cookie, or null. */
    private static JsonObject editorDealer(Store store, StubServer.Call call) {
        String code = StubServer.cookie(call.exchange, "CURRENTDEALERCODE");
        return code.isEmpty() ? null : store.find("dealers", "DealerCode", code);
    }

    /** The create page (appId null) or the edit page of a Saved application: a plain form. */
    private static Object form(Store store, StubServer.Call call, String appId) {
        JsonObject dealer = editorDealer(store, call);
        if (dealer == null) return redirect(call, "common/Error/Index?reason=dealer");
        JsonObject values = new JsonObject();
        if (appId != null) {
            JsonObject app = app(store, Store.str(dealer, "DealerId"), appId);
            if (app == null || !"Saved".equalsIgnoreCase(Store.str(app, "Status"))) {
                return redirect(call, "common/Error/Index?reason=application");
            }
            if (app.has("Form")) {
                values = app.getAsJsonObject("Form").deepCopy();
            } else {
                // an application saved elsewhere: its name and product only
                String name = Store.str(app, "Name");
                values.addProperty("FirstName", name.replaceFirst(" .*", ""));
                values.addProperty("LastName", name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : "");
                values.addProperty("Product", Store.str(app, "ProdType"));
            }
            values.addProperty("AppId", appId);
        }
        return formPage(store, values, new ArrayList<>(), "");
    }

    private static StubServer.Raw formPage(Store store, JsonObject values, List<String> ticked, String error) {
        String appId = Store.str(values, "AppId");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Credit application</title>"
                + "<style>body{font-family:sans-serif;margin:16px}label{display:block;margin:8px 0}"
                + ".error{color:#C62828}button{margin:12px 8px 0 0}</style></head><body>\n<h1>")
                .append(appId.isEmpty() ? "New credit application" : "Credit application " + escape(appId)).append("</h1>\n");
        if (!error.isEmpty()) html.append("<p class=\"error\">").append(escape(error)).append("</p>\n");
        html.append("<form method=\"post\" action=\"/").append(EDITOR).append("/Applications/Save\">\n")
                .append("<input type=\"hidden\" name=\"AppId\" value=\"").append(escape(appId)).append("\">\n");
        String[][] fields = {{"FirstName", "First name"}, {"LastName", "Last name"}, {"Vehicle", "Vehicle (year make model)"},
                {"Trim", "Trim"}, {"Vin", "VIN"}, {"Amount", "Amount requested"}, {"Term", "Term (months)"}};
        for (String[] f : fields) {
            html.append("<label>").append(f[1]).append(" <input name=\"").append(f[0]).append("\" value=\"")
                    .append(escape(Store.str(values, f[0]))).append("\"></label>\n");
        }
        html.append("<label>Product <select name=\"Product\">");
        for (String p : PRODUCTS) {
            html.append("<option").append(p.equals(Store.str(values, "Product")) ? " selected" : "").append(">").append(p).append("</option>");
        }
        html.append("</select></label>\n<fieldset><legend>Lenders to submit to</legend>\n");
        for (JsonObject lender : store.list("lenders")) {
            String id = Store.str(lender, "LenderId");
            html.append("<label><input type=\"checkbox\" name=\"Lender\" value=\"").append(escape(id)).append("\"")
                    .append(ticked.contains(id) ? " checked" : "").append("> ").append(escape(Store.str(lender, "Name"))).append("</label>\n");
        }
        html.append("</fieldset>\n<button type=\"submit\" name=\"action\" value=\"save\">Save</button>\n"
                + "<button type=\"submit\" name=\"action\" value=\"submit\">Submit</button>\n</form>\n</body></html>\n");
        return new StubServer.Raw(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The form's target. "save" stores the application as Saved and leads to
     * retrieved/TranSummary.aspx?Start=Y; "submit" stores it, sends it to the ticked lenders and
     * leads to loan_app/app_summary.aspx. A missing name, or a submit with no lender ticked, shows
     * the form again with the error.
     */
    private static Object save(Store store, StubServer.Call call) throws IOException {
        JsonObject dealer = editorDealer(store, call);
        if (dealer == null) return redirect(call, "common/Error/Index?reason=dealer");
        JsonObject values = new JsonObject();
        List<String> ticked = new ArrayList<>();
        String action = "";
        for (String pair : read(call.exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
            if ("Lender".equals(key)) ticked.add(value);
            else if ("action".equals(key)) action = value;
            else values.addProperty(key, value);
        }
        boolean submit = "submit".equals(action);
        String dealerId = Store.str(dealer, "DealerId");
        String appId = Store.str(values, "AppId");
        JsonObject app = appId.isEmpty() ? null : app(store, dealerId, appId);
        if (!appId.isEmpty() && (app == null || !"Saved".equalsIgnoreCase(Store.str(app, "Status")))) {
            return redirect(call, "common/Error/Index?reason=application");
        }
        if (Store.str(values, "FirstName").isEmpty() || Store.str(values, "LastName").isEmpty()) {
            return formPage(store, values, ticked, "Enter the applicant's first and last name.");
        }
        List<JsonObject> lenders = new ArrayList<>();
        for (String id : ticked) {
            JsonObject lender = store.find("lenders", "LenderId", id);
            if (lender != null) lenders.add(lender);
        }
        if (submit && lenders.isEmpty()) {
            return formPage(store, values, ticked, "Tick at least one lender to submit the application to.");
        }

        synchronized (CreditApi.class) {
            if (app == null) {
                app = new JsonObject();
                app.addProperty("DealerId", dealerId);
                app.addProperty("AppId", nextAppId(store));
                app.add("Lenders", new JsonArray());
                store.add("creditApps", app);
            }
            values.remove("AppId");
            app.addProperty("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            app.addProperty("Name", Store.str(values, "FirstName") + " " + Store.str(values, "LastName"));
            app.addProperty("ProdType", Store.str(values, "Product"));
            app.addProperty("Status", submit ? SUBMITTED : "Saved");
            app.add("Form", values);
            if (submit) {
                for (JsonObject lender : lenders) addDecision(store, app, lender, values);
            }
        }
        String id = Store.str(app, "AppId");
        return redirect(call, submit ? "loan_app/app_summary.aspx?AppId=" + id : "retrieved/TranSummary.aspx?Start=Y&AppId=" + id);
    }

    /** "C" and one more than the highest number of the applications' ids. */
    private static String nextAppId(Store store) {
        int max = 7000;
        for (JsonObject app : store.list("creditApps")) {
            String digits = Store.str(app, "AppId").replaceAll("\\D", "");
            if (!digits.isEmpty()) max = Math.max(max, Integer.parseInt(digits));
        }
        return "C" + (max + 1);
    }

    /** A 302 to a page of the editor, as an absolute URL on the host the request came to. */
    private static StubServer.Raw redirect(StubServer.Call call, String page) {
        StubServer.Raw raw = new StubServer.Raw(302, "text/html; charset=utf-8", new byte[0]);
        raw.headers.put("Location", "http://" + call.header("Host") + "/" + EDITOR + "/" + page);
        return raw;
    }

    private static StubServer.Raw page(String title, String text) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>\n";
        return new StubServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
