package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * Compiled statement for taxes insert
 */
public class LeaseTaxesInsert extends AbstractCompiledInsert {
	/**
	 * The insert related to the taxes
	 */
	public static final String QUERY = getCompileQuery("lease_taxes_table", "lease_payment_table_id",
			"description", "rate", "amount");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public LeaseTaxesInsert(SQLiteDatabase db) {
		// QUERY targets lease_taxes_table, using lease_payment_table_id, description, rate and
		// amount in that order.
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
	protected void insert(SQLiteStatement stmt, JSONObject tax) {
	}
}
