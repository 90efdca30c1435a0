/*
 * Loads cached dealer search results for one term off the main thread: a flag from the meta cache
 * telling whether more pages can be fetched, and a cursor over the cached rows for that term.
 */
package com.pelnevex.ui.search;

import android.content.Context;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.util.ObjectLoader;

public class SearchLoader extends ObjectLoader<SearchData> {

    private final String term;

    public SearchLoader(Context context, String term) {
        super(context);
        this.term = term;
    }

    @Override
    public SearchData loadInBackground() {
        SearchData data = new SearchData();
        data.loadMore = MetaTable.getLoadMore("search_dealer_meta_cache", term);
        data.cursor = DTPersistence
                        .open()
                        .rawQuery("SELECT _id, dealer_id, phone, address||' '||city||', '||state||' '||zip AS address, ifnull(dba_name, dealer_name) AS name FROM search_dealer_cache WHERE term=?",
                                new String[] {term});
        return data;
    }

    @Override
    protected void releaseResources(SearchData data) {
        data.cursor.close();
    }
}
