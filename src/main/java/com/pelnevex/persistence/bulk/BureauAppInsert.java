/*
 * Writes one bureau_app_cache row for each application JSON object, and can also write a second
 * copy of the row marked as a recent customer. When recents are requested, the constructor
 * compiles a separate recentInsert from the same QUERY. insert binds each field into both
 * statements side by side, then runs the main one with recent_customer 0 and the copy with 1.
 * setKeyword is read when insert binds, so it must be set beforehand, and close releases the extra
 * statement after super.close().
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BureauAppInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	private static final String QUERY = "INSERT INTO bureau_app_cache(app_id, date, name, compliance_ofac, score_equifax, score_experian, score_transunion, keyword, recent_customer) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** The insert for recent customers, or null when not saving recents */
	private final SQLiteStatement recentInsert;
	/**
	 * the keyword
	 */
	private String keyword;

	/**
	 * Create a new insert wrapper with the given database
	 * 
	 * @param db
	 * @param insertRecents 
	 */
	public BureauAppInsert(SQLiteDatabase db, boolean insertRecents) {
		super(db);
		// Calls compile a second time so the recent copy is its own statement. Leaving it null is
		// what every later recentInsert check relies on.
		recentInsert = insertRecents ? compile(db) : null;
	}
	
	@Override
	public void close() {
		super.close();
		// recentInsert is created in this class, so it is closed here as well as in super.close().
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
	public BureauAppInsert setKeyword(String keyword) {
		this.keyword = keyword;
		return this;
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject app) {
		// Clearing first leaves any column not bound below as NULL. So a row without, say, an
		// Experian score does not carry over the previous row's score.
		stmt.clearBindings();
		if(recentInsert != null)
			recentInsert.clearBindings();
		
		// Strip one leading and one trailing non-alphanumeric character
		String appId = app.optString("AppId").replaceAll("^[^0-9a-zA-Z]|[^0-9a-zA-Z]$", "");
		// For example "{AB12}" becomes "AB12" and "--AB12" becomes "-AB12". A missing AppId binds
		// an empty string.
		stmt.bindString(1, appId);
		if(recentInsert != null) 
			recentInsert.bindString(1, appId);
		
		String date = app.optString("Date");
		if (date != null) {
			// After trimming, at most the first 10 characters are kept, so a 19-character value is
			// cut to 10.
			date = date.trim();
			if(date.length() > 10)
				date = date.substring(0, 10);
		}
		stmt.bindString(2, date);
		if(recentInsert != null) 
			recentInsert.bindString(2, date);

		String name = app.optString("Name");
		stmt.bindString(3, name);
		if(recentInsert != null) 
			recentInsert.bindString(3, name);

		// OFAC stays an empty string when there is no Compliance object.
		String ofac = "";
		JSONObject compliance = app.optJSONObject("Compliance");
		if (compliance != null)
			ofac = compliance.optString("OFAC");

		stmt.bindString(4, ofac);
		if(recentInsert != null) 
			recentInsert.bindString(4, ofac);

		JSONArray bureaus = app.optJSONArray("Bureaus");
		int len = bureaus != null ? bureaus.length() : 0;
		if(len > 0 ) {
			for (int i = 0; i< len; i++) {
				JSONObject bureau = bureaus.optJSONObject(i);
				// Upper-casing makes the match ignore case, so "Experian" goes to column 6. Names
				// other than the three are skipped, and if a bureau appears twice the later score
				// wins. name can be reused here because column 3 is already bound.
				name = bureau.optString("Name").toUpperCase();
				String score = bureau.optString("Score");
				if (TextUtils.equals(name, "EQUIFAX")) {
					stmt.bindString(5, score);
					if(recentInsert != null) 
						recentInsert.bindString(5, score);
				} else if (TextUtils.equals(name, "EXPERIAN")) {
					stmt.bindString(6, score);
					if(recentInsert != null) 
						recentInsert.bindString(6, score);
				} else if (TextUtils.equals(name, "TRANSUNION")) {
					stmt.bindString(7, score);
					if(recentInsert != null) 
						recentInsert.bindString(7, score);
				} 
			}
		}

		// A null or empty keyword is stored as NULL rather than as an empty string.
		if(TextUtils.isEmpty(keyword)) {
			stmt.bindNull(8);
			if(recentInsert != null) 
				recentInsert.bindNull(8);
		} else {
			stmt.bindString(8, keyword);
			if(recentInsert != null) 
				recentInsert.bindString(8, keyword);
		}
		
		// The main row is marked 0 and inserted before the recent copy, which is marked 1.
		stmt.bindLong(9, 0);
		stmt.executeInsert();
		
		if(recentInsert != null) {
			recentInsert.bindLong(9, 1);
			recentInsert.executeInsert();
		}
		
	}

}
