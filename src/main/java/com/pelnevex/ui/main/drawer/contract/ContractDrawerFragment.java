/*
 * A drawer fragment that shows contract lists in tabbed pages, with a search field and a lender
 * filter dialog. Submit, cancel and a lender choice all end in adapter.onQueryTextChange(lender,
 * keyword), where lender is null when no filter is set. Choosing a first lender fades out the tabs
 * and slides the pager up under the search field. Clearing the lender slides it back under the
 * tabs. index holds the lender that is applied, while _index holds the dialog choice not yet
 * confirmed.
 */
package com.pelnevex.ui.main.drawer.contract;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.main.drawer.widget.BaseDrawerFragment;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PagerSlidingTabStrip;
import com.pelnevex.util.CommonUtil;

public class ContractDrawerFragment extends BaseDrawerFragment implements DialogInterface.OnClickListener {

    private ContractPagerAdapter adapter;
    private String[] lenders;
    private View shadow;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private TextView text;

    /**
     * Position in lenders of the applied filter; -1 means no lender.
     */
    private int index = -1;
    /**
     * Pending choice in the open dialog, copied into index only by the OK button.
     */
    private int _index = -1;

    public ContractDrawerFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While MainActivity reports its left drawer as open, this fragment removes every menu
        // item.
        if (((MainActivity) getActivity()).leftOpened) {
            menu.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.drawer_contract_fragment, container, false);
        text = (TextView) view.findViewById(R.id.text);
        view.findViewById(R.id.option).setOnClickListener(this);
        pager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new ContractPagerAdapter(this);
        // The limit equals the page count, so every page stays alive while the user switches tabs.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        shadow = view.findViewById(R.id.shadow);
        return view;
    }

    @Override
    public void onClick(View view) {
        CommonUtil.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.submit: {
                final CharSequence term = text.getText();
                // Search needs at least two characters; shorter text is ignored, and the current
                // filter stays as it is.
                if (2 <= term.length()) {
                    adapter.onQueryTextChange(((index < 0) ? null : lenders[index]), term.toString());
                }
                break;
            }
            case R.id.cancel:
                text.setText(null);
                // Cancel clears the text and runs the query again with an empty keyword, but keeps
                // the lender filter.
                adapter.onQueryTextChange(((index < 0) ? null : lenders[index]), "");
                break;
            case R.id.option:
                // The dialog opens only after a non-empty lender list has been set.
                if ((lenders != null) && (0 < lenders.length)) {
                    showLenderDialog();
                }
                break;
            default:
                super.onClick(view);
        }
    }

    private void showLenderDialog() {
        new DTDialogBuilder(getActivity()).setTitle(R.string.lender_filter_title).setSingleChoiceItems(
                lenders, index, this
        ).setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this).show();
    }

    protected void setLenders(String[] lenders) {
        this.lenders = lenders;
    }

    protected void setPrice(int position, String price) {
        adapter.setPrice(position, price);
        final View view = getView();
        if (view != null) {
            // The tab strip's children sit in the widget_frame group in page order, so the child
            // at position is that page's title view; the adapter must receive the new price before
            // the title is read.
            final ViewGroup strip = (ViewGroup) view.findViewById(android.R.id.widget_frame);
            final TextView title = (TextView) strip.getChildAt(position);
            title.setText(adapter.getPageTitle(position));
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Refreshes the tab strip once the animation has finished.
        tabs.notifyDataSetChanged();
    }

    protected void clearSelectedLender() {
        setLender(-1);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each tap on a list item only records which; OK applies that choice and Cancel goes back
        // to the lender already applied.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                setLender(_index);
                // After the filter changes, the pager goes back to its first page.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                _index = index;
                break;
            default:
                _index = which;
        }
    }

    protected void setLender(int newIndex) {
        // If neither the old nor the new state has a lender, or both have one, the layout stays
        // the same and only the query runs again.
        if ((index < 0) == (newIndex < 0)) {
            if (newIndex < 0) {
                adapter.onQueryTextChange(null, text.getText().toString());
            } else {
                adapter.onQueryTextChange(lenders[newIndex], text.getText().toString());
            }
        } else {
            // The tab height is read once, so both directions move the pager and the shadow by the
            // same distance.
            final int height = tabs.getHeight();
            if (newIndex < 0) {
                // To clear the filter, the pager and shadow slide down by the tab height; the
                // pager is then anchored below the tabs with its offset reset, the tabs fade back
                // in and the query runs.
                pager.animate().translationYBy(height).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                pager.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, tabs.getId());
                        pager.setLayoutParams(params);
                        pager.setTranslationY(0);
                        // The fade-out step had set a listener on the tabs animator, and the
                        // animator keeps it; clearing it here stops that old callback from running
                        // again.
                        tabs.animate().setListener(null).alpha(1).start();
                        adapter.onQueryTextChange(null, text.getText().toString());
                    }
                }).start();
                shadow.animate().translationYBy(height).start();
            } else {
                // To apply a first lender, the tabs fade out first; then the pager and shadow
                // slide up, the pager is anchored below the search field, and the query runs.
                tabs.animate().alpha(0).setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pager.animate().translationYBy(-height).setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                        pager.getLayoutParams();
                                params.addRule(RelativeLayout.BELOW, text.getId());
                                pager.setLayoutParams(params);
                                pager.setTranslationY(0);
                                // Reads the field index, which the assignment after this block has
                                // already set to newIndex by the time this animation ends.
                                adapter.onQueryTextChange(lenders[index], text.getText().toString());
                            }
                        }).start();
                        shadow.animate().translationYBy(-height).start();
                    }
                }).start();
            }
        }
        // Set at once, before any animation has finished; the animation callbacks depend on this
        // value.
        index = newIndex;
    }

    /**
     * Receives the lender (null for none) and the search keyword (which can be empty) whenever the
     * filter or the search changes.
     */
    public interface OnQueryListener {

        public void onQueryTextChange(String lender, String keyword);
    }
}
