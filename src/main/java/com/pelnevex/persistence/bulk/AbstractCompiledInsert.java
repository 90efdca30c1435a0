package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

import org.json.JSONObject;

/**
 * Base for the bulk inserts. The statement is compiled once when the insert is created, reused
 * for every object passed to insert, and released by close.
 */
public abstract class AbstractCompiledInsert implements Closeable {
	/**
	 * The statement compiled by the subclass
	 */
	private final SQLiteStatement stmt;

	/**
	 * Create a new insert wrapper with the given database
	 * 
	 * @param db
	 */
	public AbstractCompiledInsert(SQLiteDatabase db) {
		stmt = compile(db);
	}

	/**
	 * Build an insert query for the given table with one placeholder per column, in the order
	 * given, e.g. INSERT INTO t (a, b) VALUES (?, ?)
	 * 
	 * @param table
	 * @param columns
	 * @return the query
	 */
	public static String getCompileQuery(String table, String... columns) {
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				names.append(", ");
				values.append(", ");
			}
			names.append(columns[i]);
			values.append('?');
		}
		return "INSERT INTO " + table + " (" + names + ") VALUES (" + values + ")";
	}

	/**
	 * Compile the statement used by this insert
	 * 
	 * @param db
	 * @return a new statement
	 */
	protected abstract SQLiteStatement compile(SQLiteDatabase db);

	/**
	 * Bind the object to the statement and execute it
	 * 
	 * @param stmt
	 * @param json
	 */
	protected abstract void insert(SQLiteStatement stmt, JSONObject json);

	/**
	 * Insert the given object with the compiled statement
	 * 
	 * @param json
	 */
	public void insert(JSONObject json) {
		insert(stmt, json);
	}

	@Override
	public void close() {
		stmt.close();
	}
}
