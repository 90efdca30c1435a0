/*
 * Holds the SQLite table names, column names and DDL strings for a local store of leads and every
 * record hanging off a lead, for use by Android database code. Each nested interface describes one
 * table with its `_table` name, its column constants and a `_create` statement; tables that own
 * other rows also carry a `_create_trigger`. A lead row points to single child rows through
 * integer id columns, while custom fields and lender decisions point back to the lead through
 * `leads_table_id`, and the triggers clean up both kinds. Because SQLite runs triggers fired from
 * inside other triggers, deleting one lead removes the whole tree beneath it. Each `_create` has
 * to run before the same interface's `_create_trigger`, since a trigger needs its ON table to
 * exist.
 */
package com.pelnevex.persistence.schema;

import android.provider.BaseColumns;

/**
 * Every field in these interfaces is implicitly public static final and is a compile-time
 * constant, so callers get the value copied in at compile time and must be rebuilt when a name
 * changes. Each `_create` and `_create_trigger` uses IF NOT EXISTS, so running it again does
 * nothing; editing a string here does not change a table or trigger already on a device.
 */
public interface SchemaLead {

    // ----------------------------------------------------------------
    // --------------------------leads meta----------------------------

    interface LeadMeta extends BaseSchema.Meta {

        /**
         * Column names for this table are written as literals inside `_create` rather than as
         * constants, so any query against it has to spell them exactly as they appear there.
         */
        String _table = "lead_meta_cache";

        /**
         * All paging fields are TEXT, so SQLite orders them as strings: sorting page_current
         * values "9" and "10" puts "10" first unless the query casts them to INTEGER.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "status TEXT, "
                + "message TEXT, "
                + "error_code TEXT, "
                + "description TEXT, "
                + "page_total TEXT, "
                + "page_size TEXT, "
                + "page_current TEXT, "
                + "primary_key TEXT)";
    }

    // --------------------------leads meta----------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------leads table---------------------------

    interface Leads extends BaseColumns {

        /**
         * This table's `_id` is the value that custom_fields_table and
         * lender_decision_responses_table store in their `leads_table_id` column, so those rows
         * belong to one lead through it.
         */
        String _table = "leads_table";

        /**
         * Holds the `_id` of one row in primary_applicant_table, or NULL when the lead has none;
         * the delete trigger below removes the row whose `_id` equals this value.
         */
        String _primary_applicant_id = "primary_applicant_table_id";

        /**
         * Points into co_applicant_table the same way; a NULL here makes the trigger's
         * `_id=OLD...` test false for every row, so nothing is deleted for it.
         */
        String _co_applicant_id = "co_applicant_table_id";

        /**
         * Points at a single vehicle_info_table row, which the trigger deletes with the lead.
         */
        String _vehicle_info_id = "vehicle_info_table_id";

        /**
         * Points at a single loan_info_table row; loan rows have no trigger of their own, so they
         * have no further children to remove.
         */
        String _loan_info_id = "loan_info_table_id";

        /**
         * Points at a single trade_in_vehicle_info_table row, deleted with the lead.
         */
        String _tradeIn_vehicle_info_id = "trade_in_vehicle_info_table_id";

        /**
         * Points at a single customer_notes_table row, so a lead holds at most one note record
         * through this column.
         */
        String _customer_notes_id = "customer_notes_table_id";

        /**
         * Points at a session_info_table row; deleting that row in turn fires the session trigger,
         * which removes its geo_location_table row.
         */
        String _session_info_id = "session_info_table_id";

        /**
         * Points at a business_applicant_table row, whose own trigger removes its
         * financial_statement_type_table row.
         */
        String _business_applicant_id = "business_applicant_table_id";

        /**
         * Points at a payment_calc_info_details_table row, the top of the deepest chain here:
         * details, then payments, then retail and lease payments, then their incentive, tax and
         * fee rows.
         */
        String _payment_calc_info_details_id = "payment_calc_info_details_table_id";

        /**
         * Points at a prequalification_details_table row, whose trigger removes the matching
         * primary_rules_table and bureau_rules_table rows.
         */
        String _prequalification_details_id = "prequalification_details_table_id";

        String leadDetailUrl = "lead_detail_url";

        /**
         * The only column in this table besides `_id` that carries NOT NULL UNIQUE, so a second
         * insert with the same reference number, or one with none, is rejected by a constraint
         * error.
         */
        String leadReferenceNumber = "lead_reference_number";

        String partnerReferenceNumber = "partner_reference_number";

        String applicationReferenceNumber = "application_reference_number";

        String updatedBy = "updated_by";

        String partnerDealerId = "partner_dealer_id";

        String channelPartnerId = "channel_partner_id";

        String comments = "comments";

        String dealerCode = "dealer_code";

        String prequalificationStatus = "prequalification_status";

        String financeMethod = "finance_method";

        String prequalificationReferenceNumber = "prequalification_reference_number";

        String partnerId = "partner_id";

        String switchedDealerId = "switched_dealer_id";

        String dealerId = "dealer_id";

        /**
         * Declared INTEGER, unlike the in-store indicator columns further down, which are TEXT;
         * values compare numerically here and as strings there.
         */
        String sendAdfEmail = "send_adf_email";

        /**
         * Stored as INTEGER, so ordering leads by this column sorts numerically, whereas applicant
         * birth dates are TEXT and sort character by character.
         */
        String leadCreateDate = "lead_create_date";

        String leadUpdateDate = "lead_update_date";

        String salesPerson = "sales_person";

        String createdInStoreIndicator = "created_in_store_indicator";

        String updatedInStoreIndicator = "updated_in_store_indicator";

        String createdByPartnerName = "created_by_partner_name";

        String bureauDetailUrl = "bureau_detail_url";

