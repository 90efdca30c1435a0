/*
 * Loads rows of the local bureau_app_cache table for a drawer list, in the background through
 * ObjectLoader, as a BureauData with a cursor and UI flags. Both loaders build on one base query
 * that keeps only rows with recent_customer=0 and formats the date and score columns for display.
 * The local loader first deletes cached rows that carry a keyword. It then lists every remaining
 * row when the keyword is empty, or matches names against the keyword as a whole word. The remote
 * loader reads the rows stored under exactly that keyword. The base class escapes the keyword once
 * into param and closes the cursor when the result is released.
 */
package com.pelnevex.ui.main.drawer.bureau;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.ObjectLoader;

public class BureauLoader {

    protected static class LocalBureauLoader extends AbstractBureauLoader {

        public LocalBureauLoader(Context context, String keyword) {
            super(context, keyword);
        }

        @Override
        public BureauData loadInBackground() {
            final SQLiteDatabase db = DTPersistence.open();
            // Runs before every local query: this removes rows with a non-null keyword and
            // recent_customer=0, so the queries below see only rows stored without a keyword.
            db.execSQL(new StringBuilder("DELETE FROM ").append("bureau_app_cache")
                    .append(" WHERE (").append("keyword").append(" IS NOT NULL OR TRIM(")
                    .append("keyword").append(") <> '') AND ")
                    .append("recent_customer").append("=0").toString());
            final BureauData data = new BureauData();
            // With no keyword, pull-to-refresh is on, and the progress and load-more flags both
            // come from the meta flag stored for this keyword value.
            if (TextUtils.isEmpty(param[0])) {
                data.ptrEnabled = true;
                data.progressEnabled = data.loadMore = MetaTable.getLoadMore("bureau_meta_cache", param[0]);
                data.cursor = db.rawQuery(QUERY, null);
            } else {
                data.loadMoreEnabled = true;
                // Matches the keyword as a separate word in name. For keyword "ann", the patterns
                // match "ann x", "x ann,y", "x ann y", "x ann", "ann,x", "x,ann" or exactly "ann";
                // SQLite LIKE already ignores ASCII case, and NOCASE does the same for the final
                // equality.
                final StringBuilder b = new StringBuilder(QUERY).append(" AND (");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append(" LIKE ? OR ");
                b.append("name").append("=? COLLATE NOCASE)");
                // The order must follow the seven placeholders above, one argument per ?.
                final String[] args = new String[]{
                        param[0] + " %",
                        "% " + param[0] + ",%",
                        "% " + param[0] + " %",
                        "% " + param[0],
                        param[0] + ",%",
                        "%," + param[0],
                        param[0]
                };
                data.cursor = db.rawQuery(b.toString(), args);
            }
            return data;
        }
    }

    protected static class RemoteBureauLoader extends AbstractBureauLoader {

        /**
         * Hides the base QUERY and adds a keyword=? filter, so only rows stored under this exact
         * keyword are read.
         */
        private static final String QUERY;

        static {
            final StringBuilder b = new StringBuilder(AbstractBureauLoader.QUERY);
            b.append(" AND ").append("keyword").append("=?");
            QUERY = b.toString();
        }

        public RemoteBureauLoader(Context context, String keyword) {
            super(context, keyword);
        }

        @Override
        public BureauData loadInBackground() {
            final SQLiteDatabase db = DTPersistence.open();
            final BureauData data = new BureauData();
            data.ptrEnabled = true;
            data.progressEnabled = data.loadMore = MetaTable.getLoadMore("bureau_meta_cache", param[0]);
            // param holds exactly one value, which binds the single ? added in the static block.
            data.cursor = db.rawQuery(QUERY, param);
            return data;
        }
    }

    protected static abstract class AbstractBureauLoader extends ObjectLoader<BureauData> {

        /**
         * Turns a date stored as YYYY-MM-DD text into MM/DD/YYYY using the substr positions 6-7,
         * 9-10 and 1-4, or 'N/A' when it is null; each score becomes its bureau label plus the
         * value, or an empty string when it is null.
         */
        protected static final String QUERY = "SELECT _id, name, app_id,  CASE WHEN date IS NULL THEN 'N/A' ELSE substr(date, 6, 2)||'/'||substr(date, 9, 2)||'/'||substr(date, 1, 4) END AS date,  CASE WHEN score_equifax IS NULL THEN '' ELSE 'Equifax '||score_equifax END AS score_equifax,  CASE WHEN score_experian IS NULL THEN '' ELSE 'Experian '||score_experian END AS score_experian,  CASE WHEN score_transunion IS NULL THEN '' ELSE 'Transunion '||score_transunion END AS score_transunion FROM bureau_app_cache WHERE recent_customer=0";

        protected final String[] param;

        public AbstractBureauLoader(Context context, String keyword) {
            super(context);
            // Escaped once here, so both the LIKE patterns and the equality binding use the same
            // escaped text.
            param = new String[]{CommonUtil.escape(keyword)};
        }

        @Override
        protected void releaseResources(BureauData data) {
            // Releasing a result closes its cursor, so every BureauData returned must have a
            // non-null cursor.
            data.cursor.close();
        }
    }
}
