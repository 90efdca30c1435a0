// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The vehicle catalogue (chrome requests 22 to 26: YearListRequest, MakeListRequest,
 * ModelListRequest, TrimListRequest by model or by VIN, DescribeVehicleRequest; the VIN lookup and
 * the description also serve VehicleThumbnailLoader), answered from the store's "chromeStyles":
 * one entry per style with its year, division (make), model and ids.
 */
final class ChromeApi {

    /** The model-year character (10th of a VIN) of 1980 and on, repeating every 30 years. */
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private ChromeApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "chrome/getmodelyears/*", false, call -> years(store, call));
        server.route("GET", "chrome/getdivisions/*/*", false, call -> divisions(checkAccess(store, call), call.params.get(1)));
        server.route("GET", "chrome/getmodels/*/*/*", false, call -> models(checkAccess(store, call), call.params.get(1), call.params.get(2)));
        server.route("GET", "chrome/getstyles/*/*", false, call -> styles(checkAccess(store, call), call.params.get(1)));
        server.route("GET", "chrome/getstylesbyvin/*/*", false, call -> stylesByVin(checkAccess(store, call), call.params.get(1)));
        server.route("GET", "chrome/describevehicle/*/*/*/*/*", false, call -> describe(checkAccess(store, call), call));
    }

    /** The store, once the dealer of the path is one the user may see. */
    private static Store checkAccess(Store store, StubServer.Call call) throws StubServer.Failure {
        store.checkAccess(call.user, call.params.get(0), "V001");
        return store;
    }

    static JsonObject style(Store store, String styleId) {
        return store.find("chromeStyles", "StyleId", styleId);
    }

    static JsonObject pair(String key, String value) {
        JsonObject pair = new JsonObject();
        pair.addProperty("Key", key);
        pair.addProperty("Value", value);
        return pair;
    }

    /** The years of the catalogue, newest first (the app keeps the newest yearRange of them). */
    private static Object years(Store store, StubServer.Call call) throws StubServer.Failure {
        checkAccess(store, call);
        JsonArray years = new JsonArray();
        TreeSet<String> sorted = new TreeSet<>(Comparator.reverseOrder());
        for (JsonObject style : store.list("chromeStyles")) sorted.add(Store.str(style, "Year"));
        for (String year : sorted) years.add(year);
        return years;
    }

    /** {KeyValuePair:[{Key: division id, Value: make}]} of the year. */
    private static Object divisions(Store store, String year) {
        Map<String, String> found = new LinkedHashMap<>();
        for (JsonObject style : sorted(store, "Make")) {
            if (Store.str(style, "Year").equals(year)) found.put(Store.str(style, "DivisionId"), Store.str(style, "Make"));
        }
        return pairs(found);
    }

    /** {KeyValuePair:[{Key: model id, Value: model}]} of the year and division. */
    private static Object models(Store store, String year, String divisionId) {
        Map<String, String> found = new LinkedHashMap<>();
        for (JsonObject style : sorted(store, "Model")) {
            if (Store.str(style, "Year").equals(year) && Store.str(style, "DivisionId").equals(divisionId)) {
                found.put(Store.str(style, "ModelId"), Store.str(style, "Model"));
            }
        }
        return pairs(found);
    }

    /** {KeyValuePair:[{Key: style id, Value: style}]} of the model id (a model id belongs to one year). */
    private static Object styles(Store store, String modelId) {
        Map<String, String> found = new LinkedHashMap<>();
        for (JsonObject style : store.where("chromeStyles", "ModelId", modelId)) {
            found.put(Store.str(style, "StyleId"), Store.str(style, "Style"));
        }
        return pairs(found);
    }

    /**
     * The styles a VIN decodes to: those whose VinPattern is the VIN's first eight characters and
     * whose year has the VIN's model-year character.
     */
    private static Object stylesByVin(Store store, String vin) {
        Map<String, String> found = new LinkedHashMap<>();
        for (JsonObject style : store.list("chromeStyles")) {
            int year = Integer.parseInt(Store.str(style, "Year"));
            if (vin.length() == 17 && vin.toUpperCase().startsWith(Store.str(style, "VinPattern"))
                    && vin.toUpperCase().charAt(9) == YEAR_CODES.charAt((year - 1980) % 30)) {
                found.put(Store.str(style, "StyleId"), Store.str(style, "Style"));
            }
        }
        return pairs(found);
    }

    /**
     * {ChromeVehicle: the style without its VinPattern, picture paths made full URLs}; a style
     * stored without a Description and pictures gets them made from its fields. An unknown style gets an empty ChromeVehicle, which
     * the app reports as no information.
     */
    private static Object describe(Store store, StubServer.Call call) {
        JsonObject style = style(store, call.params.get(1));
        JsonObject vehicle = style == null ? new JsonObject() : Store.without(style, "VinPattern");
        if (style != null && !style.has("Description")) {
            vehicle.addProperty("Description", Store.str(style, "Year") + " " + Store.str(style, "Make") + " "
                    + Store.str(style, "Model") + " " + Store.str(style, "Style") + ", " + Store.str(style, "BodyStyle")
                    + ", " + Store.str(style, "EngineType"));
            vehicle.addProperty("MediaGalleryImageUrl", "");
            vehicle.addProperty("StockImageUrl", VehicleApi.imageUrl("stock"));
        }
        if (style != null) {
            for (String image : new String[] {"MediaGalleryImageUrl", "StockImageUrl"}) {
                vehicle.addProperty(image, ContractApi.url(call, Store.str(vehicle, image)));
            }
        }
        JsonObject body = new JsonObject();
        body.add("ChromeVehicle", vehicle);
        return body;
    }

    private static List<JsonObject> sorted(Store store, String field) {
        List<JsonObject> styles = store.list("chromeStyles");
        styles.sort(Comparator.comparing(s -> Store.str(s, field)));
        return styles;
    }

    private static JsonObject pairs(Map<String, String> found) {
        JsonArray pairs = new JsonArray();
        for (Map.Entry<String, String> e : found.entrySet()) pairs.add(pair(e.getKey(), e.getValue()));
        JsonObject body = new JsonObject();
        body.add("KeyValuePair", pairs);
        return body;
    }
}
