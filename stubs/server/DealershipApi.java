// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dealership requests: DealershipDashboard (DealershipRequest), lenderhotview (LenderRequest),
 * dealersearch (DealershipSearchRequest) and dealerswitch (SwitchRequest).
 */
final class DealershipApi {

    private static final List<String> TIME_FRAMES = Arrays.asList("CM", "PM", "8WK", "YTD");
    /** The entity array that gives a product's Count, by ProductCode: 1 bureaus, 2 leads, 3 credit apps, 4 contracts. */
    private static final String[] COUNTED = {null, "bureauApps", "leads", "creditApps", "contracts"};
    /** How many of the newest bureau and credit apps the dashboard (recent customers) lists. */
    private static final int RECENT = 10;

    private DealershipApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "dtcanada/mobility/main/dealershipdashboard/*", false, call -> dashboard(store, call));
        server.route("GET", "dtcanada/mobility/main/lenderhotview/*/*", false, call -> lenderHotView(store, call));
        server.route("GET", "dtcanada/mobility/main/dealersearch", false, call -> search(store, call));
        server.route("GET", "dtcanada/mobility/main/dealerswitch", false, call -> switchDealer(store, call));
    }

    /**
     * DealerGroup as login and dealerswitch send it; the first of dealerIds becomes the app's
     * current dealer. Each dealer carries ProductsSubscribed (drawer, bureau detail) and the same
     * products as Product and Value with SubProducts as plain codes (HotView sections, bureau
     * request screens).
     */
    static JsonObject group(Store store, JsonObject user, List<String> dealerIds) {
        JsonArray dealers = new JsonArray();
        for (String id : dealerIds) {
            JsonObject dealer = store.dealer(id);
            JsonObject entry = new JsonObject();
            entry.addProperty("DealerId", id);
            entry.addProperty("DealerName", Store.str(dealer, "DealerName"));
            entry.addProperty("DealerCode", Store.str(dealer, "DealerCode"));
            entry.add("ProductsSubscribed", subscribed(store, dealer));
            entry.add("Product", dealer.getAsJsonArray("ProductsSubscribed").deepCopy());
            entry.add("Value", dealer.getAsJsonArray("ProductsSubscribed").deepCopy());
            dealers.add(entry);
        }
        JsonObject group = new JsonObject();
        group.addProperty("DealerGroupId", Store.str(user, "DealerGroupId"));
        group.addProperty("DealerGroupName", Store.str(user, "DealerGroupName"));
        group.add("Dealers", dealers);
        return group;
    }

    /** [{ProductCode, ProductName, Count, SubProducts:[{SubProductCode}]}], Count taken from the store. */
    private static JsonArray subscribed(Store store, JsonObject dealer) {
        JsonArray result = new JsonArray();
        for (JsonElement element : dealer.getAsJsonArray("ProductsSubscribed")) {
            JsonObject product = element.getAsJsonObject();
            int code = product.get("ProductCode").getAsInt();
            String counted = code > 0 && code < COUNTED.length ? COUNTED[code] : null;
            JsonArray subProducts = new JsonArray();
            for (JsonElement sub : product.getAsJsonArray("SubProducts")) {
                JsonObject o = new JsonObject();
                o.add("SubProductCode", sub);
                subProducts.add(o);
            }
            JsonObject out = new JsonObject();
            out.addProperty("ProductCode", code);
            out.addProperty("ProductName", Store.str(product, "ProductName"));
            out.addProperty("Count", counted == null ? 0
                    : store.where(counted, "DealerId", Store.str(dealer, "DealerId")).size());
            out.add("SubProducts", subProducts);
            result.add(out);
        }
        return result;
    }

    /** {BureauApps, CreditApps}: the dealer's newest apps, newest first. */
    private static Object dashboard(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        JsonObject body = new JsonObject();
        body.add("BureauApps", recent(store, "bureauApps", dealerId));
        body.add("CreditApps", recent(store, "creditApps", dealerId));
        return body;
    }

    private static JsonArray recent(Store store, String list, String dealerId) {
        List<JsonObject> apps = store.where(list, "DealerId", dealerId);
        apps.sort((a, b) -> Store.str(b, "Date").compareTo(Store.str(a, "Date")));
        JsonArray result = new JsonArray();
        for (JsonObject app : apps.subList(0, Math.min(RECENT, apps.size()))) {
            result.add(Store.without(app, "DealerId"));
        }
        return result;
    }

    /** The Body is the array of figures [{Id, Label, ...}] stored for the dealer and time frame; [] when none are. */
    private static Object lenderHotView(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        String timeFrame = call.params.get(1).toUpperCase();
        store.checkAccess(call.user, dealerId, "D001");
        if (!TIME_FRAMES.contains(timeFrame)) {
            throw new StubServer.Failure("D002", "Unknown time frame " + timeFrame + ".");
        }
        for (JsonObject figures : store.where("lenderFigures", "DealerId", dealerId)) {
            if (Store.str(figures, "TimeFrame").equalsIgnoreCase(timeFrame)) {
                return figures.getAsJsonArray("Figures").deepCopy();
            }
        }
        return new JsonArray();
    }

    /**
     * dealersearch?ID=term&20&page or ?Name=term&state=S&20&page: the dealers the user may see
     * whose id (or name) contains the term, in the given state if one is sent. An empty page is
     * answered as the real server does (Status and StatusMessage "Success", no Dealers): the app
     * then fails the request and shows its own "no results" text.
     */
    private static Object search(Store store, StubServer.Call call) {
        boolean byId = call.query.containsKey("id");
        String term = (byId ? call.query("ID") : call.query("Name")).toLowerCase();
        String state = call.query("state");
        int size = Math.max(1, call.bare(0, 20));
        int page = Math.max(1, call.bare(1, 1));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject dealer : store.list("dealers")) {
            boolean match = byId
                    ? Store.str(dealer, "DealerId").toLowerCase().contains(term)
                    : (Store.str(dealer, "DealerName").toLowerCase().contains(term)
                            || Store.str(dealer, "DBAName").toLowerCase().contains(term))
                      && (state.isEmpty() || state.equalsIgnoreCase(Store.str(dealer, "State")));
            if (match && store.mayAccess(call.user, Store.str(dealer, "DealerId"))) found.add(dealer);
        }

        JsonArray rows = new JsonArray();
        for (JsonObject dealer : call.paged(found, size, page)) {
            JsonObject row = Store.without(dealer, "ProductsSubscribed");
            row.add("ProductsSubscribed", subscribed(store, dealer));
            rows.add(row);
        }
        if (rows.size() == 0) call.message = "Success";
        JsonObject body = new JsonObject();
        body.add("Dealers", rows);
        return body;
    }

    /** dealerswitch?usercode=U&dealerid=D: {DealerGroup} with the target dealer first. */
    private static Object switchDealer(Store store, StubServer.Call call) throws Exception {
        String target = call.query("dealerid");
        if (!call.query("usercode").equalsIgnoreCase(Store.str(call.user.getAsJsonObject("profile"), "UserCode"))) {
            throw new StubServer.Failure("D003", "The user code does not match the session.");
        }
        store.checkAccess(call.user, target, "D001");
        List<String> ids = new ArrayList<>();
        ids.add(target);
        for (String id : store.dealerIds(call.user)) {
            if (!id.equals(target)) ids.add(id);
        }
        JsonObject body = new JsonObject();
        body.add("DealerGroup", group(store, call.user, ids));
        return body;
    }
}