        /**
         * Each pointer column is a plain INTEGER with no REFERENCES clause, so SQLite does not
         * check that the pointed-to row exists; linking rows and removing them is left to the code
         * and to `_create_trigger`.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _primary_applicant_id + " INTEGER, "
                + _co_applicant_id + " INTEGER, "
                + _vehicle_info_id + " INTEGER, "
                + _loan_info_id + " INTEGER, "
                + _tradeIn_vehicle_info_id + " INTEGER, "
                + _customer_notes_id + " INTEGER, "
                + _session_info_id + " INTEGER, "
                + _business_applicant_id + " INTEGER, "
                + _payment_calc_info_details_id + " INTEGER, "
                + _prequalification_details_id + " INTEGER, "
                + leadDetailUrl + " TEXT, "
                + leadReferenceNumber + " TEXT NOT NULL UNIQUE, "
                + partnerReferenceNumber + " TEXT, "
                + applicationReferenceNumber + " TEXT, "
                + updatedBy + " TEXT, "
                + partnerDealerId + " TEXT, "
                + channelPartnerId + " TEXT, "
                + comments + " TEXT, "
                + dealerCode + " TEXT, "
                + prequalificationStatus + " TEXT, "
                + financeMethod + " TEXT, "
                + prequalificationReferenceNumber + " TEXT, "
                + partnerId + " TEXT, "
                + switchedDealerId + " TEXT, "
                + dealerId + " TEXT, "
                + sendAdfEmail + " INTEGER, "
                + leadCreateDate + " INTEGER, "
                + leadUpdateDate + " INTEGER, "
                + salesPerson + " TEXT, "
                + createdInStoreIndicator + " TEXT, "
                + updatedInStoreIndicator + " TEXT, "
                + createdByPartnerName + " TEXT, "
                + bureauDetailUrl + " TEXT);";

        /**
         * Runs once per deleted lead row, before it is removed, with OLD holding that row. For a
         * lead with `_id` 7 and primary_applicant_table_id 3, it deletes primary_applicant_table
         * row 3, which fires that table's trigger and removes its address, employment and income
         * rows, and later deletes every custom_fields_table and lender_decision_responses_table
         * row whose `leads_table_id` is 7. Child table names are literals, so renaming a `_table`
         * constant means editing the matching string here too. Only deletes fire it: writing a new
         * id into a pointer column leaves the earlier child row in place.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS " + _table
                + "_trigger BEFORE DELETE ON " + _table + " BEGIN "
                + " DELETE FROM " + "primary_applicant_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _primary_applicant_id + "; "
                + " DELETE FROM " + "business_applicant_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _business_applicant_id + "; "
                + " DELETE FROM " + "co_applicant_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _co_applicant_id + "; "
                + " DELETE FROM " + "vehicle_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _vehicle_info_id + "; "
                + " DELETE FROM " + "loan_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _loan_info_id + "; "
                + " DELETE FROM " + "trade_in_vehicle_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _tradeIn_vehicle_info_id + "; "
                + " DELETE FROM " + "customer_notes_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _customer_notes_id + "; "
                + " DELETE FROM " + "session_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _session_info_id + "; "
                + " DELETE FROM " + "payment_calc_info_details_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _payment_calc_info_details_id + "; "
                + " DELETE FROM " + "prequalification_details_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _prequalification_details_id + "; "
                + " DELETE FROM " + "custom_fields_table" + " WHERE " + "leads_table_id"
                + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "lender_decision_responses_table" + " WHERE " + "leads_table_id"
                + "=OLD." + BaseColumns._ID + "; "
                + " END";
    }

    // --------------------------leads table---------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------primary applicant---------------------

    interface PrimaryApplicant extends BaseColumns {

        /**
         * Rows here are reached through leads_table.primary_applicant_table_id; the table has no
         * column pointing back to its lead.
         */
        String _table = "primary_applicant_table";

        /**
         * The column name string differs from the constant's name; SQL has to use the string as it
         * stands, via this constant, rather than a name built from the constant's name.
         */
        String _current_employment_info_id = "_currentprimary_applicant_current_employment_info_table_id";

        /**
         * Same table as the current employment column above; the two columns tell current and
         * previous employment apart, not the table.
         */
        String _previous_employment_info_id = "_previousprimary_applicant_current_employment_info_table_id";

        /**
         * Current and previous addresses both live in primary_applicant_current_address_table,
         * told apart only by which of these two columns holds their id.
         */
        String _current_address_id = "_currentprimary_applicant_current_address_table_id";

        String _previous_address_id = "_previousprimary_applicant_current_address_table_id";

        /**
         * Points at one primary_applicant_income_table row, separate from the monthly_income and
         * other_monthly_income values kept directly on this row.
         */
        String _income_id = "primary_applicant_income_table_id";

        String preferredContactMethod = "preferred_contact_method";

        String middleInitial = "middle_initial";

        /**
         * INTEGER, so month counts compare numerically, unlike total_months_employed in the
         * employment table, which is TEXT.
         */
        String totalMonthsAtAddress = "total_months_at_address";

        String ssn = "ssn";

        String suffix = "suffix";

        String otherIncomeSource = "other_income_source";

        /**
         * INTEGER affinity: a value such as 1250 is stored as an integer, while 1250.5 is kept as
         * a REAL because it cannot convert without loss.
         */
        String otherMonthlyIncome = "other_monthly_income";

        String lastName = "last_name";

        String driverLicenseState = "driver_license_state";

        String homePhone = "home_phone";

        String driverLicenseNumber = "driver_license_number";

        /**
         * TEXT, so date order in queries depends on the string format the writing code uses, not
         * on any date type.
         */
        String dateOfBirth = "date_of_birth";

        String cellPhone = "cell_phone";

        String preferredLanguage = "preferred_language";

        String emailAddress = "email_address";

        String firstName = "first_name";

        String monthlyIncome = "monthly_income";

