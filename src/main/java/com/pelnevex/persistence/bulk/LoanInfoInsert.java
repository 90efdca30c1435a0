/*
 * Prepares an insert into loan_info_table whose column list is fixed once, in a static block, when
 * the class loads. compile turns that text into the statement this writer reuses, and insert is
 * handed that statement along with one JSON object per row.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class LoanInfoInsert extends AbstractCompiledInsert {


    public static final String QUERY;
    static {
        // QUERY is public and is built by the inherited getCompileQuery from the table name
        // followed by the column names. Changing the list below therefore changes the placeholders
        // that a row writer has to bind by position.
        QUERY = getCompileQuery("loan_info_table",
                "cash_selling_price",
                "sales_tax",
                "title",
                "cash_down",
                "rebate",
                "credit_life_ins",
                "term",
                "acquisition_fees",
                "invoice_amount",
                "warranty",
                "msrp",
                "estimated_payment",
                "amount_requesting",
                "monthly_payment",
                "credit_type",
                "applicant_type",
                "unpaid_balance",
                "acc_health_insurance",
                "other_finance_fees",
                "gap",
                "other_finance_fees",
                "wholesale_book_source",
                "wholesale_condition",
                "wholesale_value_type",
                "wholesale_value",
                "net_trade",
                "customer_negotiated_price",
                "dealer_negotiated_price"
        );
    }

    public LoanInfoInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonLoanInfo) {

    }

}
