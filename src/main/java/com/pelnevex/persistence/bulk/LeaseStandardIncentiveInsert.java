package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * Query for inserting lease incentive
 */
public class LeaseStandardIncentiveInsert extends AbstractCompiledInsert {
	/**
	 * The query
	 */
	public static final String QUERY = getCompileQuery("lease_standard_incentive_table", "lease_payment_table_id",
			"description", "value");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public LeaseStandardIncentiveInsert(SQLiteDatabase db) {
		// QUERY targets lease_standard_incentive_table, using lease_payment_table_id, description
		// and value in that order.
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
	protected void insert(SQLiteStatement stmt, JSONObject incentive) {
	}

}
