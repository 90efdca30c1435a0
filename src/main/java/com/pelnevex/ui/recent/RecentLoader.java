/*
 * Merges rows from four cache tables (bureau apps, credit apps, customers and vehicle quotes) into
 * one SQLite cursor, newest first, with an optional name search. loadInBackground builds the query
 * text. The two getWhere overloads supply each table's filter: the first three tables need the
 * recent flag, and quote rows need the current dealer id. Each branch is forced into the same nine
 * columns. Schema maps each row kind's meaning onto those shared generic column names, so an
 * adapter reads any row through one set of constants and picks the meaning from the row's type
 * column.
 */
package com.pelnevex.ui.recent;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.main.drawer.DrawerFragment;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.ObjectLoader;
import com.pelnevex.util.QuoteSession;

public class RecentLoader extends ObjectLoader.CursorLoader {

    /**
     * Search text. When it is null or empty, no name condition is added and every row that passes
     * the flag or dealer test is returned.
     */
    private final String keyword;

    public RecentLoader(Context context, String keyword) {
        super(context);
        this.keyword = keyword;
    }

    /**
     * Builds the condition for the bureau, credit and customer branches, without the WHERE
     * keyword, which the caller adds. A row needs the flag column equal to 1 and, when a keyword
     * is given, a name holding the keyword as a whole word: at the start before a space or comma,
     * after a space before a space or comma, at the end after a space or comma, or as the whole
     * value. For the name "Smith, John", "Smith" matches the "Smith,%" pattern and "John" matches
     * "% John", while "Smit" matches none.
     */
    private CharSequence getWhere(final String RECENT_CUSTOMER, final String NAME) {
        final StringBuilder where = new StringBuilder(RECENT_CUSTOMER).append("=1");

        if (!TextUtils.isEmpty(keyword)) {
            // quotes are doubled so the keyword stays inside the SQL string literal
            final String safeKeyword = keyword.replace("'", "''");
            where.append(" AND (")
                    .append(NAME).append(" LIKE '").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append(NAME).append(" LIKE '% ").append(safeKeyword).append(",%'")
                    .append(" OR ")
                    .append(NAME).append(" LIKE '% ").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append(NAME).append(" LIKE '% ").append(safeKeyword).append("'")
                    .append(" OR ")
                    .append(NAME).append(" LIKE '").append(safeKeyword).append(",%'")
                    .append(" OR ")
                    .append(NAME).append(" LIKE '%,").append(safeKeyword).append("'")
                    .append(" OR ")
                    .append(NAME).append("='").append(safeKeyword).append("' COLLATE NOCASE)");
        }

        return where;
    }

    /**
     * Builds the condition for the quote branch, which includes its own " WHERE " so the caller
     * appends it directly. Rows must carry the dealer id that DTAuthUtil returns for "DealerId".
     * When a keyword is given, it must also appear as a whole word of first_name or last_name: at
     * the start before a space, between spaces, at the end after a space, or as the whole value.
     * Unlike the other overload, no comma patterns are tried.
     */
    private CharSequence getWhere() {
        final StringBuilder where = new StringBuilder(" WHERE ")
                .append("dealer_id").append("='").append(new DTAuthUtil(getContext()).get("DealerId")).append("'");

        if (!TextUtils.isEmpty(keyword)) {
            // quotes are doubled so the keyword stays inside the SQL string literal
            final String safeKeyword = keyword.replace("'", "''");
            where.append(" AND (")
                    .append("first_name").append(" LIKE '").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append("first_name").append(" LIKE '% ").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append("first_name").append(" LIKE '% ").append(safeKeyword).append("'")
                    .append(" OR ")
                    .append("first_name").append("='").append(safeKeyword).append("' COLLATE NOCASE")
                    .append(" OR ")
                    .append("last_name").append(" LIKE '").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append("last_name").append(" LIKE '% ").append(safeKeyword).append(" %'")
                    .append(" OR ")
                    .append("last_name").append(" LIKE '% ").append(safeKeyword).append("'")
                    .append(" OR ")
                    .append("last_name").append("='").append(safeKeyword).append("' COLLATE NOCASE)");
        }

        return where;
    }

