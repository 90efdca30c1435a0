/*
 * Runs a paged vehicle search. The filter values held in Parameter are sent as a JSON body with
 * PUT, the page size and page number go in the path, and the returned vehicles are added to
 * common_vehicle_cache. Asking for page 1 clears the cache when the request is built, either every
 * row or only the filtered ones. After the body is stored, paging metadata is recorded with a flag
 * telling whether this page was the last, and the result intent reports whether the search was
 * filtered.
 */
package com.pelnevex.service.api.vehicle;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.bulk.QuoteCommonVehicleInsert;
import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTClient;
import com.pelnevex.service.api.AbstractDTRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Implements the Common Vehicle Search API call with {pageSize}/{pageNumber}
 * as the parameter URL.
 * Populates the data on to the 'common_vehicle_cache' table.
 * 
 * @see AbstractCommonVehicle
 */
public class VehicleSearchRequest extends AbstractCommonVehicle {

	/**
	 * Holds the search filters in a 13 slot string array indexed by the constants below, where a
	 * null slot means no filter. It is compared by array contents, and its toString serves both as
	 * the request body and, for filtered searches, as the metadata key.
	 */
	public static class Parameter implements Parcelable {

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public Parameter createFromParcel(Parcel in) {
				return new Parameter(in);
			}

			public Parameter[] newArray(int size) {
				return new Parameter[size];
			}
		};

		private static final int bodyStyle = 0;
		private static final int chromeStyleId = 1;
		private static final int color = 2;
		private static final int condition = 3;
		private static final int make = 4;
		private static final int model = 5;
		private static final int trim = 6;
		private static final int year = 7;
		private static final int odometer = 8;
		private static final int monthlyPayment = 9;
		private static final int paymentMin = 10;
		private static final int paymentMax = 11;
		private static final int priceType = 12; 

		private String[] data = new String[13];

		public Parameter() {
			// NoOp
		}

		/**
		 * Reads into the existing 13 slot array, so the parcel must hold an array of that length,
		 * as writeToParcel produces.
		 */
		public Parameter(Parcel in) {
			in.readStringArray(data);
		}

		public Parameter setBodyStyle(final String value) {
			// The value All, in any case, clears the filter; setBodyStyle, setColor, setCondition
			// and setOdometer share this rule, while the other setters store values as given.
			data[bodyStyle] = (value != null && value
					.equalsIgnoreCase("All")) ? null : value;
			return this;
		}

		public Parameter setChromeStyleId(final String value) {
			data[chromeStyleId] = value;
			return this;
		}

		public Parameter setColor(final String value) {
			data[color] = (value != null && value
					.equalsIgnoreCase("All")) ? null : value;
			return this;
		}

		public Parameter setCondition(final String value) {
			data[condition] = (value != null && value
					.equalsIgnoreCase("All")) ? null : value;
			return this;
		}

		public Parameter setMake(final String value) {
			data[make] = value;
			return this;
		}

		public Parameter setModel(final String value) {
			data[model] = value;
			return this;
		}

		public Parameter setTrim(final String value) {
			data[trim] = value;
			return this;
		}

		public Parameter setYear(final String value) {
			data[year] = value;
			return this;
		}

		public Parameter setOdometer(final String value) {
			data[odometer] = (value != null && value
					.equalsIgnoreCase("All")) ? null : value;
			return this;
		}
		
		/**
		 * Derives a band of 50 around the payment: 300 gives 250 to 350, and 30 gives 0 to 80
		 * because the minimum is held at zero. A null or non-numeric value makes parseInt throw
		 * after monthlyPayment has already been set.
		 */
		public Parameter setPayment(String value) {
			data[monthlyPayment] = value;
			final int v = 50;
			final int p = Integer.parseInt(value);
			data[paymentMin] = String.valueOf(Math.max(0, p - v));
			data[paymentMax] = String.valueOf(Math.max(0, p + v));
			return this;
		}
		
		public Parameter setPriceType(String value) {
			data[priceType] = value;
			return this;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Copies the array into a new Parameter, so later setter calls on either object do not
		 * affect the other.
		 */
		@Override
		public Parameter clone() {
			final Parameter p = new Parameter();
			System.arraycopy(data, 0, p.data, 0, data.length);
			return p;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Parameter) {
				return Arrays.equals(data, ((Parameter) o).data);
			}
			return super.equals(o);
		}

