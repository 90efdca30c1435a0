/*
 * Prepares the compiled insert for primary_applicant_income_table, with type and value columns.
 * The inherited getCompileQuery builds the SQL when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class IncomeInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("primary_applicant_income_table",
			"type", 
			"value");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public IncomeInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Each call compiles a new statement from QUERY.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt,
			JSONObject income) {
	}

}
