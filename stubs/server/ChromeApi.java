// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Vehicle catalogue lookups over the "chromeStyles" data: chrome/getstylesbyvin (TrimListRequest
 * by VIN, VehicleThumbnailLoader) and chrome/describevehicle (DescribeVehicleRequest,
 * VehicleThumbnailLoader).
 */
final class ChromeApi {

    private ChromeApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "chrome/getstylesbyvin/*/*", false, call -> stylesByVin(store, call));
        server.route("GET", "chrome/describevehicle/*/*/m/t/01", false, call -> describe(store, call));
    }

    private static void checkAccess(Store store, StubServer.Call call) throws StubServer.Failure {
        String dealerId = call.params.get(0);
        if (!store.mayAccess(call.user, dealerId)) {
            throw new StubServer.Failure("V001", "Dealer " + dealerId + " is not available to this user.");
        }
    }

    /** {KeyValuePair:[{Key: StyleId, Value: Style}]} of the styles whose VinPattern starts the VIN; [] when none does. */
    private static Object stylesByVin(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        String vin = call.params.get(1).toUpperCase();
        JsonArray pairs = new JsonArray();
        for (JsonObject style : store.list("chromeStyles")) {
            if (vin.startsWith(Store.str(style, "VinPattern").toUpperCase())) {
                JsonObject pair = new JsonObject();
                pair.addProperty("Key", Store.str(style, "StyleId"));
                pair.addProperty("Value", Store.str(style, "Style"));
                pairs.add(pair);
            }
        }
        JsonObject body = new JsonObject();
        body.add("KeyValuePair", pairs);
        return body;
    }

    /**
     * {ChromeVehicle: the style without its VinPattern, image paths as URLs}, an empty
     * ChromeVehicle for an unknown style.
     */
    private static Object describe(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        JsonObject style = store.find("chromeStyles", "StyleId", call.params.get(1));
        JsonObject vehicle = new JsonObject();
        if (style != null) {
            vehicle = Store.without(style, "VinPattern");
            for (String image : new String[] {"MediaGalleryImageUrl", "StockImageUrl"}) {
                vehicle.addProperty(image, ContractApi.url(call, Store.str(style, image)));
            }
        }
        JsonObject body = new JsonObject();
        body.add("ChromeVehicle", vehicle);
        return body;
    }
}
