/*
 * Compiles an insert into prequalification_details_table with two columns, bureau_provider and
 * final_rule_result. The text is built once when the class loads, and compile turns it into the
 * statement for this instance.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class PrequalificationDetailsInsert extends AbstractCompiledInsert {
    public static final String QUERY;

    static {
        QUERY = getCompileQuery("prequalification_details_table", "bureau_provider", "final_rule_result");
    }

    public PrequalificationDetailsInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPrequalificationDetails) {

    }
}