    @Override
    public Cursor loadInBackground() {
        // Drawer counts are refreshed on every load, before the list query is built.
        DrawerFragment.updateCounts(getContext());

        // Flag column that the bureau, credit and customer branches all require to equal 1.
        final String RECENT_CUSTOMER = "recent_customer";

        // The inner UNION has four branches, tagged 0 to 3 in the type column. The outer SELECT
        // adds an _id column from _rowid_, the column name Android cursor adapters look up. Each
        // branch yields exactly nine columns in one order: type, icon, appId, date, name,
        // dateMillis, then three kind-specific values, padded with '' where a kind has fewer.
        // UNION needs equal column counts and pairs columns by position, so the first branch's
        // aliases name the result columns; Schema gives every kind the same generic names, so that
        // works for all rows. UNION also drops duplicate rows.
        final String QUERY = new StringBuilder("SELECT _rowid_ AS ").append("_id")
                .append(", *")
                .append(" FROM ")
                .append("(")

                .append(" SELECT ").append("0 AS ").append(Schema.Entity.columnType)
                .append(", ")
                .append(" CASE WHEN ")
                .append("compliance_ofac").append("='F' THEN ").append(R.drawable.ic_warning)
                .append(" WHEN ")
                .append("compliance_ofac").append("='P' THEN -1")
                .append(" ELSE 0 END AS ").append(Schema.Entity.icon)
                .append(", ").append("app_id").append(" AS ").append(Schema.Entity.appId)
                .append(", ").append("date").append(" AS ").append(Schema.Entity.date)
                .append(", ").append("name").append(" AS ").append(Schema.Entity.name)
                .append(", ").append("DATETIME(").append("date").append(") AS ").append(Schema.Entity.dateMillis)
                .append(", ").append("score_equifax").append(" AS ").append(Schema.BureauApp.scoreEquifax)
                .append(", ").append("score_experian").append(" AS ").append(Schema.BureauApp.scoreExperian)
                .append(", ").append("score_transunion").append(" AS ").append(Schema.BureauApp.scoreTransunion)
                .append(" FROM ").append("bureau_app_cache")
                .append(" WHERE ").append(getWhere(RECENT_CUSTOMER, "name"))

                .append(" UNION ")

                .append(" SELECT ").append("1 AS ").append(Schema.Entity.columnType)
                .append(", ").append("status").append(" AS ").append(Schema.Entity.icon)
                .append(", ").append("app_id").append(" AS ").append(Schema.Entity.appId)
                .append(", ").append("date").append(" AS ").append(Schema.Entity.date)
                .append(", ").append("name").append(" AS ").append(Schema.Entity.name)
                .append(", ").append("DATETIME(").append("date").append(") AS ").append(Schema.Entity.dateMillis)
                .append(", ").append("type").append(" AS ").append(Schema.CreditApp.type)
                .append(", ").append("status").append(" AS ").append(Schema.CreditApp.status)
                .append(", ").append("''").append(" AS ").append(Schema.CreditApp._BLANK)
                .append(" FROM ").append("credit_app_cache")
                .append(" WHERE ").append(getWhere(RECENT_CUSTOMER, "name"))

                .append(" UNION ")

                .append(" SELECT ").append("2 AS ").append(Schema.Entity.columnType)
                .append(", ")
                .append(" CASE WHEN ")
                .append("status").append("='In Transit' THEN ").append(R.drawable.ic_intransit)
                .append(" WHEN ").append("status").append("='Funded' THEN ").append(R.drawable.ic_funded)
                .append(" WHEN ").append("status").append("='eVerified' THEN ").append(R.drawable.ic_everified)
                .append(" WHEN ").append("status").append("='ePartiallySigned' THEN ").append(R.drawable.ic_everified)
                .append(" WHEN ").append("status").append("='eSigned' THEN ").append(R.drawable.ic_esigned)
                .append(" ELSE 0 END AS ").append(Schema.Entity.icon)
                .append(", ").append("app_id").append(" AS ").append(Schema.Entity.appId)
                .append(", ").append("STRFTIME('%m/%d/%Y', ").append("date").append(") AS ").append(Schema.Entity.date)
                .append(", ").append("name").append(" AS ").append(Schema.Entity.name)
                .append(", ").append("DATETIME(").append("date").append(") AS ").append(Schema.Entity.dateMillis)
                .append(", ").append("status").append(" AS ").append(Schema.Customer.status)
                .append(", ").append("lender_name").append(" AS ").append(Schema.Customer.lenderName)
                .append(", ").append("amount").append(" AS ").append(Schema.Customer.amount)
                .append(" FROM ").append("customer_cache")
                .append(" WHERE ").append(getWhere(RECENT_CUSTOMER, "name"))

                .append(" UNION ")

                .append(" SELECT ").append("3 AS ").append(Schema.Entity.columnType)
                .append(", ").append(R.drawable.ic_calculator).append(" AS ").append(Schema.Entity.icon)
                .append(", ").append("vehicle_style_id").append(" AS ").append(Schema.Entity.appId)
                .append(", ").append("STRFTIME('%m/%d/%Y', ").append("timestamp").append(") AS ").append(Schema.Entity.date)
                .append(", ").append("last_name").append("||', '||").append("first_name").append(" AS ").append(Schema.Entity.name)
                .append(", ").append("DATETIME(").append("timestamp").append(") AS ").append(Schema.Entity.dateMillis)
                .append(", ").append("description").append(" AS ").append(Schema.ChromeVehicle.description)
                .append(", ").append(TextUtils.join("||'\t'||", QuoteSession.KEYS)).append(" AS ").append(Schema.ChromeVehicle.restore)
                .append(", ").append("''").append(" AS ").append(Schema.ChromeVehicle._BLANK)
                .append(" FROM ").append("chrome_vehicle_cache")
                .append(getWhere())

                .append(") ORDER BY ").append(Schema.Entity.dateMillis).append(" DESC").toString();
        // Blocks for DTApplication.DEFAULT_ANI_DURATION milliseconds, so the cursor is never
        // returned sooner than that.
        SystemClock.sleep(DTApplication.DEFAULT_ANI_DURATION);
        // No selection arguments are bound because the keyword and dealer id are already written
        // into the SQL text.
        return DTPersistence.open().rawQuery(QUERY, null);
    }

