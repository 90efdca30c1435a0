/*
 * Prepares the compiled insert for lender_decision_responses_table. Each row is tied to a lead
 * through leads_table_id and holds the approval status, amount, rate, term, lender and tier. The
 * inherited getCompileQuery builds the SQL from these ten column names once, when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class LenderDecisionResponsesInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("lender_decision_responses_table",
			"leads_table_id",
			"approval_status", 
			"approved_amount", 
			"approved_rate",
			"approved_term",
			"sealer_message",
			"from_email_address",
			"lender_id",
			"lender_name",
			"tier");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public LenderDecisionResponsesInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Compiles a new statement from QUERY for each call. Bind positions follow the column
		// order, with leads_table_id at 1.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt,
			JSONObject lenderDecisionResponses) {
	}

}