        String mortgageOrRent = "mortgage_or_rent";

        String housingStatus = "housing_status";

        String totalMonthsAtPreviousAddress = "total_months_at_previous_address";

        /**
         * Five INTEGER columns up front hold child row ids; the remaining columns are the
         * applicant's own values.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _current_employment_info_id + " INTEGER, "
                + _previous_employment_info_id + " INTEGER, "
                + _current_address_id + " INTEGER, "
                + _previous_address_id + " INTEGER, "
                + _income_id + " INTEGER, "
                + preferredContactMethod + " TEXT, "
                + middleInitial + " TEXT, "
                + totalMonthsAtAddress + " INTEGER, "
                + ssn + " TEXT, "
                + suffix + " TEXT, "
                + otherIncomeSource + " TEXT, "
                + otherMonthlyIncome + " INTEGER, "
                + lastName + " TEXT, "
                + driverLicenseState + " TEXT, "
                + homePhone + " TEXT, "
                + driverLicenseNumber + " TEXT, "
                + dateOfBirth + " TEXT, "
                + cellPhone + " TEXT, "
                + preferredLanguage + " TEXT, "
                + emailAddress + " TEXT, "
                + firstName + " TEXT, "
                + monthlyIncome + " INTEGER, "
                + mortgageOrRent + " TEXT, "
                + housingStatus + " TEXT, "
                + totalMonthsAtPreviousAddress + " INTEGER);";

        // current and previous rows share the employment info and address tables
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS " + _table
                + "_trigger BEFORE DELETE ON " + _table + " BEGIN "
                + " DELETE FROM " + "primary_applicant_current_employment_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _current_employment_info_id + "; "
                + " DELETE FROM " + "primary_applicant_current_employment_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _previous_employment_info_id + "; "
                + " DELETE FROM " + "primary_applicant_current_address_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _current_address_id + "; "
                + " DELETE FROM " + "primary_applicant_current_address_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _previous_address_id + "; "
                + " DELETE FROM " + "primary_applicant_income_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _income_id + "; "
                + " END";
    }

    // --------------------------primary applicant---------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------co applicant--------------------------

    interface CoApplicant extends BaseColumns {

        /**
         * Reached through leads_table.co_applicant_table_id; a lead's delete trigger removes this
         * row and, through the trigger below, its children.
         */
        String _table = "co_applicant_table";

        /**
         * Uses the same column names as PrimaryApplicant, so code written for one applicant table
         * can read the other with only the table name changed.
         */
        String _current_employment_info_id = "_currentprimary_applicant_current_employment_info_table_id";

        String _previous_employment_info_id = "_previousprimary_applicant_current_employment_info_table_id";

        String _current_address_id = "_currentprimary_applicant_current_address_table_id";

        String _previous_address_id = "_previousprimary_applicant_current_address_table_id";

        /**
         * Income rows for co-applicants go into primary_applicant_income_table too, beside those
         * of primary applicants.
         */
        String _income_id = "primary_applicant_income_table_id";

        String preferredContactMethod = "preferred_contact_method";

        String middleInitial = "middle_initial";

        String totalMonthsAtAddress = "total_months_at_address";

        String ssn = "ssn";

        String suffix = "suffix";

        String otherIncomeSource = "other_income_source";

        String otherMonthlyIncome = "other_monthly_income";

        String lastName = "last_name";

        String driverLicenseState = "driver_license_state";

        String homePhone = "home_phone";

        String driverLicenseNumber = "driver_license_number";

        String dateOfBirth = "date_of_birth";

        String cellPhone = "cell_phone";

        String preferredLanguage = "preferred_language";

        String emailAddress = "email_address";

        String firstName = "first_name";

        String monthlyIncome = "monthly_income";

        String mortgageOrRent = "mortgage_or_rent";

        String housingStatus = "housing_status";

        String totalMonthsAtPreviousAddress = "total_months_at_previous_address";

        /**
         * Column list and types match PrimaryApplicant's `_create` line for line; a change to one
         * that should apply to both has to be made in both.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _current_employment_info_id + " INTEGER, "
                + _previous_employment_info_id + " INTEGER, "
                + _current_address_id + " INTEGER, "
                + _previous_address_id + " INTEGER, "
                + _income_id + " INTEGER, "
                + preferredContactMethod + " TEXT, "
                + middleInitial + " TEXT, "
                + totalMonthsAtAddress + " INTEGER, "
                + ssn + " TEXT, "
                + suffix + " TEXT, "
                + otherIncomeSource + " TEXT, "
                + otherMonthlyIncome + " INTEGER, "
                + lastName + " TEXT, "
                + driverLicenseState + " TEXT, "
                + homePhone + " TEXT, "
                + driverLicenseNumber + " TEXT, "
                + dateOfBirth + " TEXT, "
                + cellPhone + " TEXT, "
                + preferredLanguage + " TEXT, "
                + emailAddress + " TEXT, "
                + firstName + " TEXT, "
                + monthlyIncome + " INTEGER, "
                + mortgageOrRent + " TEXT, "
                + housingStatus + " TEXT, "
                + totalMonthsAtPreviousAddress + " INTEGER);";

        /**
         * Deletes from the same child tables as the primary applicant trigger, since co-applicant
         * rows point into them; a child row whose id sits in both an applicant and a co-applicant
         * row would be deleted by whichever applicant goes first.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS " + _table
                + "_trigger BEFORE DELETE ON " + _table + " BEGIN "
                + " DELETE FROM " + "primary_applicant_current_employment_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _current_employment_info_id + "; "
                + " DELETE FROM " + "primary_applicant_current_employment_info_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _previous_employment_info_id + "; "
                + " DELETE FROM " + "primary_applicant_current_address_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _current_address_id + "; "
                + " DELETE FROM " + "primary_applicant_current_address_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _previous_address_id + "; "
                + " DELETE FROM " + "primary_applicant_income_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _income_id + "; "
                + " END";
    }

    // --------------------------co applicant--------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------current address-----------------------

    interface Address extends BaseColumns {

        /**
         * One table holds current and previous addresses for primary and co-applicants alike; a
         * row's role comes only from the applicant column that points to it.
         */
        String _table = "primary_applicant_current_address_table";

