/*
 * Collects an applicant's identity, address and bureau choices in a scrolling form, checks them
 * with InputValidator, and packs them into a JSON request handed to DTService as REQ_NEW_BUREAU.
 * onAttach must run first, because onCreateView reads the current dealer through authUtil to
 * decide which bureau checkboxes to show. onViewCreated then fills the spinners with
 * RequiredAdapter and builds the validator over the views found in onCreateView. A submit click
 * validates, builds the body and starts the service; a validation failure instead works out where
 * the failing field sits inside the scroll container. The date-of-birth field cannot be typed
 * into: it starts at today and is replaced in onDateSet after DatePickerFragment is shown.
 */
package com.pelnevex.ui.hotview.submit.bureau;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.util.DTAuthUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BureauRequestFragment extends BaseFragment implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, DataChangeReceiver.OnDataChangeListener {
	
	/**
	 * Created in onAttach; it supplies the dealer's product list and the user code and name sent
	 * with each request.
	 */
	private DTAuthUtil authUtil;
	private RadioGroup idVerification;
	private EditText firstName;
	private EditText middleName;
	private EditText lastName;
	private Spinner suffix;
	private EditText sin;
	private EditText dob;
	private EditText address1;
	private EditText address2;
	private EditText city;
	private Spinner state;
	private EditText zip;
	private EditText driverLicense;
	private EditText phone;
	/**
	 * Each bureau box stays null unless the dealer's product 1 lists that bureau, which is why
	 * later code null-checks them.
	 */
	private CheckBox equifax;
	private CheckBox experian;
	private CheckBox transunion;
	
	private ScrollView scroll;
	/**
	 * Prints year, full English month name, then day without padding; Locale.US keeps the month
	 * names the same whatever the device language.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy MMMM d", Locale.US);
	
	/**
	 * Built in onViewCreated; the order of its add calls decides which invalid field is reported
	 * first.
	 */
	private InputValidator validator;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must exist before onCreateView, which reads the dealer through it.
		authUtil = new DTAuthUtil(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_bureau_request_fragment_old, container, false);
		scroll = (ScrollView) v.findViewById(R.id.scroll);
		idVerification = (RadioGroup) v.findViewById(R.id.id_verification);
		firstName = (EditText) v.findViewById(R.id.first_name);
		middleName = (EditText) v.findViewById(R.id.middle_name);
		lastName = (EditText) v.findViewById(R.id.last_name);
		suffix = (Spinner) v.findViewById(R.id.suffix);
		sin = (EditText) v.findViewById(R.id.sin);
		dob = (EditText) v.findViewById(R.id.dob);
		v.findViewById(R.id.dob_selector).setOnClickListener(this);
		address1 = (EditText) v.findViewById(R.id.address1);
		address2 = (EditText) v.findViewById(R.id.address2);
		city = (EditText) v.findViewById(R.id.city);
		state = (Spinner) v.findViewById(R.id.state);
		zip = (EditText) v.findViewById(R.id.zip);
		driverLicense = (EditText) v.findViewById(R.id.driver_license);
		phone = (EditText) v.findViewById(R.id.phone);
		
		// Show only the bureau checkboxes the dealer's product 1 offers
		JSONArray products = authUtil.getCurrentDealer().optJSONArray("Value");
		JSONObject product;
		// Only the first product with ProductCode 1 is used; if there is none, every bureau box
		// stays hidden and its field null.
		for (int i = 0; i < products.length(); i++) {
			product = products.optJSONObject(i);
			if (product.optInt("ProductCode") == 1) {
				JSONArray bureaus = product.optJSONArray("SubProducts");
				for (int j = 0; j < bureaus.length(); j++) {
					// The match is case-sensitive and exact, so any other sub-product name is
					// ignored.
					String desc = bureaus.optString(j); 
					
					if (TextUtils.equals(desc, "EQUIFAX")) {
						equifax = (CheckBox) v.findViewById(R.id.equifax);
						equifax.setVisibility(View.VISIBLE);
					} else if (TextUtils.equals(desc, "EXPERIAN")) {
						experian = (CheckBox) v.findViewById(R.id.experian);
						experian.setVisibility(View.VISIBLE);
					} else if (TextUtils.equals(desc, "TRANSUNION")) {
						transunion = (CheckBox) v.findViewById(R.id.transunion);
						transunion.setVisibility(View.VISIBLE);
					}
				}
				// Stops after the first matching product, so a later product with the same code
				// cannot reveal more boxes.
				break;
			}
		}
		
		v.findViewById(R.id.submit).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Calendar cal = Calendar.getInstance();  
		// Today's date is the default until the user picks one.
		dob.setText(format.format(cal.getTime()));
		
		Context context = getActivity();
		// Position 0 is the required placeholder. SpinnerValidator records the position at
		// construction, so both adapters must be set before the validator is built.
		suffix.setAdapter(new RequiredAdapter(context,
				new String[] { context.getString(R.string.required), "Jr", "Sr", "I", "II", "III", "IV" }
		));
		String[] states = context.getResources().getStringArray(R.array.select_state_array);
		// One slot longer than the state list, so every state shifts up by one and index 0 holds
		// the placeholder.
		String[] state_data = new String[states.length + 1];
		state_data[0] = context.getString(R.string.required);
		System.arraycopy(states, 0, state_data, 1, states.length);
		state.setAdapter(new RequiredAdapter(context, state_data));
		
		// Disabled and without a key listener, so the field only changes through the date picker.
		dob.setEnabled(false);
		dob.setCursorVisible(false);
		dob.setOnKeyListener(null);
		
		// Fields are checked in this order. Middle name, second address line, licence and phone
		// are optional. The bureau boxes may be null; a null box counts as satisfied, so a dealer
		// offering no bureaus still passes.
		validator = new InputValidator.Builder()
				.add(idVerification)
				.add(firstName)
				.add(lastName)
				.add(suffix)
				.add(sin, InputValidator.SSN_REGEX)
				.add(address1)
				.add(city)
				.add(state)
				.add(zip, InputValidator.ZIP_REGEX)
				.add(equifax, experian, transunion)
				.build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			try {
				// Throws on the first invalid field, so nothing below runs unless every field
				// passes.
				validator.validate();
				
				JSONObject data = new JSONObject();
				try {
					JSONObject body = new JSONObject();

					JSONObject requestBy = new JSONObject();
					requestBy.put("UserCode", authUtil.get("UserCode"));
					requestBy.put("UserName", authUtil.get("UserName"));
					
					JSONObject applicant = new JSONObject();
					// red_flags_ofac sends "RF" and ofac sends "OFAC"; any other id leaves
					// IdVerifications out.
					switch (idVerification.getCheckedRadioButtonId()) {
					case R.id.red_flags_ofac:
						JSONArray idVerifications = new JSONArray();
						idVerifications.put("RF");
						applicant.put("IdVerifications", idVerifications);
						break;
					case R.id.ofac:
						idVerifications = new JSONArray();
						idVerifications.put("OFAC");
						applicant.put("IdVerifications", idVerifications);
						break;
					}
					
					JSONArray bureaus = new JSONArray();
					if (equifax != null && equifax.isChecked()) {
						bureaus.put("Equifax");
					}
					if (experian != null && experian.isChecked()) {
						bureaus.put("Experian");
					}
					if (transunion != null && transunion.isChecked()) {
						bureaus.put("TransUnion");
					}
					
					// RequestBureaus is left out entirely when no box is checked.
					if (bureaus.length() > 0) {
						applicant.putOpt("RequestBureaus", bureaus);
					}
					
					JSONObject customer = new JSONObject();
					customer.put("FirstName", firstName.getText().toString());
					customer.put("MiddleName", middleName.getText().toString());
					customer.put("LastName", lastName.getText().toString());
					// The validator has already ensured this is not the placeholder at position 0.
					customer.put("Suffix", suffix.getSelectedItem().toString());
					customer.put("SSN", sin.getText().toString());
					// DOB is sent in the display format used by format.
					customer.put("DOB", dob.getText().toString());
					customer.put("Address1", address1.getText().toString());
					customer.put("Address2", address2.getText().toString());
					customer.put("City", city.getText().toString());
					customer.put("State", state.getSelectedItem().toString());
					customer.put("Zip", zip.getText().toString());
					customer.put("DriverLicNumber", driverLicense.getText().toString());
					customer.put("Phone", phone.getText().toString());
					
					// Resulting shape: Body holds RequestedBy and Applicant, and Applicant holds
					// IdVerifications, RequestBureaus and CustomerInformation.
					body.put("RequestedBy", requestBy);
					applicant.put("CustomerInformation", customer);
					body.put("Applicant", applicant);
					
					data.put("Body", body);
				} catch (JSONException e) {
				}
				
				FragmentActivity ctx = getActivity();
				// The service receives the JSON as a string under "bundle_param"; its outcome
				// arrives through onDataChange tagged with the same request code.
				Intent intent = DTService.getServiceIntent(ctx, DTService.REQ_NEW_BUREAU)
						.putExtra("bundle_param", data.toString());
				ctx.startService(intent);
				
			} catch (InputValidator.InvalidInputException e) {
				Bundle data = new Bundle();
				// Only the checkbox group reports a non-View source, a CheckBox[]. Its position is
				// therefore taken from the first bureau box the dealer's product offers.
				if (e.object instanceof View) {
					View src = (View) e.object;
					switch (src.getId()) {
					case R.id.id_verification:
						// Text fields and the radio group are offset 50 above their top, so a
						// field at 400 in the scroll gives y 350; the suffix and state spinners
						// use their top unchanged.
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.id_verification);
						break;
					case R.id.first_name:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.first_name);
						break;
					case R.id.last_name:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.last_name);
						break;
					case R.id.suffix:
						data.putInt("y", getRelativeTop(src));
						getString(R.string.suffix);
						break;
					case R.id.sin:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.social_security_number);
						break;
					case R.id.address1:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.address_1);
						break;
					case R.id.city:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.city);
						break;
					case R.id.state:
						data.putInt("y", getRelativeTop(src));
						getString(R.string.state);
						break;
					case R.id.zip:
						data.putInt("y", getRelativeTop(src) - 50);
						getString(R.string.zip);
						break;
					}
					// The failing view's id goes with y so the two can be matched up.
					data.putInt("id", src.getId());
				} else {
					// Picks the first non-null of equifax, experian, transunion; if all are null,
					// the bundle gets no y or id.
					CheckBox box = equifax != null ? equifax : (experian != null ? experian : transunion);
					getString(R.string.bureaus);
					if (box != null) {
						data.putInt("y", getRelativeTop(box) - 50);
						data.putInt("id", box.getId());
					}
				}
			}
			break;
		case R.id.dob_selector:
			// Passing -1 makes DatePickerFragment open on the current date rather than on the date
			// already shown.
			DialogFragment dialog = DatePickerFragment.getInstance(-1, -1, -1);
			// The dialog casts its target fragment to OnDateSetListener, so this call is what
			// routes the picked date to onDateSet.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "datePicker");
			break;
		}
	}
	
	// Top offset of the view relative to the scroll container
	private int getRelativeTop(View view) {
		ViewParent parent = view.getParent();
		// Adds each ancestor's top until the scroll is reached: a view at 20 inside a layout at
		// 300 gives 320. The view must be inside scroll, or the climb leaves the View tree and the
		// cast fails.
		return parent == scroll ? view.getTop() : (view.getTop() + getRelativeTop((View) parent));
	}

	@Override
	public void onDataChange(Bundle data) {
		// Only results for this request type are handled; other requests are ignored.
		if (data.getInt("request") == DTService.REQ_NEW_BUREAU) {
			if (data.getBoolean("success")) {
				
			}
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// monthOfYear is zero-based, as Calendar expects; the current time of day stays but is not
		// printed.
		cal.set(year, monthOfYear, dayOfMonth);
		dob.setText(format.format(cal.getTime()));
	}
	
}
