/*
 * Defines the schema of the app's cache database as a SQLiteOpenHelper. The constructor passes a
 * null name, so the database is kept in memory and holds data only while it stays open. onCreate
 * runs for each fresh database and issues one CREATE TABLE IF NOT EXISTS per table, each with an
 * autoincrement _id key. The version is fixed at 1 and onUpgrade does nothing, so schema changes
 * take effect only through onCreate on a new database.
 */
package com.pelnevex.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper
{
    /**
     * An in-memory database starts at version 0 on each open, so onCreate runs rather than
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_BUREAU_META_CACHE = "bureau_meta_cache";

    private static final String TABLE_BUREAU_APP_CACHE = "bureau_app_cache";

    private static final String TABLE_BUREAU_REQUEST_CACHE = "bureau_request_cache";

    private static final String TABLE_CREDIT_META_CACHE = "credit_meta_cache";

    private static final String TABLE_CREDIT_APP_CACHE = "credit_app_cache";

    /**
     * CreditLenderInsert writes to credit_lender_info_cache by its literal name, so renaming the
     * table here alone would break those inserts.
     */
    private static final String TABLE_CREDIT_LENDER_CACHE = "credit_lender_info_cache";

    private static final String TABLE_LENDER_CACHE = "lender_cache";

    private static final String TABLE_CONTRACT_META_CACHE = "contract_meta_cache";

    private static final String TABLE_CUSTOMER_CACHE = "customer_cache";

    private static final String TABLE_NOTIFICATION_CACHE = "notification_cache";

    private static final String TABLE_SEARCH_DEALER_META_CACHE = "search_dealer_meta_cache";

    private static final String TABLE_SEARCH_DEALER_CACHE = "search_dealer_cache";

    private static final String TABLE_CHROME_PAIR_CACHE = "chrome_pair_cache";

    private static final String TABLE_CHROME_VEHICLE_CACHE = "chrome_vehicle_cache";

    private static final String TABLE_QUOTE_PAYMENT_CACHE = "quote_payment_cache";

    private static final String TABLE_QUOTE_PAYMENT_ERROR_CACHE = "quote_payment_error_cache";

    private static final String TABLE_QUOTE_PAYMENT_REBATE_CACHE = "quote_payment_rebate_cache";

    private static final String TABLE_QUOTE_REBATE_CACHE = "quote_rebate_cache";

    private static final String TABLE_QUOTE_TERM_REBATE_CACHE = "quote_term_rebate_cache";

    private static final String TABLE_QUOTE_INCENTIVE_VEHICLE_CACHE = "quote_incentive_vehicle_cache";

    private static final String TABLE_COMMON_VEHICLE_CACHE = "common_vehicle_cache";

    private static final String TABLE_COMMON_VEHICLE_META_CACHE = "common_vehicle_meta_cache";

    public OpenHelper(Context context)
    {
        // A null factory selects the default cursor factory, so DTFactory's counting does not
        // apply to this helper's cursors.
        super(context, null, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sb;

        // The meta tables for bureau, credit, contract, search dealer and common vehicle share
        // status, message, error_code, description, three page_ columns and primary_key, all TEXT.
        // Paging numbers therefore compare as text, and "10" sorts before "9".
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_BUREAU_META_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status TEXT, message TEXT, error_code TEXT, description TEXT, page_total TEXT, page_size TEXT, page_current TEXT, primary_key TEXT)");
        // SQLiteOpenHelper runs onCreate inside one transaction, so if any execSQL throws, none of
        // these tables remain.
        db.execSQL(sb.toString());

        // UNIQUE (app_id, keyword) ON CONFLICT REPLACE makes an insert of an existing pair delete
        // the old row and add the new one under a fresh _id. SQLite treats NULLs as distinct, so
        // rows with a NULL keyword never replace each other.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_BUREAU_APP_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, app_id TEXT NOT NULL, date TEXT NOT NULL, name TEXT NOT NULL, compliance_ofac TEXT, score_equifax TEXT, score_experian TEXT, score_transunion TEXT, keyword TEXT, recent_customer INTEGER, ")
            .append(" UNIQUE (app_id, keyword) ON CONFLICT REPLACE)");
        db.execSQL(sb.toString());

        // With no UNIQUE constraint, repeated inserts for one app_id add rows rather than
        // replacing them.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_BUREAU_REQUEST_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, app_id TEXT NOT NULL, equifax INTEGER, experian INTEGER, transunion INTEGER)");
        db.execSQL(sb.toString());

        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CREDIT_META_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status TEXT, message TEXT, error_code TEXT, description TEXT, page_total TEXT, page_size TEXT, page_current TEXT, primary_key TEXT, dealer_id TEXT)");
        db.execSQL(sb.toString());

        // Uses the same replace-on-(app_id, keyword) rule as the bureau app cache. Here name may
        // be NULL but date may not.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CREDIT_APP_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, app_id TEXT NOT NULL, date TEXT NOT NULL, name TEXT, type TEXT, status TEXT, keyword TEXT, recent_customer INTEGER, ")
            .append(" UNIQUE (app_id, keyword) ON CONFLICT REPLACE)");
        db.execSQL(sb.toString());

        // With no unique key, one app_id can hold several lender rows, and exact duplicates are
        // kept.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_LENDER_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, app_id TEXT NOT NULL, lender_id TEXT NOT NULL, lender_name TEXT)");
        db.execSQL(sb.toString());

        // Adds funded and transit totals and counts, stored as TEXT like the paging fields.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CONTRACT_META_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status TEXT, message TEXT, error_code TEXT, description TEXT, page_total TEXT, page_size TEXT, page_current TEXT, primary_key TEXT, funded_amount TEXT, funded_count TEXT, transit_amount TEXT, transit_count TEXT)");
        db.execSQL(sb.toString());

        // Uses the replace-on-(app_id, keyword) rule again. date and lender_id are NOT NULL, so a
        // row missing either is rejected and SQLiteDatabase.insert returns -1.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CUSTOMER_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, app_id TEXT NOT NULL, date TEXT NOT NULL, name TEXT, lender_id TEXT NOT NULL, lender_name TEXT, amount TEXT, status TEXT, keyword TEXT, recent_customer INTEGER, ")
            .append(" UNIQUE (app_id, keyword) ON CONFLICT REPLACE)");
        db.execSQL(sb.toString());

        // read is an INTEGER column, and nothing here limits it to 0 or 1.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NOTIFICATION_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date TEXT, message TEXT, title TEXT, read INTEGER)");
        db.execSQL(sb.toString());

        // The _lender_info, secapplicationinfo, secvehicleinfo, secfinancinginfo,
        // seccommentstipulation and secanalystinfo columns receive CreditLenderInsert's Boolean
        // flags, stored as 1 or 0. That insert leaves incontract, econtract, approvedamount,
        // program, acquisitionfee, term, rate, tier, ltv, payment, email and faxno NULL. It also
        // puts the packed financing list in lendername.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CREDIT_LENDER_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lenderid TEXT, name TEXT, customername TEXT, logo TEXT, _lender_info INTEGER, dtid TEXT, decision TEXT, incontract TEXT, lenderreferenceid TEXT, date TEXT, econtract TEXT, secapplicationinfo INTEGER, vehicle TEXT, trim TEXT, vin TEXT, product TEXT, secvehicleinfo INTEGER, lendername TEXT, approvedamount TEXT, program TEXT, acquisitionfee TEXT, term TEXT, rate TEXT, tier TEXT, ltv TEXT, payment TEXT, secfinancinginfo INTEGER, stipulations TEXT, comments TEXT, seccommentstipulation INTEGER, analystname TEXT, phone TEXT, email TEXT, faxno TEXT, supportphone TEXT, secanalystinfo INTEGER)");
        db.execSQL(sb.toString());

        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SEARCH_DEALER_META_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status TEXT, message TEXT, error_code TEXT, description TEXT, page_total TEXT, page_size TEXT, page_current TEXT, primary_key TEXT)");
        db.execSQL(sb.toString());

        // term and dealer_id are required, but with no unique key the same dealer can be stored
        // several times for one term.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_SEARCH_DEALER_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, term TEXT NOT NULL, dealer_id TEXT NOT NULL, dealer_name TEXT, phone TEXT, dba_name TEXT, state TEXT, city TEXT, address TEXT, zip TEXT, products_subscribed TEXT)");
        db.execSQL(sb.toString());

        // Holds generic type, key and value rows, all NOT NULL and none unique, so a lookup by
        // type and key can return several rows.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CHROME_PAIR_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, type TEXT NOT NULL, key TEXT NOT NULL, value TEXT NOT NULL)");
        db.execSQL(sb.toString());

        // timestamp defaults to SQLite's datetime('now','localtime'), local time as YYYY-MM-DD
        // HH:MM:SS text. The UNIQUE clause has no ON CONFLICT, so the default ABORT applies. A
        // second row with the same dealer_id, first_name, last_name and vehicle_style_id is
        // rejected rather than replaced, and insert returns -1.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CHROME_VEHICLE_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("timestamp DATE DEFAULT (datetime('now','localtime')), ")
            .append("dealer_id TEXT NOT NULL, ")
            .append("lead_id TEXT,")
            .append("selling_price TEXT NOT NULL, ")
            .append("odometer TEXT NOT NULL, ")
            .append("condition TEXT NOT NULL, ")
            .append("vin TEXT NOT NULL, ")
            .append("stock_number TEXT, ")
            .append("description TEXT NOT NULL, ")
            .append("image_url TEXT NOT NULL, ")
            .append("zipcode TEXT NOT NULL, ")
            .append("first_name TEXT NOT NULL, ")
            .append("last_name TEXT NOT NULL, ")
            .append("phone TEXT NOT NULL, ")
            .append("email TEXT NOT NULL, ")
            .append("vehicle_year TEXT NOT NULL, ")
            .append("vehicle_make TEXT NOT NULL, ")
            .append("vehicle_model TEXT NOT NULL, ")
            .append("vehicle_style TEXT NOT NULL, ")
            .append("vehicle_make_id TEXT NOT NULL, ")
            .append("vehicle_model_id TEXT NOT NULL, ")
            .append("vehicle_style_id TEXT NOT NULL, ")
            .append("UNIQUE (dealer_id, first_name, last_name, vehicle_style_id))");
        db.execSQL(sb.toString());

        // incentive_id is not unique. The term rebate and incentive vehicle tables have the same
        // column, but no foreign key ties them, so SQLite does not keep them in step.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_REBATE_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("description TEXT,")
            .append("incentive_id INTEGER NOT NULL,")
            .append("incentive_type INTEGER NOT NULL,")
            .append("start_date TEXT NOT NULL,")
            .append("end_date TEXT NOT NULL,")
            .append("cash REAL,")
            .append("condition_category TEXT,")
            .append("exclusions TEXT,")
            .append("finance_method INTEGER NOT NULL,")
            .append("funding_source_name TEXT,")
            .append("is_standard_rebate INTEGER NOT NULL,")
            .append("program_id TEXT NOT NULL,")
            .append("program_name TEXT NOT NULL, ")
            .append("chrome_style_ids TEXT)");
        db.execSQL(sb.toString());

        // No CHECK keeps start_term at or below end_term.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_TERM_REBATE_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("incentive_id INTEGER NOT NULL,")
            .append("apr REAL,")
            .append("customer_cash REAL NOT NULL,")
            .append("money_factor REAL,")
            .append("start_term INTEGER NOT NULL,")
            .append("end_term INTEGER NOT NULL)");
        db.execSQL(sb.toString());

        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_INCENTIVE_VEHICLE_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("incentive_id INTEGER NOT NULL,")
            .append("code_condition TEXT NOT NULL,")
            .append("code_make INTEGER NOT NULL,")
            .append("code_model INTEGER NOT NULL,")
            .append("code_style INTEGER NOT NULL,")
            .append("code_year INTEGER NOT NULL,")
            .append("condition TEXT NOT NULL,")
            .append("make TEXT,")
            .append("model TEXT,")
            .append("style TEXT,")
            .append("year TEXT)");
        db.execSQL(sb.toString());

        // group_id is the only required column. Money values are split between REAL columns, such
        // as monthly_payment and due_at_signing, and TEXT columns, such as apr, amount_financed,
        // cap_cost_total and total_tax. The TEXT ones sort and compare as strings.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_PAYMENT_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("is_applied_rebate INTEGER, ")
            .append("branch_name TEXT, ")
            .append("credit_score TEXT, ")
            .append("credit_tier INTEGER, ")
            .append("credit_tier_description TEXT, ")
            .append("lender_legal_name TEXT, ")
            .append("lender_name TEXT, ")
            .append("product_type INTEGER, ")
            .append("program_end_date TEXT, ")
            .append("program_name TEXT, ")
            .append("program_start_date TEXT, ")
            .append("program_type INTEGER, ")
            .append("regional_description TEXT, ")
            .append("regional_title TEXT, ")
            .append("notes TEXT, ")
            .append("state TEXT, ")
            .append("term INTEGER, ")
            .append("apr TEXT, ")
            .append("acq_loan_fee REAL, ")
            .append("amount_financed TEXT, ")
            .append("are_all_fees_capped INTEGER, ")
            .append("cap_cost_total TEXT, ")
            .append("due_at_signing REAL, ")
            .append("excess_mileage_charge REAL, ")
            .append("is_acqLoan_fee_capped INTEGER, ")
            .append("is_tax_capped INTEGER, ")
            .append("is_vsi_fee_capped INTEGER, ")
            .append("monthly_payment REAL, ")
            .append("other_fees REAL, ")
            .append("rate_type INTEGER, ")
            .append("residual_dollar REAL, ")
            .append("residual_percentage REAL, ")
            .append("security_deposit REAL, ")
            .append("sell_rate REAL, ")
            .append("total_miles INTEGER, ")
            .append("total_tax TEXT, ")
            .append("vsi_fee REAL, ")
            .append("group_id INTEGER NOT NULL)");
        db.execSQL(sb.toString());

        // Shares group_id with quote_payment_cache. product_type and program_type are TEXT here
        // but INTEGER there, so the same value is stored as text here and as a number there.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_PAYMENT_ERROR_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("branch_name TEXT, ")
            .append("lender_legal_name TEXT, ")
            .append("lender_name TEXT, ")
            .append("product_type TEXT, ")
            .append("program_end_date TEXT, ")
            .append("program_name TEXT, ")
            .append("program_start_date TEXT, ")
            .append("program_type TEXT, ")
            .append("regional_description TEXT, ")
            .append("regional_title TEXT, ")
            .append("state TEXT, ")
            .append("error_message TEXT, ")
            .append("group_id INTEGER NOT NULL)");
        db.execSQL(sb.toString());

        // Pairs a payment_id with a rebate_id. With no unique key, the same pair can be stored
        // twice.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_QUOTE_PAYMENT_REBATE_CACHE).append('(')
            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ")
            .append("payment_id INTEGER NOT NULL, ")
            .append("rebate_id INTEGER NOT NULL)");
        db.execSQL(sb.toString());

        // odometer is INTEGER, while msrp_price, dealer_price and invoice_price are TEXT and
        // compare as strings.
        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_COMMON_VEHICLE_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _filtered INTEGER, dealer_code TEXT, common_vehicle_id TEXT, vehicle_status TEXT, vin TEXT, stock_number TEXT, condition TEXT, autoYear TEXT, autoMake TEXT, autoModel TEXT, autoTrim TEXT, chrome_style_id TEXT, msrp_price TEXT, dealer_price TEXT, invoice_price TEXT, color TEXT, odometer INTEGER, body_style TEXT, certified TEXT, number_of_doors TEXT, engine_type TEXT, fuel_economy_city TEXT, fuel_economy_highway TEXT, vehicle_image_url TEXT)");
        db.execSQL(sb.toString());

        sb = new StringBuilder()
            .append("CREATE TABLE IF NOT EXISTS ").append(TABLE_COMMON_VEHICLE_META_CACHE)
            .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, status TEXT, message TEXT, error_code TEXT, description TEXT, page_total TEXT, page_size TEXT, page_current TEXT, primary_key TEXT)");
        db.execSQL(sb.toString());
    }

    /**
     * The empty body leaves every existing table and column unchanged on an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // NOP
    }
}
