package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * Compiled statement for inserting fees
 */
public class LeaseFeesInsert extends AbstractCompiledInsert {
	/**
	 * The insert statement
	 */
	public static final String QUERY = getCompileQuery("lease_fees_table", "lease_payment_table_id",
			"amount", "description");

	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public LeaseFeesInsert(SQLiteDatabase db) {
		// QUERY targets lease_fees_table, using lease_payment_table_id, amount and description in
		// that order.
		super(db);
	}
	
	/**
	 * Compiles a new statement from QUERY on every call, and whoever receives it must close it.
	 */
	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject fee) {
	}
}
