/*
 * Prepares the compiled insert for business_applicant_table. QUERY names eighteen columns,
 * covering the business itself, its address, its bank contact and contact preferences. The
 * inherited getCompileQuery builds the SQL from the table and column names once, when the class
 * loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class BusinessApplicantInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("business_applicant_table",
			"business_tax_id", 
			"business_name", 
			"business_established_date", 
			"state_of_incorporation", 
			"address_line_1",
			"address_line_2", 
			"city", 
			"state", 
			"zip_code",
			"financial_statement_type_table_id",
			"years_in_business",
			"number_of_employees",
			"bank_name",
			"bank_account_no",
			"bank_contact_name",
			"bank_contact_phone_no",
			"preferred_language",
			"preferred_contact_method"
			);
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
    public BusinessApplicantInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Each call compiles a new statement from QUERY on the given database. Any values bound to
		// it must follow the column order above.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject businessApplicant) {
	}

}
