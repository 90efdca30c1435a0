/*
 * Shows and submits the form for a new credit bureau request. onCreateView finds the fields, sizes
 * them, and shows only the bureau toggles that the current dealer's product with code 1 lists. It
 * also picks a SwipeRefreshLayout or a ProgressBar as the busy indicator. onViewCreated fills the
 * spinners and then builds the InputValidator, in that order. On submit the fields are checked,
 * packed into JSON and sent to DTService, with the form disabled. onDataChange then reports the
 * service's answer and re-enables the form only on failure.
 */
package com.pelnevex.ui.bureau.request;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRequest extends BasePopupFragment implements View.OnClickListener,
        DataChangeReceiver.OnDataChangeListener {

    /**
     * Created in onAttach so it exists before onCreateView reads the current dealer from it.
     */
    private DTAuthUtil authUtil;

    private ScrollView scroll;
    private TextView none, red_flags, ofac;
    private EditText firstName, middleName, lastName;
    private Spinner suffix;
    private EditText ssn;
    private TextView dob;
    private ImageView dobSelector;
    private View dobLayout;
    private EditText address1, address2, city;
    private Spinner state;
    private EditText zip, driverLicense;
    private EditText phone;

    /**
     * These stay null unless the dealer's bureau product lists them, so every use must allow for
     * null.
     */
    private TextView equifax, experian, transunion;
    private Button submit;

    private InputValidator validator;
    private SwipeRefreshLayout widget;
    private ProgressBar progressBar;

    /**
     * Locale.US fixes the digits and separators of the submitted date whatever the device locale.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.authUtil = new DTAuthUtil(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_bureau_request_fragment, container, false);

        this.scroll = (ScrollView) view.findViewById(R.id.scroll);

        this.none = (TextView) view.findViewById(R.id.none);
        this.red_flags = (TextView) view.findViewById(R.id.red_flags_ofac);
        this.ofac = (TextView) view.findViewById(R.id.ofac);

        this.firstName = (EditText) view.findViewById(R.id.first_name);
        this.middleName = (EditText) view.findViewById(R.id.middle_name);
        this.lastName = (EditText) view.findViewById(R.id.last_name);
        this.suffix = (Spinner) view.findViewById(R.id.suffix);

        this.ssn = (EditText) view.findViewById(R.id.ssn);
        this.dob = (TextView) view.findViewById(R.id.dob);
        this.dobSelector = (ImageView) view.findViewById(R.id.dob_selector);
        this.dobSelector.setOnClickListener(this);
        this.dobLayout = view.findViewById(R.id.dob_layout);
        this.dobLayout.setOnClickListener(this);

        this.address1 = (EditText) view.findViewById(R.id.address1);
        this.address2 = (EditText) view.findViewById(R.id.address2);
        this.city = (EditText) view.findViewById(R.id.city);
        this.state = (Spinner) view.findViewById(R.id.state);
        this.zip = (EditText) view.findViewById(R.id.zip);

        this.driverLicense = (EditText) view.findViewById(R.id.driver_license);
        this.phone = (EditText) view.findViewById(R.id.phone);

        // width for layouts of UI elements
        int width;
        Resources resources = this.getResources();
        // Small screens base field width on the full screen width. Larger ones use the popup frame
        // width and also show the title.
        if (DTApplication.IS_SMALL_SCREEN) {
            width = CommonUtil.getScreenSize(this.getActivity())[0];
        } else {
            view.findViewById(android.R.id.title).setVisibility(View.VISIBLE);
            width = resources.getDimensionPixelOffset(R.dimen.popup_frame_width);
        }
        // The submit key's width and the right padding are removed. For example, a 1080 px screen
        // minus 160 and 40 leaves 880 px for every field.
        width = width
                - resources.getDimensionPixelSize(R.dimen.submit_key_width)
                - resources.getDimensionPixelSize(R.dimen.popup_item_padding_right);
        this.firstName.setWidth(width);
        this.middleName.setWidth(width);
        this.lastName.setWidth(width);
        this.suffix.setMinimumWidth(width);
        this.ssn.setWidth(width);
        this.dobLayout.setMinimumWidth(width);
        this.address1.setWidth(width);
        this.address2.setWidth(width);
        this.city.setWidth(width);
        this.state.setMinimumWidth(width);
        this.zip.setWidth(width);
        this.driverLicense.setWidth(width);
        this.phone.setWidth(width);

        /*
         * configure bureau options according to the current dealer's products
         */
        JSONArray products;
        try {
            products = this.authUtil.getCurrentDealer().getJSONArray("Product");
        } catch (JSONException e) {
            // A dealer without a readable Product array gets no bureau toggles, which leaves the
            // three bureau fields null.
            products = new JSONArray();
        }
        // find the bureau product
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            // Only the first product with code 1 is used, because of the break below. Each listed
            // sub-product name reveals its matching toggle.
            if (product.optInt("ProductCode") == 1) {
                // find sub products
                JSONArray subProducts = product.optJSONArray("SubProducts");
                for (int j = 0; j < subProducts.length(); j++) {
                    String subProduct = subProducts.optString(j);
                    if ("EQUIFAX".equals(subProduct)) {
                        this.equifax = (TextView) view.findViewById(R.id.equifax);
                        this.equifax.setVisibility(View.VISIBLE);
                    } else if ("EXPERIAN".equals(subProduct)) {
                        this.experian = (TextView) view.findViewById(R.id.experian);
                        this.experian.setVisibility(View.VISIBLE);
                    } else if ("TRANSUNION".equals(subProduct)) {
                        this.transunion = (TextView) view.findViewById(R.id.transunion);
                        this.transunion.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }

        this.submit = (Button) view.findViewById(R.id.submit);
        this.submit.setOnClickListener(this);

        // Small screens wrap the form in a SwipeRefreshLayout with pulling disabled, used only as
        // a busy spinner, and return the wrapper as the fragment's view. Larger screens prepare a
        // centred ProgressBar that setEnabled adds to the content frame while a request runs.
        if (DTApplication.IS_SMALL_SCREEN) {
            this.widget = new SwipeRefreshLayout(this.getActivity());
            this.widget.setEnabled(false);
            this.widget.addView(view);
            DTUtil.setColorScheme(this.widget);

            view = this.widget;
        } else {
            this.progressBar = new ProgressBar(this.getActivity());
            this.progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = this.getActivity();

        // Position 0 is the placeholder. Returning "" for it means an unchosen suffix is sent as
        // an empty string instead of the placeholder label. Suffix is not validated, so this is
        // the normal empty case.
        this.suffix.setAdapter(new RequiredAdapter(activity, R.array.suffix) {
            @Override
            public String getItem(int position) {
                return position == 0 ? "" : super.getItem(position);
            }
        });

        this.state.setAdapter(new RequiredAdapter(activity, R.array.select_state_array));

        // group text views for red flags and ofac check
        ViewChecker.group(this.none, this.red_flags, this.ofac);
        ViewChecker.setCheck(this.none, true);
        ViewChecker.setCheck(this.red_flags, false);
        ViewChecker.setCheck(this.ofac, false);

        // Click listeners are attached only to toggles that onCreateView revealed.
        if (this.equifax != null) {
            this.equifax.setOnClickListener(this);
        }
        if (this.experian != null) {
            this.experian.setOnClickListener(this);
        }
        if (this.transunion != null) {
            this.transunion.setOnClickListener(this);
        }

        /*
         * register inputs for validation after UI initialization
         */
        this.validator = new InputValidator.Builder()
                .add(this.firstName)
                .add(this.lastName)
                .add(this.ssn, InputValidator.SSN_REGEX)
                .add(this.dob)
                .add(this.address1)
                .add(this.city)
                .add(this.state)
                .add(this.zip, InputValidator.ZIP_REGEX)
                .add(this.phone, InputValidator.PHONE_REGEX)
                .addCheckBox(this.equifax, this.experian, this.transunion)
                .build();

        /*
         * resize adjustable layouts
         */
        this.resize(view.findViewById(R.id.content));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.equifax:
            case R.id.experian:
            case R.id.transunion:
                // Flips a bureau toggle. Its check state lives in the view's tag, which
                // ViewChecker reads and writes.
                ViewChecker.setCheck((TextView) view, !ViewChecker.getCheck(view));
                break;

            case R.id.dob_selector:
            case R.id.dob_layout:
                // The tag holds {year, Calendar month from 0, day}. It starts at today on first
                // open and then keeps the last picked date.
                int[] date = (int[]) this.dob.getTag();
                if (date == null) {
                    Calendar c = Calendar.getInstance();
                    date = new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) };
                    this.dob.setTag(date);
                }
                new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        NewRequest.this.dob.setTag(new int[] { year, monthOfYear, dayOfMonth });
                    }
                }, date[0], date[1], date[2]) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the dialog's own handling first, so on the positive button the
                        // listener has already stored the picked date in the tag before it is read
                        // here.
                        super.onClick(dialog, which);
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                int[] date = (int[]) NewRequest.this.dob.getTag();
                                Calendar c = Calendar.getInstance();
                                // Calendar months start at 0: a tag of {1980, 2, 5} formats as
                                // "03-05-1980". Cancelling leaves the shown text unchanged.
                                c.set(date[0], date[1], date[2]);
                                NewRequest.this.dob.setText(NewRequest.this.format.format(c.getTime()));
                        }
                    }
                }.show();
                break;

            case R.id.submit:
                try {
                    // Throws on the first invalid field, so the JSON below is built only from a
                    // fully valid form.
                    this.validator.validate();
                    JSONObject param = new JSONObject();
                    JSONObject requester = new JSONObject()
                            .put("UserCode", this.authUtil.get("UserCode"))
                            .put("UserName", this.authUtil.get("UserName"));
                    JSONObject applicant = new JSONObject();
                    // id verification
                    if (!ViewChecker.getCheck(this.none)) {
                        if (ViewChecker.getCheck(this.red_flags)) {
                            applicant.put("IdVerifications", new JSONArray().put("RF"));
                        } else if (ViewChecker.getCheck(this.ofac)) {
                            applicant.put("IdVerifications", new JSONArray().put("OFAC"));
                        }
                    }

                    // request options array
                    JSONArray bureaus = new JSONArray();
                    if (ViewChecker.getCheck(this.equifax)) {
                        bureaus.put("Equifax");
                    }
                    if (ViewChecker.getCheck(this.experian)) {
                        bureaus.put("Experian");
                    }
                    if (ViewChecker.getCheck(this.transunion)) {
                        bureaus.put("TransUnion");
                    }
                    // RequestBureaus is left out when nothing is checked. Validation already
                    // requires at least one checked bureau.
                    if (bureaus.length() > 0) {
                        applicant.putOpt("RequestBureaus", bureaus);
                    }

                    applicant.put("CustomerInformation", new JSONObject()
                            .put("FirstName", this.firstName.getText().toString())
                            .put("MiddleName", this.middleName.getText().toString())
                            .put("LastName", this.lastName.getText().toString())
                            .put("Suffix", this.suffix.getSelectedItem().toString())
                            .put("SSN", this.ssn.getText().toString())
                            .put("DOB", this.dob.getText().toString())
                            .put("Address1", this.address1.getText().toString())
                            .put("Address2", this.address2.getText().toString())
                            .put("City", this.city.getText().toString())
                            .put("State", this.state.getSelectedItem().toString())
                            .put("Zip", this.zip.getText().toString())
                            .put("DriverLicNumber", this.driverLicense.getText().toString())
                            .put("Phone", this.phone.getText().toString())
                    );

                    param.put("Body", new JSONObject()
                            .put("RequestedBy", requester)
                            .put("Applicant", applicant));

                    FragmentActivity activity = this.getActivity();
                    Intent intent = DTService.getServiceIntent(activity, DTService.REQ_NEW_BUREAU)
                            .putExtra("bundle_param", param.toString());
                    activity.startService(intent);

                    // Locks the form and shows the busy indicator until onDataChange gets the
                    // service's reply for REQ_NEW_BUREAU.
                    this.setEnabled(false);
                } catch (InputValidator.InvalidInputException e) {
                    final Bundle bundle;
                    String message;
                    // A View source comes from a text or spinner validator and is mapped to its
                    // label and scroll position. The TextView[] of the bureau check boxes has no
                    // single position, so it gets the provider-required message instead.
                    if (e.object instanceof View) {
                        bundle = ViewChecker.getScroller((View) e.object);
                        String target = this.getString(bundle.getInt("message"));
                        message = this.getString(R.string.review_entered_information, target);
                    } else {
                        bundle = null;
                        message = this.getString(R.string.bureau_provider_required);
                    }
                    new PopupToast(this.getActivity()) {
                        @Override
                        public void onActionClick() {
                            if (bundle != null) {
                                // Scrolls so the bad field sits just below the top of the
                                // ScrollView, then gives it focus.
                                if (bundle.containsKey("y")) {
                                    NewRequest.this.scroll.smoothScrollTo(0, bundle.getInt("y"));
                                }
                                if (bundle.containsKey("id")) {
                                    try {
                                        final View view =
                                                NewRequest.this.getView().findViewById(bundle.getInt("id"));
                                        // Spinners and the date selector icon are clicked after
                                        // the scroll animation's length, which opens the dropdown
                                        // or the date picker. Other fields just take focus.
                                        if (view instanceof Spinner || view instanceof ImageView) {
                                            view.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.performClick();
                                                }
                                            }, DTApplication.DEFAULT_ANI_DURATION);
                                        } else {
                                            view.requestFocus();
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }.show(message, R.string.action_edit, R.drawable.ic_edit);
                } catch (JSONException e) {
                }
                break;
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {
        switch (bundle.getInt("request")) {
            case DTService.REQ_NEW_BUREAU:
                // On success the form stays disabled so the same request can't be sent twice. Only
                // the busy indicator is cleared, and dismissing the toast closes the activity.
                if (bundle.getBoolean("success")) {
                    if (DTApplication.IS_SMALL_SCREEN) {
                        this.widget.setRefreshing(false);
                    } else {
                        // Undoes what setEnabled(false) did on large screens: the progress bar
                        // goes and the form, child 0, fades back to full opacity.
                        FrameLayout frame = (FrameLayout) this.getContentView();
                        frame.removeView(this.progressBar);
                        frame.getChildAt(0).animate()
                                .setDuration(DTApplication.DEFAULT_ANI_DURATION).alpha(1.0f).start();
                    }

                    new PopupToast(this.getActivity()) {
                        @Override
                        public void onActionClick() {
                            NewRequest.this.getActivity().finish();
                        }
                    }.show(R.string.request_new_bureau_success, R.string.dismiss, 0);
                } else {
                    // On failure the form is unlocked for corrections, and the toast shows the
                    // error carried in the service's bundle.
                    this.setEnabled(true);

                    new PopupToast(this.getActivity()).show(bundle);
                }
                break;
        }
    }

    /**
     * Enables or disables every input, including any revealed bureau toggles, and drives the busy
     * indicator to match.
     */
    private void setEnabled(boolean enabled) {
        this.none.setEnabled(enabled);
        this.red_flags.setEnabled(enabled);
        this.ofac.setEnabled(enabled);

        this.firstName.setEnabled(enabled);
        this.middleName.setEnabled(enabled);
        this.lastName.setEnabled(enabled);
        this.suffix.setEnabled(enabled);

        this.ssn.setEnabled(enabled);
        this.dob.setEnabled(enabled);
        this.dobSelector.setEnabled(enabled);
        this.dobLayout.setEnabled(enabled);

        this.address1.setEnabled(enabled);
        this.address2.setEnabled(enabled);
        this.city.setEnabled(enabled);
        this.state.setEnabled(enabled);
        this.zip.setEnabled(enabled);

        this.driverLicense.setEnabled(enabled);
        this.phone.setEnabled(enabled);

        if (this.equifax != null) {
            this.equifax.setEnabled(enabled);
        }
        if (this.experian != null) {
            this.experian.setEnabled(enabled);
        }
        if (this.transunion != null) {
            this.transunion.setEnabled(enabled);
        }

        this.submit.setEnabled(enabled);

        if (DTApplication.IS_SMALL_SCREEN) {
            this.widget.setRefreshing(!enabled);
        } else {
            // The content frame's first child is the form. It is dimmed to 0.4 while the progress
            // bar sits over it. A false call must be followed by a true call before the next
            // false, because adding the same ProgressBar while it still has a parent throws.
            FrameLayout frame = (FrameLayout) this.getContentView();
            if (enabled) {
                frame.removeView(this.progressBar);
                frame.getChildAt(0).animate()
                        .setDuration(DTApplication.DEFAULT_ANI_DURATION).alpha(1.0f).start();
            } else {
                frame.addView(this.progressBar);
                frame.getChildAt(0).animate()
                        .setDuration(DTApplication.DEFAULT_ANI_DURATION).alpha(0.4f).start();
            }
        }
    }
}
