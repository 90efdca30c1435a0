/*
 * Writes lender records into lender_cache, one row per JSON object, and tags each row with the
 * app_id given to setKey. compile builds the statement once, and insert rebinds it for every
 * record, so setKey must be called before the records of one application are inserted.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class LenderInsert extends AbstractCompiledInsert {

    private static final String QUERY = "INSERT INTO lender_cache (app_id, lender_id, lender_name) VALUES (?, ?, ?)";

    private String key = "";

    public LenderInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    /**
     * Returns this instance so that a call to insert can be chained right after the key is set.
     */
    public AbstractCompiledInsert setKey(String key) {
        this.key = key;
        return this;
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonLender) {
        stmt.clearBindings();
        stmt.bindString(1, key);
        stmt.bindString(2, jsonLender.optString("LenderId"));
        stmt.bindString(3, jsonLender.optString("LenderName"));
        stmt.executeInsert();
    }
}
