/*
 * Fetches a set of quote payments from the server and replaces the local payment, payment-error
 * and rebate cache tables with the result. openConnection checks that the quote session holds a
 * vehicle and sends a PUT built from that session. execute then streams the JSON reply: readHeader
 * rejects any non-success status, and readBody walks the payment groups, where readPayment and
 * readError each insert one row. The three compiled insert statements are kept in fields so these
 * nested readers can share them. They exist only while readBody runs. All deletes and inserts
 * happen in one transaction, so a failure anywhere keeps the old cache.
 */
package com.pelnevex.service.api.quote;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.pelnevex.common.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.QuotePaymentErrorInsert;
import com.pelnevex.persistence.bulk.QuotePaymentInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.DTException;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.xml.TypeResParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

/**
 * The payment request that loads a list of payments.
 */
public class PaymentsRequest extends AbstractDTRequest<Void> {
	
	/**
	 * Shared boxed defaults for numeric fields absent or null in a payment, so their columns get 0
	 * rather than being left unbound.
	 */
	private static final Long ZERO_LONG = Long.valueOf(0);
	private static final Double ZERO_DOUBLE = Double.valueOf(0);
	
	/**
	 * Insert for quote_payment_cache. It is compiled in readBody, used by readPayment, and closed
	 * and reset to null when readBody ends.
	 */
	private SQLiteStatement stmt = null;
	/**
	 * Insert linking a stored payment row to each of its applied rebate ids. It has the same
	 * lifetime as stmt.
	 */
	private SQLiteStatement rebateStmt = null;
	/**
	 * Insert for quote_payment_error_cache, used by readError. It has the same lifetime as stmt.
	 */
	private SQLiteStatement errorStmt = null;

	public PaymentsRequest(RequestInitializer initializer) {
		super(initializer, "quickquote", "getmultiplepayments", 
				DealerId, DealerCode);
	}
	
