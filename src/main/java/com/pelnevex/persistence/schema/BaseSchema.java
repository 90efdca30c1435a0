/*
 * Shared SQL prefixes and meta column names for the tables in Schema. Both prefixes use IF NOT
 * EXISTS, so running a create statement when the object already exists does nothing, and column
 * changes made here leave an existing table as it was.
 */
package com.pelnevex.persistence.schema;

import android.provider.BaseColumns;

public interface BaseSchema {

    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
    String CREATE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS ";

    /**
     * Columns repeated by every status-and-paging meta table in Schema; BaseColumns adds _ID,
     * which each of those tables uses as its autoincrement key.
     */
    interface Meta extends BaseColumns {
        String status = "status";
        String message = "message";
        String errorCode = "error_code";
        String description = "description";
        String pageTotal = "page_total";
        String pageSize = "page_size";
        String pageCurrent = "page_current";
        String primaryKey = "primary_key";
    }

}