		/**
		 * JSONObject.put with a null value removes the key, so unset filters are left out of the
		 * JSON. Odometer values have K expanded, so 100K is sent as 100000. The monthly payment
		 * itself is not sent, only its derived bounds.
		 */
		@Override
		public String toString() {
			try {
				return new JSONObject().put("BodyStyle", data[bodyStyle])
						.put("ChromeStyleId", data[chromeStyleId])
						.put("Color", data[color])
						.put("Condition", data[condition])
						.put("Make", data[make]).put("Model", data[model])
						.put("Trim", data[trim]).put("Year", data[year])
						.put("Odometer", data[odometer] == null ? null : data[odometer].replace("K", "000"))
						.put("PaymentMin", data[paymentMin]).put("PaymentMax", data[paymentMax])
						.put("PriceType", data[priceType])
						.toString();
			} catch (Exception e) {
				// The exception message is returned in place of the JSON.
				return e.getMessage();
			}
		}

		/**
		 * Builds a display title: the payment with a dollar sign, then year, make, model and trim
		 * separated by spaces, then condition, body style, odometer and color separated by pipes,
		 * skipping unset slots. For example, payment 300, year 2020, make Honda, condition New and
		 * color Red give $300 2020 Honda | New | Red; with nothing set it returns an empty string.
		 */
		public String toStringForTitle() {
			StringBuilder b = null;
			
			// The payment is shown when paymentMin is set, which setPayment does together with
			// monthlyPayment.
			if (data[paymentMin] != null) {
				b = new StringBuilder();
				b.append('$').append(data[monthlyPayment]);
			}

			for (int i : new int[] { year, make, model, trim }) {
				if (data[i] == null) {
					continue;
				}
				(b == null ? b = new StringBuilder() : b.append(' ')).append(
						data[i]);
			}

			for (int i : new int[] { condition, bodyStyle, odometer, color }) {
				if (data[i] == null) {
					continue;
				}
				(b == null ? b = new StringBuilder() : b.append(" | ")).append(
						data[i]);
			}
			return b == null ? "" : b.toString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(data);
		}

	}

	/**
	 * 20 rows per page on small screens, 21 otherwise.
	 */
	public static final int PAGE_SIZE = DTBaseApplication.IS_SMALL_SCREEN ? 20 : 21;

	private final Parameter parameter;
	private final boolean filtered;
	private final boolean clear;
	private final int pageSize;

	public VehicleSearchRequest(RequestInitializer init, Parameter parameter, boolean filtered, int page) {
		this(init, parameter, filtered, PAGE_SIZE, page);
	}

	public VehicleSearchRequest(RequestInitializer init, Parameter parameter, boolean filtered, int pageSize, int page) {
		super(init, "CommonVehicle", "search", DealerId, DealerCode,
				STATUS_CODE, String.valueOf(pageSize), String.valueOf(page));
		this.parameter = parameter;
		this.filtered = filtered;
		this.clear = page == 1;
		this.pageSize = pageSize;
		// Clearing happens here, when the request object is created, not when the response
		// arrives. A filtered search removes only rows with _filtered=1, leaving the unfiltered
		// list, while an unfiltered search removes every row.
		if (clear) {
			final SQLiteDatabase db = DTPersistence.open();
			if (this.filtered) {
				db.delete("common_vehicle_cache", "_filtered=1", null);
			} else {
				db.delete("common_vehicle_cache", null, null);
			}
		}
	}

	@Override
	protected HttpURLConnection openConnection(AbstractDTClient c,
			AbstractDTRequest rh) throws IOException {
		// Sends the filters as the body of a PUT rather than in the URL.
		return c.put(parameter.toString(), rh);
	}

	@Override
	public void execute(JSONObject header, JSONObject json) throws Exception {
		// The body is stored first so its row count is known, and a page shorter than pageSize is
		// treated as the last, for example 15 rows with a page size of 21. A full page is never
		// marked last, even when no more rows exist. clear is passed as the notify flag, so only
		// page 1 notifies.
		int size = handleBody(json);
		// The unfiltered list's paging is read back under no key (CVLoader's list of all rows).
		handleHeader(header, filtered ? parameter.toString() : null, clear, size != pageSize);
	}

	@Override
	protected QuoteCommonVehicleInsert getCompiledInsert(SQLiteDatabase db) {
		// Passes the filtered flag into the insert helper, where the base class passes false.
		return new QuoteCommonVehicleInsert(db, filtered);
	}

	@Override
	protected void setIntent(Intent data) throws Exception {
		// Tells the receiver whether these results belong to the filtered list.
		data.putExtra("bundle_param", filtered);
	}

	@Override
	protected int getRequestCode() {
		return DTBaseService.REQ_CV_SEARCH;
	}

}
