/*
 * Maps lender decision status codes to display values in two forms: SQL CASE expressions that
 * translate a column inside a query, and Java lookups that translate a single value. Three static
 * tables drive both: raw status words folded into "Pending" or "Cancelled", short codes to
 * drawable ids, and short codes to string ids. The Java lookups scan a table and compare keys
 * without regard to case, returning -1 or the input itself when nothing matches.
 */
package com.pelnevex.ui.credit;

import com.pelnevex.R;

import java.util.HashMap;
import java.util.Map;

public class StatusMapper {

	/**
	 * Raw status words that are folded into a shared caption; statuses not listed here are shown
	 * as they are.
	 */
	private static final Map<String, String> map = new HashMap<String, String>() {
		{
			put("Faxback", "Pending");
			put("Transmitting", "Pending");
			put("TransError", "Pending");
			put("Canceled", "Cancelled");
			put("Duplicate", "Cancelled");
			put("Expired", "Cancelled");
		}
	};

	public final static Map<String, Integer> icons = new HashMap<String, Integer>() {
		{
			put("AD", R.drawable.ic_ad);
			put("AP", R.drawable.ic_ap);
			put("APC", R.drawable.ic_apc);
			put("AS", R.drawable.ic_as);
			put("BK", R.drawable.ic_bk);
			put("CA", R.drawable.ic_ca);
			put("CP", R.drawable.ic_cp);
			put("DE", R.drawable.ic_de);
			put("DI", R.drawable.ic_di);
			put("DR", R.drawable.ic_dr);
			put("EA", R.drawable.ic_ea);
			put("EX", R.drawable.ic_ex);
			put("FN", R.drawable.ic_fn);
			put("PP", R.drawable.ic_pp);
			put("QT", R.drawable.ic_qt);
			put("RF", R.drawable.ic_rf);
			put("SU", R.drawable.ic_su);
			put("WD", R.drawable.ic_wd);
		}
	};

	/**
	 * Covers fewer codes than icons: APC, EX, FN and RF have an icon but no name, so statusValue
	 * returns -1 for them.
	 */
	public final static Map<String, Integer> names = new HashMap<String, Integer>() {
		{
			put("AD", R.string.status_ad);
			put("AP", R.string.status_ap);
			put("AS", R.string.status_as);
			put("BK", R.string.status_bk);
			put("CA", R.string.status_ca);
			put("CP", R.string.status_cp);
			put("DE", R.string.status_de);
			put("DI", R.string.status_di);
			put("DR", R.string.status_dr);
			put("EA", R.string.status_ea);
			put("PP", R.string.status_pp);
			put("QT", R.string.status_qt);
			put("SU", R.string.status_su);
			put("WD", R.string.status_wd);
		}
	};

	/**
	 * Builds one WHEN per map entry, e.g. for column s: CASE WHEN s='Faxback' THEN 'Pending' ...
	 * ELSE s END. The keys are distinct, so the HashMap order of the clauses does not change the
	 * result.
	 */
	public static StringBuilder status(String columnName) {
		StringBuilder result = new StringBuilder();
		result.append("CASE ");
		for (Map.Entry<String, String> element : map.entrySet())
			result.append("WHEN ").append(columnName).append("='").append(element.getKey()).append("'")
					.append(" THEN '").append(element.getValue()).append("' ");
		result.append("ELSE ").append(columnName).append(" END ");
		return result;
	}

	/**
	 * Matching ignores case, so "transerror" gives "Pending", while null and unlisted values such
	 * as "Approved" come back unchanged.
	 */
	public static String statusCaption(String status) {
		if (status != null) {
			for (Map.Entry<String, String> element : map.entrySet())
				if (element.getKey().equalsIgnoreCase(status))
					return element.getValue();
		}
		return status;
	}

	/**
	 * The drawable ids are written as quoted literals while the fallback is the bare number -1.
	 */
	public static StringBuilder icon(String columnName) {
		StringBuilder result = new StringBuilder();
		result.append("CASE ");
		for (Map.Entry<String, Integer> element : icons.entrySet())
			result.append("WHEN ").append(columnName).append("='").append(element.getKey()).append("'")
					.append(" THEN '").append(element.getValue()).append("' ");
		result.append("ELSE -1 END ");
		return result;
	}

	public static int getIconResId(String key) {
		if (key != null) {
			for (Map.Entry<String, Integer> element : icons.entrySet())
				if (element.getKey().equalsIgnoreCase(key))
					return element.getValue();
		}
		return -1;
	}

	public static int statusValue(String key) {
		if (key != null) {
			for (Map.Entry<String, Integer> element : names.entrySet())
				if (element.getKey().equalsIgnoreCase(key))
					return element.getValue();
		}
		return -1;
	}

}
