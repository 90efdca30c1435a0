/*
 * Caches string pairs in the chrome_pair_cache table, grouped by a type string that ChromeType
 * builds from a constant and optional filters. insertPairs and insertValues wrap a JSONArray in a
 * PairAdapter and pass it to insert, which replaces all rows of that type in one transaction.
 * select reads the values back in insertion order, and getKey maps a value back to its key.
 */
package com.pelnevex.persistence.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChromePairInsert {

  public static enum ChromeType {
    YEAR, MAKE, MODEL, TRIM;
    /**
     * Filters are stored on the shared enum constant, so they apply to every later getType call
     * until filter is called again.
     */
    private String[] filters;

    public ChromeType filter(String... filters) {
      this.filters = filters;
      return this;
    }

    /**
     * Joins the non-empty filters with underscores. For example, MAKE.filter("2020", "", "X")
     * gives "MAKE_2020_X", and with no filters it gives plain "MAKE".
     */
    public String getType() {
      if (this.filters != null) {
        StringBuilder builder = new StringBuilder(this.name());
        for (String f : this.filters) {
          if (!TextUtils.isEmpty(f))
            builder.append("_").append(f);
        }
        return builder.toString();
      }
      return this.name();
    }
  }

  private static final String[] SELECT = { "key", "value" };
  private static final String INSERT = "INSERT INTO chrome_pair_cache(type, key, value) VALUES (?, ?, ?)";

  public static void insertPairs(final ChromeType chrome, final JSONArray array) {
    insert(chrome, array, new PairAdapter() {

      @Override
      public String[] get(int pos) {
        JSONObject item = array.optJSONObject(pos);
        return new String[] { item.optString("Key"), item.optString("Value") };
      }

    });
  }

  /**
   * Each string is stored as both key and value, so getKey returns the value itself for these
   * rows.
   */
  public static void insertValues(ChromeType chrome, final JSONArray array) {
    insert(chrome, array, new PairAdapter() {

      @Override
      public String[] get(int pos) {
        String item = array.optString(pos);
        return new String[] { item, item };
      }

    });
  }

  private static void insert(ChromeType chrome, JSONArray array, PairAdapter adapter) {
    final int count = array.length();
    // Thrown before the database is touched, so an empty array leaves the cached rows for the type
    // in place.
    if (count == 0)
      throw new IllegalArgumentException("Empty");

    SQLiteDatabase db = DTPersistence.open();
    SQLiteStatement stmt = db.compileStatement(INSERT);

    final String type = chrome.getType();
    try {
      db.beginTransaction();
      // The delete runs inside the same transaction, so if any insert throws, endTransaction rolls
      // the delete back too.
      db.delete("chrome_pair_cache", "type=?", new String[] { type });

      for (int i = 0; i < count; ++i) {
        stmt.clearBindings();
        stmt.bindString(1, type);
        String[] data = adapter.get(i);
        for (int j = 0; j < data.length; ++j) {
          // The type takes placeholder 1, so adapter element 0 binds to key (2) and element 1
          // binds to value (3).
          stmt.bindString(j + 2, data[j]);
        }
        stmt.executeInsert();
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      stmt.close();
    }
  }

  public static String[] select(ChromeType chrome) {
    Cursor result = DTPersistence.open().query("chrome_pair_cache", SELECT, "type=?",
        new String[] { chrome.getType() }, null, null, "_id");

    // Stays null when no row matches, so callers get null rather than an empty array.
    String[] value = null;
    if (result.moveToFirst()) {
      value = new String[result.getCount()];
      int index = result.getColumnIndex("value");
      int i = 0;
      while (result.moveToPosition(i)) {
        value[i++] = result.getString(index);
      }
    }
    result.close();
    return value;
  }

  /**
   * The type must be a string in the form getType produces. A blank value returns null without a
   * query, and column 0 is the key because of the order in SELECT.
   */
  public static String getKey(String type, String value) {
    String key = null;
    if (!TextUtils.isEmpty(value)) {
      String where = "type=? AND value=?";
      Cursor result = DTPersistence.open().query("chrome_pair_cache", SELECT, where,
          new String[] { type, value }, null, null, null);

      key = result.moveToFirst() ? result.getString(0) : null;
      result.close();
    }
    return key;
  }

  private static interface PairAdapter {
    String[] get(int pos);
  }

}
