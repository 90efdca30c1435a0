/*
 * Compiles the SQL that getCompileQuery builds for session_info_table. It covers the IP address,
 * total time spent, time spent on the payments, trade, finance, inventory and menu sections, the
 * analytics session id and provider, and geo_location_table_id. The statement is compiled against
 * the database handed to compile.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class SessionInfoInsert extends AbstractCompiledInsert {

    public static final String QUERY = getCompileQuery("session_info_table",
            "ip_address", "total_time_spent", "time_spent_on_payments",
            "time_spent_on_trade", "time_spent_on_finance", "time_spent_on_inventory",
            "time_spent_on_menu", "analytics_session_id", "analytics_provider",
            "geo_location_table_id");

    public SessionInfoInsert(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase database) {
        return database.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement statement, JSONObject json) {

    }
}
