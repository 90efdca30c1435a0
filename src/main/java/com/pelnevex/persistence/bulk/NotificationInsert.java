/*
 * Copies messages into notification_cache, reading the date, text and title of each JSON object as
 * strings. Every new row starts unread, because the read column is bound to 0 whatever the input
 * holds.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONObject;

public class NotificationInsert extends AbstractCompiledInsert {

    private static final String QUERY = "INSERT INTO notification_cache (date, message, title, read) "
            + " VALUES (?, ?, ?, ?)";

    public NotificationInsert(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonMessage) {
        // The statement is reused, so clearing it first keeps the values of the previous row out
        // of this one.
        stmt.clearBindings();
        stmt.bindString(1, jsonMessage.optString("MsgDate"));
        stmt.bindString(2, jsonMessage.optString("MsgMessage"));
        stmt.bindString(3, jsonMessage.optString("MsgTitle"));
        stmt.bindLong(4, 0);
        stmt.executeInsert();
    }

}