        String state = "state";

        String zipCode = "zip_code";

        String addressLine1 = "address_line1";

        String city = "city";

        String addressLine2 = "address_line2";

        /**
         * Has no trigger and no children, so deleting an address row affects nothing else.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + state + " TEXT, "
                + zipCode + " TEXT, "
                + addressLine1 + " TEXT, "
                + city + " TEXT, "
                + addressLine2 + " TEXT);";
    }

    // --------------------------current address-----------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------employment info-----------------------

    interface EmploymentInfo extends BaseColumns {

        /**
         * Shared by current and previous employment of both applicant kinds, in the same way as
         * the address table.
         */
        String _table = "primary_applicant_current_employment_info_table";

        String employmentStatus = "employment_status";

        /**
         * TEXT, so a query comparing months employed, for example "12" against "9", orders them as
         * strings unless it casts to INTEGER.
         */
        String totalMonthsEmployed = "total_months_employed";

        String employedBy = "employed_by";

        String businessPhone = "business_phone";

        String occupation = "occupation";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + employmentStatus + " TEXT, "
                + totalMonthsEmployed + " TEXT, "
                + employedBy + " TEXT, "
                + businessPhone + " TEXT, "
                + occupation + " TEXT);";
    }

    // --------------------------employment info-----------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------income--------------------------------

    interface Income extends BaseColumns {

        /**
         * Reached only through the applicant tables' primary_applicant_income_table_id column.
         */
        String _table = "primary_applicant_income_table";

        String value = "value";

        String type = "type";

        /**
         * value is INTEGER and type is TEXT; each row holds one amount and one label.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + value + " INTEGER, "
                + type + " TEXT);";
    }

    // --------------------------income--------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------vehicle info--------------------------

    interface VehicleInfo extends BaseColumns {

        /**
         * Reached through leads_table.vehicle_info_table_id; has no children of its own.
         */
        String _table = "vehicle_info_table";

        String transmissionType = "transmission_type";

        String year = "year";

        String model = "model";

        String vin = "vin";

        String certifiedUsed = "certified_used";

        String chromeStyleId = "chrome_style_id";

        String trim = "trim";

        String mileage = "mileage";

        String stockNumber = "stock_number";

        String vehicleCondition = "vehicle_condition";

        String exteriorColor = "exterior_color";

        String interiorColor = "interior_color";

        String make = "make";

        /**
         * Every column, year and mileage included, is TEXT, so numeric filters on them need CAST
         * to avoid string ordering such as "100000" sorting before "20000".
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + transmissionType + " TEXT, "
                + year + " TEXT, "
                + model + " TEXT, "
                + vin + " TEXT, "
                + certifiedUsed + " TEXT, "
                + chromeStyleId + " TEXT, "
                + trim + " TEXT, "
                + mileage + " TEXT, "
                + stockNumber + " TEXT, "
                + vehicleCondition + " TEXT, "
                + exteriorColor + " TEXT, "
                + interiorColor + " TEXT, "
                + make + " TEXT);";
    }

    // --------------------------vehicle info--------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------loan info-----------------------------

    interface LoanInfo extends BaseColumns {

        /**
         * Reached through leads_table.loan_info_table_id; has no children and no trigger.
         */
        String _table = "loan_info_table";

        String wholesaleBookSource = "wholesale_book_source";

        String unpaidBalance = "unpaid_balance";

        String wholesaleValueType = "wholesale_value_type";

        String warranty = "warranty";

        String salesTax = "sales_tax";

        String rebate = "rebate";

        String wholesaleCondition = "wholesale_condition";

        /**
         * Named the same as the applicant_type column in the rules tables, but it lives only in
         * this table.
         */
        String applicantType = "applicant_type";

        String cashSellingPrice = "cash_selling_price";

        String creditLifeIns = "credit_life_ins";

        String customerNegotiatedPrice = "customer_negotiated_price";

        String otherFinanceFees = "other_finance_fees";

        String creditType = "credit_type";

        String otherFees = "other_fees";

        String gap = "gap";

        String estimatedPayment = "estimated_payment";

        String msrp = "msrp";

        String cashDown = "cash_down";

        String dealerNegotiatedPrice = "dealer_negotiated_price";

        String title = "title";

        String acquisitionFees = "acquisition_fees";

        String term = "term";

        String invoiceAmount = "invoice_amount";

        String wholesaleValue = "wholesale_value";

        String amountRequesting = "amount_requesting";

        String netTrade = "net_trade";

        String accHealthInsurance = "acc_health_insurance";

        String monthlyPayment = "monthly_payment";

