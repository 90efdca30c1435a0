/*
 * Shows a quote-flow popup with two swipeable tabs, inventory and build, whose title and back
 * control depend on the flow type stored in the fragment arguments. Creating the view starts a
 * background clear of a cached table, and view setup then measures the layout and hands the
 * measured height to the pager adapter. The adapter resizes the popup whenever a tab is selected,
 * using that base height plus a per-tab extra from heights. When either tab returns an OK result
 * for request code 32 or 33, the popup slides on to the summary for the same flow.
 */
package com.pelnevex.ui.quote.flow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.widget.PagerSlidingTabStrip;

public class TabPager extends BasePopupFragment implements BaseActivity.OnBackPressedListener, View.OnClickListener {

    /**
     * The flow type is packed into the argument bundle, so onCreateView and the adapter can read
     * it back with FlowTypeEnum.getFlow.
     */
    public static BaseFragment getInstance(final FlowTypeEnum flowType) {
        return new TabPager().arguments(flowType.builder().create());
    }

    /**
     * Extra height for each tab, indexed by page position (0 inventory, 1 build). It is added to
     * the measured base height when that page is selected.
     */
    protected int[] heights = new int[2];
    private FlowTypeEnum flowType;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // flowType must be read here because onViewCreated and onActivityResult switch on it.
        flowType = FlowTypeEnum.getFlow(getArguments());
        // clear chrome cache
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // The delete runs on the shared thread-pool executor so that no database work
                // happens on the UI thread. It passes a null selection and null arguments.
                DTPersistence.open().delete("chrome_pair_cache", null, null);
            }
        });

        return inflater.inflate(R.layout.quote_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Small screens set the title on the activity's action bar. Larger screens inflate an
        // in-layout header instead, so only one of the two titles is ever set.
        if (DTApplication.IS_SMALL_SCREEN) {
            final FragmentActivity ac = getActivity();
            final ActionBar actionBar = ac.getActionBar();
            actionBar.setSubtitle(null);
            switch (flowType) {
                case EDIT:
                    actionBar.setTitle(R.string.edit);
                    break;

                default:
                    actionBar.setTitle(R.string.create_quick_quote);
                    break;
            }
        } else {
            final View header = ((ViewStub) view.findViewById(R.id.header)).inflate();
            final TextView title = (TextView) header.findViewById(android.R.id.title);
            switch (flowType) {
                case EDIT:
                    title.setText(R.string.edit);
                    // Only the edit flow gets a working back button; the create flow hides it, so
                    // onClick never sees R.id.back there.
                    header.findViewById(R.id.back).setOnClickListener(this);
                    break;

                default:
                    title.setText(R.string.create_quick_quote);
                    header.findViewById(R.id.back).setVisibility(View.GONE);
                    break;
            }
        }
        // The view is measured with LaunchUtil's specs before it is laid out. The measured height
        // becomes the adapter's base height, which both the inventory tab and each page resize
        // use.
        view.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);
        final Adapter adapter = new Adapter(view.getMeasuredHeight(), this);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // The limit equals getCount() (2), so neither tab is destroyed while the other is shown.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(android.R.id.tabs);
        // The tab strip is given the adapter as its page-change listener, which is how
        // onPageSelected triggers a resize.
        tabs.setOnPageChangeListener(adapter);
        tabs.setViewPager(pager);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case 32:
            case 33:
                // A non-OK result for these codes is ignored and is not passed to super. The push
                // is posted with the animation-duration delay, and only when the fragment still
                // has a view to post on.
                if (resultCode == Activity.RESULT_OK) {
                    final View view = getView();
                    if (view != null) {
                        view.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                LaunchUtil.pushSlide(TabPager.this, Summary.getInstance(flowType));
                            }
                        }, DTApplication.DEFAULT_ANI_DURATION);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {

        return LaunchUtil.popSlide(this);
    }

    @Override
    public void onClick(final View view) {

        switch (view.getId()) {
            case R.id.back:
                LaunchUtil.popSlide(this);
                break;

            default:
                break;
        }
    }

    protected class Adapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final BaseFragment inventory;
        private final BaseFragment build;
        private final int height;

        /**
         * Both tab fragments are built once, here, and reused by getItem. getArguments() is the
         * enclosing TabPager's bundle, because this is an inner class; the fragment parameter is
         * used only for its child fragment manager.
         */
        public Adapter(final int height, final BaseFragment fragment) {
            super(fragment.getChildFragmentManager());
            final Bundle bundle = getArguments();
            inventory = TabInventory.getInstance(FlowTypeEnum.getFlow(bundle), height);
            build = TabBuild.getInstance(FlowTypeEnum.getFlow(bundle));
            this.height = height;
        }

        @Override
        public BaseFragment getItem(final int position) {

            // Any position other than 0 maps to the build tab; getCount() limits positions to 0
            // and 1.
            return position == 0 ? inventory : build;
        }

        @Override
        public int getCount() {

            return 2;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset,
                final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {

            // Example: with a measured base height of 600 and heights[1] at 80, selecting the
            // build tab resizes the popup to 680.
            resize(heights[position] + height);
        }

        @Override
        public CharSequence getPageTitle(final int position) {

            return position == 0 ? getString(R.string.inventory) : getString(R.string.build_a_vehicle);
        }
    }
}
