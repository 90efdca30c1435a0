/*
 * Stores customer JSON objects in customer_cache, one row per object, plus an optional
 * recent-customer copy. Seven fields are read with optString, so a missing key binds an empty
 * string. Each value is bound to the same position in both statements. The keyword from setKeyword
 * applies to every later row until it is changed. The main statement runs with recent_customer 0,
 * then the copy with 1, and close releases the copy after super.close().
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.json.JSONObject;

public class CustomerInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	private static final String QUERY = "INSERT INTO customer_cache (app_id, date, name, lender_id, lender_name, amount, status, keyword, recent_customer) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/** The insert for recent customers, or null when not saving recents */
	private final SQLiteStatement recentInsert;
	/**
	 * the keyword
	 */
	private String keyword;

	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 * @param saveRecents if inserting for recent customers
	 */
	public CustomerInsert(SQLiteDatabase db, boolean saveRecents) {
		super(db);
		// A second statement from compile. Leaving it null switches off every recent-customer bind
		// below.
		this.recentInsert = saveRecents ? compile(db) : null;
	}
	
	@Override
	public void close() {
		super.close();
		if(recentInsert != null)
			recentInsert.close();
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		return db.compileStatement(QUERY);
	}

	/**
	 * Set the keyword
	 * 
	 * @param keyword
	 * @return this insert
	 */
	public CustomerInsert setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject customer) {
		// Clearing both statements keeps values from the previous customer out of this row.
		stmt.clearBindings();
		if(recentInsert != null)
			recentInsert.clearBindings();
		
		// one is reused for each field in turn, and positions 1 to 7 follow the column order in
		// QUERY.
		String one = customer.optString("AppId");
		stmt.bindString(1, one);
		if(recentInsert != null) 
			recentInsert.bindString(1, one);
		
		one = customer.optString("Date");
		stmt.bindString(2, one);
		if(recentInsert != null) 
			recentInsert.bindString(2, one);
		
		one = customer.optString("Name");
		stmt.bindString(3, one);
		if(recentInsert != null) 
			recentInsert.bindString(3, one);
		
		one = customer.optString("LenderId");
		stmt.bindString(4, one);
		if(recentInsert != null) 
			recentInsert.bindString(4, one);
		
		one = customer.optString("LenderName");
		stmt.bindString(5, one);
		if(recentInsert != null) 
			recentInsert.bindString(5, one);
		
		one = customer.optString("Amount");
		stmt.bindString(6, one);
		if(recentInsert != null) 
			recentInsert.bindString(6, one);
		
		one = customer.optString("Status");
		stmt.bindString(7, one);
		if(recentInsert != null) 
			recentInsert.bindString(7, one);
		
		// A null or empty keyword becomes SQL NULL.
		if(TextUtils.isEmpty(keyword)) {
			stmt.bindNull(8);
			if(recentInsert != null) 
				recentInsert.bindNull(8);
		} else {
			stmt.bindString(8, keyword);
			if(recentInsert != null) 
				recentInsert.bindString(8, keyword);
		}
		
		// 0 marks the main row. With recents enabled, the same customer is written again with 1,
		// giving two rows per object.
		stmt.bindLong(9, 0);
		stmt.executeInsert();
		
		if(recentInsert != null) {
			recentInsert.bindLong(9, 1);
			recentInsert.executeInsert();
		}
		
	}
}
