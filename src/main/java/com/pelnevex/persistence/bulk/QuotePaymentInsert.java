/*
 * Saves payment quotes into quote_payment_cache and links each saved quote to the rebate ids it
 * applied through quote_payment_rebate_cache. insert flattens one JSON object, including its
 * nested LenderProgram, into 38 bound values and executes the main statement. It then uses the
 * returned row id as payment_id for the rebate rows. The rebate statement is compiled in the
 * constructor and belongs to this writer, so close shuts it before the base statement.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotePaymentInsert extends AbstractCompiledInsert {

    public static final String QUERY;
    static {
        QUERY = getCompileQuery("quote_payment_cache",
                "is_applied_rebate", "branch_name",
                "credit_score", "credit_tier",
                "credit_tier_description", "lender_legal_name",
                "lender_name", "product_type",
                "program_end_date", "program_name",
                "program_start_date", "program_type",
                "regional_description", "regional_title",
                "notes", "state", "term",
                "apr", "acq_loan_fee", "amount_financed",
                "are_all_fees_capped", "cap_cost_total",
                "due_at_signing", "excess_mileage_charge",
                "is_acqLoan_fee_capped", "is_tax_capped",
                "is_vsi_fee_capped", "monthly_payment",
                "other_fees", "rate_type",
                "residual_dollar", "residual_percentage",
                "security_deposit", "sell_rate",
                "total_miles", "total_tax",
                "vsi_fee", "group_id");
    }

    /**
     * Bound to the last column of every payment row until setGroupId changes it, and 0 if
     * setGroupId was never called.
     */
    private long id;

    /**
     * A second compiled statement that is reused for every rebate link and lives as long as this
     * writer.
     */
    private final SQLiteStatement rebates;
    public QuotePaymentInsert(SQLiteDatabase db) {
        super(db);
        rebates = db.compileStatement(getCompileQuery(
                "quote_payment_rebate_cache", "payment_id",
                "rebate_id"));
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    public void setGroupId(long id) {
        this.id = id;
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPaymentDetails) {
        stmt.clearBindings();
        JSONArray ids = jsonPaymentDetails.optJSONArray("AppliedRebateIds");
        // A missing array and an empty one are treated the same way: is_applied_rebate becomes 0
        // and no link rows are written.
        boolean appliedRebate = ids != null && 0 < ids.length();
        stmt.bindLong(1, appliedRebate ? 1 : 0);
        stmt.bindString(2, jsonPaymentDetails.optString("BranchName"));
        stmt.bindString(3, jsonPaymentDetails.optString("CreditScore"));
        // Integer codes such as CreditTier, ProductType, ProgramType and RateType fall back to -1
        // when the key is absent or not numeric, which keeps them apart from a real 0. Term and
        // TotalMiles fall back to 0.
        stmt.bindLong(4, jsonPaymentDetails.optLong("CreditTier", -1));
        stmt.bindString(5, jsonPaymentDetails.optString("CreditTierDescription"));
        stmt.bindString(6, jsonPaymentDetails.optString("LenderLegalName"));
        stmt.bindString(7, jsonPaymentDetails.optString("LenderName"));
        // LenderProgram must be present, because optJSONObject returns null otherwise and the next
        // line would throw.
        JSONObject lenderProgram = jsonPaymentDetails.optJSONObject("LenderProgram");
        stmt.bindLong(8, lenderProgram.optLong("ProductType", -1));
        stmt.bindString(9, lenderProgram.optString("ProgramEndDate"));
        stmt.bindString(10, lenderProgram.optString("ProgramName"));
        stmt.bindString(11, lenderProgram.optString("ProgramStartDate"));
        stmt.bindLong(12, lenderProgram.optLong("ProgramType", -1));
        stmt.bindString(13, lenderProgram.optString("RegionalDescription"));
        stmt.bindString(14, lenderProgram.optString("RegionalTitle"));
        stmt.bindString(15, jsonPaymentDetails.optString("Notes"));
        stmt.bindString(16, jsonPaymentDetails.optString("State"));
        stmt.bindLong(17, jsonPaymentDetails.optLong("Term"));
        stmt.bindString(18, jsonPaymentDetails.optString("APR"));
        // optDouble gives NaN for a missing or non-numeric key, and that is the value bound to
        // these fee, deposit and residual columns.
        stmt.bindDouble(19, jsonPaymentDetails.optDouble("AcqLoanFee"));
        stmt.bindString(20, jsonPaymentDetails.optString("AmountFinanced"));
        // Flags are stored as 1 or 0, and optBoolean treats a missing key as false.
        stmt.bindLong(21, jsonPaymentDetails.optBoolean("AreAllFeesCapped") ? 1 : 0);
        stmt.bindString(22, jsonPaymentDetails.optString("CapCostTotal"));
        stmt.bindDouble(23, jsonPaymentDetails.optDouble("DueAtSigning"));
        stmt.bindDouble(24, jsonPaymentDetails.optDouble("ExcessMileageCharge"));
        stmt.bindLong(25, jsonPaymentDetails.optBoolean("IsAcqLoanFeeCapped") ? 1 : 0);
        stmt.bindLong(26, jsonPaymentDetails.optBoolean("IsTaxCapped") ? 1 : 0);
        stmt.bindLong(27, jsonPaymentDetails.optBoolean("IsVsiFeeCapped") ? 1 : 0);
        stmt.bindString(28, jsonPaymentDetails.optString("MonthlyPayment"));
        stmt.bindDouble(29, jsonPaymentDetails.optDouble("OtherFees"));
        stmt.bindLong(30, jsonPaymentDetails.optLong("RateType", -1));
        stmt.bindDouble(31, jsonPaymentDetails.optDouble("ResidualDollar"));
        stmt.bindDouble(32, jsonPaymentDetails.optDouble("ResidualPercentage"));
        stmt.bindDouble(33, jsonPaymentDetails.optDouble("SecurityDeposit"));
        stmt.bindDouble(34, jsonPaymentDetails.optDouble("SellRate"));
        stmt.bindLong(35, jsonPaymentDetails.optLong("TotalMiles"));
        stmt.bindString(36, jsonPaymentDetails.optString("TotalTax"));
        stmt.bindDouble(37, jsonPaymentDetails.optDouble("VsiFee"));
        stmt.bindLong(38, id);
        // executeInsert returns the new row id, or -1 when the insert fails.
        long result = stmt.executeInsert();
        // Links are written only when the payment row exists. For example, ids [5, 9] with row id
        // 42 produce the link rows (42, 5) and (42, 9).
        if (appliedRebate && -1 < result) {
            // Insert rebate ids list
            rebates.bindLong(1, result);
            // payment_id stays bound at position 1 for the whole loop, and only rebate_id at
            // position 2 is rebound for each id. Neither is cleared between payments, because each
            // payment binds both before any execute.
            int i = 0, size = ids.length();
            while (i < size) {
                rebates.bindLong(2, ids.optLong(i));
                rebates.executeInsert();
                i++;
            }
        }
    }

    @Override
    public void close() {
        rebates.close();
        super.close();
    }
}
