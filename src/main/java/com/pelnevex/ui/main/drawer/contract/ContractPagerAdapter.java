/*
 * Supplies five fixed tabs, from all contracts to funded, each backed by an eagerly created list
 * fragment with its index and status filter. Per-tab totals set through setPrice are shown under
 * the tab titles. Search and lender changes are broadcast to every fragment.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.support.v4.app.FragmentPagerAdapter;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;

public class ContractPagerAdapter extends FragmentPagerAdapter implements ContractDrawerFragment.OnQueryListener {

	private final String[] title;
	private final String[] price;
	private final ContractListFragment[] fragments;

	public ContractPagerAdapter(BaseFragment fragment) {
		
		super(fragment.getChildFragmentManager());

		// The titles, prices and fragments arrays are parallel: index n in each describes the same
		// tab.
		this.title = new String[]{
				fragment.getString(R.string.all),
				fragment.getString(R.string.e_signed),
				fragment.getString(R.string.e_verified),
				fragment.getString(R.string.in_transit),
				fragment.getString(R.string.funded)
			};
		this.price = new String[title.length];
		// The status strings match the literal values the contract queries compare against; null
		// for the first tab means no status filter.
		this.fragments = new ContractListFragment[]{
				ContractListFragment.getInstance(fragment, 0, null),
				ContractListFragment.getInstance(fragment, 1, "eSigned"),
				ContractListFragment.getInstance(fragment, 2, "eVerified"),
				ContractListFragment.getInstance(fragment, 3, "In Transit"),
				ContractListFragment.getInstance(fragment, 4, "Funded")

			};
	}

	@Override
	public BaseFragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The first tab never shows a total, and other tabs show one only after setPrice stored a
		// non-null value.
		return (position == 0 || price[position] == null) ? title[position] : new StringBuilder(title[position])
			.append("\n").append(price[position]).toString();
	}

	@Override
	public void onQueryTextChange(String lender, String query) {
		// Every tab receives the change, including tabs not on screen.
		for(ContractListFragment fragment : fragments)
			fragment.onQueryTextChange(lender, query);
	}

	public void setPrice(int position, String price) {
		// Out-of-range positions are ignored rather than throwing.
		if(position >= 0 && position < this.price.length)
			this.price[position] = price;
	}
}
