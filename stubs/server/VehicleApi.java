// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The dealer's inventory (CommonVehicle requests 31 to 38: VinRequest, StockRequest,
 * VehicleSearchRequest, YearsRequest, MakesRequest, ModelsRequest, TrimsRequest) and the plain
 * vehicle pictures the answers point at. Vehicles are the store's "inventory" entries; the year,
 * make, model, trim, body style, MSRP and engine come from the "chromeStyles" entry they name.
 */
final class VehicleApi {

    private VehicleApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        String base = "commonvehicle/%s/*/*/inven";
        server.route("GET", String.format(base, "getyears") + "/*", false, call -> years(store, call));
        server.route("GET", String.format(base, "getmakes") + "/*/*", false, call -> makes(store, call));
        server.route("GET", String.format(base, "getmodels"), false, call -> models(store, call));
        server.route("GET", String.format(base, "gettrims"), false, call -> trims(store, call));
        server.route("GET", String.format(base, "vin") + "/*", false, call -> byVin(store, call));
        server.route("GET", String.format(base, "stock") + "/*", false, call -> byStock(store, call));
        server.route("PUT", String.format(base, "search") + "/*/*", false, call -> search(store, call));
        server.route("GET", "images/vehicle/*", true, call -> image(call.params.get(0)));
    }

    /** The dealer's vehicles of the condition (all conditions for ""), joined with their style. */
    private static List<JsonObject> vehicles(Store store, StubServer.Call call, String condition) throws StubServer.Failure {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "D001");
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject vehicle : store.where("inventory", "DealerId", dealerId)) {
            JsonObject style = ChromeApi.style(store, Store.str(vehicle, "ChromeStyleId"));
            if (condition.isEmpty() || condition.equalsIgnoreCase(Store.str(vehicle, "Condition"))) {
                result.add(commonVehicle(store, call, dealerId, vehicle, style));
            }
        }
        result.sort(Comparator.comparingDouble(v -> v.get("DealerPrice").getAsDouble()));
        return result;
    }

    /** A CommonVehicle as the app stores it in common_vehicle_cache. */
    private static JsonObject commonVehicle(Store store, StubServer.Call call, String dealerId, JsonObject vehicle, JsonObject style) {
        JsonObject o = new JsonObject();
        o.addProperty("DealerCode", Store.str(store.dealer(dealerId), "DealerCode"));
        o.addProperty("CommonVehicleId", Store.str(vehicle, "CommonVehicleId"));
        o.addProperty("VehicleStatus", "INVEN");
        o.addProperty("Vin", Store.str(vehicle, "Vin"));
        o.addProperty("StockNumber", Store.str(vehicle, "StockNumber"));
        o.addProperty("Condition", Store.str(vehicle, "Condition"));
        o.addProperty("AutoYear", Store.str(style, "Year"));
        o.addProperty("AutoMake", Store.str(style, "Make"));
        o.addProperty("AutoModel", Store.str(style, "Model"));
        o.addProperty("AutoTrim", Store.str(style, "Style"));
        o.addProperty("ChromeStyleId", Store.str(style, "StyleId"));
        o.add("MsrpPrice", style.get("Msrp"));
        o.add("DealerPrice", vehicle.get("DealerPrice"));
        o.add("InvoicePrice", style.get("Cost"));
        o.addProperty("Color", Store.str(vehicle, "Color"));
        o.add("Odometer", vehicle.get("Odometer"));
        o.addProperty("BodyStyle", Store.str(style, "BodyStyle"));
        o.addProperty("Certified", "Certified".equalsIgnoreCase(Store.str(vehicle, "Condition")) ? "Y" : "N");
        o.addProperty("NumberOfDoors", "Truck".equals(Store.str(style, "BodyStyle")) ? "2" : "4");
        o.addProperty("EngineType", Store.str(style, "EngineType"));
        o.addProperty("FuelEconomyCity", "");
        o.addProperty("FuelEconomyHighway", "");
        o.addProperty("VehicleImageUrl", ContractApi.url(call, imageUrl(Store.str(vehicle, "Color"))));
        return o;
    }

    /** The path of a picture that is a plain block of the colour. */
    static String imageUrl(String colour) {
        return "/images/vehicle/" + colour.toLowerCase() + ".png";
    }

    /** getyears/{D}/{C}/INVEN/{condition}: the years in stock, newest first. */
    private static Object years(Store store, StubServer.Call call) throws Exception {
        Set<String> years = new TreeSet<>(Comparator.reverseOrder());
        for (JsonObject v : vehicles(store, call, call.params.get(2))) years.add(Store.str(v, "AutoYear"));
        return strings(years);
    }

    /** getmakes/{D}/{C}/INVEN/{year}/{condition}. */
    private static Object makes(Store store, StubServer.Call call) throws Exception {
        Set<String> makes = new TreeSet<>();
        for (JsonObject v : vehicles(store, call, call.params.get(3))) {
            if (Store.str(v, "AutoYear").equals(call.params.get(2))) makes.add(Store.str(v, "AutoMake"));
        }
        return strings(makes);
    }

    /** getmodels/{D}/{C}/INVEN?year=&make=&condition=. */
    private static Object models(Store store, StubServer.Call call) throws Exception {
        Set<String> models = new TreeSet<>();
        for (JsonObject v : vehicles(store, call, call.query("condition"))) {
            if (matches(v, "AutoYear", call.query("year")) && matches(v, "AutoMake", call.query("make"))) {
                models.add(Store.str(v, "AutoModel"));
            }
        }
        return strings(models);
    }

    /** gettrims/{D}/{C}/INVEN?year=&make=&model=&condition=: {KeyValuePair:[{Key: style id, Value: trim}]}. */
    private static Object trims(Store store, StubServer.Call call) throws Exception {
        Set<String> seen = new LinkedHashSet<>();
        JsonArray pairs = new JsonArray();
        for (JsonObject v : vehicles(store, call, call.query("condition"))) {
            if (matches(v, "AutoYear", call.query("year")) && matches(v, "AutoMake", call.query("make"))
                    && matches(v, "AutoModel", call.query("model")) && seen.add(Store.str(v, "ChromeStyleId"))) {
                pairs.add(ChromeApi.pair(Store.str(v, "ChromeStyleId"), Store.str(v, "AutoTrim")));
            }
        }
        JsonObject body = new JsonObject();
        body.add("KeyValuePair", pairs);
        return body;
    }

    /** vin/{D}/{C}/INVEN/{vin}: the dealer's vehicle with that VIN, if any. */
    private static Object byVin(Store store, StubServer.Call call) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : vehicles(store, call, "")) {
            if (Store.str(v, "Vin").equalsIgnoreCase(call.params.get(2))) found.add(v);
        }
        return page(call, found, Math.max(1, found.size()), 1);
    }

    /** stock/{D}/{C}/INVEN/{stock}: the vehicles whose stock number contains the text, all on one page. */
    private static Object byStock(Store store, StubServer.Call call) throws Exception {
        String stock = call.params.get(2).toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : vehicles(store, call, "")) {
            if (Store.str(v, "StockNumber").toLowerCase().contains(stock)) found.add(v);
        }
        return page(call, found, Math.max(1, found.size()), 1);
    }

    /**
     * PUT search/{D}/{C}/INVEN/{size}/{page} with the filter {BodyStyle, ChromeStyleId, Color,
     * Condition, Make, Model, Trim, Year, Odometer, PaymentMin, PaymentMax, PriceType} (absent
     * fields don't filter). The monthly payment a vehicle is matched on is the first retail
     * program's best rate over its longest term, on the dealer price.
     */
    private static Object search(Store store, StubServer.Call call) throws Exception {
        JsonObject filter = JsonParser.parseReader(new InputStreamReader(call.exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        int size = Math.max(1, parse(call.params.get(2), 20));
        int page = Math.max(1, parse(call.params.get(3), 1));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : vehicles(store, call, Store.str(filter, "Condition"))) {
            boolean match = matches(v, "BodyStyle", Store.str(filter, "BodyStyle"))
                    && matches(v, "ChromeStyleId", Store.str(filter, "ChromeStyleId"))
                    && matches(v, "Color", Store.str(filter, "Color"))
                    && matches(v, "AutoMake", Store.str(filter, "Make"))
                    && matches(v, "AutoModel", Store.str(filter, "Model"))
                    && matches(v, "AutoTrim", Store.str(filter, "Trim"))
                    && matches(v, "AutoYear", Store.str(filter, "Year"))
                    && v.get("Odometer").getAsInt() <= parse(Store.str(filter, "Odometer"), Integer.MAX_VALUE);
            double payment = QuoteApi.estimate(store, v.get("DealerPrice").getAsDouble());
            if (match && payment >= parse(Store.str(filter, "PaymentMin"), 0)
                    && payment <= parse(Store.str(filter, "PaymentMax"), Integer.MAX_VALUE)) {
                found.add(v);
            }
        }
        return page(call, found, size, page);
    }

    private static Object page(StubServer.Call call, List<JsonObject> found, int size, int page) {
        JsonArray rows = new JsonArray();
        for (JsonObject v : call.paged(found, size, page)) rows.add(v);
        JsonObject body = new JsonObject();
        body.add("CommonVehicles", rows);
        return body;
    }

    private static boolean matches(JsonObject vehicle, String field, String wanted) {
        return wanted.isEmpty() || wanted.equalsIgnoreCase(Store.str(vehicle, field));
    }

    private static int parse(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        for (String v : values) array.add(v);
        return array;
    }

    /** images/vehicle/{colour}.png: a 160 x 100 PNG of one solid colour (grey for unknown names). */
    private static Object image(String name) throws IOException {
        String[] names = {"black", "white", "silver", "grey", "blue", "red"};
        int[] colours = {0x212121, 0xF5F5F5, 0xBDBDBD, 0x757575, 0x1E88E5, 0xE53935};
        int rgb = 0x9E9E9E;
        for (int i = 0; i < names.length; i++) {
            if (name.equalsIgnoreCase(names[i] + ".png")) rgb = colours[i];
        }
        int width = 160;
        int height = 100;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(rgb >> 16);
                    deflate.write(rgb >> 8);
                    deflate.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        new DataOutputStream(header).writeInt(width);
        new DataOutputStream(header).writeInt(height);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return new StubServer.Raw(200, "image/png", png.toByteArray());
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
