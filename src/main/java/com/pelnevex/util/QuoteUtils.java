/*
 * Formats prices as whole US dollars, parses numbers with fallback defaults, and builds the SQL
 * that reads cached payment quotes. format(String) strips the input with unformat and hands the
 * result to format(double), which setPriceOnCard then uses for card text.
 */
package com.pelnevex.util;

import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class QuoteUtils {

	public static void setPriceOnCard(TextView textView, String price) {
		// For "1500" the text is "$1,500/mo", and the 1.5x span ends _tail_length before the end,
		// so it covers only "$1,500".
		Spannable builder = new SpannableStringBuilder(format(price)).append(_tail);
		builder.setSpan(new RelativeSizeSpan(1.5f), 0, builder.length() - _tail_length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(builder);
	}

	public static String unformat(String price) {
		// E.g. "$1,234.50" becomes "1234.50".
		return price.replaceAll("[^0-9|.]", ""); //removes anything that's not a digit, '.' or '|'
	}

	/**
	 * @param price price, eg ignore empty string.
	 * @return price in string, eg "$1,000". Return $0 on invalid input
	 */
	public static String format(String price) {
		String s;
		try {
			// Any failure, including a null price or leftover text such as "1.2.3", yields "$0".
			s = format(Double.parseDouble(unformat(price)));
		} catch(Exception e) {
			s = format(0.0);
		}

		return s;
	}

	public static String format(double price) {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		// Rounds half up to whole dollars, e.g. 1234.5 gives "$1,235".
		nf.setMaximumFractionDigits(0);
		return nf.format(price);
	}

    /**
     * Both criteria strings are appended as given and joined with AND when both are set.
     * total_miles is scaled by 12/term, e.g. 45000 over 36 gives 15000. Rows are always ordered by
     * group_id first, and sortBy acts only as a secondary key.
     */
    public static String getPaymentQuery(final String criteria, final String conditionCriteria, final String sortBy) {
		final StringBuilder builder = new StringBuilder().append("SELECT ")
				.append(BaseColumns._ID).append(", ")
				.append("group_id").append(", ")
				.append("CAST(ROUND(").append("monthly_payment").append(") AS REAL) AS ").append("monthly_payment").append(", ")
				.append("term||' mos' AS ").append("term").append(", ")
				.append("sell_rate").append(", ")
				.append("total_miles").append("*12/").append("term").append(" AS ").append("total_miles").append(", ")
				.append("is_applied_rebate").append(", ")
				.append("lender_legal_name").append(", ")
				.append("program_name")
				.append(" FROM ")
				.append("quote_payment_cache");

		//Apply Row Criterea
		if( TextUtils.isEmpty(criteria) ) {
			if( !TextUtils.isEmpty(conditionCriteria) )
				builder.append(" WHERE ").append(conditionCriteria);
		} else {
			builder.append(" WHERE ").append(criteria);
			if( !TextUtils.isEmpty(conditionCriteria) ) {
				builder.append(" AND ").append(conditionCriteria);
			}
		}

		builder.append(" ORDER BY ").append("group_id").append(" ASC")
		;

		//Apply Sort Criterea
		if( !TextUtils.isEmpty(sortBy) ) {
			builder.append(", ").append(sortBy);
		}

		return builder.toString();
	}

	//extract int value from string, return def when fails.
	public static int parse(final String s, int def) {
		// Catching Exception also covers a null s, so the default comes back instead of an
		// exception.
		try { def = Integer.parseInt(s); } catch(Exception e) {}
		return def;
	}

	//extract numeric value from string, return def when fails.
	public static long parse(final String s, long def) {
		try { def = Long.parseLong(s); } catch(Exception e) {}
		return def;
	}

	//extract numeric value from string, return def when fails.
	public static double parse(final String s, double def) {
		try { def = Double.parseDouble(s); } catch(Exception e) {}
		return def;
	}

	/**
	 * Each value has the high bit set, so all three are negative as ints.
	 */
	public static final int
		REQ_QUOTE_SAVED    = 0x80000000
	  , REQ_QUOTE_EDITED   = 0x80000002
	  , REQ_QUOTE_CREATED  = 0x80000001
	  ;

	private static final String
		_tail = "/mo"
	;

	/**
	 * Derived from _tail so the span end in setPriceOnCard follows any change to the suffix.
	 */
	private static final int
		_tail_length = _tail.length()
	;
}
