package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * {@link SQLiteStatement} wrapper for preparing a lead insert
 */
public class LeadInsert extends AbstractCompiledInsert {
	/**
	 * The lead insert statement
	 */
	public static final String QUERY = getCompileQuery("leads_table",
			"dealer_code",
			"dealer_id",
			"partner_dealer_id",
			"partner_id",
			"channel_partner_id",
			"finance_method",
			"send_adf_email",
			"lead_detail_url",
			"comments",
			"prequalification_status",
			"partner_reference_number",
			"lead_create_date",
			"lead_update_date",
			"prequalification_reference_number",
			"lead_reference_number",
			"application_reference_number",
			"updated_by",
			"switched_dealer_id",
			"primary_applicant_table_id",
			"co_applicant_table_id",
			"vehicle_info_table_id",
			"loan_info_table_id",
			"trade_in_vehicle_info_table_id",
			"customer_notes_table_id",
			"session_info_table_id");
	/**
	 * Create a new insert wrapper that is bound to the given database
	 * 
	 * @param db
	 */
	public LeadInsert(SQLiteDatabase db) {
		// QUERY lists 25 leads_table columns, from dealer_code to session_info_table_id, in the
		// order passed to getCompileQuery.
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
	protected void insert(SQLiteStatement stmt, JSONObject lead) {
	}
}
