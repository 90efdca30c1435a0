/*
 * Base for popup fragments that show a titled list of tappable rows. Subclasses build their layout
 * with the first inflate, which puts the title in the action bar on small screens and in an
 * inflated header elsewhere. They then add rows with the second inflate. Clicks on rows and on the
 * header's back button reach onClick, where back, like the system back key, pops to the previous
 * fragment through LaunchUtil.popSlide.
 */
package com.pelnevex.ui.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;

public abstract class AbstractListPopup extends BasePopupFragment implements View.OnClickListener, BaseActivity.OnBackPressedListener {
    protected LayoutInflater inflater;


    public AbstractListPopup() {
        // animated is a field inherited from BasePopupFragment.
        animated = true;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The inflater is kept for both inflate methods, so they may only run after the fragment
        // is attached.
        inflater = LayoutInflater.from(activity);
    }


    /**
     * Returns the layout unattached; the caller must add it to root or return it as the fragment's
     * view.
     */
    protected View inflate(ViewGroup root, int titleId, CharSequence subTitle) {
        final View v = inflater.inflate(R.layout.popup_abstract_list, root, false);

        final boolean hasSubTitle;
        if (DTApplication.IS_SMALL_SCREEN) {
            // On small screens the title and subtitle go to the action bar, so the summary line in
            // the layout stays hidden.
            hasSubTitle = false;
            final ActionBar actionBar = getActivity().getActionBar();
            if (null != actionBar) {
                actionBar.setTitle(titleId);
                actionBar.setSubtitle(subTitle);
            }
        } else {
            // inflate the header
            final View header = ((ViewStub) v.findViewById(R.id.header)).inflate();

            ((TextView) header.findViewById(android.R.id.title)).setText(titleId);

            // A back button appears only when pushSlide stored a previous fragment's tag.
            // getArguments must be non-null on this path.
            if (getArguments().containsKey(LaunchUtil.NAVIGATE_FRAGMENT)) {
                header.findViewById(R.id.back).setOnClickListener(this);
            } else {
                header.findViewById(R.id.back).setVisibility(View.GONE);
            }
            // A null or empty subtitle hides both the summary line and its shadow.
            hasSubTitle = !TextUtils.isEmpty(subTitle);
        }

        final TextView summary = (TextView) v.findViewById(android.R.id.summary);
        final View shadow = v.findViewById(R.id.shadow);
        if (hasSubTitle) {
            summary.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            summary.setText(subTitle);
        } else {
            summary.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        }

        return v;
    }


    /**
     * Unlike the header inflate, this adds the row to root itself. The text is also stored as the
     * tag so a click handler can read it back, and hasChild selects the row layout used for
     * entries that lead further.
     */
    protected TextView inflate(boolean hasChild, int id, CharSequence text, ViewGroup root) {
        final TextView item;
        if (hasChild) {
            item = (TextView) inflater.inflate(R.layout.popup_abstract_list_item_next, root, false);
        } else {
            item = (TextView) inflater.inflate(R.layout.popup_abstract_list_item, root, false);
        }
        item.setId(id);
        item.setTag(text);
        item.setText(text);
        item.setOnClickListener(this);
        root.addView(item);
        return item;
    }


    @Override
    public void onClick(View v) {
        // Only the back button is handled here; a subclass that overrides onClick for its rows
        // must pass back clicks on.
        switch (v.getId()) {
            case R.id.back:
                LaunchUtil.popSlide(this);
                break;
        }
    }


    @Override
    public boolean onBackPressed() {
        // Consumes the press even when popSlide finds no previous fragment and does nothing.
        LaunchUtil.popSlide(this);
        return true;
    }

}
