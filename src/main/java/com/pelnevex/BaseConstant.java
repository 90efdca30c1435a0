/*
 * String constants shared across the app: response field names, bundle and extra keys, quote field
 * names and a setting name. As interface fields they are implicitly public static final, and
 * Constant extends this interface to add more.
 */
package com.pelnevex;

public interface BaseConstant {
	String MESSAGE = "message";
	String CODE = "code";
	String REQUEST = "request";
	String SUCCESS = "success";
	String META = "meta";
	String NAV_STRING = "nav_string";
	String SESSION_DATE = "LastDaySession";
	String NOTIFICATION_FIRE = "broadcast_notification_fired";

	/**
	 * Holds a charset name rather than a key.
	 */
	String ENCODE_CHARSET = "utf-8";
	String PAGE_NUMBER = "page";
	String BUNDLE_ID = "bundle_id";
	String BUNDLE_INDEX = "bundle_index";
	String BUNDLE_LEAD_ID = "bundle_lead_id";
	String BUNDLE_APP_ID = "bundle_app_id";
	String BUNDLE_DEALER_ID = "bundle_dealer_id";
	String BUNDLE_LENDER_ID = "bundle_lender_id";

	String BUNDLE_PASSWORD = "bundle_password";
	String BUNDLE_NAME = "bundle_name";
	String BUNDLE_FILTER = "bundle_filter";
	String BUNDLE_PARAM = "bundle_param";
	String BUNDLE_PARAM_IMAGE = "bundle_param_image";
	/**
	 * The value uses a device_ prefix, unlike the other bundle keys, so lookups by literal must
	 * use it.
	 */
	String BUNDLE_TOKEN = "device_token";
	/**
	 * The value and the constant name differ, so match on the value.
	 */
	String BUNDLE_RESTORE = "bundle_store";
	String BUNDLE_PARAM_ARRAY = "bundle_param_array";
	String BUNDLE_SEARCH_TERM = "bundle_search_term";

	String BUNDLE_NOTIFICATION_VALUE= "bundle_notification_value";
	String BUNDLE_CREDIT_COUNT = "bundle_credit_count";
	String BUNDLE_RECENT_CUSTOMER_COUNT = "bundle_recent_customer_count";
	String BUNDLE_CONTRACT_COUNT = "bundle_contract_count";
	String BUNDLE_BUREAU_COUNT = "bundle_bureau_count";
	String BUNDLE_FUNDED_AMOUNT = "bundle_funded_amount";
	String BUNDLE_PRODUCT_TYPE = "bundle_product_type";
	String BUNDLE_TRANSIT_AMOUNT = "bundle_transit_amount";
	String BUNDLE_NOTIFICATION_COUNT = "bundle_notification_count";
	String BUNDLE_QUOTE_COUNT = "bundle_quote_count";

	String QUOTE_YEAR = "quote_year";
	String QUOTE_MODEL = "quote_model";
	String QUOTE_TRIM = "quote_trim";
	String QUOTE_MAKE = "quote_make";
	String QUOTE_CONDITION = "quote_condition";

	/**
	 * DTApplication writes an empty string under this name through CommonUtil.writeFile on every
	 * start.
	 */
	String PROXY_SETTING = "proxy_setting";
}
