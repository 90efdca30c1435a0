/*
 * Declares, as compile-time string constants, the table names, column names and CREATE TABLE
 * statements for a group of SQLite tables that hang by id columns from payments_table and
 * payments_meta_table. Each nested interface describes one table: _table names it, its other
 * String fields name its columns, and _create joins them into DDL for a caller to run. Tables
 * point at each other only through INTEGER columns whose names start with an underscore and end in
 * _id, each meant to hold another table's _id value. The DDL declares no FOREIGN KEY, so the
 * database does not check that a stored id matches a row. Interface fields are implicitly static
 * final and built only from literals, so javac inlines them into code that uses them, and a change
 * here needs those callers recompiled.
 */
package com.pelnevex.persistence.schema;

import android.provider.BaseColumns;

/**
 * Contracted information about av application schemas,
 */
public interface SchemaPayment {

    /**
     * Same columns and types as VehiclesArraySubobjectNrZero; only _table differs, so an edit to
     * one does not reach the other. _ID comes from BaseColumns as "_id". It is declared plain
     * INTEGER, not INTEGER PRIMARY KEY, so SQLite does not make it the rowid alias. SQLite does
     * not fill it on insert and accepts duplicate or null values in it, so the writer must supply
     * each id.
     */
    interface VehiclesArraySubobjectNrOne extends BaseColumns {
        String _table = "vehicles_array_subobject_nr_one_table";

        String requestedStyle = "requested_style";
        /**
         * The stored column is the string value "group_i_d", not the field name, so SQL must use
         * this constant rather than a hand-typed name.
         */
        String groupID = "group_i_d";

        /**
         * IF NOT EXISTS makes a second run a no-op. An existing table also keeps its old columns
         * when this string changes, so an already created database needs its own ALTER or DROP
         * step to pick up an edit.
         */
        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + requestedStyle + " TEXT," +
                groupID + " INTEGER" + ");";
    }

    /**
     * Holds only link columns. _residualizable_options_id carries the same column name as in
     * Packages and in VehicleRebatesArraySubobjectNrZero, so rows from these tables can be matched
     * on that one value.
     */
    interface VehicleRebatesArraySubobjectNrOne extends BaseColumns {
        String _table = "vehicle_rebates_array_subobject_nr_one_table";

        String _VehicleId = "_vehicle_id";
        String _ResidualizableOptionsId = "_residualizable_options_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehicleId + " INTEGER," +
                _ResidualizableOptionsId + " INTEGER" + ");";
    }

    interface Packages extends BaseColumns {
        String _table = "packages_table";

        String _ResidualizableOptionsId = "_residualizable_options_id";
        /**
         * zero and one are TEXT here. Exclusions uses the same names with INTEGER type, so columns
         * of the same name have different affinity from table to table.
         */
        String zero = "zero";
        String one = "one";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _ResidualizableOptionsId + " INTEGER," +
                zero + " TEXT," + one + " TEXT" + ");";
    }

