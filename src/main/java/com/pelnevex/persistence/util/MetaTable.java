/*
 * Stores a paging header row per table and primary key, and later decides from it whether more
 * pages remain. handleHeader optionally clears the rows for the key, then inserts one row from the
 * response's status fields and its Paging object. getLoadMore reads the newest row for the same
 * key. A blank primary key groups all rows whose key is null or whitespace-only.
 */
package com.pelnevex.persistence.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;

import org.json.JSONObject;

public final class MetaTable {

  /**
   * Only the static methods are meant to be used.
   */
  private MetaTable() {
  }

  /**
   * Truncation runs even when there is no "Paging" object. Returns -1 when no header row is
   * inserted. lastPage stores a total of 0, so getLoadMore then reports false.
   */
  public static long handleHeader(JSONObject json, String table, String primary, boolean truncate, boolean lastPage)
      throws Exception {
    if (truncate) {
      SQLiteDatabase db = DTPersistence.open();
      if (TextUtils.isEmpty(primary)) {
        // With no primary key, every unkeyed row is removed, including keys made only of spaces.
        db.delete(table, "primary_key IS NULL OR TRIM(primary_key)=''", null);
      } else {
        db.delete(table, "primary_key=?", new String[] { primary });
      }
    }

    long metaId = -1;

    JSONObject metaInfo = json.optJSONObject("Paging");
    if (metaInfo != null) {
      ContentValues cv = new ContentValues();
      cv.put("status", json.optString("Status"));
      cv.put("message", json.optString("StatusMessage"));
      cv.put("error_code", json.optString("ErrorCode"));
      cv.put("description", json.optString("ErrorDescription"));
      cv.put("page_total", lastPage ? "0" : metaInfo.optString("TotalRecords"));
      cv.put("page_size", metaInfo.optString("PageSize"));
      cv.put("page_current", metaInfo.optString("CurrentPage"));

      if (!TextUtils.isEmpty(primary)) {
        cv.put("primary_key", primary);
      }

      // SQLiteDatabase.insert also returns -1 on failure, so -1 does not show whether Paging was
      // present.
      metaId = DTPersistence.open().insert(table, null, cv);
    }

    return metaId;
  }

  public static boolean getLoadMore(String table, String primary) {
    boolean loadMore = false;

    StringBuilder builder = new StringBuilder("SELECT ");
    builder.append("page_size").append(", ");
    builder.append("page_current").append(", ");
    builder.append("page_total");
    builder.append(" FROM ").append(table);

    String[] args = null;
    if (TextUtils.isEmpty(primary)) {
      builder.append(" WHERE ").append("primary_key").append(" IS NULL OR TRIM(").append("primary_key")
          .append(")=''");
    } else {
      builder.append(" WHERE TRIM(").append("primary_key").append(")=?");
      args = new String[] { primary };
    }

    // Rows are sorted by ascending _id so that moveToLast picks the most recently inserted header.
    builder.append(" ORDER BY ").append("_id").append(" ASC");

    Cursor result = null;
    try {
      result = DTPersistence.open().rawQuery(builder.toString(), args);

      if (result.moveToLast()) {
        int pageSize = result.getInt(0);
        int pageCurrent = result.getInt(1);
        int pageTotal = result.getInt(2);
        // Values are stored as text and read back as ints. For example, size 20, page 2 and total
        // 45 give 40 < 45, which is true; a total of 40 gives false; a lastPage total of 0 always
        // gives false.
        loadMore = pageSize * pageCurrent < pageTotal;
      }
    } finally {
      if (result != null) {
        try {
          // Close failures are swallowed so they cannot replace the computed result or an earlier
          // exception.
          result.close();
        } catch (Exception ignore) {
        }
      }
    }
    return loadMore;
  }
}
