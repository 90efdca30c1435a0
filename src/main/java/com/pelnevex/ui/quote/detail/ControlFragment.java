/*
 * Drives the quote's control panel, which shows the vehicle details, the editable selling price,
 * odometer, down payment and trade-in fields, the credit-score slider, the incentives summary and
 * the action button. The fields read from and write back to the shared QuoteSession. Text watchers
 * save each unformatted edit and set edited, and focus changes switch the currency fields between
 * raw and formatted text. onDataChange reacts to service results: a quote edit puts the panel back
 * into a loading state, a successful incentives reply unlocks the incentives row and starts a
 * payments request, and a successful payments reply either finishes a pending small-screen
 * continue or re-enables the button.
 */
package com.pelnevex.ui.quote.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupActivity;
import com.pelnevex.ui.quote.detail.phone.IncentivesFragment;
import com.pelnevex.ui.quote.detail.tablet.DialogIncentives;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.DTInputFilter;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import java.util.Set;

/**
 *
 * The control panel.
 *
 */
public class ControlFragment extends BaseFragment
    implements View.OnClickListener, View.OnFocusChangeListener, SeekBar.OnSeekBarChangeListener,
    DataChangeReceiver.OnDataChangeListener {

    /**
     * Resource id of the theme's selectableItemBackground, resolved in onAttach and applied to the
     * incentives row once the row becomes clickable.
     */
    private int resource;

    private TextView incentives;
    private TextView name;
    private TextView description;
    private ImageView image;
    private TextView vin;
    private EditText price;
    private ImageView auth;
    private EditText odometer;
    private EditText downPayment;
    private EditText tradeInValue;
    private Button button;

    private QuoteSession session;
    /**
     * Set when an incentives reply succeeds and cleared when the quote is edited. It lets
     * onViewCreated restore the ready state when the view is rebuilt on a retained fragment
     * instance.
     */
    private boolean loaded = false;

    public static BaseFragment getInstance() {
        return new ControlFragment();
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The session is obtained at attach time because onViewCreated and onResume read it
        // straight away.
        session = QuoteSession.obtain(activity);

        TypedValue value = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // Passing true resolves references, so value.resourceId holds the final drawable id rather
        // than another attribute.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        resource = value.resourceId;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quote_detail_control_fragment, container, false);
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        name = (TextView)v.findViewById(R.id.name);
        description = (TextView)v.findViewById(R.id.description);
        image = (ImageView)v.findViewById(R.id.image);
        vin = (TextView)v.findViewById(R.id.vin);
        vin.setText(session.get("vin"));
        price = (EditText)v.findViewById(R.id.selling_price);
        price.setFilters(new DTInputFilter.CurrencyInputFilter(6).toArray());
        // The price starts locked. Only a click on the auth icon unlocks it, and onFocusChange
        // locks it again when it loses focus.
        price.setEnabled(false);
        price.setOnFocusChangeListener(this);
        price.addTextChangedListener(new Watcher() {
            @Override public void save(String text) {
                session.setSellingPrice(text);
                edited = true;
            };
        });
        auth = (ImageView)v.findViewById(R.id.auth);
        DTAuthUtil authUtil = new DTAuthUtil(getActivity());
        // Without the "EditSellingPrice" permission the auth icon is hidden, so nothing can unlock
        // the price field.
        if (authUtil.is("EditSellingPrice"))
            auth.setOnClickListener(this);
        else
            auth.setVisibility(View.GONE);

        odometer = (EditText)v.findViewById(R.id.odometer);
        odometer.setFilters(new DTInputFilter.NumberInputFilter(6).toArray());
        odometer.addTextChangedListener(new Watcher() {
            @Override public void save(String text) {
                session.setOdometer(text);
                edited = true;
            };
        });
        downPayment = (EditText)v.findViewById(R.id.down_payment);
        downPayment.setFilters(new DTInputFilter.CurrencyInputFilter(6).toArray());
        downPayment.setOnFocusChangeListener(this);
        downPayment.addTextChangedListener(new Watcher() {
            @Override public void save(String text) {
                session.setDownPayment(text);
                edited = true;
            };
        });
        tradeInValue = (EditText)v.findViewById(R.id.trade_in_value);
        tradeInValue.setFilters(new DTInputFilter.CurrencyInputFilter(6).toArray());
        tradeInValue.setOnFocusChangeListener(this);
        tradeInValue.addTextChangedListener(new Watcher() {
            @Override public void save(String text) {
                session.setTradeIn(text);
                edited = true;
            };
        });

        SeekBar range = (SeekBar)v.findViewById(R.id.credit_range);
        // Only the stored scores 670, 700 and 775 map to slider stops 0, 50 and 100. Any other
        // score throws, so the session must hold one of these three values.
        switch (session.getCreditScore()) {
            case 670:
                range.setProgress(0);
                break;
            case 700:
                range.setProgress(50);
                break;
            case 775:
                range.setProgress(100);
                break;
            default:
                throw new IllegalArgumentException("credit score: " + session.getCreditScore());
        }
        range.setOnSeekBarChangeListener(this);
        ((TextView)v.findViewById(R.id.credit_fair)).append("\n640-680");
        ((TextView)v.findViewById(R.id.credit_good)).append("\n680-720");
        ((TextView)v.findViewById(R.id.credit_excellent)).append("\n720-850");

        button = (Button)v.findViewById(R.id.button);
        button.setOnClickListener(this);
        // On small screens the button continues to the payments screen after a recalculation (see
        // onClick); on larger screens it is labelled as a recalculation.
        if (DTApplication.IS_SMALL_SCREEN)
            button.setText(R.string.continue_);
        else
            button.setText(R.string.recalculate);

        // If incentives already arrived before this view was rebuilt, the loading state is
        // skipped: the spinner is hidden, the button is enabled and the incentives row is made
        // clickable.
        if (loaded) {
            v.findViewById(android.R.id.progress).setVisibility(View.GONE);
            button.setEnabled(true);
            button.setBackgroundResource(R.drawable.holo_bule_rectangle_selector);

            View row = v.findViewById(R.id.incentives_row);
            row.setBackgroundResource(resource);
            row.setOnClickListener(this);
        }
        // The parent fragment handles the save click. The cast throws ClassCastException if the
        // parent does not implement View.OnClickListener.
        v.findViewById(R.id.save_quote).setOnClickListener((View.OnClickListener)getParentFragment());
        incentives = (TextView)v.findViewById(R.id.incentives);
        v.findViewById(R.id.quote_payments_message).setOnClickListener(this);

        // Filling the fields fires the watchers, which set edited; setValuesFromSession clears it
        // again at the end.
        setValuesFromSession();
    }

    @Override public void onResume() {
        super.onResume();

        // The selected incentive ids are read again on every resume so that the summary matches
        // the session.
        Set<String> selected = session.getIncentives();
        if (selected.isEmpty()) {
            // Clearing a summary that was not empty means the selection changed, so the inputs
            // count as edited; once edited is true it is not reset here.
            if (!edited)
                edited = !TextUtils.isEmpty(incentives.getText());
            incentives.setText(null);
        }
        else
            new CommonUtil.AsyncTask<Iterable<?>, Void, CharSequence>() {
                protected CharSequence doInBackground(Iterable<?>... param) {
                    // The ids are joined by commas into the IN list, so {12, 34} gives "IN
                    // (12,34)". Cash is cast to an integer before the '$' is added, so 500.75 is
                    // shown as "$500".
                    String query =
                        new StringBuilder("SELECT incentive_id, condition_category, ").
                            append("'$'||cast(cash AS INTEGER) AS cash FROM quote_rebate_cache ").
                            append("WHERE incentive_id IN (").append(TextUtils.join(",", param[0])).
                            append(")").
                            toString();
                    Cursor cursor = DTPersistence.query(query);
                    int column1 = cursor.getColumnIndex("condition_category");
                    int column2 = cursor.getColumnIndex("cash");
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // The loop stops when moveToPosition fails past the last row; an empty result
                    // leaves the builder empty. Each line is the category, a tab and the bold cash
                    // amount.
                    for (int i = 0; cursor.moveToPosition(i); ++i) {
                        builder.append(cursor.getString(column1)).append("\t");
                        int start = builder.length();
                        builder.append(cursor.getString(column2));
                        builder.setSpan(new StyleSpan(Typeface.BOLD),
                            start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append("\n");
                    }
                    CommonUtil.closeCursor(cursor);

                    // trim the last '\n'
                    int length = builder.length();
                    // The length check keeps delete from getting a negative start when no rows
                    // were found.
                    return length > 0 ? builder.delete(length - 1, length) : builder;
                }
                protected void onPostExecute(CharSequence result) {
                    // A summary that differs from the text now shown means the incentive selection
                    // changed since it was last displayed.
                    if (!edited)
                        edited = !TextUtils.equals(result, incentives.getText());
                    incentives.setVisibility(View.INVISIBLE);
                    incentives.setText(result);
                    incentives.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(selected); // which is a Set and an Iterable
    }

    /**
     * The currency fields get text formatted by QuoteUtils, which the Watcher skips when it starts
     * with '$'. The odometer's raw text is saved back to the session, which is one reason edited
     * is cleared at the end.
     */
    private void setValuesFromSession() {
        name.setText(TextUtils.join(", ", session.getName()));
        description.setText(session.get("description"));
        vin.setText(session.get("vin"));
        price.setText(QuoteUtils.format(session.getSellingPrice()));
        odometer.setText(session.getOdometer());
        downPayment.setText(QuoteUtils.format(session.getDownPayment()));
        tradeInValue.setText(QuoteUtils.format(session.getTradeIn()));

        String url = session.get("image_url");
        // An empty URL shows the placeholder at once; Picasso shows the same placeholder if
        // loading fails.
        if (TextUtils.isEmpty(url))
            image.setImageResource(R.drawable.no_image_car);
        else
            DTUtil.getPicasso(getActivity()).
                load(url).
                error(R.drawable.no_image_car).
                into(image);

        edited = false;
    }

    @Override public void onFocusChange(View v, boolean hasFocus) {
        // Only the three currency fields register this listener, and all of them are EditTexts.
        // Gaining focus shows the unformatted number for editing; losing focus reformats it, and
        // the Watcher then skips the formatted text.
        EditText editor = (EditText)v;
        if (hasFocus)
            editor.setText(QuoteUtils.unformat(editor.getText().toString()));
        else {
            editor.setText(QuoteUtils.format(editor.getText().toString()));
            // When the price loses focus it is locked again. Its right padding is set to the auth
            // icon's width so that the text does not run under the icon, which is shown again.
            if (v.getId() == R.id.selling_price) {
                price.setEnabled(false);
                price.setPadding(price.getPaddingLeft(), price.getPaddingTop(),
                    auth.getWidth(), price.getPaddingBottom());
                auth.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // On a small screen with unsaved changes, a modal dialog is shown and a payments
                // request is started. The REQ_QUOTE_PAYMENTS reply later dismisses the dialog and
                // forwards the click to the parent. In every other case the click goes straight to
                // the parent.
                if (DTApplication.IS_SMALL_SCREEN && edited) {
                    Activity activity = getActivity();
                    progress = new ProgressDialog(activity);
                    progress.setMessage(getString(R.string.loading_payment));
                    progress.setCancelable(false);
                    progress.show();
                    edited = false;
                    activity.startService(
                        DTService.getServiceIntent(activity, DTService.REQ_QUOTE_PAYMENTS));
                }
                else
                    ((View.OnClickListener)getParentFragment()).onClick(v);
                break;
            case R.id.auth:
                // Unlocks the price; onFocusChange locks it again when it loses focus.
                price.setEnabled(true);
                auth.setVisibility(View.GONE);
                price.requestFocus();
                break;
            case R.id.incentives_row:
                // Clicks do nothing unless the last incentives reply reported that incentives
                // exist. Small screens open a full activity, and larger ones open a popup anchored
                // to the right of the row.
                if (isIncentiveExist) {
                    if (DTApplication.IS_SMALL_SCREEN) {
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_title",
                            getString(R.string.conditional_incentives));
                        LaunchUtil.startActivity(getActivity(), IncentivesFragment.class, bundle);
                    }
                    else
                        PopupActivity.startActivity((BaseActivity)getActivity(), v,
                            DialogIncentives.class, BasePopupActivity.Position.RIGHT);
                }
                break;
            case R.id.quote_payments_message: {
                Context context = getActivity();
                DTAuthUtil authUtil = new DTAuthUtil(context);
                String disclaimer = authUtil.get("Disclaimer");
                // If the auth data has no disclaimer, the text between the first <Disclaimer> and
                // </Disclaimer> tags is cut out by plain string search. The downloaded file is
                // tried first, then the bundled raw resource.
                if (TextUtils.isEmpty(disclaimer)) {
                    String xml = CommonUtil.readFile(context, "UIResources.enUS.xml");
                    if (TextUtils.isEmpty(xml))
                        xml = CommonUtil.readRes(context, R.raw.uiresources_enus);
                    String open = "<Disclaimer>";
                    int start = xml.indexOf(open);
                    start += open.length();
                    int end = xml.indexOf("</Disclaimer>", start);
                    disclaimer = xml.substring(start, end);
                }
                new DTDialogBuilder(getActivity()).
                    setMessage(disclaimer).
                    setPositiveButton(android.R.string.ok, null).
                    show();
                } break;
            default:
                break;
        }
    }

    // whether the inputs changed since the payments were last calculated
    private boolean edited = false;

    /**
     * Subclasses supply save(), which runs after every change except when the text is empty or
     * starts with '$'. Emptying a field therefore saves nothing and does not set edited.
     */
    private static abstract class Watcher implements TextWatcher {
         @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
         @Override public void afterTextChanged(Editable s) {
             // text starting with '$' is formatted and is not saved
             if (s.length() > 0 && s.charAt(0) != '$')
                 save(s.toString());
         }
         public abstract void save(String text);
     }

    /**
     * Moves a seek bar linearly from its current progress to a target. For example, from 30 to 50,
     * an interpolated time of 0.5 gives 30 + (int)(20 * 0.5) = 40.
     */
    protected static class SeekBarAnimation extends Animation {
        public SeekBarAnimation(SeekBar seekBar, int toProgress) {
            this.seekBar = seekBar;
            this.original = seekBar.getProgress();
            this.delta = toProgress - original;
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int progress = original + (int)(delta * interpolatedTime);
            // Progress is set only when it changes, so repeated frames with the same value cause
            // no extra progress callbacks.
            if (seekBar.getProgress() != progress)
                seekBar.setProgress(progress);
        }

        private final SeekBar seekBar;
        private final int original;
        private final int delta;
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        int expected = seekBar.getProgress();
        // A release between stops snaps to the nearest stop: below 25 goes to 0, 25 to 74 goes to
        // 50, and 75 or more goes to 100. For example, a release at 60 animates to 50 and stores a
        // score of 700. A release exactly on a stop does not animate.
        if (expected != 0 && expected != 50 && expected != 100) {
            if (expected < 25)
                expected = 0;
            else if (expected < 75)
                expected = 50;
            else
                expected = 100;
            Animation ani = new SeekBarAnimation(seekBar, expected);
            ani.setDuration(DTApplication.DEFAULT_ANI_DURATION);
            seekBar.startAnimation(ani);
        }

        // The score is stored at once, while the snap animation is still running.
        int score = expected == 0 ? 670 :
            (expected == 50 ? 700 : 775);
        session.setCreditScore(score);
        edited = true;
    }

    // ================================= Data Request Handling ================================= //

    private boolean isIncentiveExist = false;
    /**
     * Non-null only while a small-screen continue is waiting for the payments reply.
     */
    private ProgressDialog progress = null;

    @Override public void onDataChange(Bundle bundle) {
        int request = bundle.getInt("request");

        switch (request) {
            // A quote edit returns the panel to its loading state: the spinner is shown, the
            // button is disabled with a transparent background, and the incentives row is gray and
            // ignores clicks until the next incentives reply.
            case QuoteUtils.REQ_QUOTE_EDITED: {
                // clean up the UI
                loaded = false;

                getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                button.setEnabled(false);
                button.setBackgroundColor(Color.TRANSPARENT);

                View row = getView().findViewById(R.id.incentives_row);
                row.setBackgroundResource(R.color.default_gray);
                row.setOnClickListener(null);

                setValuesFromSession();
                } break;
            case DTService.REQ_QUOTE_INCENTIVES: {
                Activity activity = getActivity();
                if (bundle.getBoolean("success")) {
                    // bundle_param tells whether any incentives exist; a missing value counts as
                    // none.
                    isIncentiveExist = bundle.getBoolean("bundle_param", false);

                    loaded = true;
                    View root = getView();
                    root.findViewById(android.R.id.progress).setVisibility(View.GONE);
                    final View row = root.findViewById(R.id.incentives_row);
                    int start = getResources().getColor(R.color.default_gray);
                    int end = Color.WHITE;
                    // The row fades from gray to white. Only when the fade ends does it get the
                    // selectable background and its click listener, so it cannot be clicked during
                    // the fade.
                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override public void onAnimationUpdate(ValueAnimator animation) {
                            row.setBackgroundColor((int)animation.getAnimatedValue());
                        };
                    });
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            row.setBackgroundResource(resource);
                            row.setOnClickListener(ControlFragment.this);
                        }
                    });
                    anim.start();
                    // Payments are requested only after incentives succeed; a failed incentives
                    // reply shows a toast and requests nothing.
                    activity.startService(DTService.getServiceIntent(activity, DTService.REQ_QUOTE_PAYMENTS));
                }
                else
                    new PopupToast(activity).show(bundle);
                } break;
            case DTService.REQ_QUOTE_PAYMENTS:
                if (bundle.getBoolean("success")) {
                    // A dialog that is still showing means this reply completes a small-screen
                    // continue. The dialog is dismissed and the button click is forwarded to the
                    // parent.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress = null;
                        ((View.OnClickListener)getParentFragment()).onClick(button);
                    }
                    else {
                        // Otherwise the button is re-enabled and its color fades from gray to holo
                        // blue over the platform's long animation time, then it gets its
                        // pressed-state selector.
                        button.setEnabled(true);
                        Resources resources = getResources();
                        int end = resources.getColor(android.R.color.holo_blue_light);
                        int start = resources.getColor(R.color.default_gray);
                        int duration = resources.getInteger(android.R.integer.config_longAnimTime);
                        ValueAnimator anim =
                            ValueAnimator.ofObject(new ArgbEvaluator(), start, end).setDuration(duration);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override public void onAnimationUpdate(ValueAnimator animation) {
                                button.setBackgroundColor((int)animation.getAnimatedValue());
                            };
                        });
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                button.setBackgroundResource(R.drawable.holo_bule_rectangle_selector);
                            }
                        });
                        anim.start();
                    }
                }
                else {
                    // On failure the waiting dialog is dismissed before the toast, so a
                    // non-cancelable dialog is not left on screen.
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                        progress = null;
                    }
                    new PopupToast(this).show(bundle);
                }
                break;
        }
    }

}