    /**
     * Has only the _id column and no data. Packages and both VehicleRebatesArraySubobject tables
     * carry a column named after this table.
     */
    interface ResidualizableOptions extends BaseColumns {
        String _table = "residualizable_options_table";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER" + ");";
    }

    /**
     * AddedOptions, RemovedOptions and Msrp declare the same retail and cost REAL columns. Under
     * REAL affinity an inserted integer such as 25000 is read back as the float 25000.0.
     */
    interface AddedOptions extends BaseColumns {
        String _table = "added_options_table";

        String retail = "retail";
        String cost = "cost";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + retail + " REAL," +
                cost + " REAL" + ");";
    }

    interface RemovedOptions extends BaseColumns {
        String _table = "removed_options_table";

        String retail = "retail";
        String cost = "cost";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + retail + " REAL," +
                cost + " REAL" + ");";
    }

    /**
     * Same layout as OptionsArraySubobjectNrZero. installed is an INTEGER column, the usual SQLite
     * form for a flag, since SQLite has no boolean storage class.
     */
    interface OptionsArraySubobjectNrOne extends BaseColumns {
        String _table = "options_array_subobject_nr_one_table";

        String description = "description";
        String installed = "installed";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + description + " TEXT," +
                installed + " INTEGER" + ");";
    }

    interface OptionsArraySubobjectNrZero extends BaseColumns {
        String _table = "options_array_subobject_nr_zero_table";

        String description = "description";
        String installed = "installed";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + description + " TEXT," +
                installed + " INTEGER" + ");";
    }

    /**
     * Holds an id and one link column, _vehicle_id, which VehicleRebatesArraySubobjectNrOne and
     * NrZero also carry.
     */
    interface Options extends BaseColumns {
        String _table = "options_table";

        String _VehicleId = "_vehicle_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehicleId + " INTEGER" + ");";
    }

    interface Msrp extends BaseColumns {
        String _table = "msrp_table";

        String retail = "retail";
        String cost = "cost";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + retail + " REAL," +
                cost + " REAL" + ");";
    }

    /**
     * The column order in the table follows _create, not the order of these fields: _id, _msrp_id,
     * _vehicle_code_id, curb_weight, _vehicle_description_id, _removed_options_id, odometer,
     * _added_options_id, g_v_w_r. Code that reads a cursor by index rather than by getColumnIndex
     * must use that order. For example, index 3 is curb_weight, not _vehicle_description_id.
     */
    interface Vehicle extends BaseColumns {
        String _table = "vehicle_table";

        String _MsrpId = "_msrp_id";
        String _VehicleCodeId = "_vehicle_code_id";
        String _VehicleDescriptionId = "_vehicle_description_id";
        String _AddedOptionsId = "_added_options_id";
        String _RemovedOptionsId = "_removed_options_id";
        String curbWeight = "curb_weight";
        /**
         * The column name is the string "g_v_w_r" as written, so SQL must use this constant.
         */
        String gVWR = "g_v_w_r";
        String odometer = "odometer";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _MsrpId + " INTEGER," +
                _VehicleCodeId + " INTEGER," + curbWeight + " INTEGER," +
                _VehicleDescriptionId + " INTEGER," + _RemovedOptionsId + " INTEGER," +
                odometer + " INTEGER," + _AddedOptionsId + " INTEGER," +
                gVWR + " INTEGER" + ");";
    }

    /**
     * Column-for-column copy of VehicleRebatesArraySubobjectNrOne under another table name.
     */
    interface VehicleRebatesArraySubobjectNrZero extends BaseColumns {
        String _table = "vehicle_rebates_array_subobject_nr_zero_table";

        String _VehicleId = "_vehicle_id";
        String _ResidualizableOptionsId = "_residualizable_options_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehicleId + " INTEGER," +
                _ResidualizableOptionsId + " INTEGER" + ");";
    }

    /**
     * Holds one link column to a VehiclesArraySubobjectNrZero row and no data of its own.
     */
    interface VehicleRebates extends BaseColumns {
        String _table = "vehicle_rebates_table";

        // ref to id
        String _VehiclesArraySubobjectNrZeroId = "_vehicles_array_subobject_nr_zero_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehiclesArraySubobjectNrZeroId + " INTEGER" +
                ");";
    }

    interface VehiclesArraySubobjectNrZero extends BaseColumns {
        String _table = "vehicles_array_subobject_nr_zero_table";

        String requestedStyle = "requested_style";
        String groupID = "group_i_d";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + requestedStyle + " TEXT," +
                groupID + " INTEGER" + ");";
    }

    interface Vehicles extends BaseColumns {
        String _table = "vehicles_table";

        // ref to id
        String _PaymentsId = "_payments_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _PaymentsId + " INTEGER" + ");";
    }

    /**
     * Shares all twelve data columns and types with RebatesArraySubobjectNrZero. end_date and
     * start_date are declared DATE, which SQLite's affinity rules map to NUMERIC. So a value that
     * reads as a number, such as "20", is stored as the integer 20, while other text stays TEXT.
     */
    interface RebatesArraySubobjectNrOne extends BaseColumns {
        String _table = "rebates_array_subobject_nr_one_table";

        String description = "description";
        String isStandardRebate = "is_standard_rebate";
        String incentiveType = "incentive_type";
        String cash = "cash";
        String programId = "program_id";
        String endDate = "end_date";
        String programName = "program_name";
        String fundingSourceName = "funding_source_name";
        String startDate = "start_date";
        String incentiveId = "incentive_id";
        String conditionCategory = "condition_category";
        String financeMethod = "finance_method";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + description + " TEXT," +
                isStandardRebate + " INTEGER," + incentiveType + " INTEGER," +
                cash + " REAL," + programId + " TEXT," +
                endDate + " DATE," + programName + " TEXT," +
                fundingSourceName + " TEXT," + startDate + " DATE," +
                incentiveId + " INTEGER," + conditionCategory + " TEXT," +
                financeMethod + " INTEGER" + ");";
    }

    /**
     * Same layout as TermRebatesArraySubobjectNrZero. apr, money_factor and customer_cash are
     * REAL, and start_term and end_term are INTEGER bounds.
     */
    interface TermRebatesArraySubobjectNrOne extends BaseColumns {
        String _table = "term_rebates_array_subobject_nr_one_table";

        String apr = "apr";
        String moneyFactor = "money_factor";
        String startTerm = "start_term";
        String customerCash = "customer_cash";
        String endTerm = "end_term";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + apr + " REAL," +
                moneyFactor + " REAL," + startTerm + " INTEGER," +
                customerCash + " REAL," + endTerm + " INTEGER" + ");";
    }

    interface TermRebatesArraySubobjectNrZero extends BaseColumns {
        String _table = "term_rebates_array_subobject_nr_zero_table";

        String apr = "apr";
        String moneyFactor = "money_factor";
        String startTerm = "start_term";
        String customerCash = "customer_cash";
        String endTerm = "end_term";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + apr + " REAL," +
                moneyFactor + " REAL," + startTerm + " INTEGER," +
                customerCash + " REAL," + endTerm + " INTEGER" + ");";
    }

    /**
     * TermRebates, Exclusions, IncentiveVehicles and ChromeStyleIds each carry the same
     * _rebates_array_subobject_nr_zero_id column name, so one rebate id matches rows in all four.
     */
    interface TermRebates extends BaseColumns {
        String _table = "term_rebates_table";

        // ref to id
        String _RebatesArraySubobjectNrZeroId = "_rebates_array_subobject_nr_zero_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _RebatesArraySubobjectNrZeroId + " INTEGER" +
                ");";
    }

    interface Exclusions extends BaseColumns {
        String _table = "exclusions_table";

        // ref to id
        String _RebatesArraySubobjectNrZeroId = "_rebates_array_subobject_nr_zero_id";

        /**
         * These zero and one columns are INTEGER, while ChromeStyleIds and Packages declare the
         * same names as TEXT.
         */
        String zero = "zero";
        String one = "one";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " +
                _RebatesArraySubobjectNrZeroId + " INTEGER," +
                zero + " INTEGER," + one + " INTEGER" + ");";
    }

    /**
     * Holds no data of its own, only ids in two columns named after VehicleCode and
     * VehicleDescription. It matches IncentiveVehiclesArraySubobjectNrZero column for column.
     */
    interface IncentiveVehiclesArraySubobjectNrOne extends BaseColumns {
        String _table = "incentive_vehicles_array_subobject_nr_one_table";

        String _VehicleCodeId = "_vehicle_code_id";
        String _VehicleDescriptionId = "_vehicle_description_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehicleCodeId + " INTEGER," +
                _VehicleDescriptionId + " INTEGER" + ");";
    }

    interface VehicleDescription extends BaseColumns {
        String _table = "vehicle_description_table";

        String condition = "condition";
        /**
         * year is TEXT here but INTEGER in VehicleCode, so the same year is stored as the text
         * "2020" in one table and as the integer 2020 in the other.
         */
        String year = "year";
        String model = "model";
        String style = "style";
        String make = "make";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + condition + " INTEGER," +
                year + " TEXT," + model + " TEXT," +
                style + " TEXT," + make + " TEXT" + ");";
    }

    interface VehicleCode extends BaseColumns {
        String _table = "vehicle_code_table";

        /**
         * Every data column is INTEGER, including condition, which VehicleDescription also keeps
         * as INTEGER.
         */
        String condition = "condition";
        String modelCode = "model_code";
        String year = "year";
        String makeCode = "make_code";
        String styleCode = "style_code";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + condition + " INTEGER," +
                modelCode + " INTEGER," + year + " INTEGER," +
                makeCode + " INTEGER," + styleCode + " INTEGER" + ");";
    }

    interface IncentiveVehiclesArraySubobjectNrZero extends BaseColumns {
        String _table = "incentive_vehicles_array_subobject_nr_zero_table";

        String _VehicleCodeId = "_vehicle_code_id";
        String _VehicleDescriptionId = "_vehicle_description_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _VehicleCodeId + " INTEGER," +
                _VehicleDescriptionId + " INTEGER" + ");";
    }

    interface IncentiveVehicles extends BaseColumns {
        String _table = "incentive_vehicles_table";

        // ref to id
        String _RebatesArraySubobjectNrZeroId = "_rebates_array_subobject_nr_zero_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _RebatesArraySubobjectNrZeroId + " INTEGER" +
                ");";
    }

    /**
     * zero and one are TEXT here, unlike the INTEGER columns of the same names in Exclusions.
     */
    interface ChromeStyleIds extends BaseColumns {
        String _table = "chrome_style_ids_table";

        // ref to id
        String _RebatesArraySubobjectNrZeroId = "_rebates_array_subobject_nr_zero_id";

        String zero = "zero";
        String one = "one";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " +
                _RebatesArraySubobjectNrZeroId + " INTEGER," +
                zero + " TEXT," + one + " TEXT" + ");";
    }

    interface RebatesArraySubobjectNrZero extends BaseColumns {
        String _table = "rebates_array_subobject_nr_zero_table";

        String description = "description";
        String isStandardRebate = "is_standard_rebate";
        String incentiveType = "incentive_type";
        String cash = "cash";
        String programId = "program_id";
        String endDate = "end_date";
        String programName = "program_name";
        String fundingSourceName = "funding_source_name";
        String startDate = "start_date";
        String incentiveId = "incentive_id";
        String conditionCategory = "condition_category";
        String financeMethod = "finance_method";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + description + " TEXT," +
                isStandardRebate + " INTEGER," + incentiveType + " INTEGER," +
                cash + " REAL," + programId + " TEXT," +
                endDate + " DATE," + programName + " TEXT," +
                fundingSourceName + " TEXT," + startDate + " DATE," +
                incentiveId + " INTEGER," + conditionCategory + " TEXT," +
                financeMethod + " INTEGER" + ");";
    }

    /**
     * Links each rebates row to a payments row through _payments_id, the same link column name
     * that Vehicles uses.
     */
    interface Rebates extends BaseColumns {
        String _table = "rebates_table";

        // ref to id
        String _PaymentsId = "_payments_id";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + _PaymentsId + " INTEGER" + ");";
    }

    /**
     * Has only _id. Vehicles and Rebates point at it through their _payments_id columns.
     */
    interface Payments extends BaseColumns {
        String _table = "payments_table";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER" + ");";
    }

    interface Paging extends BaseColumns {
        String _table = "paging_table";

        /**
         * The three paging counters are INTEGER columns. PaymentsMeta points at a row here through
         * _paging_id.
         */
        String pageSize = "page_size";
        String currentPage = "current_page";
        String totalRecords = "total_records";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + pageSize + " INTEGER," +
                currentPage + " INTEGER," + totalRecords + " INTEGER" + ");";
    }

    interface PaymentsMeta extends BaseColumns {
        String _table = "payments_meta_table";

        /**
         * status, error_description, error_code and status_message are all TEXT, so an error code
         * is kept as text even when it looks numeric.
         */
        String status = "status";
        String errorDescription = "error_description";
        // ref to id
        String _PagingId = "_paging_id";
        String errorCode = "error_code";
        String statusMessage = "status_message";

        String _create = "CREATE TABLE IF NOT EXISTS " + _table + "(" +
                _ID + " INTEGER, " + status + " TEXT," +
                errorDescription + " TEXT," + _PagingId + " INTEGER," +
                errorCode + " TEXT," + statusMessage + " TEXT" + ");";
    }
}
