/*
 * Shows the credit bureau details of one application: a table of bureau rows, per-bureau request
 * buttons and a quick quote shortcut. The refresh action asks the background service for
 * REQ_BUREAU_DETAIL and shows the spinner; onDataChange takes the reply, and on success createView
 * rebuilds the table from the JSON text and the menu is rebuilt so refresh appears. Tapping a
 * request button disables it, stores its id in ordering and sends REQ_ALTERNATIVE_BUREAU; the
 * reply either marks it pending and records the request in bureau_request_cache on a pool thread,
 * or enables it again. maxScore, filled while building row 0, seeds the quick quote session.
 */
package com.pelnevex.ui.bureau.detail;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BureauDetailFragment extends BaseFragment implements View.OnClickListener, DataChangeReceiver.OnDataChangeListener {

    /**
     * Found in onViewCreated; the refresh action and onDataChange need that to have run first.
     */
    private View progress;
    private TextView message;
    private View content;

    /**
     * Highest whole-number score parsed from the first table row. createView never resets it, so
     * across refreshes it keeps the highest value seen; 0 means none was parsed.
     */
    private int maxScore = 0;
    /**
     * Set from the success flag of each detail reply; onCreateOptionsMenu offers refresh only
     * while it is true.
     */
    private boolean loaded = false;
    // The request button last tapped: a failed reply to request 10 carries no bundle_id.
    private int ordering;

    /**
     * The app id is kept in the arguments; getAppId and every service request read it back from
     * there.
     */
    public static BaseFragment getInstance(String appId) {
        return new BureauDetailFragment().arguments(BundleBuilder.create("bundle_app_id", appId));
    }

    /**
     * Enabling the options menu here makes onCreateOptionsMenu run for this fragment.
     */
    public BureauDetailFragment() {
        setHasOptionsMenu(true);
    }

    public String getAppId() {
        return getArguments().getString("bundle_app_id");
    }

    /**
     * Rebuilds the table and request buttons from the reply's JSON text and needs content to be
     * set. Malformed JSON or missing arrays fall back to empty values, which hide the request area
     * and leave only the header row.
     */
    private void createView(String data) {

        AnalyticsHandler.screenView("Bureau");

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // quick quote
        DTAuthUtil authUtil = new DTAuthUtil(getActivity());
        View quickQuoteBtn = content.findViewById(R.id.quick_quote);
        // The shortcut is wired only when DTAuthUtil.is returns true for EnableQuickQuote;
        // otherwise it is GONE.
        if(authUtil.is("EnableQuickQuote")){
            quickQuoteBtn.setOnClickListener(this);
        } else {
            quickQuoteBtn.setVisibility(View.GONE);
        }

        // table
        LinearLayout tableView = (LinearLayout) content.findViewById(R.id.brueau_details_table);
        // Clearing first makes each refresh rebuild the table instead of appending a second copy.
        tableView.removeAllViews();

        // The two-argument inflate attaches the header straight to the table, so it always comes
        // first.
        inflater.inflate(R.layout.bureau_detail_title, tableView);
        JSONObject tableData;
        try {
            tableData = new JSONObject(data);
        } catch (JSONException e) {
            tableData = new JSONObject();
        }

        JSONArray requestArray = tableData.optJSONArray("Request");
        if (requestArray == null) {
            requestArray = new JSONArray();
        }
        // Indexes 0, 1 and 2 are Equifax, Experian and TransUnion, as the setRequestButton calls
        // below pair them; a missing entry reads as 0, which hides that button.
        int[] request = { requestArray.optInt(0),
                          requestArray.optInt(1),
                          requestArray.optInt(2) };

        JSONArray visibilityArray = tableData.optJSONArray("Visibility");
        if (visibilityArray == null) {
            visibilityArray = new JSONArray();
        }
        // Missing entries read as false, so a bureau is shown only when the reply sets it to true.
        boolean[] visibility = { visibilityArray.optBoolean(0),
                                 visibilityArray.optBoolean(1),
                                 visibilityArray.optBoolean(2) };

        // submit request button
        View requestView = content.findViewById(R.id.request);
        // If no bureau is visible, the whole request area goes; otherwise each button is set up on
        // its own, and a hidden bureau's button is GONE.
        if (visibility[0] || visibility[1] || visibility[2]) {
            setRequestButton(requestView.findViewById(R.id.equifax_request), visibility[0], request[0]);
            setRequestButton(requestView.findViewById(R.id.experian_request), visibility[1], request[1]);
            setRequestButton(requestView.findViewById(R.id.transunion_request), visibility[2], request[2]);
        } else {
            requestView.setVisibility(View.GONE);
        }

        JSONArray bureausArray = tableData.optJSONArray("Bureaus");
        if (bureausArray == null) {
            bureausArray = new JSONArray();
        }
        final int size = bureausArray.length();

        for (int i = 0; i < size; i++) {

            // A divider goes before every data row, the first included, so it also separates the
            // header.
            inflater.inflate(R.layout.list_divider, tableView);

            View row;
            // The row at index 4 is drawn with icon buttons instead of text cells; every other row
            // shows its three values as text.
            if (i == 4) {
                row = inflater.inflate(R.layout.bureau_detail_item_with_button, tableView, false);
                TextView title = (TextView) row.findViewById(R.id.title);

                JSONObject bureauItem = bureausArray.optJSONObject(i);
                title.setText(mapName(bureauItem.optString("Name")));

                JSONArray values = bureauItem.optJSONArray("Values");

                // j maps 0, 1 and 2 to imageButton1, 2 and 3, the same column order as the
                // visibility flags; default covers 0.
                for (int j = 0; j < 3; j++) {

                    ImageButton button;
                    switch (j) {
                        case 1:
                            button = (ImageButton) row.findViewById(R.id.imageButton2);
                            break;
                        case 2:
                            button = (ImageButton) row.findViewById(R.id.imageButton3);
                            break;
                        default:
                            button = (ImageButton) row.findViewById(R.id.imageButton1);
                            break;
                    }

                    // Final so the click listener below can capture it.
                    final String value = values.optString(j);
                    // "clear" in any case shows the layout's own image on a disabled button; any
                    // other non-empty text shows a warning icon that opens a fraud alert dialog
                    // with that text; an empty value leaves the button as the layout defines it.
                    if ("clear".equalsIgnoreCase(value)) {
                        button.setEnabled(false);
                        button.setVisibility(View.VISIBLE);
                    } else if (!TextUtils.isEmpty(value)) {
                        button.setImageResource(R.drawable.ic_warning);
                        button.setEnabled(true);
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.fraud_alert));
                                builder.setMessage(value);
                                builder.setPositiveButton(getString(android.R.string.ok), null);
                                builder.show();
                            }
                        });
                    }

                    // Applied last, so a hidden bureau's button stays unseen even when it has a
                    // value, while INVISIBLE keeps its space.
                    if (!visibility[j]) {
                        button.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                row = inflater.inflate(R.layout.bureau_detail_item, tableView, false);
                TextView title = (TextView) row.findViewById(R.id.title);

                TextView value1 = (TextView) row.findViewById(R.id.value1);

                TextView value2 = (TextView) row.findViewById(R.id.value2);

                TextView value3 = (TextView) row.findViewById(R.id.value3);

                JSONObject bureauItem = bureausArray.optJSONObject(i);
                title.setText(mapName(bureauItem.optString("Name")));

                JSONArray values = bureauItem.optJSONArray("Values");
                value1.setText(values.optString(0));
                value2.setText(values.optString(1));
                value3.setText(values.optString(2));
                // Row 0 is the one bolded and the only one that feeds maxScore.
                if (i == 0) {
                    value1.setTypeface(null, Typeface.BOLD);
                    value2.setTypeface(null, Typeface.BOLD);
                    value3.setTypeface(null, Typeface.BOLD);

                    // Each column is parsed in its own try, so a non-numeric value skips only that
                    // column: for "650", "N/A", "702" the steps give 650, skip, then 702.
                    try {
                        maxScore = Math.max(Integer.parseInt(values.optString(0)), maxScore);
                    } catch (Exception e) {
                    }

                    try {
                        maxScore = Math.max(Integer.parseInt(values.optString(1)), maxScore);
                    } catch (Exception e) {
                    }

                    try {
                        maxScore = Math.max(Integer.parseInt(values.optString(2)), maxScore);
                    } catch (Exception e) {
                    }

                }

                // INVISIBLE rather than GONE keeps the three value columns aligned across rows.
                if (!visibility[0]) {
                    value1.setVisibility(View.INVISIBLE);
                }
                if (!visibility[1]) {
                    value2.setVisibility(View.INVISIBLE);
                }
                if (!visibility[2]) {
                    value3.setVisibility(View.INVISIBLE);
                }

            }

            // Rows are inflated unattached and added here, after their divider.
            tableView.addView(row);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bureau_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(android.R.id.progress);
        message = (TextView) view.findViewById(android.R.id.message);
        content = view.findViewById(R.id.content);
    }

    /**
     * Matches five known keys case-insensitively and returns their localized labels; any other
     * key, an empty one included, is shown as it came.
     */
    private String mapName(String key) {

        String result = key;
        if (key.equalsIgnoreCase("score")) {
            result = getString(R.string.score);
        } else if (key.equalsIgnoreCase("delinquent")) {
            result = getString(R.string.delinquent);
        } else if (key.equalsIgnoreCase("public record")) {
            result = getString(R.string.public_record);
        } else if (key.equalsIgnoreCase("tradelines")) {
            result = getString(R.string.tradelines);
        } else if (key.equalsIgnoreCase("warnings/alerts")) {
            result = getString(R.string.warnings_alerts);
        }

        return result;
    }

    /**
     * status comes from the Request array: 0 hides the button but keeps its space, 1 wires it to
     * onClick, 2 shows it disabled as pending; any other value leaves it visible and enabled with
     * no listener.
     */
    private void setRequestButton(View view, boolean visible, int status) {
        if (visible) {
            Button button = (Button) view;
            // Smaller text on small screens.
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DTApplication.IS_SMALL_SCREEN ? 12 : 18);
            switch (status) {
                case 0:
                    // hide the button
                    view.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    // allow requesting
                    button.setOnClickListener(this);
                    break;
                case 2:
                    // pending, disable the button
                    button.setEnabled(false);
                    button.setText(R.string.pending);
                    break;
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses a label and icon from the first character only, in either case, so any value
     * starting with p or P shows the complete label and approved icon. An unknown first character
     * shows the raw value and hides the icon. value must be non-empty, since codePointAt(0) throws
     * on an empty string.
     */
    private void setValue(TextView textView, ImageView imageView, String value) {
        switch (value.codePointAt(0)) {
            case 'E':
            case 'e':
                textView.setText(R.string.error);
                imageView.setImageResource(R.drawable.ic_warning);
                break;
            case 'F':
            case 'f':
                textView.setText(R.string.incomplete);
                imageView.setImageResource(R.drawable.ic_warning);
                break;
            case 'G':
            case 'g':
                textView.setText(R.string.pending);
                imageView.setImageResource(R.drawable.ic_pending);
                break;
            case 'M':
            case 'm':
                textView.setText(R.string.manual_update);
                imageView.setImageResource(R.drawable.ic_warning);
                break;
            case 'P':
            case 'p':
                textView.setText(R.string.complete);
                imageView.setImageResource(R.drawable.ic_approved);
                break;
            case 'R':
            case 'r':
                textView.setText(R.string.refer);
                imageView.setImageResource(R.drawable.ic_warning);
                break;
            case 'T':
            case 't':
                textView.setText(R.string.transmission_error);
                imageView.setImageResource(R.drawable.ic_transerror);
                break;
            default:
                textView.setText(value);
                imageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The label gets the detail-key style over 0 to len; the space and value after it get the
     * large style. With a label "Score", len is 5, and a value "720" makes the second span cover 5
     * to 9.
     */
    private void setScore(TextView textView, String scoreValue) {
        final SpannableStringBuilder score = new SpannableStringBuilder().append(getString(R.string.score));
        int len = score.length();
        TextAppearanceSpan keySpan = new TextAppearanceSpan(getActivity(), R.style.DT_Detail_Key);
        score.setSpan(keySpan, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        score.append(" ").append(scoreValue);
        TextAppearanceSpan valueSpan = new TextAppearanceSpan(getActivity(), android.R.style.TextAppearance_Large);
        score.setSpan(valueSpan, len, score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(score);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Refresh is offered only after a successful load and while a MainActivity host's left
        // drawer is closed. Another host, such as GenericActivity, has no drawer.
        if (loaded && !(getActivity() instanceof MainActivity && ((MainActivity) getActivity()).leftOpened)) {
            inflater.inflate(R.menu.action_refresh, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // Starting the request swaps the content for the spinner; onDataChange hides the
            // spinner when the reply arrives.
            case R.id.refresh:
                FragmentActivity context = getActivity();
                Intent intent = DTService.getServiceIntent(context, DTService.REQ_BUREAU_DETAIL)
                        .putExtra("bundle_app_id", getArguments().getString("bundle_app_id"));
                context.startService(intent);

                progress.setVisibility(View.VISIBLE);
                message.setVisibility(View.GONE);
                content.setVisibility(View.GONE);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View view) {

        // The host must be a BaseActivity, since getActionSubTitle is read from it below.
        BaseActivity mainActivity = (BaseActivity) getActivity();
        switch (view.getId()) {
            case R.id.quick_quote:
                Bundle bundle = FlowTypeEnum.CREATE.builder().create();

                // The session is cleared before being refilled, so nothing from an earlier quote
                // carries over.
                SharedPreferences.Editor edit = QuoteSession.obtain(mainActivity).edit().clear();

                // The subtitle is used only when it splits on commas into exactly two parts, taken
                // as last then first name: "A, B" gives last_name "A" and first_name "B"; with no
                // comma or more than one, the names stay unset.
                String[] name = mainActivity.getActionSubTitle().split(",");
                if (2 == name.length) {
                    edit.putString("last_name", name[0].trim())
                        .putString("first_name", name[1].trim());
                }

                // A score is stored only if row 0 yielded a positive number.
                if (maxScore > 0) {
                    edit.putInt("credit_score", maxScore);
                }

                edit.apply();

                // Small screens open the quote flow as a full activity; larger ones as a popup
                // anchored at the tapped view on the left.
                if (DTApplication.IS_SMALL_SCREEN) {
                    LaunchUtil.startActivity(mainActivity, TabPager.class, bundle);
                } else {
                    PopupActivity.startActivity(mainActivity, view, TabPager.class, bundle, BasePopupActivity.Position.LEFT);
                }
                break;
            case R.id.equifax_request:
                // Disabled at once so repeated taps send one request until the reply marks it
                // pending or enables it again. bundle_id names the button for the reply, and
                // bundle_param carries one localized bureau label.
                view.setEnabled(false);
                ordering = view.getId();
                mainActivity.startService(DTService.getServiceIntent(mainActivity, DTService.REQ_ALTERNATIVE_BUREAU)
                        .putExtra("bundle_id", R.id.equifax_request)
                        .putExtra("bundle_param", getString(R.string.equifax))
                        .putExtra("bundle_app_id", getArguments().getString("bundle_app_id")));
                break;
            case R.id.experian_request:
                view.setEnabled(false);
                ordering = view.getId();
                mainActivity.startService(DTService.getServiceIntent(mainActivity, DTService.REQ_ALTERNATIVE_BUREAU)
                        .putExtra("bundle_id", R.id.experian_request)
                        .putExtra("bundle_param", getString(R.string.experian))
                        .putExtra("bundle_app_id", getArguments().getString("bundle_app_id")));
                break;
            case R.id.transunion_request:
                view.setEnabled(false);
                ordering = view.getId();
                mainActivity.startService(DTService.getServiceIntent(mainActivity, DTService.REQ_ALTERNATIVE_BUREAU)
                        .putExtra("bundle_id", R.id.transunion_request)
                        .putExtra("bundle_param", getString(R.string.transunion))
                        .putExtra("bundle_app_id", getArguments().getString("bundle_app_id")));
                break;
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {

        switch (bundle.getInt("request")) {
            case DTService.REQ_BUREAU_DETAIL:
                progress.setVisibility(View.GONE);
                loaded = bundle.getBoolean("success");
                if (loaded) {
                    FragmentActivity activity = getActivity();
                    // The reply can arrive after the fragment has left its activity; then the
                    // table is not rebuilt.
                    if (activity != null) {
                        message.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                        createView(bundle.getString("message"));
                        // Rebuilding the menu lets onCreateOptionsMenu add refresh now that loaded
                        // is true.
                        activity.invalidateOptionsMenu();
                    }
                } else {
                    // On failure no table is shown and the popup toast reports the reply.
                    message.setVisibility(View.GONE);
                    content.setVisibility(View.GONE);
                    new PopupToast(getActivity()).show(bundle);
                }
                break;
            case DTService.REQ_ALTERNATIVE_BUREAU:
                // Any exception here, such as a missing view or an id that is not a Button, is
                // dropped and the reply ignored.
                try {
                    // When the reply lacks bundle_id, it is paired with the last tapped request
                    // button through ordering.
                    int id = bundle.getInt("bundle_id", ordering);
                    Button button = (Button) getView().findViewById(id);
                    // Success leaves the button disabled and relabels it pending, matching status
                    // 2 in setRequestButton.
                    if (bundle.getBoolean("success")) {
                        button.setText(R.string.pending);
                        // The database write runs on a pool thread, off the main thread.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                ContentValues cv = new ContentValues();
                                // Only the column of the tapped bureau is set to 1.
                                switch (id) {
                                    case R.id.equifax_request:
                                        cv.put("equifax", Integer.valueOf(1));
                                        break;
                                    case R.id.experian_request:
                                        cv.put("experian", Integer.valueOf(1));
                                        break;
                                    case R.id.transunion_request:
                                        cv.put("transunion", Integer.valueOf(1));
                                        break;
                                }
                                SQLiteDatabase db = DTPersistence.open();
                                String appId = getAppId();
                                // The class-wide lock makes update-then-insert one step among
                                // these writers, so two replies for the same app id cannot both
                                // find no row and insert twice; a new row gets app_id added.
                                synchronized (BureauDetailFragment.class) {
                                    if (db.update("bureau_request_cache", cv,
                                            "app_id=?", new String[]{appId}) < 1) {
                                        cv.put("app_id", appId);
                                        db.insert("bureau_request_cache", null, cv);
                                    }
                                }
                            }
                        });
                    } else {
                        // Enabling the button again lets the user retry the failed request.
                        button.setEnabled(true);
                        new PopupToast(getActivity()).show(bundle);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }
}
