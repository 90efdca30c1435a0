/*
 * Condition picker for the build path. Tapping New, Used or Certified stores that condition in the
 * flow's session and slides in Description tagged with SOURCE_BUILD, pushed from the parent
 * fragment. The tab also measures its own layout and records the height in the parent TabPager.
 */
package com.pelnevex.ui.quote.flow;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.util.QuoteSession;

public class TabBuild extends BasePopupFragment implements View.OnClickListener {
	
	public static BaseFragment getInstance(FlowTypeEnum type) {
        // The source matches the value passed to Description in onClick.
        Bundle bundle = type.builder().put(FlowTypeEnum.BUNDLE_FLOW_SOURCE_KEY, FlowTypeEnum.SOURCE_BUILD).create();
        return new TabBuild().arguments(bundle);
    }

    protected FlowTypeEnum flowType;
    protected QuoteSession session;

    /**
     * The flow type and its session must be set here, before any click writes condition.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        flowType = FlowTypeEnum.getFlow(getArguments());
        session = flowType.getSession(activity);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.quote_tab_build_fragment, container, false);
    }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        view.findViewById(R.id.description_new).setOnClickListener(this);
        view.findViewById(R.id.description_used).setOnClickListener(this);
        view.findViewById(R.id.description_certified).setOnClickListener(this);
        // Measured with LaunchUtil's fixed specs and stored in slot 1 of the pager's heights; the
        // cast requires the parent to be a TabPager.
        view.measure(LaunchUtil.SPEC_WIDTH, LaunchUtil.SPEC_HEIGHT);
        int height = view.getMeasuredHeight();
        TabPager pager = (TabPager) getParentFragment();
        pager.heights[1] = height;
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.description_new:
				session.set("condition", "New");
				break;
			case R.id.description_used:
				session.set("condition", "Used");
				break;
			case R.id.description_certified:
				session.set("condition", "Certified");
				break;
		}
        // The slide is pushed from the parent fragment rather than from this tab, after the
        // condition has been saved.
        BaseFragment fragment = (BaseFragment) getParentFragment();
        LaunchUtil.pushSlide(fragment, Description.getInstance(flowType, FlowTypeEnum.SOURCE_BUILD));
	}
}
