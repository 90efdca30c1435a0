/*
 * Builds and runs the SQLite queries behind a contract list. Each background task takes three
 * strings: a status filter, a search term and a lender name. It escapes the last two, appends
 * matching conditions to the base query on customer_cache, and returns a ContractData holding the
 * cursor, UI flags, the distinct lender names and the summed amount. The remote task matches the
 * term against the keyword column. The local task first deletes keyword-tagged non-recent rows,
 * then matches the term against words in the name column.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteUtils;

public class ContractLoader {

	/**
	 * Base query for non-recent rows. The secondary column reads "In Transit to <lender>", "Funded
	 * by <lender>" or "<status> - <lender>". The date text is reordered from year-month-day
	 * positions (characters 1-4, 6-7, 9-10) into month/day/year, or 'N/A' when null. Callers
	 * append " AND ..." clauses, so it must keep ending in its WHERE condition.
	 */
	private static final String QUERY1    = "SELECT _id, name, app_id, amount, "
			+ " CASE WHEN status='In Transit' THEN status||' to '||lender_name"
			+ " WHEN status='Funded' THEN status||' by '||lender_name"
			+ " ELSE status||' - '||lender_name END AS secondary, "
			+ " CASE WHEN date IS NULL THEN 'N/A' ELSE"
			+ " substr(date, 6, 2)||'/'||substr(date, 9, 2)||'/'||substr(date, 1, 4) END AS date"
			+ " FROM customer_cache WHERE recent_customer=0";
		
	
	/**
	 * Always passes true to the base, so lenderRequest is set even though this task loads lenders
	 * on every path.
	 */
	protected static class RemoteContractAsyncTask extends AbstractContractAsyncTask {

		public RemoteContractAsyncTask() {
			super(true);
		}

		@Override
		protected ContractData doInBackground(String... params) {

			SQLiteDatabase db = DTPersistence.open();
			ContractData data = new ContractData();

			// Needs at least three params; the escaped values overwrite the caller's array entries
			// before they are concatenated into SQL.
			params[1] = CommonUtil.escape(params[1]);
			params[2] = CommonUtil.escape(params[2]);

			// Four branches follow, one per combination of empty or non-empty search term
			// (params[1]) and lender (params[2]); each then adds the same status condition when
			// params[0] is non-empty.
			if(TextUtils.isEmpty(params[1])) {

				if(TextUtils.isEmpty(params[2])) {
					StringBuilder QUERY = new StringBuilder(QUERY1);
					if(!TextUtils.isEmpty(params[0])) {
						// An "eVerified" filter (case-insensitive) also takes rows whose status is
						// 'ePartiallySigned'; every other filter is an exact status match.
						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}
					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
				else {
					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND ").append("lender_name").append("='").append(params[2]).append("'");
					if(!TextUtils.isEmpty(params[0])) {
						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}
					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
			}
			else {

				if(TextUtils.isEmpty(params[2])) {
					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND ").append("keyword").append("='")
					.append(params[1]).append("'");

					if(TextUtils.isEmpty(params[0])) {
						// Load-more state is read from the meta cache for this keyword only when
						// no status filter is set, and the progress flag mirrors it.
						data.loadMore = MetaTable.getLoadMore(
								"contract_meta_cache", params[1]);
						data.progressEnabled = data.loadMore;
					}
					else {
						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}
					data.ptrEnabled = true;
					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
				else {
					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND ").append("keyword").append("='").append(params[1])
					.append("' AND ").append("lender_name").append("='").append(params[2])
					.append("'");
					if(!TextUtils.isEmpty(params[0])){

						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}

					}
					data.cursor  = db.rawQuery(QUERY.toString(), null);
				}
			}

			// getPrice walks the cursor to sum amounts, so the returned cursor is left positioned
			// after its last row.
			data.lenders = getLenders(db);
			data.price   = getPrice(data.cursor);

			return data;
		}

	}

	/**
	 * Works on the local cache. Lenders are loaded only in the no-term, no-lender branch or,
	 * failing that, when lenderRequest is true.
	 */
	protected static class LocalContractAsyncTask extends AbstractContractAsyncTask {

		public LocalContractAsyncTask(boolean lenderRequest) {
			super(lenderRequest);
		}

		@Override
		protected ContractData doInBackground(String... params) {

			SQLiteDatabase db = DTPersistence.open();
			// Runs before any query, so the rows read below never include non-recent rows carrying
			// a keyword.
			db.execSQL(new StringBuilder("DELETE FROM ").append("customer_cache")
					.append(" WHERE (").append("keyword").append(" IS NOT NULL OR TRIM(")
					.append("keyword").append(") <> '') AND ")
					.append("recent_customer").append("=0").toString());

			ContractData data = new ContractData();

			params[1] = CommonUtil.escape(params[1]);
			params[2] = CommonUtil.escape(params[2]);

			if(TextUtils.isEmpty(params[1])) {

				if(TextUtils.isEmpty(params[2])) {
					StringBuilder QUERY = new StringBuilder(QUERY1);

					if(TextUtils.isEmpty(params[0])) {
						data.loadMore = MetaTable.getLoadMore(
								"contract_meta_cache", params[1]);
						data.progressEnabled = data.loadMore;
					}
					else {
						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}

					data.ptrEnabled = true;
					data.cursor = db.rawQuery(QUERY.toString(), null);
					// Setting lenders here makes the lenderRequest check at the end skip a second
					// lookup.
					data.lenders = getLenders(db);

				}
				else {
					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND ").append("lender_name").append("='").append(params[2]).append("'");
					if(TextUtils.isEmpty(params[0])) {
						// With a lender chosen and no status filter, the UI is told it can clear
						// the lender filter.
						data.clearFilterEnabled = true;
					}
					else {
						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}

					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
			}
			else {

				if(TextUtils.isEmpty(params[2])) {
					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND (");

					// Matches the term as a whole word of name. With term "lee", it matches "lee
					// ...", "... lee,...", "... lee ...", "... lee", "lee,...", "...,lee" or
					// exactly "lee". COLLATE NOCASE applies to the final equality; SQLite LIKE is
					// already case-insensitive for ASCII.
					QUERY
					.append("name").append(" LIKE '").append(params[1])
					.append(" %' OR ").append("name").append(" LIKE '% ")
					.append(params[1]).append(",%' OR ").append("name")
					.append(" LIKE '% ").append(params[1]).append(" %' OR ")
					.append("name").append(" LIKE '% ")
					.append(params[1]).append("' OR ").append("name")
					.append(" LIKE '").append(params[1]).append(",%' OR ").append("name")
					.append(" LIKE '%,").append(params[1]).append("' OR ").append("name")
					.append("='").append(params[1]).append("' COLLATE NOCASE)");

					if(TextUtils.isEmpty(params[0])) {
						// Load-more is offered only for an unfiltered name search without a
						// lender.
						data.loadMoreEnabled = true;
					}
					else {

						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}
					}

					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
				else {

					StringBuilder QUERY = new StringBuilder(QUERY1)
					.append(" AND (");

					QUERY
					.append("name").append(" LIKE '").append(params[1])
					.append(" %' OR ").append("name").append(" LIKE '% ")
					.append(params[1]).append(",%' OR ").append("name")
					.append(" LIKE '% ").append(params[1]).append(" %' OR ")
					.append("name").append(" LIKE '% ")
					.append(params[1]).append("' OR ").append("name")
					.append(" LIKE '").append(params[1]).append(",%' OR ").append("name")
					.append(" LIKE '%,").append(params[1]).append("' OR ").append("name")
					.append("='").append(params[1]).append("' COLLATE NOCASE")
					.append(") AND ").append("lender_name")
					.append("='").append(params[2]).append("'");

					if(TextUtils.isEmpty(params[0])) {
						data.clearFilterEnabled = true;
					}
					else {

						if ("eVerified".equalsIgnoreCase(params[0]))
						{
							QUERY.append(" AND (")
							.append("status").append("='").append(params[0]).append("'")
							.append(" OR ").append("status").append("='ePartiallySigned'").append(")");
						}
						else
						{
							QUERY.append(" AND ")
							.append("status").append("='").append(params[0]).append("'");
						}

					}
					data.cursor = db.rawQuery(QUERY.toString(), null);
				}
			}
			// Remote-style lender loading for the remaining branches, done once per task.
			if(lenderRequest && data.lenders == null) data.lenders = getLenders(db);
			data.price = getPrice(data.cursor);

			return data;
		}

	}

	/**
	 * Shared base for both tasks. It stores whether lender names should be returned and provides
	 * the lender and total-amount helpers.
	 */
	protected static abstract class AbstractContractAsyncTask
	extends CommonUtil.AsyncTask<String, Void, ContractData> {

		protected final boolean lenderRequest;

		public AbstractContractAsyncTask(boolean lenderRequest) {
			super();
			this.lenderRequest = lenderRequest;
		}

		/*
		 * retrieve distinct lender name from customer_cache table
		 */
		protected String[] getLenders(SQLiteDatabase db) {

			String[] lenders = null;
			Cursor cursor = null;

			try {
				// Grouping by lender_name yields one row per distinct name, so the array is sized
				// exactly by the row count.
				cursor = db.query("customer_cache", new String[]{"lender_name"},
						null, null, "lender_name", null, null);
				lenders = new String[cursor.getCount()];

				int i = 0;
				if(cursor.moveToFirst()) {
					while(!cursor.isAfterLast()) {
						lenders[i] = cursor.getString(0);
						cursor.moveToNext();
						i++;
					}
				}
			}
			catch (Exception e) { //NOPMD
			}
			finally {
				CommonUtil.closeCursor(cursor);
			}
			return lenders;
		}

		/*
		 * Retrieve total price of contracts in the cursor
		 */
		protected String getPrice(Cursor cursor) {

			long price = 0;
			// Expects a non-null cursor. An empty one gives a sum of 0, which is still formatted.
			if(cursor.moveToFirst()) {

				int col = cursor.getColumnIndex("amount");
				while(!cursor.isAfterLast()) {
					// Amounts are read as long and added without overflow checks. For example,
					// rows of 1500 and 2500 give 4000 before formatting.
					price += cursor.getLong(col);
					cursor.moveToNext();
				}
			}
			return QuoteUtils.format(String.valueOf(price));
		}
	}
}
