/*
 * Search tab that looks dealers up by name within a chosen state. A spinner lists states behind a
 * placeholder prompt, and the search text stays disabled until a real state is picked; the
 * selected state travels with every search intent as "bundle_param". Submitting locks the spinner,
 * and a data change for this tab's request code unlocks it before the shared handling in
 * SearchTabFragment runs.
 */
package com.pelnevex.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;

public class ByDealerNameFragment extends SearchTabFragment implements AdapterView.OnItemSelectedListener {

    private Spinner state;

    public static BaseFragment getInstance(BaseFragment target, int request) {
        BaseFragment fragment = new ByDealerNameFragment();
        fragment.setTargetFragment(target, request);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_by_dealer_name_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        state = (Spinner)view.findViewById(R.id.state);
        setSpinnerAdapter();
        state.setOnItemSelectedListener(this);
    }

    /**
     * SearchFragment also calls this on every page change to reset the tab, so the text field is
     * disabled first: a freshly set adapter starts on the placeholder row.
     */
    protected void setSpinnerAdapter() {

        text.setEnabled(false);

        final int layout = R.layout.popup_abstract_list_item;
        final String[] src = getResources().getStringArray(R.array.select_state_array);
        state.setAdapter(new ArrayAdapter<String>(getActivity(), layout, src) {
            @Override
            public int getCount() {
                // Shifts the string array down by one to make room for the placeholder at position
                // 0: an array of N states gives N+1 rows, and position 3 returns array element 2.
                return super.getCount() + 1;
            }

            @Override
            public String getItem(int position) {
                return position == 0 ? getContext().getString(R.string.select_a_state)
                        : super.getItem(position - 1);
            }

            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                // The placeholder's dropdown row is a zero-height, hidden TextView, so it shows in
                // the closed spinner but cannot be picked from the open list.
                if (position == 0) {
                    final TextView emptyView = new TextView(getContext());
                    view = emptyView;
                    view.setVisibility(View.GONE);
                    emptyView.setHeight(0);
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                return view;
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // NOP
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only positions past the placeholder enable the text field; any selection, the
        // placeholder included, clears the text and hides earlier results.
        if (position > 0) {
            text.setEnabled(true);
        }

        text.setText(null);
        list.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.submit:

                state.setEnabled(false);
                super.onClick(view);

                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onDataChange(Bundle bundle) {
        if (bundle.getInt("request") == getTargetRequestCode()) {
            state.setEnabled(true);
        }
        super.onDataChange(bundle);
    }

    @Override
    protected Intent getSearchIntent(Context context, int page) {
        return super.getSearchIntent(context, page)
                .putExtra("bundle_param", state.getSelectedItem().toString());
    }
}
