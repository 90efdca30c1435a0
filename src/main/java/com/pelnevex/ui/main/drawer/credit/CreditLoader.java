/*
 * Loads a CreditData result off the main thread. The result holds a cursor over
 * CreditAdapter.QUERY, narrowed by an optional keyword and an optional lender name, plus the
 * sorted distinct lender names for the returned rows and flags for the list UI. Both concrete
 * loaders extend AbstractCreditLoader, which escapes the two inputs into param and closes the
 * cursor when a result is released. The remote variant matches the keyword column exactly and
 * always gathers lenders. The local variant first deletes some cached rows, then matches names
 * word by word and gathers lenders only when asked.
 */
package com.pelnevex.ui.main.drawer.credit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;

import java.util.HashSet;

public class CreditLoader {
    /**
     * Passes true for lenderRequest, though loadInBackground below calls getLenders without
     * checking it.
     */
    protected static class RemoteCreditLoader extends AbstractCreditLoader {
        public RemoteCreditLoader(Context context, String keyword, String lender) {
            super(context, true, keyword, lender);
        }

        @Override
        public CreditData loadInBackground() {
            SQLiteDatabase database = DTPersistence.open();
            CreditData data = new CreditData();

            String QUERY;
            // There are four cases from param[0] (keyword) and param[1] (lender): neither, lender
            // only, keyword only, or both. Each appended clause starts with AND, so
            // CreditAdapter.QUERY must already end inside a WHERE clause.
            if (TextUtils.isEmpty(param[0])) {
                if (TextUtils.isEmpty(param[1])) {
                    data.cursor = database.rawQuery(CreditAdapter.QUERY, null);
                } else {
                    // The lender filter goes through lender_cache: a row is kept when its app_id
                    // appears there with that lender_name. Because this is an IN test, an app
                    // linked to several lenders is still returned once.
                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND ")
                            .append("app_id").append(" IN (SELECT ")
                            .append("app_id").append(" FROM ")
                            .append("lender_cache").append(" WHERE ")
                            .append("lender_name").append("='")
                            .append(param[1]).append("')").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                }
            } else {
                if (TextUtils.isEmpty(param[1])) {
                    // Here the keyword must equal the keyword column exactly, unlike the local
                    // loader's word match on name.
                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND ").append("keyword")
                            .append("='").append(param[0]).append("'").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                } else {
                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND ").append("keyword")
                            .append("='").append(param[0]).append("' AND ")
                            .append("app_id").append(" IN (SELECT ")
                            .append("app_id").append(" FROM ")
                            .append("lender_cache").append(" WHERE ")
                            .append("lender_name").append("='")
                            .append(param[1]).append("')").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                }
            }

            // Pull-to-refresh is always on for remote results, and MetaTable's answer for this
            // keyword sets both the load-more and progress flags.
            data.ptrEnabled = true;
            data.loadMore = data.progressEnabled = MetaTable.getLoadMore("credit_meta_cache", param[0]);
            data.lenders = getLenders(database, data.cursor);

            return data;
        }
    }

    protected static class LocalCreditLoader extends AbstractCreditLoader {
        public LocalCreditLoader(Context context, boolean lenderRequest, String keyword, String lender) {
            super(context, lenderRequest, keyword, lender);
        }

