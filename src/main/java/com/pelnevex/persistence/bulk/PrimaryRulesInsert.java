/*
 * Compiles an insert into primary_rules_table, where each row holds a rule's name, value, result
 * and applicant type and refers back through prequalification_details_table_id. The statement text
 * is built once when the class loads and compiled per instance.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class PrimaryRulesInsert extends AbstractCompiledInsert {
    public static final String QUERY;

    static {
        QUERY = getCompileQuery(
                "primary_rules_table",
                "prequalification_details_table_id",
                "value",
                "name",
                "result",
                "applicant_type"
        );
    }

    public PrimaryRulesInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPrimaryRules) {

    }
}
