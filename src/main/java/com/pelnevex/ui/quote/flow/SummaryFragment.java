/*
 * Final step of the quote flow: it shows the chosen vehicle and collects odometer, customer name,
 * zip code, phone, email and a price that sits locked behind the auth view. Vehicle values come
 * from the JSON passed as bundle_param or, when that cannot be parsed, from the flow session. The
 * done button validates the fields and rewrites the session with the form and vehicle values,
 * keeping only the stored condition from before. It then starts a REQ_QUOTE_INCENTIVES service
 * request for the style id, broadcasts a created or edited event and finishes the activity. The
 * priceLock flag, the auth view and onFocusChange together unlock and relock the price field.
 */
package com.pelnevex.ui.quote.flow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.DTInputFilter;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.QuoteLocalSession;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import org.json.JSONObject;

public class SummaryFragment extends BasePopupFragment implements View.OnClickListener, View.OnFocusChangeListener, DataChangeReceiver.OnDataChangeListener, BaseActivity.OnBackPressedListener {

	/**
	 * Carries the vehicle lookup JSON as bundle_param so onAttach can read the vehicle from it;
	 * from is stored under navigate_fragment.
	 */
	protected static BaseFragment getInstance(FlowTypeEnum flowType, String response, String from) {
		return new SummaryFragment().arguments(flowType.builder().put("bundle_param", response).put("navigate_fragment", from).create());
	}

	/**
	 * With no bundle_param, the JSON parse in onAttach throws and the vehicle values are read from
	 * the session instead.
	 */
	public static BaseFragment getInstance(FlowTypeEnum flowType) {
        return new SummaryFragment().arguments(flowType.builder().create());
	}

	private QuoteSession session;
    private FlowTypeEnum flowType;

    /**
     * Set to true for every flow in onViewCreated; while true, price stays disabled except between
     * an auth tap and the next time price loses focus.
     */
    private boolean priceLock = false;
	private TextView description;
	private TextView vin;
    private EditText price;
	private EditText odometer;
    private EditText firstName;
    private EditText lastName;
    private EditText phone;
    private EditText email;
    private DTInputFilter emailFilter;
    private DTInputFilter zipCodeFilter;
    private EditText zipCode;
    private DTInputFilter phoneFilter;
	private View auth;

	/**
	 * Vehicle values loaded once in onAttach and written back unchanged by updateEditor.
	 */
	private String imageUrl;
	private String valueMSRP;
	private String valueDescription;
	private String year;
	private String make;
	private String model;
	private String style;
	private String makeId;
	private String modelId;
	private String styleId;

