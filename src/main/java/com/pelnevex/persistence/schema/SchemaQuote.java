/*
 * Declares the SQLite cache tables for common vehicles, quote payments, rebates, term rebates,
 * incentive vehicles and saved vehicle entries. Each nested interface holds a table name,
 * column-name constants and a CREATE TABLE IF NOT EXISTS statement. Most tables make _id an
 * INTEGER PRIMARY KEY AUTOINCREMENT. SQLite then assigns a growing id on each insert and never
 * reuses the id of a deleted row. Several tables add NOT NULL or UNIQUE constraints, so an insert
 * that leaves out a required value fails instead of storing a partial row. exclusions and
 * chrome_style_ids, which SchemaPayment keeps in separate tables, are single TEXT columns in
 * QuoteRebate.
 */
package com.pelnevex.persistence.schema;

import android.provider.BaseColumns;

public interface SchemaQuote {

    /**
     * Callers leave _id out of inserts and get the new id back from the insert call, because of
     * AUTOINCREMENT. _filtered is a plain INTEGER column with no default.
     */
    interface CommonVehicle extends BaseColumns {
        String _table = "common_vehicle_cache";
        String _filtered = "_filtered";
        String dealerCode = "dealer_code";
        String commonVehicleId = "common_vehicle_id";
        String vehicleStatus = "vehicle_status";
        String vin = "vin";
        String stockNumber = "stock_number";
        String condition = "condition";
        /**
         * autoYear through autoTrim keep camelCase names in the table. SQLite matches column names
         * without regard to case, so autoyear in a query finds the same column.
         */
        String autoYear = "autoYear";
        String autoMake = "autoMake";
        String autoModel = "autoModel";
        String autoTrim = "autoTrim";
        String chromeStyleId = "chrome_style_id";
        /**
         * The price columns are TEXT, so ORDER BY on them compares characters rather than amounts.
         * For example, "900" sorts after "1000" because '9' is greater than '1'.
         */
        String msrpPrice = "msrp_price";
        String dealerPrice = "dealer_price";
        String invoicePrice = "invoice_price";
        String color = "color";
        String odometer = "odometer";
        String bodyStyle = "body_style";
        String certified = "certified";
        String numberOfDoors = "number_of_doors";
        String engineType = "engine_type";
        String fuelEconomyCity = "fuel_economy_city";
        String fuelEconomyHighway = "fuel_economy_highway";
        String vehicleImageUrl = "vehicle_image_url";

        /**
         * Apart from _filtered and odometer, every data column is TEXT, so numbers such as
         * number_of_doors are stored as the text they arrive in.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + _filtered + " INTEGER, " +
                dealerCode + " TEXT, " + commonVehicleId + " TEXT, " + vehicleStatus + " TEXT, " +
                vin + " TEXT, " + stockNumber + " TEXT, " + condition + " TEXT, " + autoYear + " TEXT, " +
                autoMake + " TEXT, " + autoModel + " TEXT, " + autoTrim + " TEXT, " +
                chromeStyleId + " TEXT, " + msrpPrice + " TEXT, " + dealerPrice + " TEXT, " +
                invoicePrice + " TEXT, " + color + " TEXT, " + odometer + " INTEGER, " +
                bodyStyle + " TEXT, " + certified + " TEXT, " + numberOfDoors + " TEXT, " +
                engineType + " TEXT, " + fuelEconomyCity + " TEXT, " + fuelEconomyHighway + " TEXT, " +
                vehicleImageUrl + " TEXT" + ")";
    }

    interface CommonVehicleMeta extends BaseSchema.Meta {
        String _table = "common_vehicle_meta_cache";

        /**
         * Column names are written as literals, with no constant in this interface for them, so a
         * rename has to be made in this string and in every query that names the column. All
         * paging values are TEXT.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "status TEXT, message TEXT, " +
                "error_code TEXT, description TEXT, " +
                "page_total TEXT, page_size TEXT, " +
                "page_current TEXT, primary_key TEXT)";
    }

    /**
     * Pairs a payment_id with a rebate_id, both NOT NULL. Nothing makes a pair unique, so
     * inserting the same pair twice stores two rows.
     */
    interface QuotePaymentRebateId extends BaseColumns {
        String _table = "quote_payment_rebate_cache";
        String paymentId = "payment_id";
        String rebateId = "rebate_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + paymentId + " INTEGER NOT NULL, "
                + rebateId + " INTEGER NOT NULL"
                + ")";
    }

