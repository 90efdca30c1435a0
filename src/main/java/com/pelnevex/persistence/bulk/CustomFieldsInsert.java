/*
 * Prepares the compiled insert for custom_fields_table, with columns leads_table_id, name and
 * value. The SQL is built once by the inherited getCompileQuery.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class CustomFieldsInsert extends AbstractCompiledInsert {
	/**
	 * query
	 */
	public static final String QUERY = getCompileQuery("custom_fields_table",
			"leads_table_id", 
			"name", 
			"value");
	
	/**
	 * Create a new insert wrapper with the given database
	 * @param db
	 */
	public CustomFieldsInsert(SQLiteDatabase db) {
		super(db);
	}

	@Override
	protected SQLiteStatement compile(SQLiteDatabase db) {
		// Returns a newly compiled statement for QUERY each time it is called.
		return db.compileStatement(QUERY);
	}

	@Override
	protected void insert(SQLiteStatement stmt, JSONObject field) {
	}
}
