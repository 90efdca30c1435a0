/*
 * Turns request-coded intents into HTTP API calls for login, dealerships, bureau, credit and
 * contract records, vehicle lookups, quotes and push-token registration. A caller builds the
 * intent with getServiceIntent, adds the extras its request needs, and starts the service.
 * onHandleIntent reads the request code, gathers arguments from the extras, the stored auth values
 * in authUtil, the QuoteSession or the local dealer cache, and builds one request object. The
 * private execute wraps that object in a DTClient for the base class. The service is also the
 * RequestInitializer handed to each request, supplying the application context and the server base
 * URL.
 */
package com.pelnevex.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelnevex.DTBaseApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.service.api.bureau.AlternativeRequest;
import com.pelnevex.service.api.bureau.BureauDetailRequest;
import com.pelnevex.service.api.bureau.BureauSearchRequest;
import com.pelnevex.service.api.bureau.BureauSubmitRequest;
import com.pelnevex.service.api.bureau.BureausRequest;
import com.pelnevex.service.api.chrome.DescribeVehicleRequest;
import com.pelnevex.service.api.chrome.MakeListRequest;
import com.pelnevex.service.api.chrome.ModelListRequest;
import com.pelnevex.service.api.chrome.TrimListRequest;
import com.pelnevex.service.api.chrome.YearListRequest;
import com.pelnevex.service.api.contract.ContractDetailRequest;
import com.pelnevex.service.api.contract.ContractSearchRequest;
import com.pelnevex.service.api.contract.ContractsRequest;
import com.pelnevex.service.api.credit.CreditDetailRequest;
import com.pelnevex.service.api.credit.CreditSearchRequest;
import com.pelnevex.service.api.credit.CreditsRequest;
import com.pelnevex.service.api.credit.LendersRequest;
import com.pelnevex.service.api.credit.LendersSubmitRequest;
import com.pelnevex.service.api.dealership.DealershipRequest;
import com.pelnevex.service.api.dealership.DealershipSearchRequest;
import com.pelnevex.service.api.dealership.LenderRequest;
import com.pelnevex.service.api.dealership.SwitchRequest;
import com.pelnevex.service.api.notifications.SetBadgeRequest;
import com.pelnevex.service.api.notifications.TokenRegisterRequest;
import com.pelnevex.service.api.quote.IncentivesRequest;
import com.pelnevex.service.api.quote.LeadSaveRequest;
import com.pelnevex.service.api.quote.LeadUpdateRequest;
import com.pelnevex.service.api.quote.PaymentsRequest;
import com.pelnevex.service.api.security.LoginRequest;
import com.pelnevex.service.api.security.NotificationRequest;
import com.pelnevex.service.api.vehicle.MakesRequest;
import com.pelnevex.service.api.vehicle.ModelsRequest;
import com.pelnevex.service.api.vehicle.StockRequest;
import com.pelnevex.service.api.vehicle.TrimsRequest;
import com.pelnevex.service.api.vehicle.VehicleDetailsRequest;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.service.api.vehicle.VinRequest;
import com.pelnevex.service.api.vehicle.YearsRequest;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteSession;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request below is built with this instance as its first argument, so it is also the
 * RequestInitializer those requests receive.
 */
public class DTService extends DTBaseService implements AbstractDTRequest.RequestInitializer {

    /**
     * Maps request names to server path strings, which toString returns. Several entries share a
     * value, such as "/detail", "/list" or "/search", so the string alone does not tell which
     * entry produced it.
     */
    public enum GoogleURL {
        REQ_LOGIN("login"),
        REQ_PROFILE("profile"),
        REQ_DEALERSHIP("dealership"),
        REQ_DASHBOARD("dealership/lender"),
        REQ_NOTIFICATION("notification"),

        REQ_BUREAU_DETAIL("/detail"),
        REQ_CREDIT_DETAIL("/detail"),
        REQ_CONTRACT_DETAIL("/detail"),

        REQ_NEW_BUREAU("bureau/submit/new"),
        REQ_ALTERNATIVE_BUREAU("bureau/submit/alternative"),

