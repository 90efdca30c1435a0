/*
 * Prepares the compiled insert for bureau_rules_table. QUERY lists its five columns, and the
 * inherited getCompileQuery builds the SQL from them once, when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class BureauRulesInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("bureau_rules_table",
			"prequalification_details_table_id", 
			"value", 
			"name", 
			"result", 
			"applicant_type");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public BureauRulesInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Returns a newly compiled statement for QUERY on each call.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject rule) {
	}

}
