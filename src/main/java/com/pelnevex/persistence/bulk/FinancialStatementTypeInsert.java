/*
 * Prepares the compiled insert for financial_statement_type_table, which has type_code and
 * type_desc columns. The SQL is built once by the inherited getCompileQuery.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class FinancialStatementTypeInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("financial_statement_type_table",
			"type_code", 
			"type_desc");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public FinancialStatementTypeInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Each call compiles a new statement from QUERY on the given database.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt,
			JSONObject financialStatementType) {
	}

}
