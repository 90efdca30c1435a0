/*
 * Base for drawer panels built around a text field with cancel and submit controls. On view
 * creation it switches the activity's DRAWER state on and wires the field. Submit shows only once
 * the trimmed input has at least two characters, the keyboard's search action clicks submit, and
 * losing focus hides the keyboard. onDestroyView switches the same state off, so the two calls
 * pair over the view's lifetime. The static replaceContent swaps the main content fragment and
 * then toggles the drawer.
 */
package com.pelnevex.ui.main.drawer.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.request.CreditRequestFragment;
import com.pelnevex.ui.main.ActionButtonState.Type;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.detail.DetailFragment;
import com.pelnevex.ui.widget.DTTextWatcher;
import com.pelnevex.util.CommonUtil;

public class BaseDrawerFragment extends BaseFragment
    implements OnClickListener, OnEditorActionListener {

    /**
     * Taken once per instance when the fragment object is built; protected so subclasses can use
     * it for their loaders.
     */
    protected final int loaderId = CommonUtil.getLoaderId();
    private View submit;
    private TextView text;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the host is MainActivity, here and in onDestroyView.
        MainActivity activity = (MainActivity) getActivity();

        // Paired with the disabled(Type.DRAWER) call in onDestroyView.
        activity.state.enabled(Type.DRAWER);

        View cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        text = (TextView) view.findViewById(R.id.text);
        text.setOnEditorActionListener(this);
        text.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) CommonUtil.hideKeyboard(v);
            }

        });
        text.addTextChangedListener(new DTTextWatcher(cancel) {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);

                // Example: input " a " trims to one character and hides submit, while "ab" shows
                // it; visibility is only set to VISIBLE when it is not already.
                if (s.toString().trim().length() < 2) {
                    submit.setVisibility(View.GONE);
                } else if (submit.getVisibility() != View.VISIBLE) {
                    submit.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * Cancel and submit are both routed here, and the base does nothing with them, so subclasses
     * override this to act on the clicks.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDestroyView() {
        MainActivity activity = (MainActivity) getActivity();

        // Undoes the enabled(Type.DRAWER) call made in onViewCreated.
        activity.state.disabled(Type.DRAWER);

        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean consumed;

        // Only the search action is consumed. Any other action returns false, so the text view
        // handles it as usual.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                CommonUtil.hideKeyboard(view);
                // Going through submit's click sends the search key to the same onClick handling
                // as a tap on submit.
                submit.performClick();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * Replaces whatever fills content_frame with the given fragment under its tag string, adds the
     * change to the back stack and uses a fade transition.
     */
    public static void replaceContent(MainActivity activity, BaseFragment to) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction =
            manager.beginTransaction().replace(R.id.content_frame, to, to.getTagString())
                .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Looked up before committing, so this is the fragment about to be replaced.
        Fragment current = manager.findFragmentById(R.id.content_frame);
        // A CreditRequestFragment commits the transaction through its own safeCommit. Otherwise,
        // leaving a DetailFragment also switches the QUOTE state off before a normal commit.
        if (current instanceof CreditRequestFragment) {
            ((CreditRequestFragment) current).safeCommit(transaction);
        } else {
            if (current instanceof DetailFragment) {
                activity.state.disabled(Type.QUOTE);
            }
            transaction.commit();
        }

        // Runs in both branches once the transaction has been handed off.
        activity.toggle(Gravity.START, Gravity.END);
    }

}
