/*
 * Defines the SQLite cache tables as nested interfaces, each holding its column-name constants, a
 * _table name and a _create statement that starts with CREATE_TABLE. Bulk inserts such as
 * SearchDealerInsert build their SQL from these same constants. Each _create is a compile-time
 * constant, and qualified references let it use columns declared further down. Tables extending
 * BaseSchema.Meta share the status and paging columns, while the others start from BaseColumns,
 * which supplies _ID.
 */
package com.pelnevex.persistence.schema;

import android.provider.BaseColumns;

public interface Schema extends BaseSchema {

    /**
     * Credit applications cached per search keyword, so one application can appear once for each
     * keyword it was found under.
     */
    interface CreditApp extends BaseColumns {

        String _table = "credit_app_cache";
        /**
         * UNIQUE (app_id, keyword) ON CONFLICT REPLACE deletes the old row when the same pair is
         * inserted again. Inserting 'A1' with keyword 'smith' twice leaves one row, with a new _ID
         * when none is supplied, while 'A1' under 'jones' stays a separate row. SQLite treats
         * NULLs as distinct in a UNIQUE constraint, so rows with a NULL keyword never replace each
         * other. A missing app_id or date aborts the insert instead, because REPLACE covers only
         * the UNIQUE constraint.
         */
        String _create = CREATE_TABLE + _table + " (" +
                CreditApp._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                CreditApp.appId + " TEXT NOT NULL, " +
                CreditApp.date + " TEXT NOT NULL, " +
                CreditApp.name + " TEXT, " +
                CreditApp.type + " TEXT, " +
                CreditApp.status + " TEXT, " +
                CreditApp.keyword + " TEXT, " +
                CreditApp.recentCustomer + " INTEGER, " +
                " UNIQUE (" + CreditApp.appId + ", " + CreditApp.keyword + ") ON CONFLICT REPLACE)";

        /**
         * These are declared after _create; the qualified references still give the full SQL
         * because the values are constants. If any of them became a non-constant expression,
         * _create would read null in its place.
         */
        String appId = "app_id";
        String date = "date";
        String name = "name";
        String type = "type";
        String status = "status";
        String keyword = "keyword";
        String recentCustomer = "recent_customer";
    }

    /**
     * Status and paging metadata for credit responses, adding a dealer_id column to the shared
     * Meta set.
     */
    interface CreditMeta extends BaseSchema.Meta {
        String dealerId = "dealer_id";

        String _table = "credit_meta_cache";
        /**
         * All columns, including the page counters, have TEXT affinity, so numbers bound into them
         * are stored as text and compare as strings, which puts '10' before '9'.
         */
        String _create = CREATE_TABLE + _table + " (" +
                CreditMeta._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                CreditMeta.status + " TEXT, " +
                CreditMeta.message + " TEXT, " +
                CreditMeta.errorCode + " TEXT, " +
                CreditMeta.description + " TEXT, " +
                CreditMeta.pageTotal + " TEXT, " +
                CreditMeta.pageSize + " TEXT, " +
                CreditMeta.pageCurrent + " TEXT, " +
                CreditMeta.primaryKey + " TEXT, " +
                CreditMeta.dealerId + " TEXT)";
    }

    /**
     * Bureau data per application, with one INTEGER column for each of the three credit bureaus.
     */
    interface BureauRequest extends BaseColumns {

        String _table = "bureau_request_cache";
        /**
         * app_id is required but has no UNIQUE constraint, so inserting for the same application
         * twice leaves two rows.
         */
        String _create = CREATE_TABLE + _table + " (" +
                BureauRequest._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                BureauRequest.appId + " TEXT NOT NULL, " +
                BureauRequest.equifax + " INTEGER, " +
                BureauRequest.experian + " INTEGER, " +
                BureauRequest.transunion + " INTEGER)";

        String appId = "app_id";
        String equifax = "equifax";
        String experian = "experian";
        String transunion = "transunion";
    }

    /**
     * Bureau applications cached per keyword, with the same replace-on-duplicate rule as
     * CreditApp.
     */
    interface BureauApp extends BaseColumns {

