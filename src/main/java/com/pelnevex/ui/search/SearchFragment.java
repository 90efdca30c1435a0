/*
 * Hosts the dealer search screen: a ViewPager with one tab searching by dealer id and one by
 * dealer name, titled on the action bar for small screens or on an inflated header otherwise. The
 * pager adapter builds both tabs with this fragment as their target and the matching service
 * request codes, and shares its tab array with a page listener that resets both tabs whenever the
 * page changes. This fragment itself reacts only to dealership-switch results, finishing the
 * activity on success.
 */
package com.pelnevex.ui.search;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.PagerSlidingTabStrip;
import com.pelnevex.ui.widget.PopupToast;

public class SearchFragment extends BaseFragment implements DataChangeReceiver.OnDataChangeListener {

    public static class Adapter extends FragmentPagerAdapter {

        private final String[] title;
        private final BaseFragment[] fragments;
        /**
         * Holds the same instances as fragments, typed for the page listener; this array object is
         * handed to Listener, so replacements made in instantiateItem are seen there too.
         */
        protected final SearchTabFragment[] tabFragments;

        public Adapter(Context context, BaseFragment fragment) {
            super(fragment.getChildFragmentManager());
            title = new String[] {context.getString(R.string.by_dealer_id),
                    context.getString(R.string.by_dealer_name)};
            BaseFragment byDealerId = ByDealerIdFragment.getInstance(fragment, DTService.REQ_SEARCH_BY_ID);
            BaseFragment byDealerName = ByDealerNameFragment.getInstance(fragment, DTService.REQ_SEARCH_BY_NAME);
            fragments = new BaseFragment[] {byDealerId, byDealerName};
            tabFragments = new SearchTabFragment[] {(SearchTabFragment)byDealerId,
                    (SearchTabFragment)byDealerName};
        }

        @Override
        public Fragment getItem(int index) {
            return fragments[index];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment already held by the child FragmentManager
            // instead of calling getItem, so both arrays are updated to point at the fragment
            // actually shown.
            Object item = super.instantiateItem(container, position);
            fragments[position] = (BaseFragment)item;
            tabFragments[position] = (SearchTabFragment)item;
            return item;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title[position];
        }
    }

    private class Listener implements ViewPager.OnPageChangeListener {

        private SearchTabFragment[] tabFragments;

        Listener(SearchTabFragment[] tabFragments) {
            this.tabFragments = tabFragments;
        }

        @Override
        public void onPageSelected(int position) {
            if (tabFragments != null) {
                for (SearchTabFragment fragment : tabFragments) {
                    fragment.text.setText(null);
                    fragment.message.setText(null);
                    fragment.list.setVisibility(View.GONE);

                    if (fragment instanceof ByDealerNameFragment) {
                        ((ByDealerNameFragment)fragment).setSpinnerAdapter();
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // NOP
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // NOP
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_fragment, container, false);

        if (DTApplication.IS_SMALL_SCREEN) {
            final ActionBar bar = getActivity().getActionBar();
            if (bar != null) bar.setTitle(R.string.dealer_search);
        } else {
            View header = ((ViewStub)view.findViewById(R.id.header)).inflate();
            ((TextView)header.findViewById(android.R.id.title)).setText(R.string.dealer_search);
            header.findViewById(R.id.back).setVisibility(View.GONE);
        }

        PagerAdapter adapter = new Adapter(getActivity(), this);
        ViewPager pager = (ViewPager)view.findViewById(R.id.pager);
        // A limit equal to the tab count keeps both tab fragments and their views alive while the
        // other tab is shown, so the listener's resets find their views in place.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new Listener(((Adapter)adapter).tabFragments));

        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);

        return view;
    }

    @Override
    public void onDataChange(Bundle bundle) {
        switch (bundle.getInt("request")) {
            // SearchTabFragment dismisses its own progress dialog on a failed switch; here the
            // failure is reported through a popup built from the result bundle, and success closes
            // the screen.
            case DTService.REQ_DEALERSHIP_SWITCH:

                // Dealer switch result
                if (bundle.getBoolean("success")) {
                    getActivity().finish();
                } else {
                    new PopupToast(getActivity()).show(bundle);
                }
                break;
        }
    }
}