        REQ_BUREAU_LIST("/list"),
        REQ_CREDIT_LIST("/list"),
        REQ_CONTRACT_LIST("/list"),

        REQ_SEARCH_BY_ID("Dealership/search"),
        REQ_SEARCH_BY_NAME("Dealership/search"),

        REQ_CREDIT_LENDERS("lender"),
        REQ_CREDIT_SUBMIT("android_only:credit/submit/otherlender"),

        REQ_DEALERSHIP_SWITCH("dealership/switch"),

        REQ_BUREAU_SEARCH("/search"),
        REQ_CREDIT_SEARCH("/search"),
        REQ_CONTRACT_SEARCH("/search"),

        REQ_CHROME_DESCRIBE_VEHICLE("chrome/DescribeVehicle"),
        REQ_CHROME_YEAR("chrome/GetModelYears"),
        REQ_CHROME_MAKE("chrome/GetDivisions"),
        REQ_CHROME_MODEL("chrome/GetModels"),
        REQ_CHROME_TRIM("chrome/GetStylesByVIN"),

        REQ_QUOTE_INCENTIVES("quickquote/GetMultipleVehiclesByChromeStyleId"),
        REQ_QUOTE_PAYMENTS("quickquote/GetMultiplePayments"),
        REQ_PERMISSION_CHECK("main/AuthorizeAndCheckPermission"),

        REQ_SAVE_LEAD("quickquote/CreateLead"),
        REQ_UPDATE_LEAD("quickquote/UpdateLead"),

        REQ_CV_VIN("CommonVehicle/VIN"),
        REQ_CV_STOCK("CommonVehicle/stock"),
        REQ_CV_SEARCH("/search"),
        REQ_CV_DETAILS("/detail");

        private String value;

        GoogleURL(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

    }

    /**
     * Only the "request" code is set here. Each case in onHandleIntent reads its own extras, such
     * as "bundle_app_id" or "bundle_index", so the caller must add those to the returned intent
     * before starting the service.
     */
    public static Intent getServiceIntent(final Context context, final int request) {
        return new Intent(context, DTService.class)
                .putExtra("request", request);
    }

    /**
     * The simple class name, "DTService", is the only value passed to the base constructor.
     */
    public DTService() {
        super(DTService.class.getSimpleName());
    }

