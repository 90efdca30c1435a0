// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The lead management web pages under LeadUrl ({ServerUrl}/lead) that LeadListFragment shows:
 * LeadManagement/myleads/index (the dealer's "leads", 20 a page) and LeadManagement/lead/index/{id}
 * (one lead, with the btnConvert / btnLeadConvert pair the app hooks), and the convert form's
 * POST LeadManagement/lead/convert/{id}. Pages need the session cookie; without it they answer as
 * NotificationApi.loggedOff does.
 */
final class LeadApi {

    private static final int PAGE_SIZE = 20;

    private LeadApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "lead/leadmanagement/myleads/index", true, call -> list(server, call));
        server.route("GET", "lead/leadmanagement/lead/index/*", true, call -> detail(server, call));
        server.route("POST", "lead/leadmanagement/lead/convert/*", true, call -> convert(server, call));
    }

    /** myleads/index?lang=&dealerId=&ismobile=Y[&page=]: the dealer's leads, newest first, each linking to its page. */
    private static Object list(StubServer server, StubServer.Call call) {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return NotificationApi.loggedOff();
        String dealerId = call.query("dealerId");
        if (!server.store.mayAccess(user, dealerId)) return StubServer.html(403, "Forbidden");
        List<JsonObject> leads = server.store.where("leads", "DealerId", dealerId);
        leads.sort((a, b) -> Store.str(b, "Date").compareTo(Store.str(a, "Date")));
        int page;
        try {
            page = Math.max(1, Integer.parseInt(call.query("page")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min((page - 1) * PAGE_SIZE, leads.size());
        int to = Math.min(from + PAGE_SIZE, leads.size());

        StringBuilder body = new StringBuilder("<h1>My leads</h1><p>" + esc(Store.str(server.store.dealer(dealerId), "DealerName"))
                + ": " + leads.size() + " leads</p><ul id=\"leads\">");
        for (JsonObject lead : leads.subList(from, to)) {
            body.append("<li><a href=\"/lead/LeadManagement/lead/index/").append(Store.str(lead, "LeadID")).append(esc(query(call, 0))).append("\">")
                    .append(esc(Store.str(lead, "FirstName") + " " + Store.str(lead, "LastName"))).append("</a> ")
                    .append(esc(Store.str(lead, "Vehicle"))).append(" <span class=\"status\">").append(esc(Store.str(lead, "Status")))
                    .append("</span> <span class=\"date\">").append(esc(Store.str(lead, "Date"))).append("</span></li>");
        }
        body.append("</ul>");
        if (page > 1) body.append("<a id=\"previous\" href=\"index").append(esc(query(call, page - 1))).append("\">Previous</a> ");
        if (to < leads.size()) body.append("<a id=\"next\" href=\"index").append(esc(query(call, page + 1))).append("\">Next</a>");
        return page("My leads", body.toString());
    }

    /** lead/index/{id}: the lead's details; a lead not yet converted has the Convert button and its confirmation. */
    private static Object detail(StubServer server, StubServer.Call call) {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return NotificationApi.loggedOff();
        JsonObject lead = lead(server, user, call.params.get(0));
        if (lead == null) return StubServer.html(404, "Lead not found");
        StringBuilder body = new StringBuilder("<h1>" + esc(Store.str(lead, "FirstName") + " " + Store.str(lead, "LastName")) + "</h1><dl>");
        for (String key : new String[] {"LeadID", "Date", "Vehicle", "Condition", "Source", "Email", "Phone", "Status"}) {
            body.append("<dt>").append(key).append("</dt><dd id=\"").append(key).append("\">").append(esc(Store.str(lead, key))).append("</dd>");
        }
        body.append("</dl>");
        if (!"Converted".equalsIgnoreCase(Store.str(lead, "Status"))) {
            body.append("<button id=\"btnConvert\" type=\"button\">Convert</button>")
                    .append("<form id=\"confirm\" style=\"display:none\" method=\"post\" action=\"/lead/LeadManagement/lead/convert/")
                    .append(Store.str(lead, "LeadID")).append(esc(query(call, 0))).append("\"><p>Convert this lead to a customer?</p>")
                    .append("<button id=\"btnLeadConvert\" type=\"submit\">Confirm</button></form>")
                    .append("<script>document.getElementById('btnConvert').onclick = function () {")
                    .append(" document.getElementById('confirm').style.display = 'block'; };</script>");
        }
        return page("Lead " + Store.str(lead, "LeadID"), body.toString());
    }

    /** lead/convert/{id}: marks the lead converted and sends the browser back to its page. */
    private static Object convert(StubServer server, StubServer.Call call) {
        JsonObject user = server.sessionUser(call.exchange);
        if (user == null) return NotificationApi.loggedOff();
        JsonObject lead = lead(server, user, call.params.get(0));
        if (lead == null) return StubServer.html(404, "Lead not found");
        synchronized (lead) {
            lead.addProperty("Status", "Converted");
        }
        StubServer.Raw raw = new StubServer.Raw(303, "text/html; charset=utf-8", new byte[0]);
        raw.headers.put("Location", "/lead/LeadManagement/lead/index/" + Store.str(lead, "LeadID") + query(call, 0));
        return raw;
    }

    /** The lead with that LeadID if it belongs to a dealer the user may see, else null. */
    private static JsonObject lead(StubServer server, JsonObject user, String id) {
        JsonObject lead = server.store.find("leads", "LeadID", id);
        return lead != null && server.store.mayAccess(user, Store.str(lead, "DealerId")) ? lead : null;
    }

    /** "?lang=&dealerId=&ismobile=" as the request had them, with page when it is above 0. */
    private static String query(StubServer.Call call, int page) {
        return "?lang=" + encode(call.query("lang")) + "&dealerId=" + encode(call.query("dealerId")) + "&ismobile=" + encode(call.query("ismobile"))
                + (page > 0 ? "&page=" + page : "");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static StubServer.Raw page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}li{margin:8px 0}.date{color:#777}"
                + "button{margin:8px 0;padding:8px 16px}</style></head><body>" + body + "</body></html>";
        return new StubServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