        String _table = "bureau_app_cache";
        /**
         * Unlike CreditApp, name is NOT NULL here, and the three bureau scores are TEXT columns,
         * so they compare as strings. UNIQUE (app_id, keyword) ON CONFLICT REPLACE keeps one row
         * per pair, and a NULL keyword never conflicts.
         */
        String _create = CREATE_TABLE + _table + " (" +
                BureauApp._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                BureauApp.appId + " TEXT NOT NULL, " +
                BureauApp.date + " TEXT NOT NULL, " +
                BureauApp.name + " TEXT NOT NULL, " +
                BureauApp.comlianceOFAC + " TEXT, " +
                BureauApp.scoreEquifax + " TEXT, " +
                BureauApp.scoreExperian + " TEXT, " +
                BureauApp.scoreTransunion + " TEXT, " +
                BureauApp.keyword + " TEXT, " +
                BureauApp.recentCustomer + " INTEGER, " +
                " UNIQUE (" + BureauApp.appId + ", " + BureauApp.keyword + ") ON CONFLICT REPLACE)";

        String appId = "app_id";
        String date = "date";
        String name = "name";
        String comlianceOFAC = "compliance_ofac";
        String scoreEquifax = "score_equifax";
        String scoreExperian = "score_experian";
        String scoreTransunion = "score_transunion";
        String keyword = "keyword";
        String recentCustomer = "recent_customer";
    }

    /**
     * Status and paging metadata for bureau responses, using only the shared Meta columns.
     */
    interface BureauMeta extends BaseSchema.Meta {

        String _table = "bureau_meta_cache";
        String _create = CREATE_TABLE + _table + " (" +
                BureauMeta._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                BureauMeta.status + " TEXT, " +
                BureauMeta.message + " TEXT, " +
                BureauMeta.errorCode + " TEXT, " +
                BureauMeta.description + " TEXT, " +
                BureauMeta.pageTotal + " TEXT, " +
                BureauMeta.pageSize + " TEXT, " +
                BureauMeta.pageCurrent + " TEXT, " +
                BureauMeta.primaryKey + " TEXT)";
    }

    /**
     * Contract response metadata that adds funded and transit amounts and counts to the shared
     * Meta columns.
     */
    interface ContractMeta extends BaseSchema.Meta {

        String dealerId = "dealer_id";
        String fundedAmount = "funded_amount";
        String fundedCount = "funded_count";
        String transitAmount = "transit_amount";
        String transitCount = "transit_count";

        String _table = "contract_meta_cache";
        /**
         * The funded and transit values are TEXT like the paging columns, so summing them or
         * sorting them numerically needs a CAST in the query.
         */
        String _create = CREATE_TABLE + _table + " (" +
                ContractMeta._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                ContractMeta.status + " TEXT, " +
                ContractMeta.message + " TEXT, " +
                ContractMeta.errorCode + " TEXT, " +
                ContractMeta.description + " TEXT, " +
                ContractMeta.pageTotal + " TEXT, " +
                ContractMeta.pageSize + " TEXT, " +
                ContractMeta.pageCurrent + " TEXT, " +
                ContractMeta.primaryKey + " TEXT, " +
                ContractMeta.fundedAmount + " TEXT, " +
                ContractMeta.fundedCount + " TEXT, " +
                ContractMeta.transitAmount + " TEXT, " +
                ContractMeta.transitCount + " TEXT)";
    }

    /**
     * Customer rows cached per keyword, where a repeated (app_id, keyword) pair replaces the
     * earlier row just as in CreditApp.
     */
    interface Customer extends BaseColumns {

        String appId = "app_id";
        String date = "date";
        String name = "name";
        String lenderId = "lender_id";
        String lenderName = "lender_name";
        String amount = "amount";
        String status = "status";
        String keyword = "keyword";
        String recentCustomer = "recent_customer";

        String _table = "customer_cache";
        /**
         * lender_id is NOT NULL along with app_id and date. A row missing any of them fails with a
         * constraint error rather than replacing, because ON CONFLICT REPLACE applies only to the
         * UNIQUE constraint. amount is TEXT, so it compares as a string.
         */
        String _create = CREATE_TABLE + _table + " (" +
                Customer._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                Customer.appId + " TEXT NOT NULL, " +
                Customer.date + " TEXT NOT NULL, " +
                Customer.name + " TEXT, " +
                Customer.lenderId + " TEXT NOT NULL, " +
                Customer.lenderName + " TEXT, " +
                Customer.amount + " TEXT, " +
                Customer.status + " TEXT, " +
                Customer.keyword + " TEXT, " +
                Customer.recentCustomer + " INTEGER, " +
                " UNIQUE (" + Customer.appId + ", " + Customer.keyword + ") ON CONFLICT REPLACE)";
    }

