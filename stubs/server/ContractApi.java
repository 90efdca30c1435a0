// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Contracts: contract/list (ContractsRequest, ContractSearchRequest), contract/detail
 * (ContractDetailRequest), the e-contract signing room page and the PDF its print call fetches,
 * and the images the app loads by path (lender logos, vehicle pictures).
 */
final class ContractApi {

    /** The fields of a contract the list sends as a Customer. */
    private static final String[] CUSTOMER = {"AppId", "Date", "Name", "LenderId", "LenderName", "Amount", "Status"};
    /** The detail's sections (tags of ContractsHeaders in the UI resources) and the contract fields each one holds. */
    private static final String[][] SECTIONS = {
            {"SecCustomer", "Name", "AppId", "Status", "Date"},
            {"SecVehicle", "Vehicle", "Trim", "Vin"},
            {"SecFinance", "LenderName", "Amount", "Term", "Rate"}};

    private ContractApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "contract/list/*/*/*/json", false, call -> list(store, call, null));
        server.route("GET", "contract/list/*/*/*/*/json", false, call -> list(store, call, call.params.get(3)));
        server.route("GET", "contract/detail/*/*/json", false, call -> detail(store, call));
        server.route("GET", "esign/signingroom/doclist.aspx", true, call -> signingRoom(store, call));
        server.route("GET", "esign/signingroom/print.aspx", false, call -> print(store, call));
        server.route("GET", "img/*/*", true, call -> image(store, "img/" + call.params.get(0) + "/" + call.params.get(1)));
    }

    /** The absolute URL of a path on this server, as the client addressed it (the app loads images by URL). */
    static String url(StubServer.Call call, String path) {
        return path.startsWith("/") ? "http://" + call.header("Host") + path : path;
    }

    /**
     * contract/list/D/size/page[/term]/json: the dealer's contracts, newest first, whose name,
     * application number or VIN contains the term (all of them without one), one page of them as
     * Customers, with Funded and InTransit {Amount, Count} totals over every match.
     */
    private static Object list(Store store, StubServer.Call call, String term) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "K001");
        int size = Math.max(1, Integer.parseInt(call.params.get(1)));
        int page = Math.max(1, Integer.parseInt(call.params.get(2)));

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject contract : store.where("contracts", "DealerId", dealerId)) {
            if (term == null || contains(contract, term, "Name", "AppId", "Vin")) found.add(contract);
        }
        found.sort((a, b) -> Store.str(b, "Date").compareTo(Store.str(a, "Date")));

        JsonArray customers = new JsonArray();
        for (JsonObject contract : call.paged(found, size, page)) {
            JsonObject customer = new JsonObject();
            for (String field : CUSTOMER) customer.addProperty(field, Store.str(contract, field));
            customers.add(customer);
        }
        JsonObject body = new JsonObject();
        body.add("Customers", customers);
        body.add("Funded", total(found, "Funded"));
        body.add("InTransit", total(found, "In Transit"));
        return body;
    }

    private static boolean contains(JsonObject contract, String term, String... fields) {
        for (String field : fields) {
            if (Store.str(contract, field).toLowerCase().contains(term.toLowerCase())) return true;
        }
        return false;
    }

    private static JsonObject total(List<JsonObject> contracts, String status) {
        long amount = 0;
        int count = 0;
        for (JsonObject contract : contracts) {
            if (status.equalsIgnoreCase(Store.str(contract, "Status"))) {
                amount += contract.get("Amount").getAsLong();
                count++;
            }
        }
        JsonObject total = new JsonObject();
        total.addProperty("Amount", amount);
        total.addProperty("Count", count);
        return total;
    }

    /**
     * contract/detail/D/appId/json: {ContractDetails} with the sections of SECTIONS, SecComments
     * as plain text, SecLenderInfo.Logo (the lender's logo URL or "no-logo"), and the signing
     * room document (DocMasterIndex, DocButtonVisible) when the contract has one.
     */
    private static Object detail(Store store, StubServer.Call call) throws Exception {
        String dealerId = call.params.get(0);
        store.checkAccess(call.user, dealerId, "K001");
        JsonObject contract = contract(store, "AppId", call.params.get(1));
        if (contract == null || !dealerId.equals(Store.str(contract, "DealerId"))) {
            throw new StubServer.Failure("K002", "Contract " + call.params.get(1) + " was not found.");
        }
        JsonObject details = new JsonObject();
        for (String[] section : SECTIONS) {
            JsonObject entries = new JsonObject();
            for (int i = 1; i < section.length; i++) entries.addProperty(section[i], Store.str(contract, section[i]));
            details.add(section[0], entries);
        }
        details.getAsJsonObject("SecFinance").addProperty("Amount", String.format("$%,d", contract.get("Amount").getAsLong()));
        details.addProperty("SecComments", Store.str(contract, "Comments"));
        JsonObject logo = store.find("lenderLogos", "LenderId", Store.str(contract, "LenderId"));
        JsonObject lender = new JsonObject();
        lender.addProperty("Logo", logo == null ? "no-logo" : url(call, Store.str(logo, "Logo")));
        details.add("SecLenderInfo", lender);
        details.addProperty("DocButtonVisible", !Store.str(contract, "DocMasterIndex").isEmpty());
        details.addProperty("DocMasterIndex", Store.str(contract, "DocMasterIndex"));
        JsonObject body = new JsonObject();
        body.add("ContractDetails", details);
        return body;
    }

    private static JsonObject contract(Store store, String field, String value) {
        return value.isEmpty() ? null : store.find("contracts", field, value);
    }

    /**
     * esign/SigningRoom/doclist.aspx?DocMasterIndexId=X: the signing room page of a document. It
     * talks to the app through _webviewBridgeNative.invokeNativeCall: lock once the app has run
     * WebViewBridge.init, print with the URL of the document's PDF, and exitSigningRoom with the
     * status Signed, Declined, Back, or SessionTimeout after 15 idle minutes.
     */
    private static Object signingRoom(Store store, StubServer.Call call) {
        String index = call.query("DocMasterIndexId");
        JsonObject contract = contract(store, "DocMasterIndex", index);
        if (contract == null) return StubServer.html(404, "Document " + index + " was not found");
        String path = call.exchange.getRequestURI().getPath();
        String pdf = url(call, path.substring(0, path.lastIndexOf('/') + 1) + "print.aspx?DocMasterIndexId=" + index);
        String page = "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>Signing room</title>\n"
                + "<style>body{font-family:sans-serif;margin:16px}button{margin:8px 8px 0 0;padding:8px 16px}</style>\n"
                + "</head><body>\n"
                + "<h1>Contract " + Store.str(contract, "AppId") + "</h1>\n"
                + "<p>" + Store.str(contract, "Name") + "<br>" + Store.str(contract, "Vehicle").replace('/', ' ')
                + Store.str(contract, "Trim") + "<br>" + Store.str(contract, "LenderName") + "</p>\n"
                + "<button onclick=\"exit('Signed')\">Sign</button>\n"
                + "<button onclick=\"exit('Declined')\">Decline</button>\n"
                + "<button onclick=\"call('print', {url: '" + pdf + "'})\">Print</button>\n"
                + "<button onclick=\"exit('Back')\">Back</button>\n"
                + "<script>\n"
                + "function call(func, params) {\n"
                + "  _webviewBridgeNative.invokeNativeCall(JSON.stringify({func: func, params: params, callback: null}));\n"
                + "}\n"
                + "function exit(status) { call('exitSigningRoom', {status: status}); }\n"
                + "window.WebViewBridge = {\n"
                + "  init: function (platform) { call('lock', {}); },\n"
                + "  _native_call: function (message) {}\n"
                + "};\n"
                + "setTimeout(function () { exit('SessionTimeout'); }, 15 * 60 * 1000);\n"
                + "</script>\n"
                + "</body></html>\n";
        return new StubServer.Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** esign/SigningRoom/print.aspx?DocMasterIndexId=X: {Pdf} (base64) of a one-page contract summary. */
    private static Object print(Store store, StubServer.Call call) throws Exception {
        String index = call.query("DocMasterIndexId");
        JsonObject contract = contract(store, "DocMasterIndex", index);
        if (contract == null) throw new StubServer.Failure("K003", "Document " + index + " was not found.");
        store.checkAccess(call.user, Store.str(contract, "DealerId"), "K001");
        List<String> lines = new ArrayList<>();
        lines.add("Contract " + Store.str(contract, "AppId") + " (" + index + ")");
        for (String[] section : SECTIONS) {
            for (int i = 1; i < section.length; i++) lines.add(section[i] + ": " + Store.str(contract, section[i]));
        }
        JsonObject body = new JsonObject();
        body.addProperty("Pdf", Base64.getEncoder().encodeToString(pdf(lines)));
        return body;
    }

    /** A one-page PDF showing the lines in Helvetica. */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 72 740 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** img/kind/name.png: a PNG of the stored size, its Color as a centred box on its Background. */
    private static Object image(Store store, String path) throws Exception {
        JsonObject spec = store.find("images", "Path", path);
        if (spec == null) return StubServer.html(404, "Not Found");
        int width = spec.get("Width").getAsInt();
        int height = spec.get("Height").getAsInt();
        int background = 0xFF000000 | Integer.parseInt(Store.str(spec, "Background"), 16);
        int color = 0xFF000000 | Integer.parseInt(Store.str(spec, "Color"), 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
                image.setRGB(x, y, inside ? color : background);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return new StubServer.Raw(200, "image/png", bytes.toByteArray());
    }
}
