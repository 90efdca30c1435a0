/*
 * Flattens payment error records into quote_payment_error_cache, one row per JSON object. Lender
 * and branch details come from the nested AdditionalInformation object, program details from the
 * LenderProgram object inside it, and the message from the top level. The id set through
 * setGroupId is appended to every row, so it must be set before the records of one group are
 * inserted.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class QuotePaymentErrorInsert extends AbstractCompiledInsert {

    public static final String QUERY;
    static {
        QUERY = getCompileQuery("quote_payment_error_cache",
                "branch_name", "lender_legal_name",
                "lender_name", "state",
                "product_type", "program_end_date",
                "program_name", "program_start_date",
                "program_type", "regional_description",
                "regional_title", "error_message",
                "group_id");
    }

    /**
     * The group id shared by every row written until the next setGroupId call; it is 0 if
     * setGroupId was never called.
     */
    private long id;

    public QuotePaymentErrorInsert(SQLiteDatabase db) {
        super(db);
    }

    public void setGroupId(long id) {
        this.id = id;
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPaymentError) {
        stmt.clearBindings();
        // Both nested objects are dereferenced without a check, so each record needs
        // AdditionalInformation and, inside it, LenderProgram.
        JSONObject additional = jsonPaymentError.optJSONObject("AdditionalInformation");
        stmt.bindString(1, additional.optString("BranchName"));
        stmt.bindString(2, additional.optString("LenderLegalName"));
        stmt.bindString(3, additional.optString("LenderName"));
        stmt.bindString(4, additional.optString("State"));
        JSONObject lenderProgram = additional.optJSONObject("LenderProgram");
        stmt.bindString(5, lenderProgram.optString("ProductType"));
        stmt.bindString(6, lenderProgram.optString("ProgramEndDate"));
        stmt.bindString(7, lenderProgram.optString("ProgramName"));
        stmt.bindString(8, lenderProgram.optString("ProgramStartDate"));
        stmt.bindString(9, lenderProgram.optString("ProgramType"));
        stmt.bindString(10, lenderProgram.optString("RegionalDescription"));
        stmt.bindString(11, lenderProgram.optString("RegionalTitle"));
        stmt.bindString(12, jsonPaymentError.optString("ErrorMessage"));
        // Last placeholder, matching group_id at the end of the column list.
        stmt.bindLong(13, id);
        stmt.executeInsert();
    }
}
