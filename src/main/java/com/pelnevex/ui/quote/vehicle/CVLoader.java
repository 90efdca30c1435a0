/*
 * Loads vehicle list data from the local cache off the UI thread. Each of the three Loader
 * constructors fixes one SQL string built from CVAdapter.QUERY, along with a set of flags. The
 * first joins caller-given conditions and enables load-more. The second keeps only rows marked
 * _filtered=1 for a search. The third deletes those marked rows and lists everything left.
 * loadInBackground runs the query, takes loadMore either from the constructor or from the meta
 * cache, and builds a result-count title into CVData. releaseResources closes the cursor.
 */
package com.pelnevex.ui.quote.vehicle;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.util.ObjectLoader;

public class CVLoader {

    public static class Loader extends ObjectLoader<CVData> {
        private final String query;

        /**
         * Boxed so that null can mean: read the load-more flag from the meta cache at load time.
         */
        private final Boolean loadMore;
        private final boolean loadMoreEnabled;

        private final String filterTitle;

        private final boolean emptyEnabled;
        private final boolean filterLockEnabled;
        /**
         * Key for the meta cache lookup; null in the first and third constructors.
         */
        private final String primary;

        public Loader(final Context context, final String title, final String[] where, final String order) {
            super(context);

            filterTitle = title;
            final StringBuilder query = new StringBuilder(CVAdapter.QUERY);
            boolean where_ = false;

            // Null or empty conditions are skipped. The first non-empty one opens WHERE and later
            // ones join with AND, e.g. {"a=1", null, "b=2"} gives " WHERE a=1 AND b=2". The where
            // array itself must not be null.
            for (final String condition : where) {
                if (!TextUtils.isEmpty(condition)) {
                    // WHERE clause
                    if (!where_) {
                        where_ = !where_;
                        query.append(" WHERE ");
                    } else {
                        query.append(" AND ");
                    }
                    query.append(condition);
                }
            }

            // The order text is appended as given, so it must be a valid ORDER BY clause or the
            // query fails at load time.
            this.query = query.append(" ORDER BY ").append(order).toString();

            // Fixed to false here, so the meta cache is never consulted for this mode.
            loadMore = Boolean.FALSE;
            loadMoreEnabled = true;
            primary = null;
            emptyEnabled = false;
            filterLockEnabled = false;
        }

        /**
         * Search
         */
        public Loader(final Context context, final String title, final VehicleSearchRequest.Parameter parameter, final String order) {
            super(context);

            filterTitle = title;
            query = CVAdapter.QUERY + " WHERE _filtered=1 ORDER BY " + order;

            loadMore = null;
            loadMoreEnabled = false;
            // The parameter's string form is the key used to find the search's load-more flag in
            // the meta cache.
            primary = parameter.toString();
            emptyEnabled = true;
            filterLockEnabled = true;
        }

        /**
         * Lists every cached row. Before returning, the constructor deletes the rows marked
         * _filtered=1 on the caller's thread, so earlier search rows are removed rather than just
         * hidden.
         */
        public Loader(final Context context, final String title, final String order) {
            super(context);

            filterTitle = title;
            query = CVAdapter.QUERY + " ORDER BY " + order;

            loadMore = null;
            loadMoreEnabled = false;
            primary = null;
            emptyEnabled = true;
            filterLockEnabled = true;

            // Reset the filters
            DTPersistence.open().delete("common_vehicle_cache", "_filtered=1", null);
        }

        @Override
        public CVData loadInBackground() {
            final CVData responseData = new CVData();

            responseData.loadMoreEnabled = loadMoreEnabled;
            responseData.cursor = DTPersistence.open().rawQuery(query, null);

            if (loadMore == null) {
                // primary is null when this runs from the third constructor.
                responseData.loadMore = MetaTable.getLoadMore("common_vehicle_meta_cache", primary);
            } else {
                responseData.loadMore = loadMore;
            }

            // filterLock and emptyEnabled are true only when the constructor enabled them and the
            // query returned no rows.
            responseData.filterLock = filterLockEnabled && responseData.cursor.getCount() == 0;
            responseData.emptyEnabled = emptyEnabled && responseData.cursor.getCount() == 0;
            final int count = responseData.cursor.getCount();
            final StringBuilder info = new StringBuilder().append(count);
            // A plus sign tells the user more rows exist than were counted.
            if (responseData.loadMore) {
                info.append("+");
            }

            final Resources resources = getContext().getResources();
            // Example: 12 rows with more available and title "SUV" give 12+, the plural for 12,
            // then for "SUV".
            info.append(" ").append(resources.getQuantityString(R.plurals.result, count))
                    .append(" for \"").append(filterTitle).append("\"");
            responseData.title = info.toString();
            return responseData;
        }

        @Override
        protected void releaseResources(CVData data) {
            // The loader owns the cursor it opened, so it is closed here when the result is
            // released.
            data.cursor.close();
        }
    }

    /**
     * Plain result holder filled by loadInBackground; toString calls getCount, so it needs the
     * cursor still open.
     */
    public static final class CVData {
        public String title;
        public Cursor cursor;
        public boolean loadMoreEnabled;
        public boolean emptyEnabled;
        public boolean loadMore;
        public boolean filterLock;

        @Override
        public String toString() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("\ntitle: ").append(title);
            buffer.append("\nCursor size: ").append(cursor.getCount());
            buffer.append("\nLoad more enable: ").append(loadMoreEnabled);
            buffer.append("\nEmpty enable: ").append(emptyEnabled);
            buffer.append("\nLoad more: ").append(loadMore);
            return buffer.toString();
        }
    }
}
