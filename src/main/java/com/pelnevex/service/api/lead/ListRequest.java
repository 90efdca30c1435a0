/*
 * Requests one page of the dealer's lead list, 20 rows per page unless a size is given.
 */
package com.pelnevex.service.api.lead;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;

public class ListRequest extends AbstractLeadRequest<JSONArray> {

	public static final int PAGE_SIZE = 20;

	public ListRequest(RequestInitializer initializer, int page) {
		this(initializer, page, PAGE_SIZE);
	}

	public ListRequest(RequestInitializer initializer, int page, int size) {
		super(initializer, "Lead", "list", DealerId, DealerCode, String.valueOf(page), String.valueOf(size));
		// Page 1 starts a fresh listing, so both lead caches are emptied at construction time,
		// before any response. Later pages leave them intact.
		if (page == 1) {
			SQLiteDatabase db = DTPersistence.open();
			db.delete("leads_table", null, null);
			db.delete("lead_meta_cache", null, null);
		}
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_LEAD_LIST;
	}
}
