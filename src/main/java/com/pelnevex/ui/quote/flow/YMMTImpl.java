/*
 * Four list fragments (Year, Make, Model, Trim) take the user through choosing a vehicle, one step
 * per screen, each pushing the next with `LaunchUtil.pushSlide`. They share the `session` store
 * inherited from `YMMT`. Each step reads the choices above it from there, writes its own choice,
 * and removes every key below it whenever that choice changes or the user backs out of a create
 * flow, so deeper keys never outlive the choices they depend on. Each step builds a `DTService`
 * intent whose extras come from those session keys, and reads its list from `ChromePairInsert`
 * under a `ChromeType` filter built from the same keys. Trim ends the flow in a summary screen, or
 * in an inventory search whose result screen returns to a summary.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.util.ChromePairInsert;
import com.pelnevex.persistence.util.ChromePairInsert.ChromeType;
import com.pelnevex.service.DTService;
import com.pelnevex.service.api.vehicle.VehicleSearchRequest;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.quote.vehicle.phone.CommonVehicleFragment;
import com.pelnevex.ui.quote.vehicle.tablet.CommonVehicleActivity;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Only groups the four step fragments and holds no state of its own; the steps are linked only
 * through `getInstance` calls and the shared session keys.
 */
public class YMMTImpl {

    /**
     * First step, picking a model year, newest first, cut to the count set in the UI resources
     * file.
     */
    public static final class Year extends YMMT {
        /**
         * The flow type goes into the fragment arguments, and every later step is created with the
         * same flow type, so one choice of flow governs the whole chain.
         */
        public static BaseFragment getInstance(FlowTypeEnum flowType) {
            return new Year().arguments(flowType.builder().create());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // A create flow starts from an empty vehicle, so attaching the first step removes
            // every vehicle name and id key.
            switch (flowType) {
                case CREATE:
                    session.edit().remove("vehicle_year").remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                            .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Backing out of the first step in a create flow abandons the vehicle, so the same
            // keys are removed before the base class handles the click.
            if (v.getId() == R.id.back) {
                switch (flowType) {
                    case CREATE:
                        session.edit().remove("vehicle_year").remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                                .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                        break;
                }
            }
            super.onClick(v);
        }

        @Override
        protected int getTitleResource() {
            return R.string.year;
        }

        @Override
        protected Intent getRequestIntent(Context context) {
            Intent intent;
            // Inventory and build flows call different service requests with the same condition
            // extra.
            if (flowType.isInventory()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CV_YEAR)
                        .putExtra("quote_condition", session.get("condition"));
            } else if (flowType.isBuild()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CHROME_YEAR)
                        .putExtra("quote_condition", session.get("condition"));
            } else {
                // A flow type that is neither inventory nor build cannot load years and fails at
                // once.
                throw new IllegalArgumentException();
            }
            return intent;
        }