    /**
     * Maps result columns to the generic aliases the query uses. A row's kind is its type value: 0
     * for bureau, 1 for credit, 2 for customer and 3 for quote. That value decides which
     * sub-interface's meaning applies to text slots 5 to 7.
     */
    public static class Schema {

        /**
         * The two integer-named slots carry the type and icon. Every other value goes into the
         * text slots.
         */
        private static final String column_integer_1 = "column_integer_1";
        private static final String column_integer_2 = "column_integer_2";

        private static final String column_text_1 = "column_text_1";
        private static final String column_text_2 = "column_text_2";
        private static final String column_text_3 = "column_text_3";
        private static final String column_text_4 = "column_text_4";
        private static final String column_text_5 = "column_text_5";
        private static final String column_text_6 = "column_text_6";
        private static final String column_text_7 = "column_text_7";

        /**
         * Columns every row kind fills, whatever its type.
         */
        public interface Entity {
            String columnType = column_integer_1;
            /**
             * Holds a drawable id, 0 or -1 for bureau rows, depending on compliance_ofac 'F', 'P'
             * or anything else. Credit rows hold the raw status text. Customer rows hold a
             * drawable id chosen by status, or 0. Quote rows always hold the calculator drawable.
             */
            String icon = column_integer_2;
            String appId = column_text_1;
            /**
             * Bureau and credit rows pass the stored date through unchanged. Customer and quote
             * rows are reformatted by STRFTIME to mm/dd/yyyy.
             */
            String date = column_text_2;
            String name = column_text_3;
            /**
             * Holds DATETIME text in YYYY-MM-DD HH:MM:SS form, which sorts chronologically as a
             * string; the outer ORDER BY DESC sorts on it. Values SQLite cannot parse become NULL
             * and sort last.
             */
            String dateMillis = column_text_4;
        }

        /**
         * Each present score goes into its own text slot.
         */
        public interface BureauApp extends Entity {
            String scoreEquifax = column_text_5;
            String scoreExperian = column_text_6;
            String scoreTransunion = column_text_7;
        }

        /**
         * _BLANK is the '' padding that keeps this branch at nine columns.
         */
        public interface CreditApp extends Entity {
            String type = column_text_5;
            String status = column_text_6;
            String _BLANK = column_text_7;
        }

        /**
         * Amount is passed raw; formatting happens in the adapter.
         */
        public interface Customer extends Entity {
            String status = column_text_5;
            String lenderName = column_text_6;
            String amount = column_text_7;
        }

        public interface ChromeVehicle extends Entity {
            String description = column_text_5;
            /**
             * The values of the QuoteSession.KEYS columns, concatenated with a tab between each
             * pair in SQL. With keys a and b, the expression is a||'<tab>'||b.
             */
            String restore = column_text_6;
            String _BLANK = column_text_7;
        }
    }
}
