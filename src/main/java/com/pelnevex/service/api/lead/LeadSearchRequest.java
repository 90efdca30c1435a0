/*
 * Builds one page of a keyword lead search, 20 rows per page by default, reported under
 * REQ_LEAD_SEARCH.
 */
package com.pelnevex.service.api.lead;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

public class LeadSearchRequest extends AbstractLeadRequest<Void> {

	public static final int PAGE_SIZE = 20;

	private final boolean clear;

	private final String keyword;

	public LeadSearchRequest(RequestInitializer initializer, String q) {
		this(initializer, q, 1, PAGE_SIZE);
	}

	protected LeadSearchRequest(RequestInitializer initializer, String q, int page, int size) {
		super(initializer, "Lead", "search", DealerId, DealerCode, encode(q), String.valueOf(page),
		        String.valueOf(size));
		// The caches are cleared in the constructor, not when the response arrives. Building a
		// page-1 request empties both tables even if it is never sent.
		this.clear = page == 1;
		this.keyword = q;
		if (clear) {
			SQLiteDatabase db = DTPersistence.open();
			db.delete("leads_table", null, null);
			db.delete("lead_meta_cache", null, null);
		}
	}

	@Override
	protected String getPrimaryKey() {
		// Appending the keyword gives searches for different terms distinct keys. A null keyword
		// becomes the text "null".
		return super.getPrimaryKey() + keyword;
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_LEAD_SEARCH;
	}
}