        @Override
        protected Object[] getItems() {
            // Years are read from the `ChromePairInsert` table under a filter on the session
            // condition alone.
            ChromeType type = ChromeType.YEAR.filter(session.get("condition"));
            String[] year = ChromePairInsert.select(type);
            // No stored rows gives null, which is passed on unchanged.
            if (year == null) {
                return null;
            }
            // String order reversed, so four-digit years run newest first: `2019`, `2021`, `2020`
            // become `2021`, `2020`, `2019`.
            Arrays.sort(year, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs) * -1;
                }
            });
            // Declared outside the try so the finally block can close it whether or not opening
            // succeeded.
            InputStream is = null;
            try {
                // Limit the list to the yearRange given in the UI resources
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                is = getActivity().openFileInput("UIResources.enUS.xml");
                parser.setInput(is, null);
                boolean isYearRange = false;
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Every start tag resets the flag, so only text directly after a
                            // `yearRange` tag is read.
                            isYearRange = "yearRange".equals(parser.getName());
                            break;
                        case XmlPullParser.TEXT:
                            if (isYearRange) {
                                // Keeps the first `yearRange` entries of the descending list, that
                                // is the newest ones: 20 years with a range of 8 leaves the 8
                                // newest. A range equal to or above the count changes nothing.
                                int yearRange = Integer.parseInt(parser.getText());
                                if (yearRange < year.length) {
                                    String[] copy = new String[yearRange];
                                    System.arraycopy(year, 0, copy, 0, yearRange);
                                    year = copy;
                                }
                                // Cleared after the first text node, so any further text before
                                // the next tag is not parsed again.
                                isYearRange = false;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // ignore exceptions
            } finally {
                // When the file is missing or its value is not a number, the exception is
                // swallowed above and the full sorted list is returned.
                CommonUtil.close(is);
            }
            return year;
        }

        @Override
        protected void onItemClick(String year) {
            // `TextUtils.equals` accepts nulls. Outside edit flows `getSelectedItem` is null, so
            // any tap counts as a change and clears the keys below year.
            if (!TextUtils.equals(year, getSelectedItem())) {
                session.edit().putString("vehicle_year", year).remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                        .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
            }
            // The next step is pushed even when the year is unchanged, so keys below it survive a
            // reselect in edit flows.
            LaunchUtil.pushSlide(this, Make.getInstance(flowType));
        }

        @Override
        protected String getSelectedItem() {
            // Only an edit flow marks the stored year as selected; other flows show no selection.
            switch (flowType) {
                case EDIT:
                    return session.get("vehicle_year");
                default:
                    return null;
            }
        }
    }

    /**
     * Second step, picking a make for the stored year, with makes named in the dealer setting
     * listed first under their own heading.
     */
    public static final class Make extends YMMT {
        public static BaseFragment getInstance(FlowTypeEnum flowType) {
            return new Make().arguments(flowType.builder().create());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Entering this step in a create flow clears make and everything below it, but keeps
            // the year.
            switch (flowType) {
                case CREATE:
                    session.edit().remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                            .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                // Going back returns to the year step, so in a create flow the year is cleared as
                // well as make and below.
                switch (flowType) {
                    case CREATE:
                        session.edit().remove("vehicle_year").remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                                .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                        break;
                }
            }
            super.onClick(v);
        }

        @Override
        protected int getTitleResource() {
            return R.string.make;
        }

        @Override
        protected Intent getRequestIntent(Context context) {
            Intent intent;
            // Both requests need the stored year as well as the condition.
            if (flowType.isInventory()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CV_MAKE)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_condition", session.get("condition"));
            } else if (flowType.isBuild()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CHROME_MAKE)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_condition", session.get("condition"));
            } else {
                throw new IllegalArgumentException();
            }
            return intent;
        }

        @Override
        protected Object[] getItems() {
            // The filter takes condition and year in that order, matching the keys the request
            // intent sends.
            ChromeType type = ChromeType.MAKE.filter(session.get("condition"), session.get("vehicle_year"));
            String[] make = ChromePairInsert.select(type);
            if (make == null) {
                return null;
            }
            JSONArray array;
            try {
                // The `VehicleMakes` value from `DTAuthUtil` must be a JSON array of names.
                // Invalid JSON falls back to an empty array, which leaves the make list unchanged.
                array = new JSONArray(new DTAuthUtil(getActivity()).get("VehicleMakes"));
            } catch (JSONException ignore) {
                array = new JSONArray();
            }
            int size = array.length();
            String[] promotion = new String[size];
            // `optString` turns missing or non-string entries into strings instead of throwing.
            for (int i = 0; i < size; i++) promotion[i] = array.optString(i);
            // Move the makes named in the dealer settings to the front
            int length = 0;
            // Works in place and keeps one rule: positions below `length` hold promoted makes, and
            // all others keep their relative order. With makes `Audi`, `BMW`, `Ford` and
            // promotions `ford`, `audi`, the loop gives `ford`, `audi`, `BMW` with `length` 2.
            for (int i = 0; i < make.length; i++) {
                for (String p : promotion) {
                    if (make[i].equalsIgnoreCase(p)) {
                        System.arraycopy(make, 0, make, 1, i);
                        // The dealer-setting spelling replaces the list's spelling, so a promoted
                        // make is shown and stored with that casing.
                        make[0] = p;
                        length++;
                        break;
                    }
                }
            }
            // Builds heading, promoted makes, heading, remaining makes. For the example above that
            // is `From DealerSetting`, `ford`, `audi`, `From API call`, `BMW`, two slots longer
            // than `make`.
            if (length > 0) {
                Object[] array2 = new Object[make.length + 2];
                array2[0] = new YMMT.Title("From DealerSetting");
                System.arraycopy(make, 0, array2, 1, length);
                array2[1 + length] = new YMMT.Title("From API call");
                System.arraycopy(make, length, array2, 2 + length, make.length - length);
                // Sorts only the promoted slice between the two headings, giving `audi`, `ford`.
                // The remaining makes keep the order they were read in.
                Arrays.sort(array2, 1, 1 + length);
                return array2;
            }
            // Reached only when `length` is 0, so the range is empty and the makes keep the order
            // `select` returned.
            Arrays.sort(make, 0, length);
            return make;
        }

        @Override
        protected void onItemClick(String make) {
            // A changed make keeps the year but clears every key below it, including the make id.
            if (!TextUtils.equals(make, getSelectedItem())) {
                session.edit().putString("vehicle_make", make).remove("vehicle_model").remove("vehicle_style")
                        .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
            }
            LaunchUtil.pushSlide(this, Model.getInstance(flowType));
        }

        @Override
        protected String getSelectedItem() {
            switch (flowType) {
                case EDIT:
                    return session.get("vehicle_make");
                default:
                    return null;
            }
        }
    }

    /**
     * Third step, picking a model for the stored year and make.
     */
    public static final class Model extends YMMT {
        public static BaseFragment getInstance(FlowTypeEnum flowType) {
            return new Model().arguments(flowType.builder().create());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            switch (flowType) {
                case CREATE:
                    // Entering this step in a create flow clears model and trim but keeps year and
                    // make.
                    session.edit().remove("vehicle_model").remove("vehicle_style").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                switch (flowType) {
                    case CREATE:
                        // Going back returns to the make step, so in a create flow the make is
                        // cleared along with everything below it.
                        session.edit().remove("vehicle_make").remove("vehicle_model").remove("vehicle_style")
                                .remove("vehicle_make_id").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                        break;
                }
            }
            super.onClick(v);
        }

        @Override
        protected int getTitleResource() {
            return R.string.model;
        }

        @Override
        protected Intent getRequestIntent(Context context) {
            Intent intent;
            // `bundle_id` carries the stored make id. That key is removed whenever the make
            // changes, so it may be null here.
            if (flowType.isInventory()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CV_MODEL)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_make", session.get("vehicle_make"))
                        .putExtra("quote_condition", session.get("condition"))
                        .putExtra("bundle_id", session.get("vehicle_make_id"));
            } else if (flowType.isBuild()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CHROME_MODEL)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_make", session.get("vehicle_make"))
                        .putExtra("quote_condition", session.get("condition"))
                        .putExtra("bundle_id", session.get("vehicle_make_id"));
            } else {
                throw new IllegalArgumentException();
            }
            return intent;
        }

        @Override
        protected Object[] getItems() {
            // The filter adds make to condition and year. Unlike the make step, the list is
            // returned as read, with no sorting or headings.
            ChromeType type = ChromeType.MODEL.filter(session.get("condition"), session.get("vehicle_year"), session.get("vehicle_make"));
            return ChromePairInsert.select(type);
        }

        @Override
        protected void onItemClick(String model) {
            if (!TextUtils.equals(model, getSelectedItem())) {
                session.edit().putString("vehicle_model", model).remove("vehicle_style").remove("vehicle_model_id").remove("vehicle_style_id").apply();
            }
            LaunchUtil.pushSlide(this, Trim.getInstance(flowType));
        }

        @Override
        protected String getSelectedItem() {
            // Returns the stored model in every flow, but a create flow has already cleared it in
            // `onAttach`.
            return session.get("vehicle_model");
        }
    }

    /**
     * Last step, picking a trim, which ends in a summary or an inventory search depending on flow
     * and arguments.
     */
    public static final class Trim extends YMMT {
        public static BaseFragment getInstance(FlowTypeEnum flowType) {
            return new Trim().arguments(flowType.builder().create());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            switch (flowType) {
                case CREATE:
                    // Entering in a create flow clears only the trim and its id.
                    session.edit().remove("vehicle_style").remove("vehicle_style_id").apply();
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                switch (flowType) {
                    case CREATE:
                        // Going back returns to the model step, so in a create flow the model is
                        // cleared along with the trim.
                        session.edit().remove("vehicle_model").remove("vehicle_style").remove("vehicle_model_id").remove("vehicle_style_id").apply();
                        break;
                }
            }
            super.onClick(v);
        }

        @Override
        protected int getTitleResource() {
            return R.string.trim;
        }

        @Override
        protected Intent getRequestIntent(Context context) {
            Intent intent;
            // `bundle_id` here carries the stored model id rather than the make id.
            if (flowType.isInventory()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CV_TRIM)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_make", session.get("vehicle_make"))
                        .putExtra("quote_model", session.get("vehicle_model"))
                        .putExtra("quote_condition", session.get("condition"))
                        .putExtra("bundle_id", session.get("vehicle_model_id"));
            } else if (flowType.isBuild()) {
                intent = DTService.getServiceIntent(context, DTService.REQ_CHROME_TRIM)
                        .putExtra("quote_year", session.get("vehicle_year"))
                        .putExtra("quote_make", session.get("vehicle_make"))
                        .putExtra("quote_model", session.get("vehicle_model"))
                        .putExtra("quote_condition", session.get("condition"))
                        .putExtra("bundle_id", session.get("vehicle_model_id"));
            } else {
                throw new IllegalArgumentException();
            }
            return intent;
        }

        @Override
        protected Object[] getItems() {
            ChromeType type = ChromeType.TRIM.filter(session.get("condition"), session.get("vehicle_year"),
                    session.get("vehicle_make"), session.get("vehicle_model"));
            return ChromePairInsert.select(type);
        }

        @Override
        protected void onItemClick(String trim) {
            Bundle bundle = getArguments();
            // When the arguments carry `bundle_common_vehicle`, the trim is stored with its id and
            // the flow jumps straight to `SummaryFragment`.
            if (bundle.getBoolean("bundle_common_vehicle")) {
                ChromeType type = ChromeType.TRIM.filter(session.get("condition"), session.get("vehicle_year"),
                        session.get("vehicle_make"), session.get("vehicle_model"));
                // Looks up the id for the chosen trim name using the same filter that `getItems`
                // used to list it.
                String id = ChromePairInsert.getKey(type.getType(), trim);
                session.edit().putString("vehicle_style", trim).putString("vehicle_style_id", id).apply();
                String tag = bundle.getString("navigate_fragment");
                BaseFragment fragment = SummaryFragment.getInstance(flowType, null, tag);
                // `replace` without `addToBackStack` swaps the content in place, so back does not
                // return to this list.
                getFragmentManager().beginTransaction().replace(LaunchUtil.CONTENT, fragment, fragment.getTagString())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            } else {
                if (!TextUtils.equals(trim, getSelectedItem())) {
                    // A changed trim drops its id, which is looked up only on the common-vehicle
                    // path above.
                    session.edit().putString("vehicle_style", trim).remove("vehicle_style_id").apply();
                }
                // Edit is tested before inventory, so an edit flow always goes to `Summary` and
                // never starts a search.
                if (flowType.isBuild() || flowType == FlowTypeEnum.EDIT) {
                    LaunchUtil.pushSlide(this, Summary.getInstance(flowType));
                } else if (flowType.isInventory()) {
                    // The search parameter carries the same four session values that built the
                    // list, plus the chosen trim.
                    VehicleSearchRequest.Parameter parameter = new VehicleSearchRequest.Parameter()
                            .setCondition(session.get("condition")).setYear(session.get("vehicle_year"))
                            .setModel(session.get("vehicle_model")).setMake(session.get("vehicle_make")).setTrim(trim);
                    FragmentActivity activity = getActivity();
                    // The search request starts before the result screen opens, so both layouts
                    // can wait on the same request.
                    activity.startService(DTService.getServiceIntent(activity, DTService.REQ_CV_SEARCH)
                            .putExtra("bundle_param", parameter));
                    // Small screens push the results as a fragment on the current stack. Larger
                    // screens open a separate activity that must report back through
                    // `onActivityResult`.
                    if (DTApplication.IS_SMALL_SCREEN) {
                        BaseFragment fragment = CommonVehicleFragment.getInstance(flowType, parameter, true);
                        LaunchUtil.pushSlide(this, fragment);
                    } else {
                        Intent intent = new Intent(activity, CommonVehicleActivity.class)
                                .putExtra("bundle_param", parameter).putExtra("bundle_inventory_ymmt", true);
                        // Request code 33 is the only code this fragment handles itself in
                        // `onActivityResult`.
                        startActivityForResult(flowType.setIntent(intent), 33);
                    }
                }
            }
        }

        @Override
        protected String getSelectedItem() {
            return session.get("vehicle_style");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case 33:
                    // Any result other than OK, such as cancelling the results screen, leaves this
                    // list showing.
                    if (resultCode == Activity.RESULT_OK) {
                        View view = getView();
                        // With no view there is nothing to post on, so the summary is not pushed.
                        if (view != null) {
                            // Waits one default animation length before pushing, so the push
                            // starts after the returning transition has run.
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LaunchUtil.pushSlide(Trim.this, SummaryFragment.getInstance(flowType));
                                }
                            }, DTApplication.DEFAULT_ANI_DURATION);
                        }
                    }
                    break;
                default:
                    // Other request codes go to the base class unchanged.
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
