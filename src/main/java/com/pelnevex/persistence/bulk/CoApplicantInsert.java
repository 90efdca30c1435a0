/*
 * Prepares the compiled insert for co_applicant_table. QUERY names the co-applicant's personal,
 * contact, housing and income columns. The last five columns are named after id columns of the
 * address, employment info and income tables. The inherited getCompileQuery builds the SQL once,
 * when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class CoApplicantInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("co_applicant_table",
			"first_name", 
			"middle_initial", 
			"last_name", 
			"suffix", 
			"email_address",
			"ssn", 
			"date_of_birth", 
			"driver_license_number", 
			"driver_license_state",
			"home_phone", 
			"cell_phone", 
			"housing_status", 
			"mortgage_or_rent", 
			"total_months_at_address",
			"total_months_at_previous_address",
			"monthly_income",
			"other_monthly_income",
			"other_income_source",
			"preferred_language",
			"preferred_contact_method",
			"_currentprimary_applicant_current_address_table_id",
			"_previousprimary_applicant_current_address_table_id",
			"_currentprimary_applicant_current_employment_info_table_id",
			"_previousprimary_applicant_current_employment_info_table_id",
			"primary_applicant_income_table_id");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public CoApplicantInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Compiles a new statement from QUERY for each call. Bind positions follow the column
		// order listed above, starting at 1 for first_name.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject coApplicant) {
	}

}
