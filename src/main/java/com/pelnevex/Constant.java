/*
 * Relative credit-server page paths plus more bundle keys, layered on every key of BaseConstant.
 */
package com.pelnevex;

public interface Constant extends BaseConstant {
	String CREDIT_SERVER_PAGE_LOAN_APP_SUMMARY = "loan_app/app_summary.aspx";
	/**
	 * This path already carries a Start=Y query parameter.
	 */
	String CREDIT_SERVER_PAGE_RETRIEVED_TRANSUMMARY = "retrieved/TranSummary.aspx?Start=Y";
	String CREDIT_SERVER_PAGE_COMMON_ERROR = "common/Error/Index?";

	String BUNDLE_TITLE = "bundle_title";
	String BUNDLE_SUB_TITLE = "bundle_sub_title";
	String BUNDLE_WHERE = "bundle_where";
	String BUNDLE_ORDER = "bundle_order";
	String BUNDLE_COMMON_VEHICLE = "bundle_common_vehicle";
	String BUNDLE_THEME = "bundle_theme";
}
