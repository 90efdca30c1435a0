/*
 * Prepares the compiled insert for primary_applicant_current_employment_info_table. Its columns
 * are employment status, months employed, employer, business phone and occupation. The inherited
 * getCompileQuery builds the SQL once, when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class EmploymentInfoInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("primary_applicant_current_employment_info_table",
			"employment_status", 
			"total_months_employed",
			"employed_by",
			"business_phone",
			"occupation");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public EmploymentInfoInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Returns a newly compiled statement for QUERY on every call.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt,
			JSONObject employmentInfos) {
	}

}
