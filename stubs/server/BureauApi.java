// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Credit bureau requests: list (BureausRequest), search (BureauSearchRequest), detail
 * (BureauDetailRequest), a new pull (BureauSubmitRequest) and one more bureau for an application
 * (AlternativeRequest).
 * <p>
 * Applications are the "bureauApps" the dealer dashboard lists too; "bureauApplicants" holds the
 * applicant of each (by AppId) and "creditFiles" what each bureau has on file for an SSN. A pull
 * reads the files of the bureaus asked for at once; an extra bureau is put in "bureauOrders" and
 * stays pending (the detail leaves it out, as it has no report yet).
 */
final class BureauApi {

    private static final String[] BUREAUS = {"Equifax", "Experian", "TransUnion"};
    /** Fields of a customer the new-bureau form must fill in. */
    private static final String[] REQUIRED = {"FirstName", "LastName", "SSN", "DOB", "Address1", "City", "State", "Zip"};

    private BureauApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "dtcanada/mobility/creditbureau/list/*/*/*/*", false, call -> list(store, call, ""));
        server.route("GET", "dtcanada/mobility/creditbureau/search/*/*/*/*/*", false,
                call -> list(store, call, call.params.get(3)));
        server.route("GET", "dtcanada/mobility/creditbureau/detail/*/*", false, call -> detail(store, call));
        server.route("PUT", "bureau/submit/new/*/json", false, call -> submitNew(store, call));
        server.route("PUT", "bureau/submit/alternative/*/*/json", false, call -> submitAlternative(store, call));
    }

    /**
     * list/{D}/{size}/{page}/{days} and search/{D}/{size}/{page}/{term}/{days}: {BureauApps} newest
     * first, whose name contains the term, a page at a time with Header.Paging. The days window
     * is taken but not applied: the stored applications are dated long ago.
     */
    private static Object list(Store store, StubServer.Call call, String term) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        int size = Math.max(1, Integer.parseInt(call.params.get(1)));
        int page = Math.max(1, Integer.parseInt(call.params.get(2)));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject app : store.where("bureauApps", "DealerId", dealerId)) {
            if (Store.str(app, "Name").toLowerCase().contains(term.toLowerCase())) found.add(app);
        }
        found.sort((a, b) -> {
            int byDate = Store.str(b, "Date").compareTo(Store.str(a, "Date"));
            return byDate != 0 ? byDate : Store.str(b, "AppId").compareTo(Store.str(a, "AppId"));
        });

        JsonArray rows = new JsonArray();
        for (JsonObject app : call.paged(found, size, page)) {
            rows.add(Store.without(app, "DealerId"));
        }
        JsonObject body = new JsonObject();
        body.add("BureauApps", rows);
        return body;
    }

    private static JsonObject app(Store store, String dealerId, String appId) throws StubServer.Failure {
        for (JsonObject app : store.where("bureauApps", "AppId", appId)) {
            if (Store.str(app, "DealerId").equals(dealerId)) return app;
        }
        throw new StubServer.Failure("B001", "Application " + appId + " was not found.");
    }

    /** The file the bureau keeps on the SSN, or null. */
    private static JsonObject creditFile(Store store, String ssn, String bureau) {
        for (JsonObject file : store.where("creditFiles", "SSN", ssn)) {
            if (Store.str(file, "Bureau").equalsIgnoreCase(bureau)) return file;
        }
        return null;
    }

    /**
     * detail/{D}/{appId}: {Applicant: the stored applicant with Bureaus, one per bureau pulled for
     * the application: Name in capitals, the Score of the pull and the other fields of the file}.
     */
    private static Object detail(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        JsonObject app = app(store, dealerId, call.params.get(1));
        JsonObject applicant = store.find("bureauApplicants", "AppId", Store.str(app, "AppId"));
        applicant = applicant == null ? new JsonObject() : applicant.deepCopy();

        JsonArray bureaus = new JsonArray();
        for (JsonElement element : app.getAsJsonArray("Bureaus")) {
            String name = Store.str(element.getAsJsonObject(), "Name");
            JsonObject file = creditFile(store, Store.str(applicant, "SSN"), name);
            JsonObject report = file == null ? new JsonObject() : Store.without(file, "SSN", "Bureau");
            report.addProperty("Name", name.toUpperCase());
            report.addProperty("Score", Store.str(element.getAsJsonObject(), "Score"));
            bureaus.add(report);
        }
        applicant.add("Bureaus", bureaus);
        JsonObject body = new JsonObject();
        body.add("Applicant", applicant);
        return body;
    }

    private static JsonObject requestBody(StubServer.Call call) throws Exception {
        try (Reader reader = new InputStreamReader(call.exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("Body");
        } catch (RuntimeException e) {
            throw new StubServer.Failure("B100", "The request could not be read.");
        }
    }

    /** The bureaus the dealer subscribes to, as the names in BUREAUS. */
    private static List<String> subscribed(Store store, String dealerId) {
        List<String> names = new ArrayList<>();
        for (JsonElement product : store.dealer(dealerId).getAsJsonArray("ProductsSubscribed")) {
            if (product.getAsJsonObject().get("ProductCode").getAsInt() != 1) continue;
            for (JsonElement code : product.getAsJsonObject().getAsJsonArray("SubProducts")) {
                String name = bureau(code.getAsString());
                if (name != null) names.add(name);
            }
        }
        return names;
    }

    /** The name in BUREAUS matching s in any case, or null. */
    private static String bureau(String s) {
        for (String name : BUREAUS) {
            if (name.equalsIgnoreCase(s)) return name;
        }
        return null;
    }

    /** Applicant.RequestBureaus as names in BUREAUS; each must be one the dealer subscribes to. */
    private static List<String> requested(Store store, String dealerId, JsonObject applicant) throws StubServer.Failure {
        JsonArray array = applicant == null ? null : applicant.getAsJsonArray("RequestBureaus");
        if (array == null || array.size() == 0) {
            throw new StubServer.Failure("B101", "Choose at least one credit bureau.");
        }
        List<String> subscribed = subscribed(store, dealerId);
        List<String> names = new ArrayList<>();
        for (JsonElement element : array) {
            String name = element.isJsonNull() ? null : bureau(element.getAsString());
            if (name == null || !subscribed.contains(name)) {
                throw new StubServer.Failure("B102", "The dealer does not subscribe to the bureau "
                        + (element.isJsonNull() ? "(none)" : element.getAsString()) + ".");
            }
            if (!names.contains(name)) names.add(name);
        }
        return names;
    }

    /**
     * new/{D}: pulls the bureaus asked for from their files on the SSN and stores a new
     * application (newest in the list) with its applicant. Fails when a field is missing or when
     * no bureau asked for has a file on the SSN.
     */
    private static Object submitNew(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        JsonObject body = requestBody(call);
        JsonObject applicant = body == null ? null : body.getAsJsonObject("Applicant");
        List<String> bureaus = requested(store, dealerId, applicant);
        JsonObject customer = applicant.getAsJsonObject("CustomerInformation");
        for (String field : REQUIRED) {
            if (Store.str(customer, field).trim().isEmpty()) {
                throw new StubServer.Failure("B103", "The applicant's " + field + " is missing.");
            }
        }

        String ssn = Store.str(customer, "SSN");
        JsonArray pulled = new JsonArray();
        List<String> names = new ArrayList<>();
        for (String name : bureaus) {
            JsonObject file = creditFile(store, ssn, name);
            if (file == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("Name", name);
            entry.addProperty("Score", Store.str(file, "Score"));
            pulled.add(entry);
            names.add(name);
        }
        if (names.isEmpty()) {
            throw new StubServer.Failure("B104", String.join(", ", bureaus) + " found no credit file for the SSN ending in "
                    + ssn.substring(Math.max(0, ssn.length() - 4)) + ".");
        }

        JsonArray checks = applicant.getAsJsonArray("IdVerifications");
        JsonObject compliance = new JsonObject();
        compliance.addProperty("OFAC", checks != null && checks.size() > 0 ? "P" : "");
        JsonObject app = new JsonObject();
        app.addProperty("DealerId", dealerId);
        app.addProperty("Date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        app.addProperty("Name", Store.str(customer, "LastName").trim() + ", " + Store.str(customer, "FirstName").trim());
        app.add("Compliance", compliance);
        app.add("Bureaus", pulled);
        JsonObject stored = customer.deepCopy();
        stored.add("RequestedBy", body.get("RequestedBy"));
        String appId;
        synchronized (store) {
            appId = nextAppId(store);
            app.addProperty("AppId", appId);
            stored.addProperty("AppId", appId);
            store.add("bureauApps", app);
            store.add("bureauApplicants", stored);
        }

        bureaus.removeAll(names);
        call.message = "Application " + appId + " for " + Store.str(app, "Name") + ": " + String.join(", ", names) + " pulled"
                + (bureaus.isEmpty() ? "." : "; no file at " + String.join(", ", bureaus) + ".");
        JsonObject reply = new JsonObject();
        reply.addProperty("AppId", appId);
        return reply;
    }

    private static String nextAppId(Store store) {
        int max = 5000;
        for (JsonObject app : store.list("bureauApps")) {
            try {
                max = Math.max(max, Integer.parseInt(Store.str(app, "AppId").substring(1)));
            } catch (RuntimeException ignored) {
                // an id of another shape takes no part in the numbering
            }
        }
        return "B" + (max + 1);
    }

    /**
     * alternative/{D}/{"{"+appId+"}"}: orders the bureaus asked for on the application; each stays
     * pending in "bureauOrders". Fails for a bureau the application already has or has on order.
     */
    private static Object submitAlternative(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        JsonObject app = app(store, dealerId, call.params.get(1).replaceAll("^\\{|\\}$", ""));
        JsonObject body = requestBody(call);
        List<String> bureaus = requested(store, dealerId, body == null ? null : body.getAsJsonObject("Applicant"));
        synchronized (store) {
            order(store, body, app, bureaus);
        }
        call.message = String.join(", ", bureaus) + " ordered for " + Store.str(app, "Name") + ": pending.";
        return new JsonObject();
    }

    private static void order(Store store, JsonObject body, JsonObject app, List<String> bureaus) throws StubServer.Failure {
        String appId = Store.str(app, "AppId");
        for (String name : bureaus) {
            for (JsonElement pulled : app.getAsJsonArray("Bureaus")) {
                if (Store.str(pulled.getAsJsonObject(), "Name").equalsIgnoreCase(name)) {
                    throw new StubServer.Failure("B105", "Application " + appId + " already has a " + name + " report.");
                }
            }
            for (JsonObject order : store.where("bureauOrders", "AppId", appId)) {
                if (Store.str(order, "Bureau").equals(name)) {
                    throw new StubServer.Failure("B106", name + " is already on order for application " + appId + ".");
                }
            }
        }
        for (String name : bureaus) {
            JsonObject order = new JsonObject();
            order.addProperty("AppId", appId);
            order.addProperty("Bureau", name);
            order.addProperty("Status", "Pending");
            order.add("RequestedBy", body.get("RequestedBy"));
            store.add("bureauOrders", order);
        }
    }
}
