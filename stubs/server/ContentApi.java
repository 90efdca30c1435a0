// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files the app downloads: configuration.xml (ConfigurationRequest), UIResources.enUS.xml
 * (UIResourceRequest) and the lender dashboard page dashboard.v2.zip (DashboardResourceRequest).
 */
final class ContentApi {

    /** The dashboard page; it reads the app's JavaScript object "dealer" (JsDealerObject). */
    private static final String INDEX_HTML = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<title>Lender dashboard</title>\n"
            + "<style>body{font-family:sans-serif;margin:16px}table{border-collapse:collapse;margin:12px 0}"
            + "td,th{border:1px solid #999;padding:4px 8px}button{margin:4px 4px 0 0}</style>\n"
            + "</head><body>\n"
            + "<h1 id=\"dealerName\"></h1>\n"
            + "<p id=\"timeFrame\"></p>\n"
            + "<table id=\"chart\"></table>\n"
            + "<button onclick=\"dealer.switchTimeFrame()\">Change time frame</button>\n"
            + "<button onclick=\"dealer.openCreditDecision()\">Credit decisions</button>\n"
            + "<button onclick=\"dealer.openContract()\">Contracts</button>\n"
            + "<script>\n"
            + "document.getElementById('dealerName').textContent = dealer.dealerName();\n"
            + "document.getElementById('timeFrame').textContent = dealer.timeFrame();\n"
            + "var rows = JSON.parse(dealer.chartData() || '[]');\n"
            + "var table = document.getElementById('chart');\n"
            + "var columns = [];\n"
            + "rows.forEach(function (row) { Object.keys(row).forEach(function (key) {\n"
            + "  if (key != 'Id' && columns.indexOf(key) < 0) columns.push(key); }); });\n"
            + "var head = table.insertRow(-1);\n"
            + "columns.forEach(function (key) { var th = document.createElement('th'); th.textContent = key; head.appendChild(th); });\n"
            + "rows.forEach(function (row) { var tr = table.insertRow(-1);\n"
            + "  columns.forEach(function (key) { tr.insertCell(-1).textContent = row[key] == null ? '' : row[key]; }); });\n"
            + "</script>\n"
            + "</body></html>\n";

    private ContentApi() {
    }

    static void register(StubServer server) throws IOException {
        // The zip is made once; its Last-Modified (the start time) tells the app whether its copy is current.
        final byte[] zip = zip("index.html", INDEX_HTML);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        final String lastModified = http.format(new Date());

        server.route("GET", "xmldata/dtmobile/configuration.xml", false, call -> xml(server, "ConfigurationFile"));
        server.route("GET", "xmldata/dtmobile/uiresources.enus.xml", false, call -> xml(server, "UIResourcesFile"));
        server.route("GET", "dtcanada/mobility/content/html/dashboard.v2.zip", false, call -> {
            StubServer.Raw raw = new StubServer.Raw(200, "application/zip", zip);
            raw.headers.put("Last-Modified", lastModified);
            return raw;
        });
    }

    /** The text of the first Version element of the file named by the setting (the login sends it). */
    static String version(Store store, String setting) throws IOException {
        String xml = read(store, setting);
        return xml.substring(xml.indexOf("<Version>") + 9, xml.indexOf("</Version>"));
    }

    private static String read(Store store, String setting) throws IOException {
        return new String(Files.readAllBytes(Paths.get(store.setting(setting))), StandardCharsets.UTF_8);
    }

    /** Serves the file; server URLs in it are pointed at this server's port. */
    private static Object xml(StubServer server, String setting) throws IOException {
        String xml = read(server.store, setting).replace("http://localhost:18080", "http://localhost:" + server.port());
        return new StubServer.Raw(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
