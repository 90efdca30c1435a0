/*
 * Base for common vehicle requests that write a response's CommonVehicles array into the database
 * through a bulk insert. Paging metadata is recorded against the common_vehicle_meta_cache table.
 */
package com.pelnevex.service.api.vehicle;

import android.database.sqlite.SQLiteDatabase;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.QuoteCommonVehicleInsert;
import com.pelnevex.persistence.util.MetaTable;
import com.pelnevex.service.api.AbstractDTRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for the Common Vehicle inventory API calls; stores the returned
 * vehicles through a compiled bulk insert.
 * 
 * 
 * @see AbstractDTRequest
 */
public abstract class AbstractCommonVehicle extends AbstractDTRequest<JSONObject> {
	
	protected final static String STATUS_CODE = "INVEN";

	protected AbstractCommonVehicle(RequestInitializer init, Object... path) {
		super(init, path);
	}

	protected void handleHeader(final JSONObject res, final String param, final boolean notify, final boolean last) throws Exception {
		MetaTable.handleHeader(res, "common_vehicle_meta_cache", param, notify, last);
	}
	
	/**
	 * Returns the number of vehicles in the response, or zero when the array is missing, even when
	 * inserting them failed. In that case the exception is printed and swallowed, and the
	 * transaction ends without success, so none of the rows are kept.
	 */
	protected int handleBody(JSONObject json) {
		final JSONArray ja = json.optJSONArray("CommonVehicles");
		final int size = ja == null ? 0 : ja.length();
		if (size > 0) {
			final SQLiteDatabase db = DTPersistence.open();
			final QuoteCommonVehicleInsert bulk = getCompiledInsert(db);
			try {
				db.beginTransaction();
				for (int i = 0; i < size; i++) {
					bulk.insert(ja.getJSONObject(i));
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				bulk.close();
				db.endTransaction();
			}
		}
		return size;
	}

	/**
	 * Hook for subclasses to supply the insert helper; the base passes false, which
	 * VehicleSearchRequest replaces with its filtered flag.
	 */
	protected QuoteCommonVehicleInsert getCompiledInsert(final SQLiteDatabase db) {
		return new QuoteCommonVehicleInsert(db, false);
	}

}
