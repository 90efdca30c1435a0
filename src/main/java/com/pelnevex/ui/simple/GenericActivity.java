/*
 * Hosts a single fragment named in its launch extras. onCreate applies an optional theme and sets
 * the action bar to up navigation with an optional title and subtitle. It then builds the fragment
 * class through LaunchUtil.create and places it over the whole content area, passing all extras as
 * its arguments.
 */
package com.pelnevex.ui.simple;

import android.app.ActionBar;
import android.os.Bundle;

import com.pelnevex.DTApplication;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;

public class GenericActivity extends BaseActivity {

    /**
     * Returns Portrait on small screens and this class otherwise; LaunchUtil.startActivity uses
     * the result as its intent target.
     */
    public static Class<? extends GenericActivity> getClazz() {
        return DTApplication.IS_SMALL_SCREEN ? Portrait.class : GenericActivity.class;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // obtain launch parameters
        final Bundle extras = getIntent().getExtras();
        // The theme is set before super.onCreate so it is in force when the base class builds the
        // window. Extras must be non-null here; each LaunchUtil launch path adds at least the
        // fragment class.
        if (extras.containsKey("bundle_theme")) {
            setTheme(extras.getInt("bundle_theme"));
        }

        super.onCreate(savedInstanceState);
        final ActionBar bar = getActionBar();
        if (null != bar) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);

            // The subtitle is read only inside this branch, so a subtitle without a title is never
            // shown.
            if (extras.containsKey("bundle_title")) {
                bar.setDisplayShowTitleEnabled(true);
                bar.setTitle(extras.getString("bundle_title"));

                if (extras.containsKey("bundle_sub_title")) {
                    bar.setSubtitle(extras.getString("bundle_sub_title"));
                }
            }
        }

        // start the fragment specified in the activity's launch parameters
        @SuppressWarnings("unchecked")
        final Class<? extends BaseFragment> clazz = (Class<? extends BaseFragment>) extras.getSerializable(LaunchUtil.LAUNCH_FRAGMENT);
        // This runs on every onCreate, so after recreation a fresh instance replaces any restored
        // fragment. It receives the full extras, including the launch-fragment entry and the title
        // keys.
        final BaseFragment fragment = LaunchUtil.create(clazz);
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction()
                                   .replace(android.R.id.content, fragment, fragment.getTagString())
                                   .commit();
    }


    /**
     * Adds no behaviour; getClazz selects it on small screens and LaunchUtil.startFragment targets
     * it directly.
     */
    public static class Portrait extends GenericActivity {
        // No operation
    }

}