        /**
         * Money columns are INTEGER and label columns TEXT; with SQLite affinity an amount like
         * 299.99 is still stored as REAL, and 300.0 is stored as 300.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + wholesaleBookSource + " TEXT, "
                + unpaidBalance + " INTEGER, "
                + wholesaleValueType + " TEXT, "
                + warranty + " INTEGER, "
                + salesTax + " INTEGER, "
                + rebate + " INTEGER, "
                + wholesaleCondition + " TEXT, "
                + applicantType + " TEXT, "
                + cashSellingPrice + " INTEGER, "
                + creditLifeIns + " INTEGER, "
                + customerNegotiatedPrice + " INTEGER, "
                + otherFinanceFees + " INTEGER, "
                + creditType + " TEXT, "
                + otherFees + " INTEGER, "
                + gap + " INTEGER, "
                + estimatedPayment + " INTEGER, "
                + msrp + " INTEGER, "
                + cashDown + " INTEGER, "
                + dealerNegotiatedPrice + " INTEGER, "
                + title + " INTEGER, "
                + acquisitionFees + " INTEGER, "
                + term + " INTEGER, "
                + invoiceAmount + " INTEGER, "
                + wholesaleValue + " INTEGER, "
                + amountRequesting + " INTEGER, "
                + netTrade + " INTEGER, "
                + accHealthInsurance + " INTEGER, "
                + monthlyPayment + " INTEGER);";
    }

    // --------------------------loan info-----------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------trade in vehicle info-----------------

    interface TradeInVehicleInfo extends BaseColumns {

        /**
         * Reached through leads_table.trade_in_vehicle_info_table_id; no children and no trigger.
         */
        String _table = "trade_in_vehicle_info_table";

        String tradeInPaid = "trade_in_paid";

        String appraisalSource = "appraisal_source";

        String model = "model";

        String vin = "vin";

        String netTradeValue = "net_trade_value";

        String trim = "trim";

        String mileage = "mileage";

        String interiorColor = "interior_color";

        String transmissionType = "transmission_type";

        String lienHolder = "lien_holder";

        String year = "year";

        String chromeStyleId = "chrome_style_id";

        String amountOwed = "amount_owed";

        String exteriorColor = "exterior_color";

        String appraisalValue = "appraisal_value";

        String make = "make";

        /**
         * TEXT, so ordering by appraisal date depends on the string format written by the caller.
         */
        String appraisalDate = "appraisal_date";

        /**
         * netTradeValue, amountOwed and appraisalValue are INTEGER; all descriptive fields, year
         * and mileage included, are TEXT.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + tradeInPaid + " TEXT, "
                + appraisalSource + " TEXT, "
                + model + " TEXT, "
                + vin + " TEXT, "
                + netTradeValue + " INTEGER, "
                + trim + " TEXT, "
                + mileage + " TEXT, "
                + interiorColor + " TEXT, "
                + transmissionType + " TEXT, "
                + lienHolder + " TEXT, "
                + year + " TEXT, "
                + chromeStyleId + " TEXT, "
                + amountOwed + " INTEGER, "
                + exteriorColor + " TEXT, "
                + appraisalValue + " INTEGER, "
                + make + " TEXT, "
                + appraisalDate + " TEXT);";
    }

    // --------------------------trade in vehicle info-----------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lender decision responses-------------

    interface LenderDecisionResponses extends BaseColumns {

        /**
         * Holds any number of rows per lead, each tied to its lead through `leads_table_id` rather
         * than through a column on the lead.
         */
        String _table = "lender_decision_responses_table";

        /**
         * NOT NULL, so a response row cannot be inserted without a lead id; the leads trigger
         * deletes by this column using the lead's `_id`.
         */
        String _lead_id = "leads_table_id";

        String fromEmailAddress = "from_email_address";

        String sealerMessage = "sealer_message";

        String tier = "tier";

        String lenderName = "lender_name";

        String approvalStatus = "approval_status";

        String lenderId = "lender_id";

        /**
         * Approved amount, rate and term are TEXT, so any arithmetic or numeric sort on them needs
         * a CAST in SQL or parsing in code.
         */
        String approvedAmount = "approved_amount";

        String approvedRate = "approved_rate";

        String approvedTerm = "approved_term";

        /**
         * Has no trigger, so deleting a response row affects no other table.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lead_id + " INTEGER NOT NULL, "
                + fromEmailAddress + " TEXT, "
                + sealerMessage + " TEXT, "
                + tier + " TEXT, "
                + lenderName + " TEXT, "
                + approvalStatus + " TEXT, "
                + lenderId + " TEXT, "
                + approvedAmount + " TEXT, "
                + approvedRate + " TEXT, "
                + approvedTerm + " TEXT);";
    }

    // --------------------------lender decision responses-------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------custom fields-------------------------

    interface CustomFields extends BaseColumns {

        /**
         * Holds any number of name and value pairs per lead, linked back through `leads_table_id`.
         */
        String _table = "custom_fields_table";

        /**
         * NOT NULL and not UNIQUE, so one lead can hold several rows, including rows with the same
         * name.
         */
        String _lead_id = "leads_table_id";

        String name = "name";

        String value = "value";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lead_id + " INTEGER NOT NULL, "
                + name + " TEXT, "
                + value + " TEXT);";
    }

    // --------------------------custom fields-------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------session info--------------------------

    interface SessionInfo extends BaseColumns {

        /**
         * Reached through leads_table.session_info_table_id.
         */
        String _table = "session_info_table";

        /**
         * Holds the `_id` of a geo_location_table row; NULL means no location row, and the trigger
         * below then deletes nothing.
         */
        String _geo_location_id = "geo_location_table_id";

        String ipAddress = "ip_address";

        String analyticsProvider = "analytics_provider";

        String analyticsSessionId = "analytics_session_id";

        /**
         * The total and each per-section time are separate INTEGER columns; nothing here requires
         * the sections to add up to the total.
         */
        String totalTimeSpent = "total_time_spent";

        String timeSpentOnPayments = "time_spent_on_payments";

        String timeSpentOnTrade = "time_spent_on_trade";

        String timeSpentOnFinance = "time_spent_on_finance";

        String timeSpentOnInventory = "time_spent_on_inventory";

        String timeSpentOnMenu = "time_spent_on_menu";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _geo_location_id + " INTEGER, "
                + ipAddress + " TEXT, "
                + analyticsProvider + " TEXT, "
                + analyticsSessionId + " TEXT, "
                + totalTimeSpent + " INTEGER, "
                + timeSpentOnPayments + " INTEGER, "
                + timeSpentOnTrade + " INTEGER, "
                + timeSpentOnFinance + " INTEGER, "
                + timeSpentOnInventory + " INTEGER, "
                + timeSpentOnMenu + " INTEGER)";

