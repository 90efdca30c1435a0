/*
 * Writes credit application JSON objects into credit_app_cache and hands each entry of their
 * Lenders array to a LenderInsert that this class owns. For each app, the lenders go first, keyed
 * by the app's AppId through setKey. Then the app row is bound and run, followed by an optional
 * recent-customer copy marked with recent_customer 1. close releases the base statement, the
 * LenderInsert and the copy.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmplInfoInsert extends AbstractCompiledInsert {
	/**
	 * The query
	 */
	private static final String QUERY = "INSERT INTO credit_app_cache (app_id, date, name, type, status, keyword, recent_customer) VALUES (?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The lender insert
	 */
	private final LenderInsert lender;

	/** The insert for recent customers, or null when not saving recents */
	private final SQLiteStatement recentInsert;
	/**
	 * The keyword
	 */
	private String keyword = "";

	/**
	 * Create a new insert wrapper with the given database
	 * 
	 * @param db
	 * @param saveForRecent  if recent or search
	 */
	public EmplInfoInsert(SQLiteDatabase db, boolean saveForRecent) {
		super(db);
		// The LenderInsert uses this same database and lives as long as this object; close closes
		// it.
		lender = new LenderInsert(db);
		recentInsert = saveForRecent ? compile(db) : null;
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		return db.compileStatement(QUERY);
	}

	/**
	 * Set the keyword for this insert
	 * 
	 * @param keyword
	 * @return this instance
	 */
	public EmplInfoInsert setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject app) {
		JSONArray lenders = app.optJSONArray("Lenders");
		if(lenders != null) {
			int len = lenders.length();
			if(len > 0) {
				// The key is set once per app, before any of its lenders, so all of them get this
				// AppId. A missing or empty Lenders array skips this step.
				lender.setKey(app.optString("AppId"));
				for(int i = 0; i < len; i++) 
					lender.insert(lenders.optJSONObject(i));
			}
		}
		
		// Cleared after the lender inserts and before binding, so nothing from the previous app is
		// left in this row.
		stmt.clearBindings();
		if(recentInsert != null)
			recentInsert.clearBindings();
		
		String one = app.optString("AppId");
		stmt.bindString(1, one);
		if(recentInsert != null) 
			recentInsert.bindString(1, one);
		
		one = app.optString("Date");
		if (one != null) {
			one = one.trim();
			// Trimmed, then cut to 10 characters, so a 16-character value keeps only its first 10.
			if(one.length() > 10)
				one = one.substring(0, 10);
		}
		stmt.bindString(2, one);
		if(recentInsert != null) 
			recentInsert.bindString(2, one);
		
		one = app.optString("Name");
		stmt.bindString(3, one);
		if(recentInsert != null) 
			recentInsert.bindString(3, one);
		
		one = app.optString("ProdType");
		stmt.bindString(4, one);
		if(recentInsert != null) 
			recentInsert.bindString(4, one);
		
		one = app.optString("Status");
		stmt.bindString(5, one);
		if(recentInsert != null) 
			recentInsert.bindString(5, one);
		
		// keyword starts as "", so rows get NULL here until setKeyword gives a non-empty value.
		if(TextUtils.isEmpty(keyword)) {
			stmt.bindNull(6);
			if(recentInsert != null) 
				recentInsert.bindNull(6);
		} else {
			stmt.bindString(6, keyword);
			if(recentInsert != null) 
				recentInsert.bindString(6, keyword);
		}
		
		// 0 for the main row; the recent copy below gets 1.
		stmt.bindLong(7, 0);
		stmt.executeInsert();
		
		if(recentInsert != null) {
			recentInsert.bindLong(7, 1);
			recentInsert.executeInsert();
		}
	}
	
	@Override
	public void close() {
		super.close();
		lender.close();
		if(recentInsert != null)
			recentInsert.close();
	}
}