    /**
     * Lenders linked to an application by app_id; app_id and lender_id are required.
     */
    interface Lender extends BaseColumns {

        String appId = "app_id";
        String lenderId = "lender_id";
        String lenderName = "lender_name";

        String _table = "lender_cache";
        /**
         * There is no UNIQUE constraint, so inserting the same app_id and lender_id twice stores
         * two rows.
         */
        String _create = CREATE_TABLE + _table + " (" +
                Lender._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                Lender.appId + " TEXT NOT NULL, " +
                Lender.lenderId + " TEXT NOT NULL, " +
                Lender.lenderName + " TEXT)";
    }

    /**
     * Dealer search results tagged with the search term that returned them; SearchDealerInsert
     * binds these columns by name in the order term, dealer_id, dealer_name, phone, dba_name,
     * state, city, address, zip, products_subscribed.
     */
    interface SearchDealer extends BaseColumns {

        String term = "term";
        String dealerId = "dealer_id";
        String dealerName = "dealer_name";
        String phone = "phone";
        String DBAName = "dba_name";
        String state = "state";
        String city = "city";
        String address = "address";
        String zip = "zip";
        String productsSubscribed = "products_subscribed";

        String _table = "search_dealer_cache";
        /**
         * Only term and dealer_id are NOT NULL, and there is no UNIQUE constraint, so the same
         * dealer returned twice for the same term is stored twice.
         */
        String _create = CREATE_TABLE + _table + " (" +
                SearchDealer._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                SearchDealer.term + " TEXT NOT NULL, " +
                SearchDealer.dealerId + " TEXT NOT NULL, " +
                SearchDealer.dealerName + " TEXT, " +
                SearchDealer.phone + " TEXT, " +
                SearchDealer.DBAName + " TEXT, " +
                SearchDealer.state + " TEXT, " +
                SearchDealer.city + " TEXT, " +
                SearchDealer.address + " TEXT, " +
                SearchDealer.zip + " TEXT, " +
                SearchDealer.productsSubscribed + " TEXT)";
    }

    /**
     * Status and paging metadata for dealer searches, using only the shared Meta columns.
     */
    interface SearchDealerMeta extends BaseSchema.Meta {

        String _table = "search_dealer_meta_cache";
        String _create = CREATE_TABLE + _table + " (" +
                SearchDealerMeta._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                SearchDealerMeta.status + " TEXT, " +
                SearchDealerMeta.message + " TEXT, " +
                SearchDealerMeta.errorCode + " TEXT, " +
                SearchDealerMeta.description + " TEXT, " +
                SearchDealerMeta.pageTotal + " TEXT, " +
                SearchDealerMeta.pageSize + " TEXT, " +
                SearchDealerMeta.pageCurrent + " TEXT, " +
                SearchDealerMeta.primaryKey + " TEXT)";
    }

    /**
     * Cached notifications with a date, title, message and read column.
     */
    interface Notification extends BaseColumns {

        String date = "date";
        String message = "message";
        String title = "title";
        String read = "read";

        String _table = "notification_cache";
        /**
         * No column other than _ID is NOT NULL, and read is INTEGER while date is TEXT, so
         * ordering by date sorts the strings character by character.
         */
        String _create = CREATE_TABLE + _table + " (" +
                Notification._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                Notification.date + " TEXT, " +
                Notification.message + " TEXT, " +
                Notification.title + " TEXT, " +
                Notification.read + " INTEGER)";
    }

    /**
     * Flattens one lender's credit decision into a single row. The lowercase columns fall into
     * common, generic, vehicle, financing, comment and analyst groups, each closed by an INTEGER
     * column.
     */
    interface CreditLenderInfo extends BaseColumns {

        // common attributes
        String lenderId = "lenderid";
        String name = "name";
        String customerName = "customername";
        String logo = "logo";