        /**
         * Fires both when a session row is deleted directly and when the leads trigger deletes
         * one, so a lead's geo location row is removed in either case.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS " + _table
                + "_trigger BEFORE DELETE ON " + _table + " BEGIN "
                + " DELETE FROM " + "geo_location_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _geo_location_id + ";"
                + " END;";
    }

    // --------------------------session info--------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------customer notes------------------------

    interface CustomerNotes extends BaseColumns {

        /**
         * Reached through leads_table.customer_notes_table_id; one row per pointer.
         */
        String _table = "customer_notes_table";

        String content = "content";

        String title = "title";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + content + " TEXT, "
                + title + " TEXT);";
    }

    // --------------------------customer notes------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------geo location info---------------------

    interface GeoLocation extends BaseColumns {

        /**
         * Rows carry nothing but their `_id`; they exist only to be pointed at from
         * session_info_table.
         */
        String _table = "geo_location_table";

        /**
         * AUTOINCREMENT keeps every new `_id` higher than any used before, so ids freed by deletes
         * are not handed out again.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL);";
    }

    // --------------------------geo location info---------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------payment calc details-------------------

    interface PaymentCalcInfoDetails extends BaseColumns {

        /**
         * Reached through leads_table.payment_calc_info_details_table_id; its trigger starts the
         * payment part of the delete chain.
         */
        String _table = "payment_calc_info_details_table";

        /**
         * Points at one payments_table row, which in turn points at one retail and one lease
         * payment row.
         */
        String _payments_id = "payments_table_id";

        String zipCodeUsedForCalculation = "zip_code_used_for_calculation";

        String isTaxCapped = "is_tax_capped";

        String otherFees = "other_fees";

        /**
         * REAL, so a rate such as 0.0725 keeps its fraction, unlike the INTEGER money columns.
         */
        String taxRate = "tax_rate";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _payments_id + " INTEGER, "
                + zipCodeUsedForCalculation + " TEXT, "
                + isTaxCapped + " TEXT, "
                + otherFees + " INTEGER, "
                + taxRate + " REAL);";

        /**
         * Deleting a details row deletes its payments row, which fires the payments trigger below;
         * a NULL payments id deletes nothing.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "payments_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _payments_id + "; "
                + " END";
    }

    // --------------------------payment calc details-------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------payments------------------------------

    interface Payments extends BaseColumns {

        /**
         * Acts only as a link holding one retail payment id and one lease payment id; it has no
         * values of its own.
         */
        String _table = "payments_table";

        String _retail_payment_id = "retail_payment_table_id";

        String _lease_payment_id = "lease_payment_table_id";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _retail_payment_id + " INTEGER, "
                + _lease_payment_id + " INTEGER);";

        /**
         * Deletes both linked payment rows; each of those deletes fires the retail or lease
         * trigger, which removes incentive, tax and fee rows.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "retail_payment_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _retail_payment_id + "; "
                + " DELETE FROM " + "lease_payment_table" + " WHERE " + BaseColumns._ID
                + "=OLD." + _lease_payment_id + "; "
                + " END";
    }

    // --------------------------payments------------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------retail payment------------------------
    interface RetailPayment extends BaseColumns {

        /**
         * Children in the standard incentive, optional incentive, tax and fee tables point back
         * here through `retail_payment_table_id`.
         */
        String _table = "retail_payment_table";

        /**
         * REAL, so a rate such as 5.49 keeps its fraction.
         */
        String aPR = "a_p_r";

        String downPayment = "down_payment";

        String netTradeIn = "net_trade_in";

        String dueAtSign = "due_at_sign";

        String lenderName = "lender_name";

        String branchName = "branch_name";

        String selfReportedCreditScore = "self_reported_credit_score";

        String creditTier = "credit_tier";

        String term = "term";

        String estimatedMonthlyPayment = "estimated_monthly_payment";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + aPR + " REAL, "
                + downPayment + " INTEGER, "
                + netTradeIn + " INTEGER, "
                + dueAtSign + " INTEGER, "
                + lenderName + " TEXT, "
                + branchName + " TEXT, "
                + selfReportedCreditScore + " INTEGER, "
                + creditTier + " TEXT, "
                + term + " INTEGER, "
                + estimatedMonthlyPayment + " INTEGER);";

        /**
         * Child column names come from the child interfaces' constants, while child table names
         * are literals; a rename of either must be kept in step with this string. For a retail
         * payment with `_id` 4, every incentive, tax and fee row whose `retail_payment_table_id`
         * is 4 is deleted first.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "retail_standard_incentive_table" + " WHERE "
                + RetailStandardIncentive._retail_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "retail_optional_incentive_table" + " WHERE "
                + RetailOptionalIncentive._retail_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "retail_taxes_table" + " WHERE "
                + RetailTaxes._retail_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "retail_fees_table" + " WHERE "
                + RetailFees._retail_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " END";
    }

    // --------------------------retail payment------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------retail standard incentive-------------

    interface RetailStandardIncentive extends BaseColumns {

        /**
         * Many rows per retail payment, linked back through `retail_payment_table_id`.
         */
        String _table = "retail_standard_incentive_table";

        /**
         * NOT NULL, so every incentive row must name its retail payment; the retail trigger
         * deletes by this column.
         */
        String _retail_payment_id = "retail_payment_table_id";

        String description = "description";

        String value = "value";

        /**
         * value is INTEGER, the same money convention as the other amount columns.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _retail_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + value + " INTEGER);";
    }

    // --------------------------retail standard incentive-------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------retail optional incentive-------------

    interface RetailOptionalIncentive extends BaseColumns {

        /**
         * Same shape as the standard incentive table, kept as a separate table so the two kinds
         * are told apart by table, not by a column.
         */
        String _table = "retail_optional_incentive_table";

