/*
 * Loads the current dealer's saved quotes as a cursor, optionally narrowed by a name search.
 * Unfiltered loads also broadcast the total row count locally under bundle_quote_count.
 */
package com.pelnevex.ui.main.drawer.quote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.ObjectLoader;

public class QuoteLoader extends ObjectLoader.CursorLoader {
    private final String keyword;

    public QuoteLoader(Context context, String keyword) {
        super(context);

        // A null keyword stays null and is not escaped; null and empty both mean no filter later
        // on.
        this.keyword = keyword == null ? null : CommonUtil.escape(keyword);
    }

    @Override
    public Cursor loadInBackground() {
        DTAuthUtil authUtil = new DTAuthUtil(getContext());

        // Every load is limited to the DealerId from DTAuthUtil, which is why QuoteAdapter.QUERY
        // has no WHERE clause of its own.
        StringBuilder QUERY = new StringBuilder(QuoteAdapter.QUERY)
                .append(" WHERE ").append("dealer_id")
                .append("='").append(authUtil.get("DealerId")).append("'");
        if (!TextUtils.isEmpty(keyword)) {
            // The keyword must be a whole space-separated word of first_name or last_name, or the
            // entire value. For example, Ann matches first name Mary Ann but not Annie.
            QUERY.append(" AND (")
                    .append("first_name").append(" LIKE '").append(keyword).append(" %' OR ")
                    .append("first_name").append(" LIKE '% ").append(keyword).append(" %' OR ")
                    .append("first_name").append(" LIKE '% ").append(keyword).append("' OR ")
                    .append("first_name").append("='").append(keyword).append("' COLLATE NOCASE OR ")

                    .append("last_name").append(" LIKE '").append(keyword).append(" %' OR ")
                    .append("last_name").append(" LIKE '% ").append(keyword).append(" %' OR ")
                    .append("last_name").append(" LIKE '% ").append(keyword).append("' OR ")
                    .append("last_name").append("='").append(keyword).append("' COLLATE NOCASE)");
        }

        Cursor cursor = DTPersistence.query(QUERY.toString());
        // Only unfiltered loads broadcast, so the count covers all of the dealer's quotes rather
        // than a search result.
        if (TextUtils.isEmpty(keyword)) {
            Intent intent = new Intent("com.pelnevex.intent.data").putExtra("bundle_quote_count", cursor.getCount());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        return cursor;
    }
}