	/**
	 * Fails with an IOException before any network call when the session has no vehicle, using the
	 * no_payments string as the message. Otherwise it builds the request body from the session,
	 * the dealer id and the list returned by TypeResParser, then sends it with client.put. A
	 * JSONException while building the body is rethrown wrapped in an IOException, so callers only
	 * see IOException.
	 */
	@Override
	protected HttpURLConnection openConnection(AbstractDTClient client, AbstractDTRequest request)
			throws IOException {
		QuoteSession session = QuoteSession.obtain(context);
		if(TextUtils.isEmpty(session.get("vehicle"))) {
			throw new IOException(context.getString(R.string.no_payments));
		}
		String dealerId = authUtil.get("DealerId");
		TypeResParser parser = new TypeResParser(context);
		List<String> miles = parser.parse();
		try {
			return client.put(session.buildParam(dealerId, miles), request);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Replaces the cached payment data atomically. The three caches are cleared first and refilled
	 * inside the same transaction. setTransactionSuccessful is reached only if parsing and every
	 * insert finish, so a DTException from readHeader, a JSON error or a failed bind makes
	 * endTransaction roll back. In that case the deletes are undone too. Unknown top-level keys
	 * are skipped.
	 */
	@Override
	public void execute(InputStream in) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		final SQLiteDatabase db = DTPersistence.open();
		try {
			db.beginTransaction();
			// remove old records
			db.delete("quote_payment_error_cache", null, null);
			// The error and rebate caches are cleared along with the payment cache, so no old
			// error or rebate rows survive a refresh.
			db.delete("quote_payment_cache", null, null);
			db.delete("quote_payment_rebate_cache", null, null);
			
			// parse new data
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				if("header".equalsIgnoreCase(name)) {
					readHeader(reader);
				} else if("body".equalsIgnoreCase(name)) {
					readBody(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Collects Status, StatusMessage and ErrorCode, keeping "" for any that is missing or null. It
	 * then throws a DTException with the code and message unless the status is "Success" in any
	 * letter case and the code is empty. For example, Status "success" with ErrorCode null passes,
	 * but Status "Success" with ErrorCode "E12" throws. Because execute calls this in the order
	 * keys appear, a header that arrives after the body rolls back rows already inserted.
	 */
	private void readHeader(JsonReader reader) throws Exception {
		String status = "";
		String msg = "";
		String code = "";
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			if("Status".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				status = reader.nextString();
			} else if("StatusMessage".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				msg = reader.nextString();
			} else if("ErrorCode".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				code = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		if(!"Success".equalsIgnoreCase(status) || !TextUtils.isEmpty(code)) {
			throw new DTException(code, msg);
		}
	}
	
	/**
	 * Compiles the three insert statements into fields before parsing so the nested readers reuse
	 * one prepared statement each, not one per row. The finally block closes them and clears the
	 * fields even when parsing throws. As a result, readPayment and readError may only run from
	 * within this method.
	 */
	private void readBody(JsonReader reader) throws IOException {
		final SQLiteDatabase db = DTPersistence.open();
		stmt = db.compileStatement(QuotePaymentInsert.QUERY);
		errorStmt = db.compileStatement(QuotePaymentErrorInsert.QUERY);
		rebateStmt = db.compileStatement("INSERT INTO quote_payment_rebate_cache (payment_id, rebate_id) VALUES (?, ?)");
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				// Only a non-null PaymentGroup is read; any other key, or a null group, is
				// skipped.
				if("PaymentGroup".equalsIgnoreCase(name)
						&& reader.peek() != JsonToken.NULL) {
					readPaymentGroup(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			CommonUtil.close(stmt, errorStmt, rebateStmt);
			rebateStmt = null;
			errorStmt = null;
			stmt = null;
		}
	}
	
	/**
	 * Reads an array of group objects. groupId is declared outside the array loop, so a group
	 * without its own GroupId reuses the previous group's value. GroupId must appear before
	 * Payments and Errors in the first group: until then groupId is null, and unboxing it into the
	 * long parameter throws a NullPointerException.
	 */
	private void readPaymentGroup(JsonReader reader) throws IOException {
		Long groupId = null;
		reader.beginArray();
		while(reader.hasNext()) {
			reader.beginObject();
			while(reader.hasNext()) {
				String name = reader.nextName();
				if("GroupId".equalsIgnoreCase(name)
						&& reader.peek() != JsonToken.NULL) {
					groupId = reader.nextLong();
				} else if("Payments".equalsIgnoreCase(name)
						&& reader.peek() != JsonToken.NULL) {
					reader.beginArray();
					while(reader.hasNext()) {
						// Each payment in the array becomes one row, tagged with the current
						// groupId.
						readPayment(reader, groupId);
					}
					reader.endArray();
				} else if("Errors".equalsIgnoreCase(name)
						&& reader.peek() != JsonToken.NULL) {
					reader.beginArray();
					while(reader.hasNext()) {
						// Each error in the array becomes one row in the error cache, tagged with
						// the current groupId.
						readError(reader, groupId);
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
	}

	/**
	 * Reads one error object and flattens its message and nested AdditionalInformation and
	 * LenderProgram fields into a single error-cache row. Fields missing or null stay "", so every
	 * one of the 13 parameters is always bound.
	 */
	private void readError(JsonReader reader, long groupId) throws IOException {
		String branchName = "";
		String lenderLegalName = "";
		String lenderName = "";
		String programType = "";
		String programEndDate = "";
		String programName = "";
		String programStartDate = "";
		String productType = "";
		String regionalDescription = "";
		String regionalTitle = "";
		String state = "";
		String errorMsg = "";
		
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			if("ErrorMessage".equalsIgnoreCase(name)) {
				errorMsg = reader.nextString();
			} else if("AdditionalInformation".equalsIgnoreCase(name)) {
				// AdditionalInformation holds lender details and a further nested LenderProgram
				// object; both levels are unpacked here.
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					if("State".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						state = reader.nextString();
					} else if("LenderName".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						lenderName = reader.nextString();
					} else if("BranchName".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						branchName = reader.nextString();
					} else if("LenderLegalName".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						lenderLegalName = reader.nextString();
					} else if("LenderProgram".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						reader.beginObject();
						while(reader.hasNext()) {
							name = reader.nextName();
							if("ProgramType".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								programType = reader.nextString();
							} else if("ProgramName".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								programName = reader.nextString();
							} else if("ProductType".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								productType = reader.nextString();
							} else if("ProgramStartDate".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								programStartDate = reader.nextString();
							} else if("ProgramEndDate".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								programEndDate = reader.nextString();
							} else if("RegionalTitle".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								regionalTitle = reader.nextString();
							} else if("RegionalDescription".equalsIgnoreCase(name)
									&& reader.peek() != JsonToken.NULL) {
								regionalDescription = reader.nextString();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		// insert to database
		errorStmt.clearBindings();
		errorStmt.bindString(1, branchName);
		errorStmt.bindString(2, lenderLegalName);
		errorStmt.bindString(3, lenderName);
		errorStmt.bindString(4, state);
		errorStmt.bindString(5, productType);
		errorStmt.bindString(6, programEndDate);
		errorStmt.bindString(7, programName);
		errorStmt.bindString(8, programStartDate);
		errorStmt.bindString(9, programType);
		errorStmt.bindString(10, regionalDescription);
		errorStmt.bindString(11, regionalTitle);
		errorStmt.bindString(12, errorMsg);
		errorStmt.bindLong(13, groupId);
		errorStmt.executeInsert();
	}
	
	/**
	 * Reads one payment object into locals, writes it as one payment-cache row, then adds one
	 * rebate row per applied rebate id. Missing or null numbers default to 0, strings to "" and
	 * flags to false. The exception is MonthlyPayment, which starts null, so a payment without it
	 * fails with a NullPointerException at its bind and the whole transaction rolls back.
	 */
	private void readPayment(JsonReader reader, long groupId) throws IOException {
		boolean isAppliedRebate = false;
		List<Long> rebateIds = new LinkedList<Long>();
		String branchName = "";
		String creditScore = "";
		Long creditTier = ZERO_LONG;
		String creditTierDesc = "";
		String lenderLegalName = "";
		String lenderName = "";
		Long prodType = ZERO_LONG;
		String progEndDate = "";
		String progName = "";
		String progStartDate = "";
		Long progType = ZERO_LONG;
		String regionalDesc = "";
		String regionalTitle = "";
		String notes = "";
		String state = "";
		Long term = ZERO_LONG;
		String APR = "";
		Double acqLoanFee = ZERO_DOUBLE;
		String amtFinanced = "";
		boolean allFeesCapped = false;
		String capCost = "";
		Double dueAtSign = ZERO_DOUBLE;
		Double excessMileageCharge = ZERO_DOUBLE;
		boolean acqLoanCapped = false;
		boolean taxCapped = false;
		boolean vsiFeeCapped = false;
		Double monthlyPayment = null;
		Double otherFees = ZERO_DOUBLE;
		Long rateType = ZERO_LONG;
		Double resDollar = ZERO_DOUBLE;
		Double resPercent = ZERO_DOUBLE;
		Double securityDepo = ZERO_DOUBLE;
		Double sellRate = ZERO_DOUBLE;
		Long totalMiles = ZERO_LONG;
		String totalTax = "";
		Double vsiFee = ZERO_DOUBLE;
		
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			// The list is cleared before filling in case the key occurs twice, so only the last
			// array counts. isAppliedRebate is true only for a non-empty array. For example, []
			// leaves it false and writes no rebate rows, while [5, 7] sets it true.
			if("AppliedRebateIds".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				rebateIds.clear();
				reader.beginArray();
				while(reader.hasNext()) {
					rebateIds.add(Long.valueOf(reader.nextLong()));
				}
				reader.endArray();
				isAppliedRebate = !rebateIds.isEmpty();
			} else if("BranchName".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				branchName = reader.nextString();
			} else if("CreditScore".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				creditScore = reader.nextString();
			} else if("CreditTier".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				creditTier = Long.valueOf(reader.nextLong());
			} else if("CreditTierDescription".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				creditTierDesc = reader.nextString();
			} else if("LenderLegalName".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				lenderLegalName = reader.nextString();
			} else if("LenderName".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				lenderName = reader.nextString();
			} else if("LenderProgram".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				// LenderProgram is a nested object whose product, program and regional fields are
				// stored flat in the same payment row.
				reader.beginObject();
				while(reader.hasNext()) {
					name = reader.nextName();
					if("ProductType".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						prodType = Long.valueOf(reader.nextLong());
					} else if("ProgramEndDate".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						progEndDate = reader.nextString();
					} else if("ProgramName".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						progName = reader.nextString();
					} else if("ProgramStartDate".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						progStartDate = reader.nextString();
					} else if("ProgramType".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						progType = Long.valueOf(reader.nextLong());
					} else if("RegionalDescription".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						regionalDesc = reader.nextString();
					} else if("RegionalTitle".equalsIgnoreCase(name)
							&& reader.peek() != JsonToken.NULL) {
						regionalTitle = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if("Notes".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				notes = reader.nextString();
			} else if("State".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				state = reader.nextString();
			} else if("Term".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				term = Long.valueOf(reader.nextLong());
			} else if("APR".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				APR = reader.nextString();
			} else if("AcqLoanFee".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				acqLoanFee = Double.valueOf(reader.nextDouble());
			} else if("AmountFinanced".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				amtFinanced = reader.nextString();
			} else if("AreAllFeesCapped".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				allFeesCapped = reader.nextBoolean();
			} else if("CapCostTotal".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				capCost = reader.nextString();
			} else if("DueAtSigning".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				dueAtSign = Double.valueOf(reader.nextDouble());
			} else if("ExcessMileageCharge".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				excessMileageCharge = Double.valueOf(reader.nextDouble());
			} else if("IsAcqLoanFeeCapped".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				acqLoanCapped = reader.nextBoolean();
			} else if("IsTaxCapped".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				taxCapped = reader.nextBoolean();
			} else if("IsVsiFeeCapped".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				vsiFeeCapped = reader.nextBoolean();
			} else if("MonthlyPayment".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				monthlyPayment = Double.valueOf(reader.nextDouble());
			} else if("OtherFees".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				otherFees = Double.valueOf(reader.nextDouble());
			} else if("RateType".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				rateType = Long.valueOf(reader.nextLong());
			} else if("ResidualDollar".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				resDollar = Double.valueOf(reader.nextDouble());
			} else if("ResidualPercentage".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				resPercent = Double.valueOf(reader.nextDouble());
			} else if("SecurityDeposit".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				securityDepo = Double.valueOf(reader.nextDouble());
			} else if("SellRate".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				sellRate = Double.valueOf(reader.nextDouble());
			} else if("TotalMiles".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				totalMiles = Long.valueOf(reader.nextLong());
			} else if("TotalTax".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				totalTax = reader.nextString();
			} else if("VsiFee".equalsIgnoreCase(name)
					&& reader.peek() != JsonToken.NULL) {
				vsiFee = Double.valueOf(reader.nextDouble());
			} else {
				reader.skipValue();
			}	
		}
		reader.endObject();

		// insert to database
		stmt.clearBindings();
		stmt.bindLong(1, isAppliedRebate ? 1 : 0);
		stmt.bindString(2, branchName);
		stmt.bindString(3, creditScore);
		stmt.bindLong(4, creditTier);
		stmt.bindString(5, creditTierDesc);
		stmt.bindString(6, lenderLegalName);
		stmt.bindString(7, lenderName);
		stmt.bindLong(8, prodType);
		stmt.bindString(9, progEndDate);
		stmt.bindString(10, progName);
		stmt.bindString(11, progStartDate);
		stmt.bindLong(12, progType);
		stmt.bindString(13, regionalDesc);
		stmt.bindString(14, regionalTitle);
		stmt.bindString(15, notes);
		stmt.bindString(16, state);
		stmt.bindLong(17, term);
		stmt.bindString(18, APR);
		stmt.bindDouble(19, acqLoanFee.doubleValue());
		stmt.bindString(20, amtFinanced);
		stmt.bindLong(21, allFeesCapped ? 1 : 0);
		stmt.bindString(22, capCost);
		stmt.bindDouble(23, dueAtSign.doubleValue());
		stmt.bindDouble(24, excessMileageCharge.doubleValue());
		stmt.bindLong(25, acqLoanCapped ? 1 : 0);
		stmt.bindLong(26, taxCapped ? 1 : 0);
		stmt.bindLong(27, vsiFeeCapped ? 1 : 0);
		// monthlyPayment is auto-unboxed here; see the note on this method about a missing value.
		stmt.bindDouble(28, monthlyPayment);
		stmt.bindDouble(29, otherFees.doubleValue());
		stmt.bindLong(30, rateType);
		stmt.bindDouble(31, resDollar.doubleValue());
		stmt.bindDouble(32, resPercent.doubleValue());
		stmt.bindDouble(33, securityDepo.doubleValue());
		stmt.bindDouble(34, sellRate.doubleValue());
		stmt.bindLong(35, totalMiles);
		stmt.bindString(36, totalTax);
		stmt.bindDouble(37, vsiFee.doubleValue());
		stmt.bindLong(38, groupId);

		// executeInsert returns the new row id, or -1 if the insert fails. Rebate rows are written
		// only for a real id, so they always point at an existing payment row.
		long paymentId = stmt.executeInsert();
		if(isAppliedRebate && -1 < paymentId) {
			// The payment id is bound once and stays bound while only the rebate id changes per
			// execution. For example, payment 42 with rebates [5, 7] inserts (42, 5) and then (42,
			// 7).
			rebateStmt.bindLong(1, paymentId);
			for(Long rebateId : rebateIds) {
				rebateStmt.bindLong(2, rebateId.longValue());
				rebateStmt.executeInsert();
			}
		}
	}

	/**
	 * Returns the request code that identifies this request type to the service.
	 */
	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_QUOTE_PAYMENTS;
	}

}
