/*
 * Lists mileage limits for FinanceTypes items whose key appears in the stored filter text and also
 * names a Type constant, in document order. E.g. a key of L15K adds 15000.
 */
package com.pelnevex.util.xml;

import android.content.Context;

import com.pelnevex.util.DTAuthUtil;

import java.util.LinkedList;
import java.util.List;

public class TypeResParser extends ResXmlParser<String> {
	private final List<String> list = new LinkedList<String>();
	private final String filters;

	public TypeResParser(Context context) {
		super("FinanceTypes");
		// Must be read before parse, since onStart uses it.
		filters = new DTAuthUtil(context).get("FinanceTypeFilters");
		try {
			parse(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<String> parse() {
		return list;
	}

	@Override
	protected void onStart(String name) {
		try {
			String type = getAttributeValue("key");
			// Filters are matched as raw text. A null key or null filters throws
			// NullPointerException, which is caught and printed. Keys such as LAll pass this check
			// but fail valueOf and are skipped.
			if (filters.contains(type)) {
				list.add(Type.valueOf(type).mile);
			}
		}
		catch (IllegalArgumentException e) {
			// key is not a mileage type
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected enum Type {
		L10K("10000"), L12K("12000"), L15K("15000"), L18K("18000"), L20K("20000"), L25K("25000");

		public final String mile;

		Type(String m) {
			mile = m;
		}
	}
}
