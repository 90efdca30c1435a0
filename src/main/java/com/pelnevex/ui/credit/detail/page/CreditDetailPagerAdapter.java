/*
 * Feeds a view pager one CreditDetailPageFragment per id, titled from the parallel title array.
 */
package com.pelnevex.ui.credit.detail.page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CreditDetailPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] title;
    private final String[] ids;

    public CreditDetailPagerAdapter(FragmentManager manager, String[] title, String[] id) {
        super(manager);

        this.title = title;
        this.ids = id;
    }

    @Override
    public Fragment getItem(int index) {
        return CreditDetailPageFragment.getInstance(ids[index]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }

    @Override
    public int getCount() {
        // The count comes from title, so ids must be at least as long as title.
        return title.length;
    }
}
