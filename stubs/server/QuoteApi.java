// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Quick quote (requests 27 to 30: IncentivesRequest, PaymentsRequest, LeadSaveRequest,
 * LeadUpdateRequest): the incentives of a style and condition from the store's "incentives", the
 * payments of each group the app asks for from the store's "financePrograms" (GroupId 0 retail
 * with a rate per credit tier and term, GroupId 1 lease with a money factor per tier and a
 * residual per term) and "creditTiers", and leads kept with the dealer's other "leads".
 */
final class QuoteApi {

    private QuoteApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("GET", "quickquote/getmultiplevehiclesbychromestyleid/*/*/*/*/*", false, call -> incentives(store, call));
        server.route("PUT", "quickquote/getmultiplepayments/*/*", false, call -> payments(store, call));
        server.route("PUT", "quickquote/createlead/*", false, call -> createLead(store, call));
        server.route("PUT", "quickquote/updatelead/*", false, call -> updateLead(store, call));
    }

    private static void checkAccess(Store store, StubServer.Call call) throws StubServer.Failure {
        store.checkAccess(call.user, call.params.get(0), "D001");
    }

    private static JsonObject body(StubServer.Call call) {
        return JsonParser.parseReader(new InputStreamReader(call.exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The program of a group (0 retail, 1 lease). */
    static JsonObject program(Store store, int groupId) {
        return store.find("financePrograms", "GroupId", String.valueOf(groupId));
    }

    /** The monthly payment of a loan by amortisation: principal at apr percent a year over months. */
    static double amortise(double principal, double apr, int months) {
        double rate = apr / 1200;
        return rate == 0 ? principal / months : principal * rate / (1 - Math.pow(1 + rate, -months));
    }

    /** The payment an inventory search matches a price on: the best retail rate over the longest term. */
    static double estimate(Store store, double price) {
        JsonObject retail = program(store, 0);
        JsonArray terms = retail.getAsJsonArray("Terms");
        JsonArray best = retail.getAsJsonArray("Rates").get(0).getAsJsonArray();
        return amortise(price, best.get(best.size() - 1).getAsDouble(), terms.get(terms.size() - 1).getAsInt());
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /** The incentives that apply to a style in a condition. */
    private static JsonArray rebates(Store store, String styleId, String condition) {
        JsonArray rebates = new JsonArray();
        for (JsonObject incentive : store.list("incentives")) {
            if (contains(incentive.getAsJsonArray("ChromeStyleIds"), styleId) && contains(incentive.getAsJsonArray("Conditions"), condition)) {
                rebates.add(incentive);
            }
        }
        return rebates;
    }

    /**
     * getmultiplevehiclesbychromestyleid/{D}/{D}/{zip}/{style}/{condition}: {VehicleRebates:[{Vehicle,
     * Rebates}]}, no entry for an unknown style. The Vehicle comes back in the payments request.
     */
    private static Object incentives(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        JsonObject style = ChromeApi.style(store, call.params.get(3));
        String condition = call.params.get(4);
        JsonArray vehicleRebates = new JsonArray();
        if (style != null) {
            JsonObject msrp = new JsonObject();
            msrp.add("Retail", style.get("Msrp"));
            msrp.add("Cost", style.get("Cost"));
            JsonObject vehicle = new JsonObject();
            for (String field : new String[] {"StyleId", "Year", "Make", "Model", "Style"}) {
                vehicle.addProperty(field, Store.str(style, field));
            }
            vehicle.addProperty("Condition", condition);
            vehicle.add("Msrp", msrp);
            JsonArray rebates = new JsonArray();
            for (JsonElement e : rebates(store, Store.str(style, "StyleId"), condition)) {
                JsonObject rebate = Store.without(e.getAsJsonObject(), "Conditions");
                rebate.add("TermRebates", new JsonArray());
                rebate.add("Exclusions", new JsonArray());
                rebate.add("IncentiveVehicles", incentiveVehicles(style, condition));
                rebates.add(rebate);
            }
            JsonObject entry = new JsonObject();
            entry.add("Vehicle", vehicle);
            entry.add("Rebates", rebates);
            vehicleRebates.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("VehicleRebates", vehicleRebates);
        return body;
    }

    private static JsonArray incentiveVehicles(JsonObject style, String condition) {
        long conditionCode = "New".equalsIgnoreCase(condition) ? 1 : 2;
        JsonObject code = new JsonObject();
        code.addProperty("Condition", conditionCode);
        code.add("MakeCode", style.get("DivisionId"));
        code.add("ModelCode", style.get("ModelId"));
        code.add("StyleCode", style.get("StyleId"));
        code.addProperty("Year", Long.parseLong(Store.str(style, "Year")));
        JsonObject description = code.deepCopy();
        JsonArray vehicles = new JsonArray();
        JsonObject vehicle = new JsonObject();
        vehicle.add("VehicleCode", code);
        vehicle.add("VehicleDescription", description);
        vehicles.add(vehicle);
        return vehicles;
    }

    /**
     * PUT getmultiplepayments/{D}/{C}: {PaymentGroup:[{GroupId, Payments, Errors}]}, one group per
     * VehicleRebateInfo entry. The credit tier is the first whose MinScore the entry's CreditScore
     * reaches. Retail: price less down payment, trade and the chosen rebates that apply, plus tax on
     * the price less trade, amortised at the tier's rate for each term. Lease: for each annual
     * mileage, a residual of the term's share of the price (one point less per 2,000 miles over
     * 12,000) and the tier's money factor. A program that doesn't take the vehicle's condition,
     * or a down payment and trade that reach the price, gives the group an error instead of payments.
     */
    private static Object payments(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        JsonObject request = body(call);
        double down = request.get("DownPayment").getAsDouble();
        double trade = request.get("CustomerTrade").getAsDouble();
        double tax = request.get("TaxRate").getAsDouble();
        JsonArray groups = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("VehicleRebateInfo")) {
            JsonObject info = e.getAsJsonObject();
            int groupId = info.get("GroupId").getAsInt();
            JsonObject vehicle = info.getAsJsonObject("Vehicle");
            String condition = Store.str(vehicle, "Condition");
            double price = vehicle.getAsJsonObject("Msrp").get("Retail").getAsDouble();
            JsonObject program = program(store, groupId);
            JsonArray tiers = new JsonArray();
            int tier = 0;
            for (JsonObject t : store.list("creditTiers")) tiers.add(t);
            while (tier < tiers.size() - 1 && info.get("CreditScore").getAsInt() < tiers.get(tier).getAsJsonObject().get("MinScore").getAsInt()) tier++;
            JsonObject creditTier = tiers.get(tier).getAsJsonObject();

            Set<String> chosen = new HashSet<>();
            for (JsonElement id : info.getAsJsonArray("RebateList")) chosen.add(id.getAsString());
            JsonArray applied = new JsonArray();
            double rebateCash = 0;
            for (JsonElement r : rebates(store, Store.str(vehicle, "StyleId"), condition)) {
                JsonObject rebate = r.getAsJsonObject();
                if (chosen.contains(Store.str(rebate, "IncentiveId"))) {
                    applied.add(rebate.get("IncentiveId"));
                    rebateCash += rebate.get("Cash").getAsDouble();
                }
            }

            JsonArray payments = new JsonArray();
            JsonArray errors = new JsonArray();
            if (program == null || !contains(program.getAsJsonArray("Conditions"), condition)) {
                errors.add(error(program, "No " + (groupId == 0 ? "retail" : "lease") + " program for " + condition.toLowerCase() + " vehicles."));
            } else if (down + trade >= price) {
                errors.add(error(program, "The down payment and trade-in cover the price: nothing to finance."));
            } else {
                JsonArray terms = program.getAsJsonArray("Terms");
                JsonArray allowed = info.getAsJsonArray("TermList");
                for (int i = 0; i < terms.size(); i++) {
                    int term = terms.get(i).getAsInt();
                    if (!contains(allowed, String.valueOf(term))) continue;
                    if (groupId == 0) {
                        double apr = program.getAsJsonArray("Rates").get(tier).getAsJsonArray().get(i).getAsDouble();
                        double financed = (price - trade) * (1 + tax) - down - rebateCash;
                        JsonObject p = payment(program, creditTier, info, term, amortise(financed, apr, term), applied);
                        p.addProperty("APR", String.valueOf(apr));
                        p.addProperty("SellRate", apr / 100);
                        p.addProperty("AmountFinanced", String.format("%.2f", financed));
                        payments.add(p);
                    } else {
                        String miles = Store.str(request, "AnnualMiles");
                        for (String annual : ("0".equals(miles) || miles.isEmpty() ? "12000" : miles).split(",")) {
                            int perYear = Integer.parseInt(annual.trim());
                            double residual = program.getAsJsonArray("Residuals").get(i).getAsDouble() - Math.max(0, perYear - 12000) / 2000 * 0.01;
                            double factor = program.getAsJsonArray("MoneyFactors").get(tier).getAsDouble();
                            double cap = price - down - trade - rebateCash;
                            double residualDollar = price * residual;
                            double monthly = (cap - residualDollar) / term + (cap + residualDollar) * factor;
                            JsonObject p = payment(program, creditTier, info, term, monthly * (1 + tax), applied);
                            p.addProperty("APR", String.format("%.2f", factor * 2400));
                            p.addProperty("SellRate", factor * 24);
                            p.addProperty("CapCostTotal", String.format("%.2f", cap));
                            p.addProperty("ResidualDollar", Math.round(residualDollar));
                            p.addProperty("ResidualPercentage", Math.round(residual * 100));
                            p.addProperty("TotalMiles", perYear * term / 12);
                            p.addProperty("ExcessMileageCharge", 0.15);
                            p.addProperty("DueAtSigning", Math.round(monthly * (1 + tax) + down));
                            payments.add(p);
                        }
                    }
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("GroupId", groupId);
            group.add("Payments", payments);
            group.add("Errors", errors);
            groups.add(group);
        }
        JsonObject body = new JsonObject();
        body.add("PaymentGroup", groups);
        return body;
    }

    private static JsonObject payment(JsonObject program, JsonObject tier, JsonObject info, int term, double monthly, JsonArray applied) {
        JsonObject p = new JsonObject();
        p.addProperty("MonthlyPayment", Math.round(monthly * 100) / 100.0);
        p.addProperty("Term", term);
        p.add("CreditTier", tier.get("CreditTier"));
        p.add("CreditTierDescription", tier.get("CreditTierDescription"));
        p.addProperty("CreditScore", info.get("CreditScore").getAsString());
        p.addProperty("RateType", 1);
        for (String field : new String[] {"LenderName", "LenderLegalName", "BranchName", "State"}) {
            p.add(field, program.get(field));
        }
        p.add("LenderProgram", lenderProgram(program));
        p.addProperty("AreAllFeesCapped", true);
        p.addProperty("IsTaxCapped", true);
        p.add("AppliedRebateIds", applied);
        return p;
    }

    private static JsonObject lenderProgram(JsonObject program) {
        JsonObject lp = new JsonObject();
        for (String field : new String[] {"ProductType", "ProgramType", "ProgramName", "ProgramStartDate", "ProgramEndDate"}) {
            lp.add(field, program.get(field));
        }
        lp.addProperty("RegionalTitle", "");
        lp.addProperty("RegionalDescription", "");
        return lp;
    }

    private static JsonObject error(JsonObject program, String message) {
        JsonObject info = new JsonObject();
        if (program != null) {
            for (String field : new String[] {"State", "LenderName", "BranchName", "LenderLegalName"}) info.add(field, program.get(field));
            info.add("LenderProgram", lenderProgram(program));
        }
        JsonObject error = new JsonObject();
        error.addProperty("ErrorMessage", message);
        error.add("AdditionalInformation", info);
        return error;
    }

    /**
     * PUT createlead/{D}: the lead joins the dealer's "leads" (My leads) as a new quick-quote lead,
     * with the request kept under "Quote"; the Body is its LeadID as a JSON string.
     */
    private static Object createLead(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        JsonObject request = body(call);
        int id = 3001;
        for (JsonObject lead : store.list("leads")) id = Math.max(id, lead.get("LeadID").getAsInt() + 1);
        JsonObject lead = new JsonObject();
        lead.addProperty("DealerId", call.params.get(0));
        lead.addProperty("LeadID", id);
        lead.addProperty("Date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        lead.addProperty("Source", "Quick quote");
        lead.addProperty("Status", "New");
        describeLead(lead, request);
        store.add("leads", lead);
        return new JsonPrimitive(String.valueOf(id));
    }

    /** PUT updatelead/{D}: the dealer's lead named by LeadReferenceNumber takes the new quote; Q001 when there is none. */
    private static Object updateLead(Store store, StubServer.Call call) throws Exception {
        checkAccess(store, call);
        JsonObject request = body(call);
        String id = Store.str(request, "LeadReferenceNumber");
        JsonObject lead = store.find("leads", "LeadID", id);
        if (lead == null || !Store.str(lead, "DealerId").equals(call.params.get(0))) {
            throw new StubServer.Failure("Q001", "Lead " + id + " was not found.");
        }
        describeLead(lead, request);
        return new JsonPrimitive(id);
    }

    private static void describeLead(JsonObject lead, JsonObject request) {
        JsonObject applicant = request.getAsJsonObject("PrimaryApplicant");
        JsonObject vehicle = request.getAsJsonObject("VehicleInfo");
        lead.addProperty("FirstName", Store.str(applicant, "FirstName"));
        lead.addProperty("LastName", Store.str(applicant, "LastName"));
        lead.addProperty("Vehicle", (Store.str(vehicle, "Year") + " " + Store.str(vehicle, "Make") + " "
                + Store.str(vehicle, "Model") + " " + Store.str(vehicle, "Trim")).trim());
        lead.addProperty("Condition", Store.str(vehicle, "VehicleType"));
        lead.add("Quote", request);
    }
}
