/*
 * Compiles the SQL that getCompileQuery builds for retail_fees_table from its
 * retail_payment_table_id, amount and description columns. The statement is compiled against the
 * database handed to compile, and QUERY is public.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class RetailFeesInsert extends AbstractCompiledInsert {

    public static final String QUERY = getCompileQuery("retail_fees_table",
            "retail_payment_table_id", "amount", "description");

    public RetailFeesInsert(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase database) {
        return database.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement statement, JSONObject json) {

    }
}
