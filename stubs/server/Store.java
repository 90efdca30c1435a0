// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The in-memory data, loaded from data.json: a "settings" object and one array per kind of entity
 * ("users", "dealers", "bureauApps", ...). Entities that belong to a dealer carry its "DealerId".
 */
final class Store {

    private final JsonObject data;

    private Store(JsonObject data) {
        this.data = data;
    }

    static Store load(String path) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    String setting(String name) {
        return str(data.getAsJsonObject("settings"), name);
    }

    /** The objects of one entity array; empty when the file has none. */
    synchronized List<JsonObject> list(String name) {
        List<JsonObject> result = new ArrayList<>();
        JsonArray array = data.getAsJsonArray(name);
        if (array != null) {
            for (JsonElement e : array) result.add(e.getAsJsonObject());
        }
        return result;
    }

    /** Appends o to an entity array, which is made when the file has none. */
    synchronized void add(String name, JsonObject o) {
        JsonArray array = data.getAsJsonArray(name);
        if (array == null) {
            array = new JsonArray();
            data.add(name, array);
        }
        array.add(o);
    }

    /** The objects of an entity array whose field equals value, ignoring case. */
    List<JsonObject> where(String name, String field, String value) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : list(name)) {
            if (str(o, field).equalsIgnoreCase(value)) result.add(o);
        }
        return result;
    }

    JsonObject find(String name, String field, String value) {
        List<JsonObject> found = where(name, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    JsonObject user(String login) {
        return find("users", "login", login);
    }

    JsonObject dealer(String dealerId) {
        return find("dealers", "DealerId", dealerId);
    }

    static String userType(JsonObject user) {
        return str(user.getAsJsonObject("profile"), "UserType");
    }

    List<String> dealerIds(JsonObject user) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : user.getAsJsonArray("dealers")) ids.add(e.getAsString());
        return ids;
    }

    /**
     * Lender users (type L) and type C users, the two the app lets search for dealers and switch
     * to one, may look at any dealer; everyone else only at their own ones.
     */
    boolean mayAccess(JsonObject user, String dealerId) {
        return dealer(dealerId) != null
                && ("L".equalsIgnoreCase(userType(user)) || "C".equalsIgnoreCase(userType(user))
                        || dealerIds(user).contains(dealerId));
    }

    /** Fails with the area's error code when the user may not look at the dealer. */
    void checkAccess(JsonObject user, String dealerId, String code) throws StubServer.Failure {
        if (!mayAccess(user, dealerId)) {
            throw new StubServer.Failure(code, "Dealer " + dealerId + " is not available to this user.");
        }
    }

    /** Returns the user's previous login time (now on a first login) and records now. */
    synchronized String login(JsonObject user) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        String last = user.has("LastLogin") ? str(user, "LastLogin") : now;
        user.addProperty("LastLogin", now);
        return last;
    }

    /** "" for a missing or null field. */
    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A copy of o without the given fields (e.g. the store-only "DealerId"). */
    static JsonObject without(JsonObject o, String... fields) {
        JsonObject copy = o.deepCopy();
        for (String f : fields) copy.remove(f);
        return copy;
    }
}
