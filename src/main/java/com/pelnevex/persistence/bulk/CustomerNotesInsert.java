/*
 * Prepares the compiled insert for customer_notes_table, with title and content columns. The
 * inherited getCompileQuery builds the SQL once, when the class loads.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class CustomerNotesInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("customer_notes_table",
			"title", "content");
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public CustomerNotesInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Each call compiles a new statement from QUERY on the given database.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject leadCustomerNotes) {
	}

}
