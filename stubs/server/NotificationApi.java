// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Push registration: Notification/Register (TokenRegisterRequest) and
 * Notification/SetBadgeCount/{n} (SetBadgeRequest), kept per user on the signed-in user. The
 * notification web app under content/html/dist/ (NotificationListFragment,
 * NotificationSettingsFragment): one page that reads its route from the URL's fragment and calls
 * the app through _webviewBridgeNative, and the two JSON resources it loads, the inbox (the
 * "notifications" of the dealer plus announcements) and the user's "notificationSettings".
 */
public final class NotificationApi {

    private static final String DIST = "dtcanada/mobility/content/html/dist/";

    private NotificationApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("POST", "dtcanada/mobility/notification/register", false, call -> registerDevice(call));
        server.route("POST", "dtcanada/mobility/notification/setbadgecount/*", false, call -> setBadge(store, call));
        server.route("GET", DIST, true, call -> page(server, call));
        server.route("GET", DIST + "notifications", true, call -> inbox(server, call));
        server.route("GET", DIST + "settings", true, call -> settings(server, call));
        server.route("POST", DIST + "settings", true, call -> saveSettings(server, call));
    }

    /**
     * The push state kept for a user: {Devices: [registered bodies], BadgeCount}; for local runs
     * and tests.
     */
    public static JsonObject pushState(StubServer server, String login) {
        JsonObject user = server.store.user(login);
        synchronized (user) {
            JsonObject state = new JsonObject();
            state.add("Devices", user.has("Devices") ? user.get("Devices").deepCopy() : new JsonArray());
            state.addProperty("BadgeCount", badge(server.store, user));
            return state;
        }
    }

    /** Stores the body as the user's device, replacing an earlier one with the same UUID. */
    private static Object registerDevice(StubServer.Call call) throws Exception {
        JsonObject device = body(call).getAsJsonObject();
        if (!Store.str(device, "UserId").equalsIgnoreCase(userCode(call.user))) {
            throw new StubServer.Failure("N001", "The user id does not match the session.");
        }
        if (Store.str(device, "Token").isEmpty() || Store.str(device, "UUID").isEmpty()) {
            throw new StubServer.Failure("N002", "Token and UUID are required.");
        }
        synchronized (call.user) {
            JsonArray devices = new JsonArray();
            if (call.user.has("Devices")) {
                for (JsonElement e : call.user.getAsJsonArray("Devices")) {
                    if (!Store.str(e.getAsJsonObject(), "UUID").equals(Store.str(device, "UUID"))) devices.add(e);
                }
            }
            devices.add(device);
            call.user.add("Devices", devices);
        }
        return device;
    }

    /** Sets the user's badge count to the path's number; the Body tells the count now stored. */
    private static Object setBadge(Store store, StubServer.Call call) throws Exception {
        int count;
        try {
            count = Integer.parseInt(call.params.get(0));
        } catch (NumberFormatException e) {
            throw new StubServer.Failure("N003", "Bad badge count " + call.params.get(0) + ".");
        }
        synchronized (call.user) {
            call.user.addProperty("BadgeCount", count);
        }
        JsonObject body = new JsonObject();
        body.addProperty("BadgeCount", badge(store, call.user));
        return body;
    }

    /** The stored count; until the app sets one, the number of notifications the user may see. */
    private static int badge(Store store, JsonObject user) {
        if (user.has("BadgeCount")) return user.get("BadgeCount").getAsInt();
        int count = 0;
        for (JsonObject n : store.list("notifications")) {
            String dealerId = Store.str(n, "DealerId");
            if (dealerId.isEmpty() || store.dealerIds(user).contains(dealerId)) count++;
        }
        return count;
    }

    /**
     * The notification web app, or a 401 page marked LOGGEDOFF (header and cookie) when the
     * session is gone. Its script calls listStartedLoading, loads the inbox of the fragment's
     * dealerId, lists it (expanding msgId), calls listFinishedLoading (and refreshedList after
     * Refresh), itemExpanded when a message is opened and listItemClicked with the message when
     * its link is tapped. The #/settings route lists the settings as check boxes; Save stores
     * them and calls settingSaved({newSettings, oldSetting}), Cancel calls settingCanceled. A
     * resource that fails logs "Unauthorized" to the console.
     */
    private static Object page(StubServer server, StubServer.Call call) {
        if (server.sessionUser(call.exchange) == null) return loggedOff();
        String page = String.join("\n",
                "<!DOCTYPE html>",
                "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">",
                "<title>Notifications</title>",
                "<style>body{font-family:sans-serif;margin:0}ul{margin:0;padding:0}li{list-style:none;border-bottom:1px solid #ccc;padding:12px}",
                "h3{margin:4px 0;font-size:16px}.date{color:#777;font-size:12px}.show{color:#06c;text-decoration:underline}.desc{display:none}.open .desc{display:block}button{margin:12px}</style>",
                "</head><body><div id=\"app\"></div>",
                "<script>",
                "window.WebViewBridge = {_native_call: function (msg) {}};",
                "function bridge(func, params) {",
                "  if (window._webviewBridgeNative) _webviewBridgeNative.invokeNativeCall(JSON.stringify({func: func, params: params || {}, callback: null}));",
                "}",
                "function load(method, url, body, done) {",
                "  var xhr = new XMLHttpRequest();",
                "  xhr.open(method, url);",
                "  xhr.setRequestHeader('Content-Type', 'application/json');",
                "  xhr.onload = function () { if (xhr.status == 200) done(JSON.parse(xhr.responseText)); else console.log('Unauthorized: ' + xhr.status); };",
                "  xhr.send(body);",
                "}",
                "var hash = location.hash.replace(/^#/, ''), q = hash.indexOf('?'), route = q < 0 ? hash : hash.substring(0, q), query = {};",
                "(q < 0 ? '' : hash.substring(q + 1)).split('&').forEach(function (p) { var kv = p.split('='); if (kv[0]) query[kv[0]] = decodeURIComponent(kv[1] || ''); });",
                "var app = document.getElementById('app');",
                "function text(parent, tag, cls, value) { var e = document.createElement(tag); e.className = cls; e.textContent = value; parent.appendChild(e); return e; }",
                "function list(refreshed) {",
                "  bridge('listStartedLoading');",
                "  load('GET', 'notifications?dealerId=' + encodeURIComponent(query.dealerId || '') + '&msgId=' + encodeURIComponent(query.msgId || ''), null, function (items) {",
                "    app.innerHTML = '<button id=\"refresh\">Refresh</button><ul id=\"list\"></ul>';",
                "    document.getElementById('refresh').onclick = function () { list(true); };",
                "    items.forEach(function (item) {",
                "      var li = document.createElement('li');",
                "      li.id = 'msg-' + item.MsgId;",
                "      text(li, 'div', 'date', item.MsgDate);",
                "      text(li, 'h3', 'title', item.MsgTitle).onclick = function () {",
                "        li.classList.toggle('open');",
                "        if (li.classList.contains('open')) bridge('itemExpanded', {MsgId: item.MsgId});",
                "      };",
                "      text(li, 'p', 'desc', item.MsgDesc);",
                "      text(li, 'a', 'show', 'Show').onclick = function () { bridge('listItemClicked', item); };",
                "      if (item.Expanded) li.classList.add('open');",
                "      document.getElementById('list').appendChild(li);",
                "    });",
                "    bridge('listFinishedLoading');",
                "    if (refreshed) bridge('refreshedList');",
                "    if (query.msgId && document.getElementById('msg-' + query.msgId)) document.getElementById('msg-' + query.msgId).scrollIntoView();",
                "  });",
                "}",
                "function settings() {",
                "  load('GET', 'settings', null, function (old) {",
                "    app.innerHTML = '<h3>Notify me about</h3><ul id=\"settings\"></ul><button id=\"save\">Save</button><button id=\"cancel\">Cancel</button>';",
                "    old.forEach(function (s) {",
                "      var li = document.createElement('li'), box = document.createElement('input');",
                "      box.type = 'checkbox'; box.id = 'set-' + s.Settingname; box.checked = s.Settingvalue == 'on';",
                "      li.appendChild(box); text(li, 'label', 'label', s.Label).htmlFor = box.id;",
                "      document.getElementById('settings').appendChild(li);",
                "    });",
                "    document.getElementById('save').onclick = function () {",
                "      var now = old.map(function (s) { return {Settingname: s.Settingname, Settingvalue: document.getElementById('set-' + s.Settingname).checked ? 'on' : 'off'}; });",
                "      load('POST', 'settings', JSON.stringify(now), function (saved) { bridge('settingSaved', {newSettings: saved, oldSetting: old}); });",
                "    };",
                "    document.getElementById('cancel').onclick = function () { bridge('settingCanceled'); };",
                "  });",
                "}",
                "if (route == '/settings') settings(); else list(false);",
                "</script></body></html>");
        return new StubServer.Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * notifications?dealerId=&msgId=: the dealer's messages and the announcements (no DealerId),
     * newest first, each with all the keys listItemClicked reads ("" when it has none; LeadID a
     * number) and Expanded for msgId. A dealer the user may not see gives a 403.
     */
    private static Object inbox(StubServer server, StubServer.Call call) {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return loggedOff();
        String dealerId = call.query("dealerId");
        if (!server.store.mayAccess(user, dealerId)) return StubServer.html(403, "Forbidden");
        List<JsonObject> found = server.store.where("notifications", "DealerId", dealerId);
        found.addAll(server.store.where("notifications", "DealerId", ""));
        found.sort((a, b) -> Store.str(b, "MsgDate").compareTo(Store.str(a, "MsgDate")));
        JsonArray items = new JsonArray();
        for (JsonObject n : found) {
            JsonObject item = Store.without(n, "DealerId");
            for (String key : new String[] {"LeadID", "AppID", "LenderID", "ProductType", "AppplicantLastName", "AppplicantFirstName"}) {
                if (!item.has(key)) item.addProperty(key, "");
            }
            item.addProperty("Expanded", Store.str(n, "MsgId").equals(call.query("msgId")));
            items.add(item);
        }
        return json(items);
    }

    /** settings: [{Settingname, Settingvalue on|off, Label}] for the session's user. */
    private static Object settings(StubServer server, StubServer.Call call) {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return loggedOff();
        JsonArray result = new JsonArray();
        for (JsonObject setting : server.store.list("notificationSettings")) {
            JsonObject row = new JsonObject();
            row.addProperty("Settingname", Store.str(setting, "Settingname"));
            synchronized (setting) {
                row.addProperty("Settingvalue", isOff(setting, userCode(user)) ? "off" : "on");
            }
            row.addProperty("Label", Store.str(setting, "Label"));
            result.add(row);
        }
        return json(result);
    }

    /** POST settings [{Settingname, Settingvalue}]: stores each known one for the user; answers them as stored. */
    private static Object saveSettings(StubServer server, StubServer.Call call) throws Exception {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return loggedOff();
        String code = userCode(user);
        JsonArray saved = new JsonArray();
        for (JsonElement e : body(call).getAsJsonArray()) {
            JsonObject posted = e.getAsJsonObject();
            JsonObject setting = server.store.find("notificationSettings", "Settingname", Store.str(posted, "Settingname"));
            if (setting == null) continue;
            boolean off = "off".equalsIgnoreCase(Store.str(posted, "Settingvalue"));
            synchronized (setting) {
                JsonArray users = new JsonArray();
                for (JsonElement u : setting.getAsJsonArray("Off")) {
                    if (!u.getAsString().equalsIgnoreCase(code)) users.add(u);
                }
                if (off) users.add(code);
                setting.add("Off", users);
            }
            JsonObject row = new JsonObject();
            row.addProperty("Settingname", Store.str(setting, "Settingname"));
            row.addProperty("Settingvalue", off ? "off" : "on");
            saved.add(row);
        }
        return json(saved);
    }

    private static boolean isOff(JsonObject setting, String userCode) {
        for (JsonElement u : setting.getAsJsonArray("Off")) {
            if (u.getAsString().equalsIgnoreCase(userCode)) return true;
        }
        return false;
    }

    private static String userCode(JsonObject user) {
        return Store.str(user.getAsJsonObject("profile"), "UserCode");
    }

    private static JsonElement body(StubServer.Call call) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(call.exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new StubServer.Failure("N004", "The request body is not JSON.");
        }
    }

    private static StubServer.Raw json(JsonElement value) {
        return new StubServer.Raw(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** What a page or resource of the web apps answers without a session (LeadApi too). */
    static StubServer.Raw loggedOff() {
        StubServer.Raw raw = StubServer.html(401, "Unauthorized");
        raw.headers.put("X-Session", "LOGGEDOFF");
        raw.headers.put("Set-Cookie", "SMSESSION=LOGGEDOFF; path=/");
        return raw;
    }
}
