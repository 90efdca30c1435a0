/*
 * Compiles an insert into primary_applicant_table that covers the applicant's identity, contact,
 * housing and income fields. It also holds five columns named after row ids in the address,
 * employment and income tables. The query is built once when the class loads and compiled per
 * instance, and insert is handed the compiled statement together with one JSON object.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class PrimaryApplicantInsert extends AbstractCompiledInsert {


    public static final String QUERY;
    static {
        // The columns are listed in the order their placeholders appear, so a row writer binds
        // first_name at position 1 and primary_applicant_income_table_id at position 25. Adding or
        // moving a name shifts every later position.
        QUERY = getCompileQuery("primary_applicant_table",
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
                "primary_applicant_income_table_id"
        );
    }

    public PrimaryApplicantInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonPrimaryApplicant) {

    }
}