        @Override
        public CreditData loadInBackground() {
            SQLiteDatabase database = DTPersistence.open();
            // Deletes cached rows that have recent_customer = 0 and meet the keyword condition.
            // This runs on every local load, before any query below.
            String DELETE = new StringBuilder("DELETE FROM ").append("credit_app_cache")
                    .append(" WHERE (").append("keyword").append(" IS NOT NULL OR TRIM(")
                    .append("keyword").append(") <> '') AND ")
                    .append("recent_customer").append("=0")
                    .toString();
            database.execSQL(DELETE);

            CreditData data = new CreditData();

            String QUERY;
            // The flags differ per case. With no filter, pull-to-refresh and the MetaTable
            // load-more flags are set and lenders are gathered at once. A lender filter enables
            // clear-filter, a keyword alone enables load-more, and both together enable
            // clear-filter.
            if (TextUtils.isEmpty(param[0])) {
                if (TextUtils.isEmpty(param[1])) {
                    data.ptrEnabled = true;

                    data.cursor = database.rawQuery(CreditAdapter.QUERY, null);
                    data.loadMore = data.progressEnabled =
                            MetaTable.getLoadMore("credit_meta_cache", param[0]);
                    data.lenders = getLenders(database, data.cursor);
                } else {
                    data.clearFilterEnabled = true;

                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND ")
                            .append("app_id").append(" IN (SELECT ")
                            .append("app_id").append(" FROM ")
                            .append("lender_cache").append(" WHERE ")
                            .append("lender_name").append("='")
                            .append(param[1]).append("')").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                }
            } else {
                if (TextUtils.isEmpty(param[1])) {
                    data.loadMoreEnabled = true;

                    // Matches param[0] as a whole word of name, with words split by spaces or a
                    // comma. The word may start or end the name, sit between spaces, precede or
                    // follow a comma, or be the whole name. For example, keyword Ann keeps Ann Lee
                    // and Mary Ann but not Anna Lee.
                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND (")
                            .append("name").append(" LIKE '").append(param[0])
                            .append(" %' OR ").append("name").append(" LIKE '% ")
                            .append(param[0]).append(",%' OR ").append("name")
                            .append(" LIKE '% ").append(param[0]).append(" %' OR ")
                            .append("name").append(" LIKE '% ").append(param[0])
                            .append("' OR ").append("name").append(" LIKE '")
                            .append(param[0]).append(",%' OR ").append("name")
                            .append(" LIKE '%,").append(param[0]).append("' OR ")
                            .append("name").append("='").append(param[0])
                            .append("' COLLATE NOCASE)").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                } else {
                    data.clearFilterEnabled = true;

                    // Uses the same word match as above plus the same lender subquery, and a row
                    // must pass both.
                    QUERY = new StringBuilder(CreditAdapter.QUERY).append(" AND (")
                            .append("name").append(" LIKE '").append(param[0])
                            .append(" %' OR ").append("name").append(" LIKE '% ")
                            .append(param[0]).append(",%' OR ").append("name")
                            .append(" LIKE '% ").append(param[0]).append(" %' OR ")
                            .append("name").append(" LIKE '% ").append(param[0])
                            .append("' OR ").append("name").append(" LIKE '")
                            .append(param[0]).append(",%' OR ").append("name")
                            .append(" LIKE '%,").append(param[0]).append("' OR ")
                            .append("name").append("='").append(param[0])
                            .append("' COLLATE NOCASE) AND ")
                            .append("app_id").append(" IN (SELECT ")
                            .append("app_id").append(" FROM ")
                            .append("lender_cache").append(" WHERE ")
                            .append("lender_name").append("='")
                            .append(param[1]).append("')").toString();
                    data.cursor = database.rawQuery(QUERY, null);
                }
            }

            // Only the unfiltered case fills lenders earlier. Otherwise they are gathered here
            // from the filtered cursor when lenderRequest is true, and stay null when it is false.
            if (lenderRequest && data.lenders == null) {
                data.lenders = getLenders(database, data.cursor);
            }

            return data;
        }
    }

    /**
     * Holds the escaped inputs shared by both loaders and the lender lookup they both use.
     */
    protected static abstract class AbstractCreditLoader extends ObjectLoader<CreditData> {
        protected final boolean lenderRequest;
        protected final String[] param;

        public AbstractCreditLoader(Context context, boolean lenderRequest, String keyword, String lender) {
            super(context);

            this.lenderRequest = lenderRequest;
            // Index 0 is the keyword and index 1 the lender; the subclasses read them by position.
            param = new String[] {CommonUtil.escape(keyword), CommonUtil.escape(lender)};
        }

        @Override
        protected void releaseResources(CreditData data) {
            // The cursor belongs to the CreditData result, so it is closed when the loader
            // releases that result.
            data.cursor.close();
        }

        /**
         * Walks each row of cursor from position 0 until moveToPosition fails, collecting app_id
         * values in a set so duplicates count once. It then returns the distinct lender_name
         * values linked to those ids in lender_cache, sorted by name.
         */
        protected String[] getLenders(SQLiteDatabase database, Cursor cursor) {
            HashSet<String> ids = new HashSet<>();
            for (int columnIndex = cursor.getColumnIndex("app_id"), it = 0; cursor.moveToPosition(it); it++) {
                ids.add(cursor.getString(columnIndex));
            }

            // The ids are joined with quote-comma-quote between them, so ids a, b and c become IN
            // ('a','b','c').
            Cursor mock = database.rawQuery(new StringBuilder("SELECT DISTINCT ")
                    .append("lender_name").append(" FROM ")
                    .append("lender_cache").append(" WHERE ")
                    .append("app_id").append(" IN ('")
                    .append(TextUtils.join("','", ids)).append("')")
                    .append(" ORDER BY ").append("lender_name").toString(), null);
            // The array is sized from the result count, so the loop below fills every slot.
            String[] lenders = new String[mock.getCount()];
            for (int it = 0; mock.moveToPosition(it); it++) {
                lenders[it] = mock.getString(0);
            }
            mock.close();

            return lenders;
        }
    }
}
