/*
 * Popup that shows a lender legal name and a program name. Both are read from the hosting
 * activity's intent extras, not from fragment arguments.
 */
package com.pelnevex.ui.quote.detail.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BasePopupFragment;

public class DialogDescription extends BasePopupFragment {

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quote_description_fragment, container, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The extras must hold "bundle_param_array" with at least two entries: index 0 is the
		// lender name and index 1 is the program name.
		Bundle bundle = getActivity().getIntent().getExtras();
		
		String[] value = bundle.getStringArray("bundle_param_array");
		
		TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
		textView1.setText("LenderLegalName: ");
		textView1.append(value[0]);
		
		TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
		textView2.setText("ProgramName: ");
		textView2.append(value[1]);
		
		// Called after both labels are filled in.
		resize(view);
	}

}
