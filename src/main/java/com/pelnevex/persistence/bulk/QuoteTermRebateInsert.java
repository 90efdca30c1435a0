/*
 * Stores term-based rebate rows in quote_term_rebate_cache. It compiles QUERY once and reuses the
 * statement for each JSON object. The incentive id comes from setId, and each insert binds it
 * first. The JSON's Apr, CustomerCash, MoneyFactor, StartTerm and EndTerm follow in the column
 * order listed in QUERY.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class QuoteTermRebateInsert extends AbstractCompiledInsert {

    public static final String QUERY = getCompileQuery("quote_term_rebate_cache",
            "incentive_id", "apr", "customer_cash",
            "money_factor", "start_term", "end_term"
    );

    /**
     * Written to incentive_id for every row until setId changes it, so rows inserted between two
     * setId calls share one id; it is 0 if setId is never called.
     */
    protected long id;

    public QuoteTermRebateInsert(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase database) {
        return database.compileStatement(QUERY);
    }

    protected void setId(long id) {
        this.id  = id;
    }

    @Override
    protected void insert(SQLiteStatement statement, JSONObject json) {
        // The statement is reused row after row, so bindings are reset first; positions 1 to 6
        // must stay in the same order as the columns passed to getCompileQuery.
        statement.clearBindings();
        statement.bindLong(1, id);
        // Missing or non-numeric keys do not throw: optDouble yields NaN and optLong yields 0, so
        // an object without StartTerm stores 0 for start_term.
        statement.bindDouble(2, json.optDouble("Apr"));
        statement.bindDouble(3, json.optDouble("CustomerCash"));
        statement.bindDouble(4, json.optDouble("MoneyFactor"));
        statement.bindLong(5, json.optLong("StartTerm"));
        statement.bindLong(6, json.optLong("EndTerm"));
        statement.executeInsert();
    }
}
