/*
 * Replaces the cached notifications with the NotificationCollection array from the security
 * notification response, inside one database transaction.
 */
package com.pelnevex.service.api.security;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.NotificationInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRequest extends AbstractDTRequest<JSONObject> {

	public NotificationRequest(RequestInitializer init) {
		super(init, "security", "notification", "json");
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		JSONArray ja = json.optJSONArray("NotificationCollection");
		// A missing or empty collection leaves the existing cache untouched rather than clearing
		// it.
		if (ja == null) {
			return;
		}
		final int size = ja.length();
		if (size <= 0) {
			return;
		}
		final SQLiteDatabase db = DTPersistence.open();
		final NotificationInsert i = new NotificationInsert(db);
		// The delete and the inserts share one transaction, so if any insert throws, the
		// transaction ends without being marked successful and the old rows are kept.
		db.beginTransaction();
		try {
			db.delete("notification_cache", null, null);
			for (int p = 0; p < size; p++) {
				i.insert(ja.optJSONObject(p));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// The insert helper is closed only after the transaction has ended.
			CommonUtil.close(i);
		}
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_NOTIFICATION;
	}

	@Override
	protected String getAction() {
		return "com.pelnevex.intent.notification";
	}

}