    public SummaryFragment() {
        animated = true;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        flowType = FlowTypeEnum.getFlow(bundle);
        session = flowType.getSession(activity);
        try {
            // A missing bundle_param makes this constructor throw as well, so an absent response
            // and an unparsable one both land in the catch below.
            JSONObject json = new JSONObject(bundle.getString("bundle_param"));
            imageUrl = json.optString("MediaGalleryImageUrl");
            // The gallery image wins; the stock image is used only when the gallery URL is missing
            // or empty.
            imageUrl = TextUtils.isEmpty(imageUrl) ? json.optString("StockImageUrl") : imageUrl;
            valueDescription = json.optString("Description");
            // Falls back to "0" when the response has no Msrp key, so QuoteUtils.format still gets
            // a number to format later.
            valueMSRP = json.optString("Msrp", "0");
            year = json.optString("Year");
            make = json.optString("Make");
            model = json.optString("Model");
            style = json.optString("Style");
            makeId = json.optString("DivisionId");
            modelId = json.optString("ModelId");
            styleId = json.optString("StyleId");
        } catch (Exception e) {
            // The fallback reads the same keys that updateEditor writes, so a quote saved earlier
            // reloads through this path.
            imageUrl = session.get("image_url");
            valueDescription = session.get("description");
            valueMSRP = session.get("selling_price");
            year = session.get("vehicle_year");
            make = session.get("vehicle_make");
            model = session.get("vehicle_model");
            style = session.get("vehicle_style");
            makeId = session.get("vehicle_make_id");
            modelId = session.get("vehicle_model_id");
            styleId = session.get("vehicle_style_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quote_describe_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Small screens title the activity's action bar; larger screens inflate the header stub
        // and title it instead.
        if (DTApplication.IS_SMALL_SCREEN) {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                switch (flowType) {
                    case EDIT:
                        actionBar.setTitle(R.string.edit_quick_quote);
                        break;
                    default:
                        actionBar.setTitle(R.string.create_quick_quote);
                        break;
                }
            }
        }
        else {
            View header = ((ViewStub) view.findViewById(R.id.header)).inflate();
            switch (flowType) {
                case EDIT:
                    // In EDIT the back button is hidden, so only the other flows reach the
                    // R.id.back case in onClick.
                    header.findViewById(R.id.back).setVisibility(View.GONE);
                    ((TextView) header.findViewById(android.R.id.title)).setText(R.string.edit_quick_quote);
                    break;
                default:
                    header.findViewById(R.id.back).setOnClickListener(this);
                    ((TextView) header.findViewById(android.R.id.title)).setText(R.string.create_quick_quote);
                    break;
            }
        }

		ImageView image = (ImageView) view.findViewById(R.id.image);
		// An empty URL shows the placeholder directly; otherwise Picasso loads the URL and falls
		// back to the same placeholder on error.
		if (TextUtils.isEmpty(imageUrl)) {
			image.setImageResource(R.drawable.no_image_car);
		}
		else {
            DTUtil.getPicasso(getActivity()).load(imageUrl).error(R.drawable.no_image_car).into(image);
		}
		description = (TextView) view.findViewById(R.id.description);
		description.setText(valueDescription);
		vin = (TextView) view.findViewById(R.id.vin);
		vin.setText(session.get("vin"));

		DTInputFilter.CurrencyInputFilter priceFilter = new DTInputFilter.CurrencyInputFilter(6);
        price = (EditText) view.findViewById(R.id.selling_price);
        price.setFilters(priceFilter.toArray());
        // The price is shown formatted, and this fragment is its focus listener, so onFocusChange
        // strips the format while editing and applies it again on leaving.
        price.setText(QuoteUtils.format(valueMSRP));
        price.setOnFocusChangeListener(this);

		DTInputFilter.NumberInputFilter odometerFilter = new DTInputFilter.NumberInputFilter(6);
		odometer = (EditText) view.findViewById(R.id.odometer);
		odometer.setFilters(odometerFilter.toArray());
		odometer.setOnFocusChangeListener(odometerFilter);
        odometer.setText(session.get("odometer"));

        DTInputFilter.NameInputFilter firstFilter = new DTInputFilter.NameInputFilter();
        firstName = (EditText) view.findViewById(R.id.first_name);
		firstName.setFilters(firstFilter.toArray());
        firstName.setOnFocusChangeListener(firstFilter);
        firstName.setText(session.get("first_name"));

        DTInputFilter.NameInputFilter lastFilter = new DTInputFilter.NameInputFilter();
        lastName = (EditText) view.findViewById(R.id.last_name);
		lastName.setFilters(lastFilter.toArray());
        lastName.setOnFocusChangeListener(lastFilter);
        lastName.setText(session.get("last_name"));

        // Accepts text of at most five characters; while typing, the text turns red only when it
        // is within that length and does not match, for example a partial 123.
        zipCodeFilter = new DTInputFilter.ZipCodeInputFilter() {
            protected boolean onValidateText(CharSequence string, boolean match) {
                boolean valid = string.length() <= 5;
                zipCode.setTextColor(match || valid == false ? Color.BLACK : Color.RED);
                return valid;
            }
        };
        zipCode = (EditText) view.findViewById(R.id.zipcode);
        zipCode.setFilters(zipCodeFilter.toArray());
        zipCode.setOnFocusChangeListener(zipCodeFilter);
        zipCode.setText(session.getZipCode());

		// While typing, the phone text stays black and getNumberLength may not exceed 10; red is
		// set only when focus leaves with a non-matching number.
		phoneFilter = new DTInputFilter.PhoneInputFilter() {
            @Override protected boolean onValidateText(CharSequence string, boolean match) {
                phone.setTextColor(Color.BLACK);
				return getNumberLength(string) <= 10;
			}
            @Override protected void onValidateBeforeLeave(boolean match) {
                phone.setTextColor(match ? Color.BLACK : Color.RED);
            }
		};
		phone = (EditText) view.findViewById(R.id.phone);
		phone.setFilters(phoneFilter.toArray());
		phone.setOnFocusChangeListener(phoneFilter);

		// Email input is never rejected while typing; like the phone, it turns red only when focus
		// leaves with a non-matching address.
		emailFilter = new DTInputFilter.EmailInputFilter() {
            protected boolean onValidateText(CharSequence string, boolean match) {
                email.setTextColor(Color.BLACK);
                return true;
            }
            @Override protected void onValidateBeforeLeave(boolean match) {
                email.setTextColor(match ? Color.BLACK : Color.RED);
            }
		};
		email = (EditText) view.findViewById(R.id.email);
		email.setFilters(emailFilter.toArray());
		email.setOnFocusChangeListener(emailFilter);

		Button complete = (Button) view.findViewById(R.id.done);
		complete.setOnClickListener(this);
		// default is listed first but still covers every flow other than EDIT and hides the icon
		// and overlay; EDIT keeps the overlay clickable and reloads the saved contact fields,
		// including phone and email.
		switch (flowType) {
            default:
                complete.setText(R.string.continue_);
                priceLock = true;
                view.findViewById(android.R.id.icon).setVisibility(View.GONE);
                view.findViewById(R.id.overlay).setVisibility(View.GONE);
                break;
            case EDIT:
                complete.setText(R.string.done);
                priceLock = true;
                view.findViewById(R.id.overlay).setOnClickListener(this);
				firstName.setText(session.get("first_name"));
				lastName.setText(session.get("last_name"));
				phone.setText(session.get("phone"));
				email.setText(session.get("email"));
                break;
		}

		auth = view.findViewById(R.id.auth);
		// priceLock is true after the switch in every flow, so the price starts disabled and a tap
		// on the auth view is how it gets unlocked.
		if (priceLock) {
            auth.setOnClickListener(this);
			price.setEnabled(false);
		}
		else {
			auth.setVisibility(View.GONE);
            price.setPadding(odometer.getPaddingLeft(), odometer.getPaddingTop(), odometer.getPaddingRight(), odometer.getPaddingBottom());
		}

        // Without a style id, the done button and every input field except the odometer are
        // disabled; the auth case in onClick checks the same condition.
        if (TextUtils.isEmpty(styleId)) {
			complete.setEnabled(false);
			price.setEnabled(false);
            zipCode.setEnabled(false);
            firstName.setEnabled(false);
            lastName.setEnabled(false);
			phone.setEnabled(false);
			email.setEnabled(false);
        }

        resize(view);
	}

	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.back:
                LaunchUtil.popSlide(this);
                break;
            case R.id.auth:
                if (TextUtils.isEmpty(styleId)) {
                    break;
                }
                // Unlocking drops the extra right padding the lock added for the auth view by
                // copying the odometer's padding; requestFocus then triggers onFocusChange, which
                // unformats the price for editing.
                auth.setVisibility(View.GONE);
                price.setEnabled(true);
                price.setPadding(odometer.getPaddingLeft(), odometer.getPaddingTop(), odometer.getPaddingRight(), odometer.getPaddingBottom());
                price.requestFocus();
                break;
            case R.id.overlay:
                // Only EDIT registers this listener, since other flows hide the overlay; it
                // creates a local session and slides in a TabPager in EDIT mode.
                QuoteLocalSession.create(getActivity());
                LaunchUtil.pushSlide(this, TabPager.getInstance(FlowTypeEnum.EDIT));
                break;
            case R.id.done:
                FragmentActivity activity = getActivity();

                // Required fields are checked first, in screen order. The first failure selects
                // that field's text, shows a toast and breaks out without saving, so with odometer
                // and first name both empty only the odometer warning appears.
                if (TextUtils.isEmpty(odometer.getText())) {
                    odometer.selectAll();
                    new PopupToast(activity).show(R.string.quote_odometer_missing_warning);
                    break;
                }

                if (TextUtils.isEmpty(firstName.getText())) {
                    firstName.selectAll();
                    new PopupToast(activity).show(R.string.quote_name_missing_warning);
                    break;
                }

                if (TextUtils.isEmpty(lastName.getText())) {
                    lastName.selectAll();
                    new PopupToast(activity).show(R.string.quote_name_missing_warning);
                    break;
                }

                // Zip, phone and email are optional: each is checked against its filter only when
                // it is not empty.
                CharSequence zip = zipCode.getText();
                if (TextUtils.isEmpty(zip) == false && zipCodeFilter.validate(zip) == false) {
                    zipCode.selectAll();
                    new PopupToast(activity).show(getString(R.string.review_entered_information, getString(R.string.zip_code)));
                    break;
                }

                CharSequence phoneNumber = phone.getText();
                if (TextUtils.isEmpty(phoneNumber) == false && phoneFilter.validate(phoneNumber) == false) {
                    phone.selectAll();
                    new PopupToast(activity).show(getString(R.string.review_entered_information, getString(R.string.phone_number)));
                    break;
                }

                CharSequence emailString = email.getText();
                if (TextUtils.isEmpty(emailString) == false && emailFilter.validate(emailString) == false) {
                    email.selectAll();
                    new PopupToast(activity).show(getString(R.string.review_entered_information, getString(R.string.email_address)));
                    break;
                }

                CommonUtil.hideKeyboard(view);
                switch (flowType) {
                    default:
                        // condition is read before clearing because SharedPreferences.Editor.clear
                        // takes effect ahead of all puts at commit, leaving condition plus the
                        // keys from updateEditor.
                        String condition = session.get("condition");
                        updateEditor(session.edit().clear()).putString("condition", condition).apply();
                        // The style id goes as bundle_param on the incentives request, and the
                        // local broadcast then tells listeners a quote was created.
                        Intent createService = DTService.getServiceIntent(activity, DTService.REQ_QUOTE_INCENTIVES).putExtra("bundle_param", styleId);
                        activity.startService(createService);
                        Intent createBroadcast = new Intent("com.pelnevex.intent.data").putExtra("request", QuoteUtils.REQ_QUOTE_CREATED);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(createBroadcast);
                        break;
                    case EDIT:
                        // EDIT clears and rewrites the store returned by QuoteSession.obtain,
                        // carrying over condition from the flow's session.
                        updateEditor(QuoteSession.obtain(activity).edit().clear()).putString("condition", session.get("condition")).apply();
                        Intent editService = DTService.getServiceIntent(activity, DTService.REQ_QUOTE_INCENTIVES).putExtra("bundle_param", styleId);
                        activity.startService(editService);
                        Intent editBroadcast = new Intent("com.pelnevex.intent.data").putExtra("request", QuoteUtils.REQ_QUOTE_EDITED);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(editBroadcast);
                        break;
                }
                // The activity closes right away; by this point the service request and the
                // broadcast have already been dispatched.
                activity.finish();
                break;
        }
	}

	/**
	 * Form values come from the views' current text; image, selling_price and the vehicle names
	 * and ids come from the values loaded in onAttach, with valueMSRP as selling_price. Returns
	 * the same editor so callers can chain puts and apply.
	 */
	private SharedPreferences.Editor updateEditor(SharedPreferences.Editor editor) {
		editor.putString("description", description.getText().toString());
		editor.putString("vin", vin.getText().toString());
		editor.putString("odometer", odometer.getText().toString());
		editor.putString("zipcode", zipCode.getText().toString());
		editor.putString("first_name", firstName.getText().toString());
		editor.putString("last_name", lastName.getText().toString());
		editor.putString("phone", phone.getText().toString());
		editor.putString("email", email.getText().toString());
		editor.putString("image_url", imageUrl);
		editor.putString("selling_price", valueMSRP);
		editor.putString("vehicle_year", year);
		editor.putString("vehicle_make", make);
		editor.putString("vehicle_model", model);
		editor.putString("vehicle_style", style);
		editor.putString("vehicle_make_id", makeId);
		editor.putString("vehicle_model_id", modelId);
		editor.putString("vehicle_style_id", styleId);
		return editor;
	}

    public void onFocusChange(View view, boolean focus) {
        // Registered only on price, and ignored while the view is disabled.
        if (view.isEnabled()) {
            EditText edit = (EditText) view;
            if (focus) {
                // Gaining focus removes formatting so the raw number can be edited.
                edit.setText(QuoteUtils.unformat(edit.getText().toString()));
            }
            else {
                edit.setText(QuoteUtils.format(edit.getText().toString()));
                // Leaving the price relocks it: it is disabled, its right padding is widened to
                // the auth view's width so the text stays clear of that view, and auth is shown
                // again. Example: tap auth, type 25000, move to odometer, and the price is
                // formatted and locked.
                if (priceLock && view.getId() == R.id.selling_price) {
                    price.setEnabled(false);
                    price.setPadding(price.getPaddingLeft(), price.getPaddingTop(), auth.getWidth(), price.getPaddingBottom());
                    auth.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Data change events are received and ignored.
     */
    @Override public void onDataChange(Bundle bundle) { }

    /**
     * Back pops this slide and reports popSlide's result to BaseActivity.
     */
    @Override public boolean onBackPressed() {
        return LaunchUtil.popSlide(this);
    }
}