        /**
         * The value begins with an underscore, unlike the sec-prefixed group columns below; SQL
         * must use the value, not the field name.
         */
        String _lenderInfo = "_lender_info";

        String dtId = "dtid";
        String lenderReferenceId = "lenderreferenceid";
        String date = "date";
        String econtract = "econtract";
        String decision = "decision";
        String inContract = "incontract";

        /**
         * The field is named for the application group, but the column it names is
         * secapplicationinfo, which closes the generic group of dtid through econtract.
         */
        String _applicationInfo = "secapplicationinfo";

        // vehicle info
        String vehicle = "vehicle";
        String trim = "trim";
        String vin = "vin";
        String product = "product";

        String _vehicleInfo = "secvehicleinfo";

        // lender info
        String lenderName = "lendername";
        String approvedAmount = "approvedamount";
        String program = "program";
        String acquisitionFee = "acquisitionfee";
        String term = "term";
        String rate = "rate";
        String tier = "tier";
        String LTV = "ltv";
        String payment = "payment";

        String _financingInfo = "secfinancinginfo";

        //comment info
        String stipulations = "stipulations";
        String comments = "comments";

        /**
         * The field name and value differ in spelling; queries must use seccommentstipulation.
         */
        String _commentstipulation = "seccommentstipulation";

        //analyst info
        String analystName = "analystname";
        String phone = "phone";
        String email = "email";
        String faxNo = "faxno";
        String supportPhone = "supportphone";

        String _analystInfo = "secanalystinfo";

        String _table = "credit_lender_info_cache";
        /**
         * Column order follows this statement, not the declarations above: decision and incontract
         * come before lenderreferenceid, date and econtract here. Any insert that relies on
         * position must follow this order. There are 36 columns after _ID, every data column is
         * TEXT, and the six group-closing columns are INTEGER.
         */
        String _create = CREATE_TABLE + _table + " (" +
                CreditLenderInfo._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                //common
                CreditLenderInfo.lenderId + " TEXT, " +
                CreditLenderInfo.name + " TEXT, " +
                CreditLenderInfo.customerName + " TEXT, " +
                CreditLenderInfo.logo + " TEXT, " +
                //lender info
                CreditLenderInfo._lenderInfo + " INTEGER, " +
                //generic info
                CreditLenderInfo.dtId + " TEXT, " +
                CreditLenderInfo.decision + " TEXT, " +
                CreditLenderInfo.inContract + " TEXT, " +
                CreditLenderInfo.lenderReferenceId + " TEXT, " +
                CreditLenderInfo.date + " TEXT, " +
                CreditLenderInfo.econtract + " TEXT, " +
                //application info
                CreditLenderInfo._applicationInfo + " INTEGER, " +
                //vehicle info
                CreditLenderInfo.vehicle + " TEXT, " +
                CreditLenderInfo.trim + " TEXT, " +
                CreditLenderInfo.vin + " TEXT, " +
                CreditLenderInfo.product + " TEXT, " +
                CreditLenderInfo._vehicleInfo + " INTEGER, " +
                //lender info extra
                CreditLenderInfo.lenderName + " TEXT, " +
                CreditLenderInfo.approvedAmount + " TEXT, " +
                CreditLenderInfo.program + " TEXT, " +
                CreditLenderInfo.acquisitionFee + " TEXT, " +
                CreditLenderInfo.term + " TEXT, " +
                CreditLenderInfo.rate + " TEXT, " +
                CreditLenderInfo.tier + " TEXT, " +
                CreditLenderInfo.LTV + " TEXT, " +
                CreditLenderInfo.payment + " TEXT, " +
                CreditLenderInfo._financingInfo + " INTEGER, " +
                //comment info
                CreditLenderInfo.stipulations + " TEXT, " +
                CreditLenderInfo.comments + " TEXT, " +
                CreditLenderInfo._commentstipulation + " INTEGER, " +
                //analyst info
                CreditLenderInfo.analystName + " TEXT, " +
                CreditLenderInfo.phone + " TEXT, " +
                CreditLenderInfo.email + " TEXT, " +
                CreditLenderInfo.faxNo + " TEXT, " +
                CreditLenderInfo.supportPhone + " TEXT, " +
                CreditLenderInfo._analystInfo + " INTEGER)";
    }
}