    interface QuotePayment extends BaseColumns {
        String _table = "quote_payment_cache";
        /**
         * The flag columns are_all_fees_capped, is_tax_capped, is_vsi_fee_capped,
         * is_acqLoan_fee_capped and this one are INTEGER columns, the usual SQLite form for true
         * or false.
         */
        String isAppliedRebate = "is_applied_rebate";
        String branchName = "branch_name";
        String creditScore = "credit_score";
        String creditTier = "credit_tier";
        String creditTierDescription = "credit_tier_description";
        String lenderLegalName = "lender_legal_name";
        String lenderName = "lender_name";
        String productType = "product_type";
        String programEndDate = "program_end_date";
        String programName = "program_name";
        String programStartDate = "program_start_date";
        String programType = "program_type";
        String regionalDescription = "regional_description";
        String regionalTitle = "regional_title";
        String notes = "notes";
        String state = "state";
        String term = "term";
        /**
         * APR, amount_financed, cap_cost_total and total_tax are TEXT, while the other money and
         * rate columns are REAL. Numeric comparisons on these four columns therefore compare text.
         */
        String APR = "apr";
        String acqLoanFee = "acq_loan_fee";
        String amountFinanced = "amount_financed";
        String areAllFeesCapped = "are_all_fees_capped";
        String capCostTotal = "cap_cost_total";
        String dueAtSigning = "due_at_signing";
        String excessMileageCharge = "excess_mileage_charge";
        /**
         * The stored name mixes cases as "is_acqLoan_fee_capped". SQLite's case-insensitive
         * matching still accepts any casing in a query.
         */
        String isAcqLoanFeeCapped = "is_acqLoan_fee_capped";
        String isTaxCapped = "is_tax_capped";
        String isVsiFeeCapped = "is_vsi_fee_capped";
        String monthlyPayment = "monthly_payment";
        String otherFees = "other_fees";
        String rateType = "rate_type";
        String residualDollar = "residual_dollar";
        String residualPercentage = "residual_percentage";
        String securityDeposit = "security_deposit";
        String sellRate = "sell_rate";
        String totalMiles = "total_miles";
        String totalTax = "total_tax";
        String vsiFee = "vsi_fee";
        /**
         * group_id is the only NOT NULL data column, so an insert without it fails with a
         * constraint error.
         */
        String groupId = "group_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + isAppliedRebate + " INTEGER, "
                + branchName + " TEXT, "
                + creditScore + " TEXT, "
                + creditTier + " INTEGER, "
                + creditTierDescription + " TEXT, "
                + lenderLegalName + " TEXT, "
                + lenderName + " TEXT, "
                + productType + " INTEGER, "
                + programEndDate + " TEXT, "
                + programName + " TEXT, "
                + programStartDate + " TEXT, "
                + programType + " INTEGER, "
                + regionalDescription + " TEXT, "
                + regionalTitle + " TEXT, "
                + notes + " TEXT, "
                + state + " TEXT, "
                + term + " INTEGER, "
                + APR + " TEXT, "
                + acqLoanFee + " REAL, "
                + amountFinanced + " TEXT, "
                + areAllFeesCapped + " INTEGER, "
                + capCostTotal + " TEXT, "
                + dueAtSigning + " REAL, "
                + excessMileageCharge + " REAL, "
                + isAcqLoanFeeCapped + " INTEGER, "
                + isTaxCapped + " INTEGER, "
                + isVsiFeeCapped + " INTEGER, "
                + monthlyPayment + " REAL, "
                + otherFees + " REAL, "
                + rateType + " INTEGER, "
                + residualDollar + " REAL, "
                + residualPercentage + " REAL, "
                + securityDeposit + " REAL, "
                + sellRate + " REAL, "
                + totalMiles + " INTEGER, "
                + totalTax + " TEXT, "
                + vsiFee + " REAL, "
                + groupId + " INTEGER NOT NULL)";
    }

    /**
     * product_type and program_type are TEXT here but INTEGER in QuotePayment, even though the
     * column names are the same.
     */
    interface QuotePaymentError extends BaseColumns {
        String _table = "quote_payment_error_cache";
        String branchName = "branch_name";
        String lenderLegalName = "lender_legal_name";
        String lenderName = "lender_name";
        String productType = "product_type";
        String programEndDate = "program_end_date";
        String programName = "program_name";
        String programStartDate = "program_start_date";
        String programType = "program_type";
        String regionalDescription = "regional_description";
        String regionalTitle = "regional_title";
        String state = "state";
        String errorMessage = "error_message";
        String groupId = "group_id";

