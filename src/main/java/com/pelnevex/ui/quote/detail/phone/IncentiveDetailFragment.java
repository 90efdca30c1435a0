/*
 * Shows three strings on one screen: a title, a header and a body text. getInstance stores them in
 * the argument bundle under bundle_title, bundle_sub_title and bundle_param, and onViewCreated
 * reads them back into the title, text1 and text2 views.
 */
package com.pelnevex.ui.quote.detail.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;

public class IncentiveDetailFragment extends BaseFragment {
	
	/**
	 * Create the fragment through this factory, because onViewCreated reads these arguments and
	 * expects them to be present.
	 */
	public static BaseFragment getInstance(String title, String header, String text) {
		Bundle bundle = new Bundle();
		bundle.putString("bundle_title", title);
		bundle.putString("bundle_sub_title", header);
		bundle.putString("bundle_param", text);
		
		return new IncentiveDetailFragment().arguments(bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_incentives_detail_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle bundle = getArguments();
		
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setText(bundle.getString("bundle_title"));
		
		TextView header = (TextView) view.findViewById(android.R.id.text1);
		header.setText(bundle.getString("bundle_sub_title"));
		
		TextView text = (TextView) view.findViewById(android.R.id.text2);
		text.setText(bundle.getString("bundle_param"));
	}
}
