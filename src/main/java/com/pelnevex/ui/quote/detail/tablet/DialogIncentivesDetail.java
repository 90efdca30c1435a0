/*
 * Popup that shows one incentive's category, program name and description, taken from a
 * three-string argument array. Its back button replaces it in LaunchUtil.CONTENT with a new
 * DialogIncentives, using the reverse of the slide animations that opened it.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BasePopupFragment;
import com.pelnevex.ui.simple.LaunchUtil;

public class DialogIncentivesDetail extends BasePopupFragment implements View.OnClickListener {

	/**
	 * value must have three entries: [0] is shown as the title, [1] in text1, and [2], the
	 * description, in text2.
	 */
	public static BasePopupFragment getInstance(String[] value) {
		BasePopupFragment instance = new DialogIncentivesDetail();
		
		Bundle bundle = new Bundle();
		bundle.putStringArray("bundle_param_array", value);
		instance.setArguments(bundle);
		
		return instance;
	}

	public DialogIncentivesDetail() {
		// Every instance starts with animated set to true.
		animated = true;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_incentives_detail_fragment, container, false);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.back).setOnClickListener(this);
		
		String[] value = getArguments().getStringArray("bundle_param_array");
		
		TextView title = (TextView)view.findViewById(android.R.id.title);
		title.setText(value[0]);
		TextView text1 = (TextView)view.findViewById(android.R.id.text1);
		text1.setText(value[1]);
		
		TextView text2 = (TextView)view.findViewById(android.R.id.text2);
		text2.setText(value[2]);
		
		resize(view);
		
		// after sizing, move the description into the scroll view
		ScrollView scrollView = (ScrollView)view.findViewById(R.id.scroll);
		
		// text2 must first be detached from its current parent, because a view that already has a
		// parent cannot be added to another.
		ViewGroup viewGroup = (ViewGroup)text2.getParent();
		viewGroup.removeView(text2);
		
		scrollView.addView(text2);
		// The scroll view becomes visible only once it holds the description.
		scrollView.setVisibility(View.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.back:
			DialogIncentives dialogIncentives = new DialogIncentives();

			Bundle bundle = new Bundle();
			// DialogIncentives.onViewCreated reads this flag into animated.
			bundle.putBoolean("bundle_param", true);
			dialogIncentives.setArguments(bundle);
			
			// These animations mirror the ones DialogIncentives uses to open this popup.
			getFragmentManager().beginTransaction()
				.setCustomAnimations(
					R.anim.slide_in_from_left, R.anim.slide_out_to_right,
					R.anim.slide_in_from_right, R.anim.slide_out_to_left)
				.replace(LaunchUtil.CONTENT, dialogIncentives, dialogIncentives.getTagString()).commit();
			
			break;

		default:
			break;
		}
	}

}
