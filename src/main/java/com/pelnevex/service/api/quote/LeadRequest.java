/*
 * Base for quote lead requests that send a JSON lead by PUT. The lead is built from one cached
 * payment row and the current quote session. openConnection asks getBodyParam for the body, which
 * subclasses may extend. setIntent returns message, which subclasses set from the response. The
 * session object is obtained once at construction and read again each time the body is built.
 */
package com.pelnevex.service.api.quote;

import android.content.Intent;
import android.database.Cursor;

import com.pelnevex.common.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LeadRequest extends AbstractDTRequest<String> {

	private final String paymentId;

	private final QuoteSession session;

	protected String message = null;

	protected LeadRequest(RequestInitializer initializer, String paymentId, Object... pKeys) {
		super(initializer, pKeys);
		this.paymentId = paymentId;
		session = QuoteSession.obtain(context);
	}

	@Override
	protected HttpURLConnection openConnection(AbstractDTClient client,
	        AbstractDTRequest request) throws IOException {
		try {
			return client.put(getBodyParam().toString(), request);
		} catch (JSONException e) {
			// openConnection may only throw IOException, so a JSON build failure is wrapped and
			// passed on as one.
			throw new IOException(e);
		}
	}

	protected JSONObject getBodyParam() throws JSONException {
		String query = new StringBuilder(64).append("SELECT ").
				append("monthly_payment").append(", ").
				append("term").append(", ").append("group_id").
				append(" FROM ").append("quote_payment_cache").
				append(" WHERE ").append("_id").append("=?").toString();
		// paymentId selects the quote_payment_cache row by _id. Its monthly payment, term and
		// group feed the loan info and finance method.
		Cursor c = DTPersistence.open().rawQuery(query, new String[] { paymentId });
		c.moveToFirst();
		double monthlyPayment = c.getDouble(c.getColumnIndex("monthly_payment"));
		long loanTerm = c.getLong(c.getColumnIndex("term"));
		int group = c.getInt(c.getColumnIndex("group_id"));

		double price = QuoteUtils.parse(session.getSellingPrice(), 0.0);
		double down = QuoteUtils.parse(session.getDownPayment(), 0.0);
		double tradeIn = QuoteUtils.parse(session.getTradeIn(), 0.0);
		// The requested amount is price minus down payment and trade-in, each parsed with 0.0 as
		// the fallback. For example, 30000 − (5000 + 2000) = 23000. Math.round below turns 23000.4
		// into 23000 and 1234.5 into 1235.
		double amount = price - (down + tradeIn);
		c.close();
		// A group_id of 0 picks the retail label, and any other value picks the lease label.
		// HasTradeInAppraisal is always the string "false", and CashDown re-parses the down
		// payment.
		return new JSONObject().put("LoanInfo", new JSONObject().put("CreditType", "Prime")
		        .put("AmountRequesting", Math.round(amount)).put("MonthlyPayment", Math.round(monthlyPayment))
		        .put("LoanTerm", loanTerm).put("CashDown", Math.round(QuoteUtils.parse(session.getDownPayment(), 0.0))))
		        .put("HasTradeInAppraisal", String.valueOf(false))
		        .put("PartnerDealerId", authUtil.get("DealerId"))
				.put("PrimaryApplicant", new JSONObject().put("CurrentAddress", new JSONObject()
				        .put("ZipCode", session.getZipCode())).put("LastName", session.get("last_name"))
				        .put("FirstName", session.get("first_name")))
		        .put("FinanceMethod", context.getString(0 == group ? R.string.retail : R.string.lease))
		        .put("VehicleInfo", new JSONObject().put("Make", session.get("vehicle_make"))
		                .put("Model", session.get("vehicle_model")).put("Year", session.get("vehicle_year"))
		                .put("Trim", session.get("vehicle_style")).put("Mileage", session.get("odometer"))
		                .put("VehicleType", session.get("condition")).put("StockNumber", session.get("stock_number"))
		                .put("VIN", session.get("vin")));
	}

	@Override
	protected void setIntent(Intent intent) throws Exception {
		intent.putExtra("bundle_param", message);
	}
}