        /**
         * Every column other than _id and group_id may be null. group_id is NOT NULL as in
         * QuotePayment, so error rows and payment rows both carry a group_id.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + branchName + " TEXT, "
                + lenderLegalName + " TEXT, "
                + lenderName + " TEXT, "
                + productType + " TEXT, "
                + programEndDate + " TEXT, "
                + programName + " TEXT, "
                + programStartDate + " TEXT, "
                + programType + " TEXT, "
                + regionalDescription + " TEXT, "
                + regionalTitle + " TEXT, "
                + state + " TEXT, "
                + errorMessage + " TEXT, "
                + groupId + " INTEGER NOT NULL)";
    }

    interface QuoteIncentiveVehicles extends BaseColumns {
        String _table = "quote_incentive_vehicle_cache";
        String incentiveId = "incentive_id";
        String codeCondition = "code_condition";
        String codeMake = "code_make";
        String codeModel = "code_model";
        String codeStyle = "code_style";
        String codeYear = "code_year";
        String condition = "condition";
        String make = "make";
        String model = "model";
        String style = "style";
        String year = "year";

        /**
         * incentive_id, the code columns and condition are NOT NULL, so a row needs all of them,
         * while make, model, style and year may be left null. The code columns are INTEGER, while
         * year and condition are TEXT.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + incentiveId + " INTEGER NOT NULL,"
                + codeCondition + " TEXT NOT NULL,"
                + codeMake + " INTEGER NOT NULL,"
                + codeModel + " INTEGER NOT NULL,"
                + codeStyle + " INTEGER NOT NULL,"
                + codeYear + " INTEGER NOT NULL,"
                + condition + " TEXT NOT NULL,"
                + make + " TEXT,"
                + model + " TEXT,"
                + style + " TEXT,"
                + year + " TEXT)";
    }

    interface QuoteTermRebate extends BaseColumns {
        String _table = "quote_term_rebate_cache";
        String incentiveId = "incentive_id";
        String apr = "apr";
        String customerCash = "customer_cash";
        String moneyFactor = "money_factor";
        String startTerm = "start_term";
        String endTerm = "end_term";

        /**
         * customer_cash, start_term, end_term and incentive_id must be present. apr and
         * money_factor may be null, so a term rebate row can carry a cash amount without a rate.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + incentiveId + " INTEGER NOT NULL,"
                + apr + " REAL,"
                + customerCash + " REAL NOT NULL,"
                + moneyFactor + " REAL,"
                + startTerm + " INTEGER NOT NULL,"
                + endTerm + " INTEGER NOT NULL)";
    }

    interface QuoteRebate extends BaseColumns {
        String _table = "quote_rebate_cache";
        String description = "description";
        String incentiveId = "incentive_id";
        String incentiveType = "incentive_type";
        String endDate = "end_date";
        String startDate = "start_date";
        String cash = "cash";
        String conditionCategory = "condition_category";
        String exclusions = "exclusions";
        String financeMethod = "finance_method";
        String fundingSourceName = "funding_source_name";
        String isStandardRebate = "is_standard_rebate";
        String programId = "program_id";
        String programName = "program_name";
        String chromeStyleIds = "chrome_style_ids";

        /**
         * start_date, end_date, program_id and program_name are NOT NULL TEXT, so dates are kept
         * as text strings. exclusions and chrome_style_ids are single nullable TEXT columns.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + description + " TEXT,"
                + incentiveId + " INTEGER NOT NULL,"
                + incentiveType + " INTEGER NOT NULL,"
                + startDate + " TEXT NOT NULL,"
                + endDate + " TEXT NOT NULL,"
                + cash + " REAL,"
                + conditionCategory + " TEXT,"
                + exclusions + " TEXT,"
                + financeMethod + " INTEGER NOT NULL,"
                + fundingSourceName + " TEXT,"
                + isStandardRebate + " INTEGER NOT NULL,"
                + programId + " TEXT NOT NULL,"
                + programName + " TEXT NOT NULL, "
                + chromeStyleIds + " TEXT"
                + ")";
    }

    interface ChromeVehicle extends BaseColumns {
        String _table = "chrome_vehicle_cache";

        String timestamp = "timestamp";
        String dealerId = "dealer_id";
        String leadId = "lead_id";

        /**
         * The UNIQUE clause rejects a second row that has the same dealer_id, first_name,
         * last_name and vehicle_style_id, even if its VIN or price differs, unless the insert
         * names a conflict rule such as REPLACE. All four of these columns are NOT NULL, so a null
         * cannot slip past the check. When an insert leaves out timestamp, SQLite fills it with
         * the local time as text in the form YYYY-MM-DD HH:MM:SS.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                timestamp + " DATE DEFAULT (datetime('now','localtime')), " +
                dealerId + " TEXT NOT NULL, " + leadId + " TEXT," +
                "selling_price TEXT NOT NULL, odometer TEXT NOT NULL, " +
                "condition TEXT NOT NULL, vin TEXT NOT NULL, " +
                "stock_number TEXT, description TEXT NOT NULL, " +
                "image_url TEXT NOT NULL, zipcode TEXT NOT NULL, " +
                "first_name TEXT NOT NULL, last_name TEXT NOT NULL, " +
                "phone TEXT NOT NULL, email TEXT NOT NULL, " +
                "vehicle_year TEXT NOT NULL, vehicle_make TEXT NOT NULL, " +
                "vehicle_model TEXT NOT NULL, vehicle_style TEXT NOT NULL, " +
                "vehicle_make_id TEXT NOT NULL, vehicle_model_id TEXT NOT NULL, " +
                "vehicle_style_id TEXT NOT NULL, " +
                "UNIQUE (" + dealerId + ", first_name, last_name, " +
                "vehicle_style_id))";
    }

    interface ChromePair extends BaseColumns {
        String _table = "chrome_pair_cache";

        String type = "type";
        String key = "key";
        String value = "value";

        /**
         * type, key and value are all NOT NULL TEXT. Nothing is UNIQUE, so the same type and key
         * can be stored more than once, and a lookup may return several rows.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                type + " TEXT NOT NULL, " + key + " TEXT NOT NULL, " +
                value + " TEXT NOT NULL)";
    }
}