        /**
         * NOT NULL back link used by the retail payment trigger.
         */
        String _retail_payment_id = "retail_payment_table_id";

        String description = "description";

        String value = "value";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _retail_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + value + " INTEGER);";
    }

    // --------------------------retail optional incentive-------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------retail taxes--------------------------

    interface RetailTaxes extends BaseColumns {

        /**
         * Many tax rows per retail payment, linked back through `retail_payment_table_id`.
         */
        String _table = "retail_taxes_table";

        String _retail_payment_id = "retail_payment_table_id";

        String description = "description";

        /**
         * REAL rate next to an INTEGER amount; nothing here ties amount to rate, so both are
         * stored as given.
         */
        String rate = "rate";

        String amount = "amount";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _retail_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + rate + " REAL, "
                + amount + " INTEGER);";
    }

    // --------------------------retail taxes--------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------retail fees---------------------------

    interface RetailFees extends BaseColumns {

        /**
         * Many fee rows per retail payment, linked back through `retail_payment_table_id`.
         */
        String _table = "retail_fees_table";

        String _retail_payment_id = "retail_payment_table_id";

        String description = "description";

        String amount = "amount";

        /**
         * Has no trigger; fee rows are removed only through the retail payment trigger or by
         * direct delete.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _retail_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + amount + " INTEGER);";
    }

    // --------------------------retail fees---------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lease payment-------------------------

    interface LeasePayment extends BaseColumns {

        /**
         * Children in the lease incentive, tax and fee tables point back here through
         * `lease_payment_table_id`.
         */
        String _table = "lease_payment_table";

        String annualMileage = "annual_mileage";

        String downPayment = "down_payment";

        /**
         * REAL, so small fractional values keep their precision; the INTEGER columns around it
         * would keep an integral value as an integer.
         */
        String moneyFactor = "money_factor";

        String additionalMileageFee = "additional_mileage_fee";

        String securityDeposit = "security_deposit";

        String netTradeIn = "net_trade_in";

        String dueAtSign = "due_at_sign";

        String lenderName = "lender_name";

        String branchName = "branch_name";

        String selfReportedCreditScore = "self_reported_credit_score";

        String creditTier = "credit_tier";

        String term = "term";

        String estimatedMonthlyPayment = "estimated_monthly_payment";

        /**
         * Shares the retail payment columns from net_trade_in onward and adds mileage, money
         * factor and security deposit.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + annualMileage + " INTEGER, "
                + downPayment + " INTEGER, "
                + moneyFactor + " REAL, "
                + additionalMileageFee + " INTEGER, "
                + securityDeposit + " INTEGER, "
                + netTradeIn + " INTEGER, "
                + dueAtSign + " INTEGER, "
                + lenderName + " TEXT, "
                + branchName + " TEXT, "
                + selfReportedCreditScore + " INTEGER, "
                + creditTier + " TEXT, "
                + term + " INTEGER, "
                + estimatedMonthlyPayment + " INTEGER);";

        /**
         * Mirrors the retail trigger: for a lease payment with `_id` 9, every lease incentive, tax
         * and fee row whose `lease_payment_table_id` is 9 is deleted before the lease row.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "lease_standard_incentive_table" + " WHERE "
                + LeaseStandardIncentive._lease_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "lease_optional_incentive_table" + " WHERE "
                + LeaseOptionalIncentive._lease_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "lease_taxes_table" + " WHERE "
                + LeaseTaxes._lease_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "lease_fees_table" + " WHERE "
                + LeaseFees._lease_payment_id + "=OLD." + BaseColumns._ID + "; "
                + " END";
    }

    // --------------------------lease payment-------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lease standard incentive--------------

    interface LeaseStandardIncentive extends BaseColumns {

        /**
         * Many rows per lease payment, linked back through `lease_payment_table_id`.
         */
        String _table = "lease_standard_incentive_table";

        /**
         * NOT NULL back link used by the lease payment trigger.
         */
        String _lease_payment_id = "lease_payment_table_id";

        String description = "description";

        String value = "value";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lease_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + value + " INTEGER);";
    }

    // --------------------------lease standard incentive--------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lease optional incentive--------------

    interface LeaseOptionalIncentive extends BaseColumns {

        /**
         * Same shape as the standard lease incentive table, kept separate so the kind comes from
         * the table.
         */
        String _table = "lease_optional_incentive_table";

        String _lease_payment_id = "lease_payment_table_id";

        String description = "description";

        String value = "value";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lease_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + value + " INTEGER);";
    }

    // --------------------------lease optional incentive--------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lease taxes---------------------------

    interface LeaseTaxes extends BaseColumns {

        /**
         * Many tax rows per lease payment, with a REAL rate and an INTEGER amount.
         */
        String _table = "lease_taxes_table";

        String _lease_payment_id = "lease_payment_table_id";

        String description = "description";

        String rate = "rate";

        String amount = "amount";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lease_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + rate + " REAL, "
                + amount + " INTEGER);";
    }

    // --------------------------lease taxes---------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------lease fees----------------------------

    interface LeaseFees extends BaseColumns {

        /**
         * Many fee rows per lease payment, linked back through `lease_payment_table_id`.
         */
        String _table = "lease_fees_table";

        String _lease_payment_id = "lease_payment_table_id";

        String description = "description";

        String amount = "amount";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _lease_payment_id + " INTEGER NOT NULL, "
                + description + " TEXT, "
                + amount + " INTEGER);";
    }

    // --------------------------lease fees----------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------prequalification details--------------

    interface PrequalificationDetails extends BaseColumns {

