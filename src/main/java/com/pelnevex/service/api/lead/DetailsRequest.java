/*
 * Refreshes one lead, identified by its reference number, in leads_table while keeping that row's
 * local _id. readBody finds the existing row and deletes it. It then lets the inherited body
 * parsing run and writes the old _id back onto rows with the same reference number.
 */
package com.pelnevex.service.api.lead;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;

public class DetailsRequest extends AbstractLeadRequest<JSONArray> {

	private final String[] param;

	public DetailsRequest(RequestInitializer initializer, String refNumber) {
		super(initializer, "Lead", "details", DealerId, DealerCode,
		        refNumber);
		param = new String[] { refNumber };
	}

	@Override
	protected void readBody(JsonReader in) throws Exception {
		// Long.MIN_VALUE means no existing row was found. The 0 < _id test below then skips the
		// restore, as it also does for an _id of zero or less.
		long _id = Long.MIN_VALUE;
		SQLiteDatabase db = DTPersistence.open();
		Cursor c = db.query("leads_table", new String[] { "_id" }, "lead_reference_number=?", param, null, null, null);
		if (c.moveToFirst()) {
			db.delete("leads_table", "lead_reference_number=?", param);
			_id = c.getLong(0);
		}
		c.close();
		super.readBody(in);
		if (0 < _id) {
			ContentValues cv = new ContentValues(1);
			cv.put("_id", _id);
			db.update("leads_table", cv, "lead_reference_number=?", param);
		}
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_LEAD_DETAIL;
	}
}
