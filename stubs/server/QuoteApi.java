// Stands in for the app's backend: a small replacement server for local runs and tests.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Quick-quote payments, answered from the store's "financePrograms" (GroupId 0 retail with a rate
 * per credit tier and term, GroupId 1 lease).
 */
final class QuoteApi {

    private QuoteApi() {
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
}
