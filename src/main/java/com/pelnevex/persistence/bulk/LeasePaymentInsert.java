package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

/**
 * Compiled insert statement for lease payment
 */
public class LeasePaymentInsert extends AbstractCompiledInsert {
	/**
	 * The query to insert lease payment
	 */
	public static final String QUERY = getCompileQuery("lease_payment_table", "annual_mileage",
			"down_payment", "net_trade_in",
			"due_at_sign", "lender_name",
			"branch_name", "self_reported_credit_score", "credit_tier",
			"term", "estimated_monthly_payment", "money_factor",
			"additional_mileage_fee", "security_deposit");
	
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public LeasePaymentInsert(SQLiteDatabase db) {
		// QUERY targets lease_payment_table with 13 columns, from annual_mileage to
		// security_deposit, in the order passed to getCompileQuery.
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
	protected void insert(SQLiteStatement statement, JSONObject leasePayment) {
	}
}
