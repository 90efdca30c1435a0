/*
 * Caches dealer search results in search_dealer_cache and tags each row with the keyword that
 * produced it. Callers set the keyword with setFilter before writing rows. Each insert then binds
 * that keyword plus nine string fields read from the JSON into one statement, compiled from QUERY
 * and reused for every row.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.pelnevex.persistence.schema.Schema.SearchDealer;

import org.json.JSONObject;

public class SearchDealerInsert extends AbstractCompiledInsert {

    /**
     * Column names come from Schema.SearchDealer, so this list tracks the table definition; the
     * ten placeholders match the ten listed columns, and _id is left out so AUTOINCREMENT assigns
     * it.
     */
    private static final String QUERY = "INSERT INTO " + SearchDealer._table + " ( " +
            SearchDealer.term + ", " +
            SearchDealer.dealerId + ", " + SearchDealer.dealerName + ", " +
            SearchDealer.phone + ", " + SearchDealer.DBAName + ", " +
            SearchDealer.state + ", " + SearchDealer.city + ", " +
            SearchDealer.address + ", " + SearchDealer.zip + ", " +
            SearchDealer.productsSubscribed + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Defaults to an empty string because the term column is NOT NULL; passing null to setFilter
     * makes bindString throw IllegalArgumentException on the next insert.
     */
    private String keyword = "";

    public SearchDealerInsert(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase database) {
        return database.compileStatement(QUERY);
    }

    /**
     * Returns this, so a caller can set the keyword and go on to insert in one chain.
     */
    public AbstractCompiledInsert setFilter(String keyword) {
        this.keyword = keyword;

        return this;
    }

    @Override
    protected void insert(SQLiteStatement statement, JSONObject json) {
        // Bindings are cleared because the same compiled statement is used for every row.
        statement.clearBindings();

        statement.bindString(1, this.keyword);
        // optString yields an empty string for a missing key, so absent fields are stored as ''
        // rather than NULL, and that also satisfies the NOT NULL dealer_id column.
        statement.bindString(2, json.optString("DealerId"));
        statement.bindString(3, json.optString("DealerName"));
        statement.bindString(4, json.optString("Phone"));
        statement.bindString(5, json.optString("DBAName"));
        statement.bindString(6, json.optString("State"));
        statement.bindString(7, json.optString("City"));
        statement.bindString(8, json.optString("Address"));
        statement.bindString(9, json.optString("Zip"));
        statement.bindString(10, json.optString("ProductsSubscribed"));

        statement.executeInsert();
    }
}
