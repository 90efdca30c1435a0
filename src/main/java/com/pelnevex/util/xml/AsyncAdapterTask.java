/*
 * Runs in the background, reading the app-private UIResources.enUS.xml and turning each recognised
 * section into a MatrixCursor handed to publishProgress. When the main loop hits a known section's
 * start tag, a helper consumes the section up to its closing tag and builds the rows. Each row
 * gets an _id counting from 1, a key, and a criteria fragment. Terms and FinanceTypes rows are
 * first limited to keys listed in a JSON array from DTAuthUtil. Each cursor's toString returns its
 * section name.
 */
package com.pelnevex.util.xml;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Xml;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AsyncAdapterTask extends CommonUtil.AsyncTask<Context, Cursor, Void> {
	/**
	 * Column names shared by every cursor built here; parseText cursors have no value column.
	 */
	public static final String key = "key";
	public static final String value = "value";
	public static final String criteria = "criteria";

	@Override
	protected Void doInBackground(final Context... params) {
		DTAuthUtil authUtil = new DTAuthUtil(params[0]);
		InputStream is = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			is = params[0].openFileInput("UIResources.enUS.xml");
			parser.setInput(is, null);
			int ev = parser.getEventType();
			while (ev != XmlPullParser.END_DOCUMENT) {
				if (ev == XmlPullParser.START_TAG) {
					String section = parser.getName();
					if ("Terms".equalsIgnoreCase(section)) {
						// Maps item keys to criteria, where null means no restriction. Rows still
						// follow XML order, not this map's order.
						Map<String, String> map = new LinkedHashMap<String, String>() {
							{
								put("All", null);
								put("24", "term=24");
								put("36", "term=36");
								put("39", "term=39");
								put("48", "term=48");
								put("60", "term=60");
								put("72", "term=72");
							}
						};
						// Only terms named in the stored JSON array survive the pruning and become
						// rows.
						publishProgress(parseAttribute(parser, getFilteredMap(authUtil.get("TermFilters"), map)));
					}
					else if ("FinanceTypes".equalsIgnoreCase(section)) {
						Map<String, String> map = new LinkedHashMap<String, String>() {
							{
								put("All", null);
								put("LAll", "group_id=1");
								put("L10K", "group_id=1 AND total_miles<=10000");
								put("L12K", "group_id=1 AND total_miles<=12000");
								put("L15K", "group_id=1 AND total_miles<=15000");
								put("L18K", "group_id=1 AND total_miles<=18000");
								put("L20K", "group_id=1 AND total_miles<=20000");
								put("L25K", "group_id=1 AND total_miles<=25000");
								put("Retail", "group_id=0");
							}
						};
						publishProgress(parseAttribute(parser, getFilteredMap(authUtil.get("FinanceTypeFilters"), map)));
					}
					else if ("SortOrder".equalsIgnoreCase(section)) {
						Map<String, String> map = new LinkedHashMap<String, String>() {
							{
								put("PL2H", "monthly_payment ASC");
								put("PH2L", "monthly_payment DESC");
							}
						};
						String pos = authUtil.get("SortOrder");
						boolean sort = "PH2L".equalsIgnoreCase(pos);
						Cursor cursor = parseAttribute(parser, map);
						// Row 1 is selected for PH2L, which is correct only if the XML lists PL2H
						// first; any other stored value selects row 0.
						cursor.moveToPosition(sort ? 1 : 0);
						publishProgress(cursor);
					}
					else if ("CreditScores".equalsIgnoreCase(section)) {
						Map<String, String> map = new LinkedHashMap<String, String>() {
							{
								put("F", null);
								put("G", null);
								put("E", null);
							}
						};
						publishProgress(parseAttribute(parser, map));
					}
					else if ("BodyStyle".equalsIgnoreCase(section)) {
						publishProgress(parseText(parser, new CriteriaProvider() {
							@Override
							public String getCriteria(String key) {
								// Doubles single quotes for the SQL literal, e.g. O'Neil gives
								// body_style='O''Neil'.
								return key == null || "All".equalsIgnoreCase(key) ? null : "body_style='" + key.replace("'", "''") + "'";
							}
						}));
					}
					else if ("Odometer".equalsIgnoreCase(section)) {
						publishProgress(parseText(parser, new CriteriaProvider() {
							@Override
							public String getCriteria(String key) {
								// A K suffix becomes thousands, e.g. 50K gives odometer<=50000.
								return key == null || "All".equalsIgnoreCase(key) ? null : "odometer<=" + key.replace("K", "000");
							}
						}));
					}
					else if ("Color".equalsIgnoreCase(section)) {
						publishProgress(parseText(parser, new CriteriaProvider() {
							@Override
							public String getCriteria(String key) {
								return key == null || "All".equalsIgnoreCase(key) ? null : "color='" + key.replace("'", "''") + "'";
							}
						}));
					}
				}
				// After a helper returns, the parser sits on the section's end tag, so next()
				// moves past it.
				ev = parser.next();
			}
		}
		catch (Exception e) {
			// Any failure, including a JSONException from a filter string, stops the walk; cursors
			// already published remain published.
			e.printStackTrace();
		}
		finally {
			com.pelnevex.util.CommonUtil.close(is);
		}
		return null;
	}

	/**
	 * Removes in place every map key not found verbatim (case-sensitive) in the JSON array, then
	 * returns the same map. E.g. ["All","36"] leaves {All=null, 36=term=36}.
	 */
	protected Map<String, String> getFilteredMap(final String json, final Map<String, String> map) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		int len = jsonArray.length();
		List<String> list = new ArrayList<String>(len);
		for (int i = 0; i < len; i++) {
			list.add(jsonArray.optString(i));
		}
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			if (!list.contains(iterator.next().getKey())) {
				iterator.remove();
			}
		}
		return map;
	}

	/**
	 * Entered on the section's start tag. Each item whose key attribute is still in presence adds
	 * a row with its value attribute and mapped criteria. The key is then removed, so a repeated
	 * item is skipped. Returns at the first end tag not named item. E.g. presence {All, 36} with
	 * items 24, 36, All gives rows (1, 36, …, term=36) and (2, All, …, null).
	 */
	protected Cursor parseAttribute(final XmlPullParser parser, final Map<String, String> presence) throws XmlPullParserException, IOException {
		final String name = parser.getName();
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, key, value, criteria }, presence.size()) {
			@Override
			public String toString() {
				return name;
			}
		};
		long value = 1;
		int ev = parser.getEventType();
		while (ev != XmlPullParser.END_DOCUMENT) {
			switch (ev) {
			case XmlPullParser.START_TAG:
				if ("item".equalsIgnoreCase(parser.getName())) {
					String idKey = parser.getAttributeValue(null, "key");
					if (presence.containsKey(idKey)) {
						cursor.newRow().add(value++).add(idKey).add(parser.getAttributeValue(null, "value")).add(presence.get(idKey));
						presence.remove(idKey);
					}
				}
				break;

			case XmlPullParser.END_TAG:
				if (!"item".equalsIgnoreCase(parser.getName())) {
					return cursor;
				}
			default:
				break;
			}
			ev = parser.next();
		}
		return cursor;
	}

	/**
	 * Every non-whitespace text in the section becomes a row, with no key filtering; criteria
	 * comes from provider.
	 */
	protected Cursor parseText(final XmlPullParser parser, CriteriaProvider provider) throws XmlPullParserException, IOException {
		final String name = parser.getName();
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, key, criteria }) {
			@Override
			public String toString() {
				return name;
			}
		};
		long value = 1;
		int ev = parser.getEventType();
		while (ev != XmlPullParser.END_DOCUMENT) {
			switch (ev) {
			case XmlPullParser.TEXT:
				if (!parser.isWhitespace()) {
					String text = parser.getText();
					cursor.newRow().add(value++).add(text).add(provider.getCriteria(text));
				}
				break;
			case XmlPullParser.END_TAG:
				if (!"item".equalsIgnoreCase(parser.getName())) {
					return cursor;
				}
			default:
				break;
			}
			ev = parser.next();
		}
		return cursor;
	}

	@Override
	protected void onProgressUpdate(Cursor... values) {
		// Only logs, and only in debug builds.
		if (DTBaseApplication.DEBUG) {
			Log.d("dt", values[0].toString());
		}
	}

	public interface CriteriaProvider {
		String getCriteria(String key);
	}
}
