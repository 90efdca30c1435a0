/*
 * Keeps one car-quote session in a private SharedPreferences file named after the class, with
 * vehicle, buyer and finance inputs stored mostly as strings under the KEY_ constants. Writes go
 * through edit(), which wraps the preferences in an EditorProxy.PreservedEditor built with the
 * underscore keys. Reads go straight to the preferences, and several of them fall back to an
 * underscore key when the main value is blank or invalid. buildParam turns the stored values, plus
 * the standard rebates in the quote_rebate_cache table, into a JSON request string. save and the
 * three restore methods copy the KEYS values to and from a database row, a tab-delimited string or
 * a Bundle.
 */
package com.pelnevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnevex.persistence.DTPersistence;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteSession {
	public static final String
	KEY_SELLING_PRICE   = "selling_price"
    , KEY_DOWN_PAYMENT  = "down_payment"
    , KEY_TRADE_IN      = "trade_in"
    , KEY_ODOMETER      = "odometer"
    , KEY_CREDIT_SCORE  = "credit_score"
    , KEY_CONDITION  	= "condition"
    , KEY_INCENTIVES    = "incentives"

    , KEY_VEHICLE_YEAR       = "vehicle_year"
    , KEY_VEHICLE_MAKE       = "vehicle_make"
    , KEY_VEHICLE_MAKE_ID    = "vehicle_make_id"
    , KEY_VEHICLE_MODEL      = "vehicle_model"
    , KEY_VEHICLE_MODEL_ID   = "vehicle_model_id"
    , KEY_VEHICLE_STYLE      = "vehicle_style"
    , KEY_VEHICLE_STYLE_ID   = "vehicle_style_id"
    , KEY_VEHICLE            = "vehicle"
    , KEY_FIRST_NAME         = "first_name"
    , KEY_LAST_NAME          = "last_name"
    , KEY_PHONE              = "phone"
    , KEY_EMAIL              = "email"
    , KEY_ZIPCODE            = "zipcode"
    ;

	private static final String TAG = QuoteSession.class.getSimpleName();

    /**
     * Underscore keys hold fallback values that the getters read when the matching main key is
     * empty or invalid; _other_fees is read only as a float in buildParam.
     */
    public static final String 
            _KEY_ZIPCODE          = "_zip_code"
          , _KEY_TRADE_IN         = "_trade_in"
          , _KEY_CREDIT_SCORE     = "_credit_score"
          , _KEY_OTHER_FEES       = "_other_fees"
          , _KEY_DOWN_PAYMENT     = "_down_payment"
          ;

    private static final String[]
    preserve_list   = {
        _KEY_ZIPCODE, _KEY_TRADE_IN, _KEY_CREDIT_SCORE, _KEY_OTHER_FEES, _KEY_DOWN_PAYMENT
    };

    public static final String
            KEY_VIN                 = "vin"
          , KEY_STOCK_NUMBER        = "stock_number"
          , KEY_DESCRIPTION         = "description"
          , KEY_IMAGE_URL           = "image_url"
    ;

    /**
     * Order matters: save binds values in this order, and restore(String) maps the n-th tab field
     * to the n-th entry.
     */
    public static final String KEYS[] = {KEY_IMAGE_URL, KEY_DESCRIPTION, KEY_VIN, KEY_ZIPCODE
    , KEY_FIRST_NAME, KEY_LAST_NAME, KEY_PHONE, KEY_EMAIL
        , KEY_IMAGE_URL
        , KEY_SELLING_PRICE, KEY_VEHICLE_YEAR, KEY_VEHICLE_MAKE, KEY_VEHICLE_MODEL, KEY_VEHICLE_STYLE
        , KEY_VEHICLE_MAKE_ID, KEY_VEHICLE_MODEL_ID, KEY_VEHICLE_STYLE_ID, KEY_CONDITION, KEY_ODOMETER, KEY_STOCK_NUMBER};

    /**
     * Separates the fields of the string read by restore(String).
     */
    public static final String TOKEN = "\t";  //tab delimiter

    /**
     * Each constant carries its allowed terms in months; buildParam sends its ordinal (RETAIL 0,
     * LEASE 1) as both FinanceType and GroupId.
     */
    public enum FinanceType {
        RETAIL(36, 48, 60, 72)
      , LEASE(24, 36, 39, 48);

        public final String  term;

        /**
         * Builds term as a JSON array literal, e.g. RETAIL gives "[36,48,60,72]", which buildParam
         * parses back with new JSONArray; at least one value is required because n[last] is always
         * read.
         */
        FinanceType(int ... n) {
            final StringBuilder builder = new StringBuilder().append("[");
            final int last = n.length-1;

            for(int i=0;i<last;i++)
                builder.append(n[i]).append(",");

            this.term   = builder.append(n[last]).append("]").toString();
        }
    }

    /**
     * Each call makes a new instance, but all of them read and write the same named preferences
     * file.
     */
    public static QuoteSession obtain(final Context context) {
    	return new QuoteSession(context);
    }

    protected QuoteSession(final Context context) {
    	preference	= context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    protected QuoteSession(final SharedPreferences pref) {
        preference = pref;
    }

    /**
     * Returns a fresh editor on each call; the setters below commit synchronously, while the
     * restore methods clear the editor first and then apply.
     */
    public SharedPreferences.Editor edit() {
        return new EditorProxy.PreservedEditor(false, preference, preserve_list);
    }

    public void setCreditScore(int score) {
        edit().putInt(KEY_CREDIT_SCORE, score).commit();
    }

    public void setSellingPrice(final String price) {
        edit().putString(KEY_SELLING_PRICE, price).commit();
    }

    public void setDownPayment(String payment) {
        edit().putString(KEY_DOWN_PAYMENT, payment).commit();
    }

    public void setTradeIn(String value) {
        edit().putString(KEY_TRADE_IN, value).commit();
    }

    public void setOdometer(final String mileage) {
        edit().putString(KEY_ODOMETER, mileage).commit();
    }

    public void setIncentives(final Set<String> ids) {
        edit().putStringSet(KEY_INCENTIVES, ids).commit();
    }

    public void set(String key, String val) {
        edit().putString(key, val).commit();
    }

    /**
     * Integer.MIN_VALUE marks a missing score, so any negative result (absent, or a stored -1)
     * falls back to _credit_score, then to 775; a stored 0 is returned as is.
     */
    public int getCreditScore() {
        int c = preference.getInt(KEY_CREDIT_SCORE, Integer.MIN_VALUE);
        if( c < 0 ) {
            c = preference.getInt(_KEY_CREDIT_SCORE, 775);
        }
        return c;
    }


    public String getSellingPrice() {
        return preference.getString(KEY_SELLING_PRICE, "");
    }

    /**
     * A missing or empty down payment falls back to the _down_payment value; getTradeIn below
     * follows the same pattern with _trade_in.
     */
    public String getDownPayment() {
        String down = preference.getString(KEY_DOWN_PAYMENT, "");
        if( TextUtils.isEmpty(down) ) {
            down = preference.getString(_KEY_DOWN_PAYMENT, "");
        }
        return down;
    }

    public String getTradeIn() {
        String trade_in = preference.getString(KEY_TRADE_IN, "");
        if( TextUtils.isEmpty(trade_in) ) {
            trade_in = preference.getString(_KEY_TRADE_IN, "");
        }
        return trade_in;
    }

    /**
     * Defaults to "0" so buildParam's Integer.parseInt gets a number when no odometer was set.
     */
    public String getOdometer() {
        return preference.getString(KEY_ODOMETER, "0");
    }

    public Set<String> getIncentives() {
        return preference.getStringSet(KEY_INCENTIVES, new HashSet<String>(0));
    }

    public JSONObject getVehicle() throws JSONException {
        return new JSONObject(preference.getString(KEY_VEHICLE, ""));
    }

    /**
     * Last name comes first, then first name.
     */
    public String[] getName() {
        return new String[]{preference.getString(KEY_LAST_NAME, ""), preference.getString(KEY_FIRST_NAME, "")};
    }

    /**
     * Accepts one run of word characters with optional surrounding spaces, e.g. " 30301 " passes,
     * while "303 01" falls back to _zip_code.
     */
    public String getZipCode() {
        String zipcode = preference.getString(KEY_ZIPCODE, "");
        if( !zipcode.matches("^\\s*\\w+\\s*$") ) {
            zipcode = preference.getString(_KEY_ZIPCODE, "");
        }
        return zipcode;
    }

    public String get(String key) {
        return preference.getString(key, "");
    }

    /**
     * Unparsable trade-in or down-payment text such as "$1,000" becomes 0.0, and annual miles
     * become "0" when miles is null or empty; a non-numeric incentive id, odometer or selling
     * price makes Integer.parseInt throw NumberFormatException.
     */
    public String buildParam(final String partner, final List<String> miles)
    throws JSONException {

		JSONObject json = new JSONObject()
                .put("ZipCode", getZipCode())
                .put("TaxRate",  0.065)
				.put("AreAllFeesCapped", true)
                .put("IsTaxCapped", true)
				.put("AnnualMiles", miles != null && !miles.isEmpty() ? TextUtils.join(",", miles) : "0")
                .put("CustomerTrade", QuoteUtils.parse(getTradeIn(), 0.0))
                .put("DownPayment",   QuoteUtils.parse(getDownPayment(), 0.0))
                .put("OtherFees", preference.getFloat(_KEY_OTHER_FEES, 0))
				.put("PartnerDealerId", partner)
				;

        // Rebates combine the user's selected incentive ids with every standard rebate id in the
        // cache, all as ints in one array shared by every entry.
        final JSONArray rebates = new JSONArray();
        for(String _id : getIncentives())
            rebates.put(Integer.parseInt(_id));

        String QUERY = new StringBuilder().append("SELECT ")
        .append("incentive_id")
        .append(" FROM ").append("quote_rebate_cache")
        .append(" WHERE ").append("is_standard_rebate").append("=1").toString();

        // moveToPosition returns false past the last row, so the loop visits rows 0 through n-1.
        Cursor c = DTPersistence.open().rawQuery(QUERY, null);
        if( c.moveToFirst() ) {
            int id = c.getColumnIndex("incentive_id");
            for(int i=0;c.moveToPosition(i);i++)
            rebates.put(c.getInt(id));
        }
        c.close();

        final int       credit      = getCreditScore();
        // Odometer is added to the stored vehicle object, and that same object is then put into
        // every rebate entry.
        final JSONObject vehicle    = getVehicle()
            .put("Odometer", Integer.parseInt(preference.getString(KEY_ODOMETER, "0")));

        // sync msrp with current dealer-specific price
        JSONObject msrp = vehicle.optJSONObject("Msrp");
        // Retail always becomes the selling price; Cost takes the price only when it is absent or
        // 0, e.g. a price of 25000 with Cost 0 gives 25000 for both.
        int price = Integer.parseInt(preference.getString(KEY_SELLING_PRICE, "0"));
        msrp.put("Retail", price);
        if( !msrp.has("Cost") || msrp.getInt("Cost") == 0 )
            msrp.put("Cost", price);


        final JSONArray rebateInfo = new JSONArray();
        // Compared case-insensitively, so "used" also counts; a used vehicle yields one RETAIL
        // entry with terms [36,48,60,72], and any other condition yields both RETAIL and LEASE.
        final boolean   is_used     = "Used".equalsIgnoreCase(preference.getString(KEY_CONDITION, ""));

        // used vehicles are quoted for retail only
        for(FinanceType t : (is_used ? new FinanceType[] {FinanceType.RETAIL} : FinanceType.values()))
            rebateInfo.put(new JSONObject()
                    .put("CreditScore", credit)
                    .put("RebateList",  rebates)
                    .put("TermList", new JSONArray(t.term))
                    .put("FinanceType", t.ordinal())
                    .put("GroupId",     t.ordinal())
                    .put("Vehicle",     vehicle)
            );
        json.put("VehicleRebateInfo", rebateInfo);

		return json.toString();
	}

    /**
     * save unedited vehicle info (price) to database
     * @param dealerId dealer id
     */
    public void save(final String dealerId) {
        // Names one column per KEYS entry, in KEYS order, followed by dealer_id, and binds the
        // values through args instead of writing them into the SQL.
        final  StringBuilder builder = new StringBuilder()
                .append("INSERT OR REPLACE INTO ")
                .append("chrome_vehicle_cache")
                .append(" (");

        for(String key : KEYS)
            builder.append(key).append(", ");

        builder
                .append("dealer_id")
                .append(") VALUES (");

        final Object[] args = new Object[KEYS.length + 1];
        int i = 0;
        for (String key : KEYS) {
            builder.append("?, ");
            // Zip goes through getZipCode, so a blank main value is saved as the _zip_code
            // fallback; other missing keys are saved as empty strings.
            args[i++] = key.equals(KEY_ZIPCODE) ? getZipCode() : preference.getString(key, "");
        }

        builder
                .append("?)")
        ;
        // String.valueOf turns a null dealerId into the text "null".
        args[i] = String.valueOf(dealerId);

        DTPersistence.open().execSQL(builder.toString(), args);
    }

    /**
     * restore unedited vehicle info from cursor
     * @param cursor cursor returned from database
     * @param position position to set cursor to
     */
    public void restore(final Cursor cursor, final int position) {

        // An out-of-range position leaves the session untouched; otherwise only the KEYS columns
        // are copied, so credit score and incentives are not taken from the row.
        if( cursor.moveToPosition(position) ) {
            final SharedPreferences.Editor editor = edit().clear();
            for(String key : KEYS) {
                editor.putString(key, cursor.getString(
                        cursor.getColumnIndex(key)));
            }
            editor.apply();
        }

    }

    /**
     * restore vehicle info from a tab-delimited string
     * @param json tab-delimited string
     */
    public void restore(final String json) {
        // A limit of -1 keeps trailing empty fields, e.g. "a<tab><tab>c" sets KEYS[0] to a, skips
        // KEYS[1] and sets KEYS[2] to c; empty fields stay unset after the clear, and fields past
        // KEYS.length are ignored.
        final String[] split = json.split(TOKEN, -1);
        SharedPreferences.Editor editor = edit().clear();
        for(int i=0;i<KEYS.length && i<split.length;i++){
            if(!TextUtils.isEmpty(split[i]))
                editor.putString(KEYS[i], split[i]);
        }
        editor.apply();
    }

    /**
     * restore vehicle info from bundle
     * @param bundle bundle
     */
    public void restore(final Bundle bundle) {

        SharedPreferences.Editor editor = edit().clear();
        // Bundle.getInt returns 0 for an absent key, and getCreditScore keeps that 0 since it only
        // falls back on negatives; absent string keys come back as null.
        editor.putInt(KEY_CREDIT_SCORE, bundle.getInt(KEY_CREDIT_SCORE));

        for(String key : KEYS)
            editor.putString(key, bundle.getString(key));

         editor.apply();
    }

	final boolean LOG	= false;
	/**
	 * Backing store for the whole session: every getter reads it directly.
	 */
	private final SharedPreferences preference;
}
