// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Login (LoginRequest): POST dtcanada/mobility/main/NewLogin with Basic auth. */
final class SecurityApi {

    private SecurityApi() {
    }

    static void register(StubServer server) {
        server.route("POST", "dtcanada/mobility/main/newlogin", true, call -> login(server, call));
        // the login screen's "Forgot password?" link and the upgrade link that S006 carries
        server.route("GET", "forgot", true, call -> StubServer.html(200, "Forgot password: your dealership's administrator sets a new one"));
        server.route("GET", "upgrade/android", true, call -> StubServer.html(200, "Upgrade: install the latest version of the app"));
    }

    /**
     * An APPVER below settings.MinimumAppVersion fails with S006 and Body.AndroidUpgradeURL; an
     * unknown user or a wrong password gets 401. Otherwise a new session is set in the SMSESSION
     * cookie and the Body carries the versions and the MobileProfile: the user's "profile" from
     * the data file (UserCode, UserName, UserType, MobileAppAccess, permission flags, quote
     * settings) plus LastLogin and DealerGroup.
     */
    private static Object login(StubServer server, StubServer.Call call) throws Exception {
        Store store = server.store;
        String appVersion = call.header("APPVER");
        if (appVersion != null && compareVersions(appVersion, store.setting("MinimumAppVersion")) < 0) {
            JsonObject body = new JsonObject();
            body.addProperty("AndroidUpgradeURL", store.setting("AndroidUpgradeURL"));
            throw new StubServer.Failure("S006", "This version of the app is no longer supported. Please upgrade.", body);
        }

        String[] credentials = basicAuth(call.header("Authorization"));
        JsonObject user = credentials == null ? null : store.user(credentials[0]);
        if (user == null || !Store.str(user, "password").equals(credentials[1])) {
            return StubServer.html(401, "Unauthorized");
        }

        call.setCookie("SMSESSION=" + server.newSession(user) + "; path=/");
        JsonObject profile = user.getAsJsonObject("profile").deepCopy();
        profile.addProperty("LastLogin", store.login(user));
        profile.add("DealerGroup", DealershipApi.group(store, user, store.dealerIds(user)));

        JsonObject body = new JsonObject();
        body.addProperty("ClientAppVersion", store.setting("ClientAppVersion"));
        body.addProperty("UIResourceVersion", ContentApi.version(store, "UIResourcesFile"));
        body.addProperty("ConfigurationVersion", ContentApi.version(store, "ConfigurationFile"));
        body.add("MobileProfile", profile);
        return body;
    }

    /** {user, password} from "Basic base64(user:password)", or null. */
    private static String[] basicAuth(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /** Compares dotted versions numerically part by part ("2.1.10" > "2.1.9"; missing parts are 0). */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