    /**
     * The suppression covers the SharedPreferences-style commit() in the dealership switch case,
     * which writes synchronously on purpose.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Every request waits half a second on the handling thread before it is dispatched,
        // whatever its type.
        SystemClock.sleep(500);
        // If the intent has no "request" extra, Integer.MIN_VALUE is used. No request runs then
        // unless some request constant equals that value.
        switch (intent.getIntExtra("request", Integer.MIN_VALUE)) {
            case REQ_LOGIN: {
                // removeAllCookies (API 21+) clears cookies asynchronously and takes a null
                // callback here. Older versions use the deprecated synchronous removeAllCookie.
                // Either way the previous session's cookies are dropped before the new login.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
                CookieManager.getInstance().setAcceptCookie(true);
                final String id = intent.getStringExtra("bundle_id");
                final String password = intent.getStringExtra("bundle_password");
                // The message is resolved before the anonymous client is created so handleHeader
                // can use it without a resource lookup.
                final String error = getString(R.string.quote_unauthorized);
                // This passes a DTClient, not a request, so it goes straight to the inherited
                // execute and skips the private wrapper below. That is what allows the header
                // handling to be overridden.
                execute(new DTClient<JSONObject>(new LoginRequest(this, id, password)) {
                    @Override
                    protected void handleHeader(HttpURLConnection http) throws Exception {
                        // A 401 becomes a DTException with code "SM003" and the localized
                        // unauthorized message. Every other status goes to the default header
                        // handling.
                        switch (http.getResponseCode()) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                throw new DTException("SM003", error);
                            default:
                                super.handleHeader(http);
                        }
                    }
                });
            }   break;
            case REQ_DEALERSHIP: {
                execute(new DealershipRequest(this));
            }   break;
            case REQ_DASHBOARD: {
                // "bundle_param" is an ordinal into TimeFrame.values() and defaults to 0, the
                // first time frame. An out-of-range ordinal, such as 7 when fewer values exist,
                // throws ArrayIndexOutOfBoundsException. The catch then sends a LenderRequest with
                // no time frame.
                try {
                    final LenderRequest.TimeFrame timeFrame =
                            LenderRequest.TimeFrame.values()[intent.getIntExtra("bundle_param", 0)];
                    execute(new LenderRequest(this, timeFrame));
                } catch (final Exception cause) {
                    execute(new LenderRequest(this));
                }
            }   break;
            case REQ_NOTIFICATION: {
                execute(new NotificationRequest(this));
            }   break;
            case REQ_BUREAU_DETAIL: {
                final String id = intent.getStringExtra("bundle_app_id");
                execute(new BureauDetailRequest(this, id));
            }   break;
            case REQ_CREDIT_DETAIL: {
                final String id = intent.getStringExtra("bundle_app_id");
                execute(new CreditDetailRequest(this, id));
            }   break;
            case REQ_CONTRACT_DETAIL: {
                final String id = intent.getStringExtra("bundle_app_id");
                execute(new ContractDetailRequest(this, id));
            }   break;
            case REQ_NEW_BUREAU: {
                final String option = intent.getStringExtra("bundle_param");
                execute(new BureauSubmitRequest(this, option));
            }   break;
            case REQ_ALTERNATIVE_BUREAU: {
                String id = intent.getStringExtra("bundle_app_id");
                // AlternativeDialog sends the list of checked bureaus, the detail's buttons one name.
                final Object option = intent.getExtras().get("bundle_param");
                final int accountId = intent.getIntExtra("bundle_id", 0);
                String body = null;
                try {
                    // Builds
                    // {"Body":{"RequestedBy":{"UserCode":…,"UserName":…},"Applicant":{"RequestBureaus":[…]}}}
                    // from the stored user values and the requested bureaus.
                    body = new JSONObject()
                            .put("Body",
                            new JSONObject()
                            .put("RequestedBy", new JSONObject()
                                    .put("UserCode", authUtil.get("UserCode"))
                                    .put("UserName", authUtil.get("UserName")))
                            .put("Applicant", new JSONObject()
                                    .put("RequestBureaus", option instanceof Collection
                                            ? new JSONArray((Collection) option) : new JSONArray().put(option)))).toString();
                    // The id is wrapped in braces and then URL-encoded, so "abc" becomes
                    // "%7Babc%7D". Encoding runs only if the body was built. If anything in the
                    // try throws, body stays null and the id is passed unencoded.
                    id = URLEncoder.encode("{" + id + "}", "utf-8");
                } catch (final Exception cause) { }
                execute(new AlternativeRequest(this, id, body, accountId));
            }   break;
            case REQ_BUREAU_LIST: {
                // Page index for the list requests defaults to 1 when the extra is absent.
                final int index = intent.getIntExtra("bundle_index", 1);
                execute(new BureausRequest(this, index));
            }   break;
            case REQ_CREDIT_LIST: {
                final int index = intent.getIntExtra("bundle_index", 1);
                execute(new CreditsRequest(this, index));
            }   break;
            case REQ_CONTRACT_LIST: {
                final int index = intent.getIntExtra("bundle_index", 1);
                execute(new ContractsRequest(this, index));
            }   break;
            // Both dealership searches use the same path. The by-name variant also passes a search
            // type taken from "bundle_param".
            case REQ_SEARCH_BY_ID: {
                final String filter = intent.getStringExtra("bundle_search_term");
                final int index = intent.getIntExtra("bundle_index", 1);
                execute(new DealershipSearchRequest(this, filter, index));
            }   break;
            case REQ_SEARCH_BY_NAME: {
                final String filter = intent.getStringExtra("bundle_search_term");
                final String type = intent.getStringExtra("bundle_param");
                final int index = intent.getIntExtra("bundle_index", 1);
                execute(new DealershipSearchRequest(this, filter, type, index));
            }   break;
            case REQ_CREDIT_LENDERS: {
                final String id = intent.getStringExtra("bundle_app_id");
                execute(new LendersRequest(this, id));
            }   break;
	    case REQ_CREDIT_SUBMIT: {
                final String id = intent.getStringExtra("bundle_app_id");
                // Lender ids arrive as a String array and go to LendersSubmitRequest as they are.
                final String[] lenders = intent.getStringArrayExtra("bundle_lender_id");
                execute(new LendersSubmitRequest(this, id, lenders));
            }   break;
            case REQ_DEALERSHIP_SWITCH: {
                final String id = intent.getStringExtra("bundle_dealer_id");
                // For user type "L" (case-insensitive), the switch is local. The cached search row
                // for the dealer is copied into authUtil, and then the lender dashboard for that
                // dealer is fetched. Other users ask the server to switch through SwitchRequest,
                // passing their UserCode.
                if ("L".equalsIgnoreCase(authUtil.get("UserType"))) {
                    final String QUERY = "SELECT * FROM search_dealer_cache WHERE dealer_id=?";
                    final Cursor cursor = DTPersistence.open().rawQuery(QUERY, new String[] {
                            id
                    });
                    // When no cached row matches, DealerId and DealerName are left unchanged, but
                    // the LenderRequest below is still sent for the requested id.
                    if (cursor.moveToFirst()) {
                        // commit() writes before the request is issued, so anything reading
                        // DealerId or DealerName afterwards sees the new dealer.
                        authUtil.edit()
                            .putString("DealerId", cursor.getString(cursor.getColumnIndex("dealer_id")))
                            .putString("DealerName", cursor.getString(cursor.getColumnIndex("dba_name")))
                            .commit();
                    }
                    // The cursor is closed only after both columns are read, whether or not a row
                    // was found.
                    cursor.close();
                    execute(new LenderRequest(this, id));
                } else {
                    execute(new SwitchRequest(this, id, authUtil.get("UserCode")));
                }
            }   break;
            case REQ_BUREAU_SEARCH: {
                final int index = intent.getIntExtra("bundle_index", 1);
                final String filter = intent.getStringExtra("bundle_search_term");
                // These search requests take the index before the filter, the reverse of
                // DealershipSearchRequest's order.
                execute(new BureauSearchRequest(this, index, filter));
            }   break;
            case REQ_CREDIT_SEARCH: {
                final int index = intent.getIntExtra("bundle_index", 1);
                final String filter = intent.getStringExtra("bundle_search_term");
                execute(new CreditSearchRequest(this, index, filter));
            }   break;
            case REQ_CONTRACT_SEARCH: {
                final int index = intent.getIntExtra("bundle_index", 1);
                final String filter = intent.getStringExtra("bundle_search_term");
                execute(new ContractSearchRequest(this, index, filter));
            }   break;
            case REQ_CHROME_DESCRIBE_VEHICLE: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                final String make = intent.getStringExtra("quote_make");
                final String model = intent.getStringExtra("quote_model");
                final String trim = intent.getStringExtra("quote_trim");
                // A keyword in "bundle_id" is used as given. Otherwise it is derived from the trim
                // name, keyed under the type that ChromeType.TRIM returns for the current
                // condition, year, make and model.
                String keyword = intent.getStringExtra("bundle_id");
                if (TextUtils.isEmpty(keyword)) {
                    final String type = ChromePairInsert.ChromeType.TRIM
                            .filter(condition, year, make, model).getType();
                    keyword = ChromePairInsert.getKey(type, trim);
                }
                execute(new DescribeVehicleRequest(this, keyword));
            }   break;
            case REQ_CHROME_YEAR: {
                final String condition = intent.getStringExtra("quote_condition");
                execute(new YearListRequest(this, condition));
            }   break;
            case REQ_CHROME_MAKE: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                // MakeListRequest takes year before condition, while YearListRequest takes only
                // the condition.
                execute(new MakeListRequest(this, year, condition));
            }   break;
            case REQ_CHROME_MODEL: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                final String make = intent.getStringExtra("quote_make");
                String keyword = intent.getStringExtra("bundle_id");
                // The make keyword is derived from the ChromeType.MAKE type for condition and year
                // only when "bundle_id" is empty. The request is then narrowed to condition, year
                // and make.
                if (TextUtils.isEmpty(keyword)) {
                    final String type = ChromePairInsert.ChromeType.MAKE
                            .filter(condition, year).getType();
                    keyword = ChromePairInsert.getKey(type, make);
                }
                execute(new ModelListRequest(this, year, keyword, condition).filter(condition, year, make));
            }   break;
            case REQ_CHROME_TRIM: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                final String make = intent.getStringExtra("quote_make");
                String keyword = intent.getStringExtra("bundle_id");
                final String model = intent.getStringExtra("quote_model");
                // The request is left null only to choose between the keyword and VIN constructors
                // below.
                TrimListRequest request = null;
                // There are three paths. With a model, the keyword comes from "bundle_id" or from
                // the ChromeType.MODEL lookup. With no model and no keyword, the trims are
                // requested by the VIN stored in the QuoteSession. With no model but a keyword,
                // the keyword is used.
                if (!TextUtils.isEmpty(model)) {
                    if (TextUtils.isEmpty(keyword)) {
                        final String type = ChromePairInsert.ChromeType.MODEL
                                .filter(condition, year, make).getType();
                        keyword = ChromePairInsert.getKey(type, model);
                    }
                } else {
                    if (TextUtils.isEmpty(keyword)) {
                        final String vin = QuoteSession.obtain(this).get("vin");
                        request = new TrimListRequest(this, new TrimListRequest.VIN(vin));
                    }
                }
                if (null == request) {
                    request = new TrimListRequest(this, keyword);
                }
                // The same condition, year, make and model filter is applied whichever constructor
                // was chosen.
                execute(request.filter(condition, year, make, model));
            }   break;
            case REQ_QUOTE_INCENTIVES: {
                // Only the style id comes from the intent. The zip code and vehicle condition are
                // read from the current QuoteSession.
                final String styleId = intent.getStringExtra("bundle_param");
                final QuoteSession session = QuoteSession.obtain(this);
                final String zipcode = session.getZipCode();
                final String condition = session.get("condition");
                execute(new IncentivesRequest(this, zipcode, styleId, condition));
            }   break;
            case REQ_QUOTE_PAYMENTS: {
                // PaymentsRequest gets no extras here and receives only this service.
                execute(new PaymentsRequest(this));
            }   break;
            case REQ_SAVE_LEAD: {
                final String option = intent.getStringExtra("bundle_id");
                execute(new LeadSaveRequest(this, option));
            }   break;
            case REQ_UPDATE_LEAD: {
                // For lead updates, "bundle_id" carries the payment id and "bundle_param" carries
                // the lead id.
                final String paymentId = intent.getStringExtra("bundle_id");
                final String leadId = intent.getStringExtra("bundle_param");
                execute(new LeadUpdateRequest(this, paymentId, leadId));
            }   break;
            case REQ_CV_VIN: {
                final String vin = intent.getStringExtra("bundle_param");
                execute(new VinRequest(this, vin));
            }   break;
            case REQ_CV_STOCK: {
                final String stock = intent.getStringExtra("bundle_param");
                execute(new StockRequest(this, stock));
            }   break;
            case REQ_CV_SEARCH: {
                // The search parameters arrive as a Parcelable. The "bundle_filter" flag, false by
                // default, marks a pull-to-refresh and is passed on.
                final VehicleSearchRequest.Parameter param = intent.getParcelableExtra("bundle_param");
                final int index = intent.getIntExtra("bundle_index", 1);
                final boolean isPullRefresh = intent.getBooleanExtra("bundle_filter", false);
                execute(new VehicleSearchRequest(this, param, isPullRefresh, index));
            }   break;
            case REQ_CV_DETAILS: {
                final String id = intent.getStringExtra("bundle_param");
                execute(new VehicleDetailsRequest(this, id));
            }   break;
            case REQ_CV_YEAR: {
                final String condition = intent.getStringExtra("quote_condition");
                execute(new YearsRequest(this, condition));
            }   break;
            case REQ_CV_MAKE: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                execute(new MakesRequest(this, year, condition));
            }   break;
            case REQ_CV_MODEL: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                final String make = intent.getStringExtra("quote_make");
                execute(new ModelsRequest(this, year, make, condition));
            }   break;
            case REQ_CV_TRIM: {
                final String condition = intent.getStringExtra("quote_condition");
                final String year = intent.getStringExtra("quote_year");
                final String make = intent.getStringExtra("quote_make");
                final String id = intent.getStringExtra("bundle_id");
                final String model = intent.getStringExtra("quote_model");
                // With a model, the common-vehicle trims are fetched by year, make, model and
                // condition. With no model and no id, the Chrome VIN trim request is used instead.
                // With no model but a non-empty "bundle_id", this case sends no request.
                if (!TextUtils.isEmpty(model)) {
                    execute(new TrimsRequest(this, year, make, model, condition));
                } else if (TextUtils.isEmpty(id)) {
                    final String vin = QuoteSession.obtain(this).get("vin");
                    // The (String[]) cast makes the varargs filter receive a null array rather
                    // than an array holding one null element.
                    execute(new TrimListRequest(this, new TrimListRequest.VIN(vin)).filter((String[]) null));
                }
            }   break;
            case REQ_REGISTER_TOKEN: {
                final String gcm = intent.getStringExtra("device_token");
                String body = null;
                // The CultureCode is the default locale's language with "-ca" appended, so French
                // gives "fr-ca".
                final String lang = Locale.getDefault().getLanguage();
                try {
                    body = new JSONObject()
                            .put("LoginId", authUtil.get("eid"))
                            .put("UUID", DTBaseApplication.DEVICE_ID)
                            .put("DeviceType", DTBaseApplication.IS_SMALL_SCREEN ? 4 : 5)
                            .put("Token", gcm)
                            .put("UserId", authUtil.get("UserCode"))
                            .put("CultureCode", lang.toLowerCase() + "-ca").toString();
                } catch (Exception cause) { }
                // If building the JSON throws, body stays null and the request is still executed
                // with it.
                execute(new TokenRegisterRequest(this, body));
            }   break;
            case REQ_SET_BADGE: {
                final String gcm = intent.getStringExtra("device_token");
                String body = null;
                try {
                    body = new JSONObject()
                            .put("Token", gcm)
                            .put("UUID", DTBaseApplication.DEVICE_ID)
                            .put("UserId", authUtil.get("UserCode")).toString();
                } catch (final Exception cause) { }
                // As with token registration, a failure building the body sends a null body.
                execute(new SetBadgeRequest(this, body));
            }   break;
        }
    }

    /**
     * Sets the analytics tracker's screen name to the action and sends a screen-view hit. A null
     * or empty action sends nothing.
     */
    private void report(final String action) {
        if (!TextUtils.isEmpty(action)) {
            final Tracker tracker = CommonUtil.getTracker(this);
            tracker.setScreenName(action);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * The type parameter keeps the request's result type and the DTClient's result type the same.
     * Wrapping here lets the cases pass plain request objects.
     */
    private <T> void execute(final AbstractDTRequest<T> request) {
        super.execute(new DTClient<T>(request));
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than the service, so requests do not hold a
        // reference to this service instance.
        return getApplicationContext();
    }

    @Override
    public String getBaseUrl() {
        // The URL is read on every call from the "server" value stored in authUtil, through the
        // "Server" and "ServerUrl" keys of CommonUtil.getConfiguration. Changing that stored value
        // changes the base URL for later calls.
        return CommonUtil.getConfiguration(this, "Server", authUtil.get("server"), "ServerUrl");
    }

}
