/*
 * Prepares the compiled insert for primary_applicant_current_address_table. Its five columns are
 * listed in QUERY, which the inherited getCompileQuery turns into SQL when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class AddressInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery(
			"primary_applicant_current_address_table",
			"address_line1",
			"address_line2",
			"city", "state",
			"zip_code");

	/**
	 * Create a new insert wrapper with the given database
	 * 
	 * @param db
	 */
	public AddressInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Each call compiles a new statement from QUERY on the given database.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject address) {
	}
}
