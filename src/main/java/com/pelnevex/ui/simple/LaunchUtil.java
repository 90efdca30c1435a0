/*
 * Opens fragments as a full activity or as a dialog, and moves between sibling fragments with
 * slide animations. startActivity and startFragment put the fragment class under LAUNCH_FRAGMENT
 * in an intent to GenericActivity or its Portrait subclass, which builds it through create.
 * startDialog instead shows it through the host's fragment manager. pushSlide stores the outgoing
 * fragment's tag in the incoming one's arguments under NAVIGATE_FRAGMENT, so popSlide can later
 * find the detached fragment by that tag and slide back to it without a back stack.
 */
package com.pelnevex.ui.simple;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;

public class LaunchUtil {
    public static final String LAUNCH_FRAGMENT = "launch_fragment";
    public static final String NAVIGATE_FRAGMENT = "navigate_fragment";

    public static final int SPEC_WIDTH = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);
    public static final int SPEC_HEIGHT = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
    /**
     * Container used for slides. On small screens it is the full-window content, where
     * GenericActivity places fragments; elsewhere it is the app's R.id.content, which
     * PopupActivity fills.
     */
    public static final int CONTENT = DTApplication.IS_SMALL_SCREEN ? android.R.id.content : R.id.content;


    /**
     * Uses the class's no-argument constructor; any exception is swallowed and null is returned.
     */
    public static <C extends BaseFragment> BaseFragment create(Class<C> fragment) {
        BaseFragment instance = null;

        try {
            instance = fragment.newInstance();
        } catch (final Exception ignored) {

        }

        return instance;
    }


    public static <C extends BaseFragment> void startActivity(Context host, Class<C> fragment, Bundle extras) {
        final Intent intent = new Intent(host, GenericActivity.getClazz());
        if (null != extras) {
            intent.putExtras(extras);
        }
        // Put after the extras, so this entry wins over a same-named key in extras. A Class is
        // Serializable, which lets it travel in the intent.
        intent.putExtra(LAUNCH_FRAGMENT, fragment);
        host.startActivity(intent);
    }


    public static <C extends BaseFragment> void startDialog(BaseActivity host, Class<C> fragment, Bundle extras) {
        final BaseFragment f = create(fragment);
        // With null extras the fragment keeps whatever arguments its constructor set.
        if (null != extras) {
            f.setArguments(extras);
        }
        f.show(host.getSupportFragmentManager(), f.getTagString());
    }


    public static <C extends BaseFragment> void startFragment(BaseActivity host, Class<C> fragment, Bundle extras) {
        // Small screens get a full-screen Portrait activity; larger screens show the fragment as a
        // dialog over the host.
        if (DTApplication.IS_SMALL_SCREEN) {
            final Intent intent = new Intent(host, GenericActivity.Portrait.class);
            if (null != extras) {
                intent.putExtras(extras);
            }
            intent.putExtra(LAUNCH_FRAGMENT, fragment);
            host.startActivity(intent);
        } else {
            startDialog(host, fragment, extras);
        }
    }


    /**
     * Detaching rather than removing keeps from in the fragment manager under its tag, which
     * slideOut needs in order to find it again. The four animations are enter, exit, pop-enter and
     * pop-exit.
     */
    public static void slideIn(BaseFragment from, BaseFragment to) {
        from.getFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
            .add(CONTENT, to, to.getTagString())
            .detach(from)
            .commit();
    }


    /**
     * Reverses slideIn with mirrored animations: it reattaches the fragment registered under tag
     * to and removes from entirely.
     */
    public static void slideOut(BaseFragment from, String to) {
        final FragmentManager fm = from.getFragmentManager();
        fm.beginTransaction()
          .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
          .attach(fm.findFragmentByTag(to))
          .remove(from)
          .commit();
    }


    public static void pushSlide(BaseFragment from, BaseFragment to) {
        // from and to should be not null
        slideIn(from, chain(from, to));
    }


    /**
     * Returns false and does nothing when from has no arguments or no NAVIGATE_FRAGMENT tag, that
     * is, when it was not reached through pushSlide.
     */
    public static boolean popSlide(BaseFragment from) {
        final Bundle args = from.getArguments();
        if (null != args) {
            final String to = args.getString(NAVIGATE_FRAGMENT);
            if (null != to) {
                slideOut(from, to);
                return true;
            }
        }

        return false;
    }


    /**
     * Existing arguments are copied into a new Bundle before the tag is added, so the Bundle the
     * fragment held before is left unchanged.
     */
    private static BaseFragment chain(BaseFragment from, BaseFragment to) {
        Bundle args = to.getArguments();
        if (null == args) {
            args = new Bundle();
        } else {
            args = new Bundle(args);
        }
        args.putString(NAVIGATE_FRAGMENT, from.getTagString());
        to.setArguments(args);

        return to;
    }

}
