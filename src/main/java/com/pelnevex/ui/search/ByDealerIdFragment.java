/*
 * Search tab that looks dealers up by id: it inflates its own layout and leaves the search flow to
 * SearchTabFragment, except that it ignores data-change bundles holding a "bundle_param" entry,
 * the key ByDealerNameFragment adds to its search intents.
 */
package com.pelnevex.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;

public class ByDealerIdFragment extends SearchTabFragment {

    public static BaseFragment getInstance(BaseFragment target, int request) {
        BaseFragment fragment = new ByDealerIdFragment();
        fragment.setTargetFragment(target, request);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_by_dealer_id_fragment, container, false);
    }

    @Override
    public void onDataChange(Bundle bundle) {
        if (bundle.containsKey("bundle_param")) return;
        super.onDataChange(bundle);
    }
}
