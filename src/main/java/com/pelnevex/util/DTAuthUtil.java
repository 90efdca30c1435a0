/*
 * Reads and writes account, session and settings values kept in the application's shared
 * preferences, DTBaseApplication.preference. Reads go straight to those preferences. Writes go
 * through edit(), which returns an EditorProxy.PreservedEditor built with the debug flag and the
 * preserve_list keys. The nested Debug enum packs debug switches into one integer stored under the
 * enum's simple class name, and those switches have effect only in debug builds. Dealers are
 * stored as a JSON array string under "_Dealers" and are looked up by DealerId.
 */
package com.pelnevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnevex.DTBaseApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTAuthUtil {

    /**
     * Each constant owns one bit; the enabled switches are the OR of those bits, stored as a
     * single int.
     */
    public static enum Debug {

        COMMIT_DUMP,
        FORCE_CREDIT_BUREAU, // 신용평가 강제 호출.
        ;

        protected final static String DEBUG_KEY = Debug.class.getSimpleName();

        /**
         * Ordinal 0 gives 1 and ordinal 1 gives 2.
         */
        private final int bit = 1 << ordinal();

        /**
         * Returns the stored flags when present. When they are absent in a debug build, it stores
         * 0 and returns 0; if that commit fails, it returns Integer.MAX_VALUE so every switch
         * reads as on. Outside debug builds, a missing key gives 0 and nothing is written.
         */
        private int getPreference(SharedPreferences preferences) {
            int flag = 0;
            if (preferences.contains(DEBUG_KEY)) {
                flag = preferences.getInt(DEBUG_KEY, 0);
            } else if (DTBaseApplication.DEBUG && !preferences.edit().putInt(DEBUG_KEY, flag).commit()) {
                flag = Integer.MAX_VALUE;
            }
            return flag;
        }

        /**
         * True only in debug builds, and only when this constant's bit is set.
         */
        public boolean is(DTAuthUtil authUtil) {
            SharedPreferences preferences = DTBaseApplication.preference;
            return DTBaseApplication.DEBUG && bit == (bit & getPreference(preferences));
        }

        /**
         * ORs this bit into the stored flags and commits; for example, flags 1 with
         * FORCE_CREDIT_BUREAU (bit 2) become 3. Outside debug builds nothing is written and false
         * is returned.
         */
        public boolean add(DTAuthUtil authUtil) {
            if (DTBaseApplication.DEBUG) {
                SharedPreferences preferences = DTBaseApplication.preference;
                int flag = bit | getPreference(preferences);
                return authUtil.edit().putInt(DEBUG_KEY, flag).commit();
            }
            return false;
        }

        /**
         * Clears this bit and commits; for example, flags 3 without FORCE_CREDIT_BUREAU become 1.
         * Returns false outside debug builds.
         */
        public boolean remove(DTAuthUtil authUtil) {
            if (DTBaseApplication.DEBUG) {
                SharedPreferences preferences = DTBaseApplication.preference;
                int flag = getPreference(preferences) & ~bit;
                return authUtil.edit().putInt(DEBUG_KEY, flag).commit();
            }
            return false;
        }
    }

    public final static String EXPERIAN = "EXPERIAN";
    public final static String EQUIFAX = "EQUIFAX";
    public final static String TRANSUNION = "TRANSUNION";

    public final static int OFAC = 12;
    public final static int MOBILE_DESKING = 14;

    public final static int BUREAU = 1;
    public final static int LEADS = 2;
    public final static int CREDIT = 3;
    public final static int CONTRACT = 4;

    public DTAuthUtil(Context context) {
    }

    /**
     * Keys handed to PreservedEditor with every editor from edit(): the debug flags, the session
     * cookies, the domain, the server URL, the app version, the encrypted credentials and the
     * server setting.
     */
    private final static String[] preserve_list = new String[] {
            Debug.DEBUG_KEY,
            DTAuthUtil.Key.ASPSssionId,
            DTAuthUtil.Key.SMSession,
            DTAuthUtil.Key.Domain,
            DTAuthUtil.Key.ServerUrl,
            DTAuthUtil.Key.ClientAppVersion,
            DTAuthUtil.Key.Setting.EncryptId,
            DTAuthUtil.Key.Setting.EncryptPassword,
            DTAuthUtil.Key.Setting.server,
    };
    /**
     * Returns a new editor on each call; its changes take effect only when the caller commits or
     * applies them.
     */
    public SharedPreferences.Editor edit() {
        return new EditorProxy.PreservedEditor(DTBaseApplication.DEBUG, DTBaseApplication.preference, preserve_list);
    }

    /**
     * Missing names read as ""; for missing keys, is returns false and getServer returns its
     * default.
     */
    public String get(String name) {
        return DTBaseApplication.preference.getString(name, "");
    }

    /**
     * Returns the result of the synchronous commit.
     */
    public boolean set(String name, String value) {
        return edit().putString(name, value).commit();
    }

    public boolean is(String name) {
        return DTBaseApplication.preference.getBoolean(name, false);
    }

    public boolean has(String name) {
        return DTBaseApplication.preference.contains(name);
    }

    public String getServer(String defValue) {
        return DTBaseApplication.preference.getString(DTAuthUtil.Key.Setting.server, defValue);
    }

    /**
     * Returns the first stored dealer object whose DealerId equals dealerId; a missing or
     * unparsable dealer list throws JSONException, which ends in null.
     */
    public JSONObject getDealerForDealerId(String dealerId) {
        try {
            JSONArray dealers = new JSONArray(DTBaseApplication.preference.getString(DTAuthUtil.Key.User.Dealers, ""));
            int size = dealers.length();
            // Searched whenever at least one dealer is stored; with no dealers this returns null.
            if (0 < size) {
                for (int i = 0 ; i < size ; i++) {
                    JSONObject dealerObj = dealers.optJSONObject(i);
                    if (TextUtils.equals(dealerId, dealerObj.optString(DTAuthUtil.Key.User.DealerId))) {
                        return dealerObj;
                    }
                }
            }
        } catch (JSONException e) {
            if (DTBaseApplication.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * With one stored dealer, that dealer is returned whatever DealerId is saved. With none,
     * optJSONObject(0) gives null. With several, it returns the one matching the saved DealerId,
     * or null when none matches. A missing or unparsable list also yields null.
     */
    public JSONObject getCurrentDealer() {
        try {
            // 현재 dealer는 저장된 DealerId로 구분한다.
            JSONArray dealers = new JSONArray(DTBaseApplication.preference.getString(DTAuthUtil.Key.User.Dealers, ""));
            int size = dealers.length();
            if (1 < size) {
                String currentDealer = DTBaseApplication.preference.getString(DTAuthUtil.Key.User.DealerId, "");
                for (int i = 0 ; i < size ; i++) {
                    JSONObject dealerObj = dealers.optJSONObject(i);
                    if (TextUtils.equals(currentDealer, dealerObj.optString(DTAuthUtil.Key.User.DealerId))) {
                        return dealerObj;
                    }
                }
            } else {
                return dealers.optJSONObject(0);
            }
        } catch (JSONException e) {
            if (DTBaseApplication.DEBUG) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Preference names grouped by area; Setting.server is the key read by getServer, which
     * CommonUtil.getConfiguration uses to choose the configuration section.
     */
    public static interface Key {

        static interface Setting {

            public final static String EncryptId = "eid";
            public final static String EncryptPassword = "epass";

            public final static String server = "server";
            public final static String AuthorizationMobility = "AuthorizationMobility";

            public final static String BlockState = "blockState";
        }

        static interface User {

            public final static String UserCode = "UserCode";
            public final static String BrandingId = "BrandingId";
            public final static String PartnerLogo = "PartnerLogo";
            public final static String DealerGroupName = "DealerGroupName";
            public final static String DealerGroupId = "DealerGroupId";
            public final static String UserName = "UserName";
            public final static String DealerCode = "DealerCode";
            public final static String DealerName = "DealerName";
            public final static String DealerId = "DealerId";
            public final static String DefaultDealerId = "DefaultDealerId";
            public final static String UserType = "UserType";
            public final static String CreateApplication = "CreateApplication";
            public final static String SubmitApplication = "SubmitApplication";
            public final static String RequestCreateBureau = "RequestCreateBureau";
            public final static String LastLogin = "LastLogin";
            public final static String DealerGroupUser = "_DealerGroupUser";
            public final static String SignDeal = "SignDeal";
            public final static String SubmitRedFlags = "SubmitRedFlags";
            public final static String BrandingLogo = "BrandingLogo";
            public final static String CanPullCreditBureau = "CanPullCreditBureau";
            public final static String Dealers = "_Dealers";
            public final static String MobileAppAccess = "MobileAppAccess";
            public final static String EnableQuickQuote = "EnableQuickQuote";
            public final static String EditQuotePrice = "EditQuotePrice";
        }

        static interface Quote {
            public final static String SortOrder = "SortOrder";
            public final static String ShowAprValue = "ShowAprValue";
            public final static String VehicleMakes = "VehicleMakes";
            public final static String FinanceTypeFilters = "FinanceTypeFilters";
            public final static String EditSellingPrice = "EditSellingPrice";
            public final static String TermFilters = "TermFilters";
            public final static String Taxes = "Taxes";
            public final static String Disclaimer = "Disclaimer";
        }

        static interface Lender {
            public final static String TimeFrame = "TimeFrame";
        }

        public final static String ClientAppVersion = "ClientAppVersion";
        public final static String LeadUrl = "LeadUrl";
        public final static String Domain = "domain";
        public final static String ASPSssionId = "ASPSessionId";
        public final static String SMSession = "SMSession";
        public final static String UIResourceVersion = "UIResourceVersion";
        public final static String ServerUrl = "ServerUrl";
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits, or null if MD5 is unavailable.
     */
    public static String MD5(String md5){
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());

            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < array.length; ++i) {
                // OR-ing in 0x100 forces three hex digits, so substring(1,3) keeps two of them
                // with any leading zero; byte 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }

            return sb.toString();

        } catch(java.security.NoSuchAlgorithmException e){}
        return null;
    }
}
