/*
 * Shows a fragment inside a popup window anchored to a menu item or a view. The static
 * startActivity overloads store the fragment class in the extras under a private key and read the
 * frame size from dimension resources. They then hand everything to BasePopupActivity's launch
 * methods with base_content_layout, choosing Portrait on small screens. On creation, onCreate
 * reads the class back, builds it through LaunchUtil and puts it into R.id.content with the extras
 * as arguments.
 */
package com.pelnevex.ui.simple;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupActivity;
import com.pelnevex.util.CommonUtil;

public class PopupActivity extends BasePopupActivity {
    private static final String BUNDLE_LAUNCH_FRAGMENT = "popup_bundle_launch_fragment";

    private static Class<? extends PopupActivity> getClazz() {
        return DTApplication.IS_SMALL_SCREEN ? Portrait.class : PopupActivity.class;
    }


    /**
     * A fresh Bundle is passed because the fuller overload writes into the extras it receives.
     */
    public static void startActivity(BaseActivity host, MenuItem anchor, Class<? extends BaseFragment> fragment) {
        startActivity(host, anchor, fragment, new Bundle());
    }

    public static void startActivity(BaseActivity host, MenuItem anchor, Class<? extends BaseFragment> fragment, Bundle extras) {
        int arrowOffset;
        int popAnchorOffset;
        // Looks up the on-screen view behind the menu item by its item id; the result can be null.
        final View anchorView = host.findViewById(anchor.getItemId());
        if (null == anchorView) {
            final TypedArray s = host.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // Falls back to the theme's action bar size in pixels as the vertical anchor. With a
            // size of 56 and a first getScreenSize entry of 1080, the arrow offset becomes 1080 -
            // 28 = 1052.
            popAnchorOffset = (int) s.getDimension(0, 0);
            s.recycle();

            // If we couldn't find the view for the MenuItem, put the arrow in the top right
            arrowOffset = CommonUtil.getScreenSize(host)[0] - popAnchorOffset / 2;
        } else {
            final int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            final int statusBarHeight = CommonUtil.getStatusBarHeight(host);
            // The arrow points at the anchor's horizontal centre, and the popup starts at the
            // anchor's bottom edge measured below the status bar. An anchor at (600, 50) sized 96
            // by 96 with a 25-pixel status bar gives an arrow offset of 648 and an anchor offset
            // of 121.
            arrowOffset = location[0] + anchorView.getWidth() / 2;
            popAnchorOffset = location[1] + anchorView.getHeight() - statusBarHeight;
        }

        final Resources res = host.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.popup_frame_width);
        final int height = res.getDimensionPixelSize(R.dimen.popup_frame_height);
        // Writes into the caller's Bundle, so extras must be non-null and the caller sees the
        // added key.
        extras.putSerializable(BUNDLE_LAUNCH_FRAGMENT, fragment);


        // This overload always places the popup below the anchor.
        startActivity(host, getClazz(), arrowOffset, popAnchorOffset, width, height, R.layout.base_content_layout, extras, BasePopupActivity.Position.BELOW);
    }

    public static void startActivity(BaseActivity host, View anchor, Class<? extends BaseFragment> fragment, Position position) {
        startActivity(host, anchor, fragment, new Bundle(), position);
    }

    public static void startActivity(BaseActivity host, View anchor, Class<? extends BaseFragment> fragment, Bundle extras, Position position) {
        final Resources res = host.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.popup_frame_width);
        final int height = res.getDimensionPixelSize(R.dimen.popup_frame_height);
        extras.putSerializable(BUNDLE_LAUNCH_FRAGMENT, fragment);

        startActivity(getClazz(), anchor, width, height, R.layout.base_content_layout, extras, position);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // obtain launch parameters
        final Bundle extras = getIntent().getExtras();
        // Without the key no fragment is added, so only launches made through these helpers show
        // content. getExtras must be non-null here.
        if (extras.containsKey(BUNDLE_LAUNCH_FRAGMENT)) {
            @SuppressWarnings("unchecked")
            final Class<? extends BaseFragment> clazz = (Class<? extends BaseFragment>) extras.getSerializable(BUNDLE_LAUNCH_FRAGMENT);
            final BaseFragment fragment = LaunchUtil.create(clazz);
            fragment.setArguments(extras);

            // start the fragment specified in the activity's launch parameters
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.content, fragment, fragment.getTagString())
                                       .commit();
            // The background goes on the container, not on the fragment's view, which is only
            // created once the asynchronous commit runs.
            findViewById(R.id.content).setBackgroundColor(Color.WHITE);
        }
    }


    /**
     * Behaves exactly like PopupActivity; getClazz returns it on small screens.
     */
    public static class Portrait extends PopupActivity {
        // No operation
    }

}
