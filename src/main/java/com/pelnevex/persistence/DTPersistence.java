/*
 * Wraps one process-wide SQLiteDatabase kept in a static field that init sets only once. Every
 * query helper and the fluent Builder use that field, so init must run first or they throw
 * NullPointerException. The helpers turn column names into "name=?" clauses joined by AND and
 * convert values with String.valueOf before calling query or rawQuery. DTFactory is a cursor
 * factory that counts open cursors per wrapper and logs the totals.
 */
package com.pelnevex.persistence;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DTPersistence
{
    private static SQLiteDatabase $db_instance;

    /**
     * Collects the arguments of SQLiteDatabase.query one setter at a time, and each setter
     * replaces any earlier value. Parts left null mean all columns, no filter, no grouping and the
     * default order.
     */
    public static class Builder
    {
        private String   table;
        private String[] columns;
        private String   selection;
        private String[] selectionArgs;
        private String   groupBy;
        private String   having;
        private String   orderBy;

        public Builder()
        {
            super();
        }

        public Builder select(String...columns)
        {
            this.columns = columns;
            return this;
        }

        public Builder from(String table)
        {
            this.table = table;
            return this;
        }

        /**
         * At least one name is required, or selections[0] throws. The names app_id and lender_id
         * give "app_id=? AND lender_id=?", and whereValues must supply the values in that order.
         */
        public Builder where(String...selections)
        {
            StringBuilder builder = new StringBuilder(selections[0]).append('=').append('?');
            for (int i = 1; i < selections.length; i++)
                builder.append(" AND ").append(selections[i]).append('=').append('?');

            this.selection = builder.toString();
            return this;
        }

        public Builder whereValues(Object...arguments)
        {
            // A null or empty argument list sets selectionArgs to null. Otherwise each value
            // becomes its String.valueOf text, so 7 becomes "7" and null becomes "null".
            if ((arguments == null) || (arguments.length == 0))
                this.selectionArgs = null;
            else
            {
                this.selectionArgs = new String[arguments.length];
                for (int i = 0; i < arguments.length; i++)
                    this.selectionArgs[i] = String.valueOf(arguments[i]);
            }

            return this;
        }

        public Builder groupBy(String groupBy)
        {
            this.groupBy = groupBy;
            return this;
        }

        public Builder having(String having)
        {
            this.having = having;
            return this;
        }

        public Builder orderBy(String orderBy)
        {
            this.orderBy = orderBy;
            return this;
        }

        public Cursor query()
        {
            return $db_instance.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        }
    }

    // Counts open cursors and logs the totals whenever one is opened or closed.
    private static class DTFactory
        implements SQLiteDatabase.CursorFactory
    {
        private Map<String, Integer> openCursorCounts;

        private DTFactory()
        {
            openCursorCounts = new HashMap<String, Integer>();
        }

        /**
         * Logs each positive count, then two tabs and their sum. Counts 1, 0 and 2 give ", 1, 2",
         * two tabs and 3, with HashMap order deciding the listing order.
         */
        private void report()
        {
            StringBuilder sb = new StringBuilder();
            int value;
            int total = 0;
            for (Map.Entry<String, Integer> entity : openCursorCounts.entrySet())
            {
                value = entity.getValue();
                if (value > 0)
                {
                    total += value;
                    sb.append(", ").append(value);
                }
            }

            Log.d("dt", sb.append("\t\t").append(total).toString());
        }

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
        {
            Integer value;
            CursorWrapper cursor;

            cursor = new CursorWrapper(new SQLiteCursor(masterQuery, editTable, query))
            {
                @Override
                public void close()
                {
                    // Close and deactivate each lower the count by one, so a cursor that is
                    // deactivated and then closed ends at -1. report leaves out values that are
                    // not positive.
                    super.close();
                    String tag = toString();
                    Integer i = openCursorCounts.get(tag);
                    openCursorCounts.put(tag, i - 1);
                    report();
                }

                @Override
                public void deactivate()
                {
                    super.deactivate();
                    String tag = toString();
                    Integer i = openCursorCounts.get(tag);
                    openCursorCounts.put(tag, i - 1);
                    report();
                }
            };

            String tag = cursor.toString();
            if (openCursorCounts.containsKey(tag))
            {
                value = openCursorCounts.get(tag) + 1;
                // An existing key at zero or below restarts at one instead of counting up from its
                // old value.
                value = value < 1 ? 1 : value;
            }
            else
                value = 1;

            openCursorCounts.put(tag, value);
            report();

            return cursor;
        }
    };

    public static void init(SQLiteDatabase db)
    {
        if ($db_instance == null)
            $db_instance = db;
    }

    public static SQLiteDatabase open()
    {
        return $db_instance;
    }

    public static Cursor query(String[] columns, String table, String selection, Object selectionArgs, String sortOrder)
    {
        // A selection of "app_id" with value 42 becomes "app_id=?" bound to "42", and a null value
        // binds the text "null". The columns parameter comes before table.
        return $db_instance.query(table, columns, selection + '=' + '?', new String[] { String.valueOf(selectionArgs) }, null, null, sortOrder, null);
    }

    public static Cursor query(String[] columns, String table, String[] selection, Object...selectionArgs)
    {
        StringBuilder builder = new StringBuilder(selection[0]).append('=').append('?');
        int i;
        for (i = 1; i < selection.length; i++)
            builder.append(" AND ").append(selection[i]).append('=').append('?');

        // Values pair with names by position, so both arrays need the same length.
        String[] _selectionArgs = new String[selectionArgs.length];
        for (i = 0; i < selectionArgs.length; i++)
            _selectionArgs[i] = String.valueOf(selectionArgs[i]);

        return $db_instance.query(table, columns, builder.toString(), _selectionArgs, null, null, null, null);
    }

    public static Cursor query(String sql)
    {
        return $db_instance.rawQuery(sql, null);
    }

    public static Cursor query(String sql, Object...selectionArgs)
    {
        // Each "?" in sql takes the String.valueOf text of the matching value, in order.
        String[] _selectionArgs = new String[selectionArgs.length];
        for (int i = 0; i < selectionArgs.length; i++)
            _selectionArgs[i] = String.valueOf(selectionArgs[i]);

        return $db_instance.rawQuery(sql, _selectionArgs);
    }

    private DTPersistence()
    {
        super();
    }
}
