/*
 * Saves rebate incentives into quote_rebate_cache and passes each one on to two child writers: the
 * entries of TermRebates go to QuoteTermRebateInsert and those of IncentiveVehicles to
 * QuoteIncentiveVehicleInsert. Children are keyed by the rebate's IncentiveId rather than by the
 * inserted row id, and they are written only after the parent row. Both child writers are created
 * on the same database in the constructor and closed along with this one.
 */
package com.pelnevex.persistence.bulk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoteRebateInsert extends AbstractCompiledInsert {

    public static final String QUERY;
    static {
        QUERY = getCompileQuery("quote_rebate_cache",
                "description", "incentive_id",
                "incentive_type", "start_date",
                "end_date", "cash",
                "condition_category", "exclusions",
                "finance_method", "funding_source_name",
                "is_standard_rebate", "program_id",
                "program_name", "chrome_style_ids");
    }

    private final QuoteTermRebateInsert termRebate;
    private final QuoteIncentiveVehicleInsert incentiveVehicle;

    public QuoteRebateInsert(SQLiteDatabase db) {
        super(db);
        termRebate = new QuoteTermRebateInsert(db);
        incentiveVehicle = new QuoteIncentiveVehicleInsert(db);
    }

    @Override
    protected SQLiteStatement compile(SQLiteDatabase db) {
        return db.compileStatement(QUERY);
    }

    @Override
    protected void insert(SQLiteStatement stmt, JSONObject jsonRebate) {
        stmt.clearBindings();
        stmt.bindString(1, jsonRebate.optString("Description"));
        stmt.bindLong(2, jsonRebate.optLong("IncentiveId"));
        long incentiveType = jsonRebate.optLong("IncentiveType");
        stmt.bindLong(3, incentiveType);
        stmt.bindString(4, jsonRebate.optString("StartDate"));
        stmt.bindString(5, jsonRebate.optString("EndDate"));
        JSONArray termRebates = jsonRebate.optJSONArray("TermRebates");
        // A missing TermRebates array counts as zero entries, which also skips the term rebate
        // inserts further down.
        int rebatesSize = termRebates != null ? termRebates.length() : 0;
        // The cash column prefers the first term rebate's CustomerCash over the top-level Cash.
        // For example, TermRebates [{CustomerCash: 500}, {CustomerCash: 750}] stores 500 whatever
        // Cash holds.
        if (0 < rebatesSize) {
            stmt.bindDouble(6, termRebates.optJSONObject(0).optDouble("CustomerCash"));
        } else {
            stmt.bindDouble(6, jsonRebate.optDouble("Cash"));
        }
        stmt.bindString(7, jsonRebate.optString("ConditionCategory"));
        JSONArray exclusions = jsonRebate.optJSONArray("Exclusions");
        // Arrays are stored as their JSON text, so [401,402] is kept as that exact string, while
        // absent and empty arrays both become an empty string.
        if (exclusions == null || exclusions.length() == 0) {
            stmt.bindString(8, "");
        } else {
            stmt.bindString(8, exclusions.toString());
        }
        stmt.bindLong(9, jsonRebate.optLong("FinanceMethod"));
        stmt.bindString(10, jsonRebate.optString("FundingSourceName"));
        stmt.bindLong(11, jsonRebate.optBoolean("IsStandardRebate") ? 1 : 0);
        stmt.bindString(12, jsonRebate.optString("ProgramId"));
        stmt.bindString(13, jsonRebate.optString("ProgramName"));
        // ChromeStyleIds follow the same rule as Exclusions.
        JSONArray chromeStyleIds = jsonRebate.optJSONArray("ChromeStyleIds");
        if (chromeStyleIds == null || chromeStyleIds.length() == 0) {
            stmt.bindString(14, "");
        } else {
            stmt.bindString(14, chromeStyleIds.toString());
        }
        stmt.executeInsert();

        if (0 < rebatesSize) {
            // Every term rebate row gets the same IncentiveId, which is set once before the loop.
            termRebate.setId(jsonRebate.optLong("IncentiveId"));
            for (int i = 0; i < rebatesSize; i++) {
                termRebate.insert(termRebates.optJSONObject(i));
            }
        }
        JSONArray incentiveVehicles = jsonRebate.optJSONArray("IncentiveVehicles");
        int incentiveSize = incentiveVehicles != null ? incentiveVehicles.length() : 0;
        if (0 < incentiveSize) {
            // Incentive vehicles are tagged with the same IncentiveId, and a missing or empty
            // array writes none.
            incentiveVehicle.setId(jsonRebate.optLong("IncentiveId"));
            for (int i = 0; i < incentiveSize; i++) {
                incentiveVehicle.insert(incentiveVehicles.optJSONObject(i));
            }
        }
    }

    @Override
    public void close() {
        termRebate.close();
        incentiveVehicle.close();
        super.close();
    }
}