        /**
         * Reached through leads_table.prequalification_details_table_id; rule rows point back
         * here.
         */
        String _table = "prequalification_details_table";

        String bureauProvider = "bureau_provider";

        String finalRuleResult = "final_rule_result";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + bureauProvider + " TEXT, "
                + finalRuleResult + " TEXT);";

        /**
         * For a details row with `_id` 2, deletes every primary_rules_table and bureau_rules_table
         * row whose `prequalification_details_table_id` is 2, using the child interfaces' column
         * constants.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "primary_rules_table" + " WHERE "
                + PrimaryRules._prequalification_details_id + "=OLD." + BaseColumns._ID + "; "
                + " DELETE FROM " + "bureau_rules_table" + " WHERE "
                + BureauRules._prequalification_details_id + "=OLD." + BaseColumns._ID + "; "
                + " END";
    }

    // --------------------------prequalification details--------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------primary rules-------------------------

    interface PrimaryRules extends BaseColumns {

        /**
         * Many rows per prequalification details row, linked back through
         * `prequalification_details_table_id`.
         */
        String _table = "primary_rules_table";

        /**
         * NOT NULL, so a rule row cannot exist without naming its details row.
         */
        String _prequalification_details_id = "prequalification_details_table_id";

        String value = "value";

        String result = "result";

        String name = "name";

        String applicantType = "applicant_type";

        /**
         * Columns appear in a different order here than in the constants above; inserts by column
         * name are unaffected, but reads by cursor index follow this DDL order.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _prequalification_details_id + " INTEGER NOT NULL, "
                + value + " INTEGER, "
                + name + " TEXT, "
                + result + " TEXT, "
                + applicantType + " TEXT);";
    }

    // --------------------------primary rules-------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------bureau rules--------------------------

    interface BureauRules extends BaseColumns {

        /**
         * Same columns and back link as PrimaryRules, kept in a separate table so rule kinds are
         * told apart by table.
         */
        String _table = "bureau_rules_table";

        String _prequalification_details_id = "prequalification_details_table_id";

        String value = "value";

        String result = "result";

        String name = "name";

        String applicantType = "applicant_type";

        /**
         * value is INTEGER while name, result and applicant_type are TEXT.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _prequalification_details_id + " INTEGER NOT NULL, "
                + value + " INTEGER, "
                + name + " TEXT, "
                + result + " TEXT, "
                + applicantType + " TEXT);";
    }

    // --------------------------bureau rules--------------------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------financial statement type--------------

    interface FinancialStatementType extends BaseColumns {

        /**
         * Reached through business_applicant_table.financial_statement_type_table_id and deleted
         * by that table's trigger.
         */
        String _table = "financial_statement_type_table";

        String typeCode = "type_code";

        String typeDesc = "type_desc";

        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + typeCode + " TEXT, "
                + typeDesc + " TEXT);";
    }

    // --------------------------financial statement type--------------
    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    // --------------------------business applicant--------------------

    interface BusinessApplicant extends BaseColumns {

        /**
         * Reached through leads_table.business_applicant_table_id; holds its own address columns
         * instead of pointing into the address table.
         */
        String _table = "business_applicant_table";

        /**
         * Points at one financial_statement_type_table row; NULL means the trigger below deletes
         * nothing.
         */
        String _financial_statement_type_id = "financial_statement_type_table_id";

        String businessTaxId = "business_tax_id";

        String businessName = "business_name";

        String businessEstablishedDate = "business_established_date";

        String stateOfIncorporation = "state_of_incorporation";

        /**
         * The string is "address_line_1", with an underscore before the digit, while Address uses
         * "address_line1"; code reading either table must take the name from that table's own
         * constant.
         */
        String addressLine1 = "address_line_1";

        String addressLine2 = "address_line_2";

        String city = "city";

        String state = "state";

        String zipCode = "zip_code";

        /**
         * TEXT, as is number_of_employees, so numeric comparisons on either need a CAST.
         */
        String yearsInBusiness = "years_in_business";

        String numberOfEmployees = "number_of_employees";

        String bankName = "bank_name";

        String bankAccountNo = "bank_account_no";

        String bankContactName = "bank_contact_name";

        String bankContactPhoneNo = "bank_contact_phone_no";

        String preferredLanguage = "preferred_language";

        String preferredContactMethod = "preferred_contact_method";

        /**
         * Every value column is TEXT; only `_id` and the financial statement type pointer are
         * INTEGER.
         */
        String _create = "CREATE TABLE IF NOT EXISTS "
                + _table + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + _financial_statement_type_id + " INTEGER, "
                + businessTaxId + " TEXT, "
                + businessName + " TEXT, "
                + businessEstablishedDate + " TEXT, "
                + stateOfIncorporation + " TEXT, "
                + addressLine1 + " TEXT, "
                + addressLine2 + " TEXT, "
                + city + " TEXT, "
                + state + " TEXT, "
                + zipCode + " TEXT, "
                + yearsInBusiness + " TEXT, "
                + numberOfEmployees + " TEXT, "
                + bankName + " TEXT, "
                + bankAccountNo + " TEXT, "
                + bankContactName + " TEXT, "
                + bankContactPhoneNo + " TEXT, "
                + preferredLanguage + " TEXT, "
                + preferredContactMethod + " TEXT);";

        /**
         * Deletes the linked statement type row before the business applicant row goes; it also
         * fires when the leads trigger deletes the applicant.
         */
        String _create_trigger = "CREATE TRIGGER IF NOT EXISTS "
                + _table + "_trigger BEFORE DELETE ON "
                + _table + " BEGIN "
                + " DELETE FROM " + "financial_statement_type_table" + " WHERE "
                + BaseColumns._ID + "=OLD." + _financial_statement_type_id + "; "
                + " END";
    }

    // --------------------------business applicant--------------------
    // ----------------------------------------------------------------
}
