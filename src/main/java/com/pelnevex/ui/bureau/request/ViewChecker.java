/*
 * Keeps a checked state on plain TextViews and finds where to scroll for a field. The state is
 * stored as a Boolean in the view's tag and shown with a check icon on the right and bold text.
 * TextViewGrouper wires a set of views so a click checks only the clicked one. getScroller turns a
 * view into a bundle of scroll offset, view id to focus and label string resource, which the form
 * uses to point the user at a bad field.
 */
package com.pelnevex.ui.bureau.request;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.util.BundleBuilder;

public class ViewChecker {

    public static void setCheck(TextView view, boolean check) {
        // Does nothing for a null view or when the tag already holds the same value, which avoids
        // reloading drawables. A missing tag counts as different.
        if (view != null && !Boolean.valueOf(check).equals(view.getTag())) {
            view.setTag(check);

            Drawable[] drawables = view.getCompoundDrawables();
            if (check) {
                Resources resources = view.getContext().getResources();
                Drawable right;
                // Older platforms lack getDrawableForDensity, so they use the plain lookup. Newer
                // ones load the icon for the display's density.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    right = resources.getDrawable(R.drawable.ic_checked);
                } else {
                    int density = resources.getDisplayMetrics().densityDpi;
                    right = resources.getDrawableForDensity(R.drawable.ic_checked, density);
                }
                // Only the right drawable is replaced. Left, top and bottom drawables are kept.
                view.setCompoundDrawablesWithIntrinsicBounds(
                        drawables[0], drawables[1], right, drawables[3]);
                view.setTypeface(null, Typeface.BOLD);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(
                        drawables[0], drawables[1], null, drawables[3]);
                view.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public static boolean getCheck(View view) {
        // Only a tag equal to Boolean.TRUE counts as checked. A null view, a missing tag or any
        // other tag value reads as unchecked.
        return view != null && Boolean.TRUE.equals(view.getTag());
    }

    /**
     * The returned grouper needs no reference kept, because each view holds it as its click
     * listener.
     */
    public static TextViewGrouper group(TextView... views) {
        return new TextViewGrouper(views);
    }

    static class TextViewGrouper implements View.OnClickListener {

        private final TextView[] views;

        public TextViewGrouper(TextView... views) {
            this.views = views;
            for (TextView view : views) {
                // Replaces any click listener already set on these views. The views must not be
                // null.
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            for (TextView v : views) {
                // Checks the clicked view and unchecks the rest, so clicking cannot clear the
                // whole group.
                ViewChecker.setCheck(v, v.equals(view));
            }
        }

    }

    public static Bundle getScroller(View source) {
        BundleBuilder bundle = new BundleBuilder()
                .put("y", getRelativeTop(source) - 50)
                .put("id", source.getId());

        switch (source.getId()) {

            case R.id.id_verification:
                bundle.put("message", R.string.id_verification);
                break;

            case R.id.first_name:
                bundle.put("message", R.string.first_name);
                break;

            case R.id.last_name:
                bundle.put("message", R.string.last_name);
                break;

            case R.id.suffix:
                bundle.put("message", R.string.suffix);
                break;

            case R.id.ssn:
                bundle.put("message", R.string.social_security_number);
                break;

            case R.id.dob:
                // The date field itself is not clickable, so the id to act on becomes the selector
                // icon, which opens the date picker.
                bundle.put("message", R.string.date_of_birth)
                    .put("id", R.id.dob_selector);
                break;

            case R.id.address1:
                bundle.put("message", R.string.address_1);
                break;

            case R.id.city:
                bundle.put("message", R.string.city);
                break;

            case R.id.state:
                bundle.put("message", R.string.state);
                break;

            case R.id.zip:
                bundle.put("message", R.string.zip);
                break;

            case R.id.phone:
                bundle.put("message", R.string.phone_number);
                break;
        }

        return bundle.create();
    }

    private static int getRelativeTop(View child) {
        ViewParent parent = child.getParent();
        return parent instanceof ScrollView ?
                child.getTop() : child.getTop() + getRelativeTop((View) parent);
    }

}
