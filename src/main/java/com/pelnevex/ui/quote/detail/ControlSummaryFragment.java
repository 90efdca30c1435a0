/*
 * Shows the summary of one chosen payment and lets the user save it as a lead or update the lead
 * that already exists. The layout is picked from the "bundle_param" argument. SummaryAsyncTask
 * then fills the captions one by one and returns the matching lead id, which is stored as the
 * button's tag. A button click starts a save or update request on DTService and shows a progress
 * dialog that onDataChange dismisses when the matching result arrives. The back control reverses
 * the swap DetailFragment made in its control area.
 */
package com.pelnevex.ui.quote.detail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.widget.PopupToast;

public class ControlSummaryFragment extends BaseFragment implements View.OnClickListener,DataChangeReceiver.OnDataChangeListener{
	
	/**
	 * The tag holds the current lead id. A null or empty tag means no lead exists yet, so a click
	 * saves rather than updates.
	 */
	private Button button;
	
	/**
	 * Created on each button click and dismissed in onDataChange. It stays null until the first
	 * click.
	 */
	private ProgressDialog progress=null;
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle data){
		int resId=R.layout.quote_detail_control_summary_retail;
		// DetailFragment passes the payment's Integer type here. 0 selects the retail layout and
		// any other value selects the lease layout.
		if (getArguments().getInt("bundle_param")!=0) resId=R.layout.quote_detail_control_summary_lease;
		
		return inf.inflate(resId, group,false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle data){
		super.onViewCreated(view, data);
		
		button=(Button)view.findViewById(R.id.button);
		button.setOnClickListener(this);

		// Only large screens inflate the header stub that holds the back control and the title.
		if (!DTApplication.IS_SMALL_SCREEN){
			((ViewStub)view.findViewById(android.R.id.widget_frame)).inflate();
			view.findViewById(R.id.back).setOnClickListener(this);
			TextView titleView=(TextView)view.findViewById(android.R.id.title);
			titleView.setText(R.string.summary);
		}
		
		final Activity act=getActivity();
		new SummaryAsyncTask(getArguments().getString("bundle_id")){
			
			@SuppressWarnings("unchecked")
			@Override
			protected void onProgressUpdate(Pair<Integer,String>... values){
				// The null check skips captions the inflated layout does not contain, such as the
				// lease fields when the retail layout is showing.
				TextView textView=(TextView)view.findViewById(values[0].first);
				if (textView!=null) textView.setText(values[0].second);
			}
			
			@Override
			protected void onPostExecute(String result){
				// A null or empty result means no lead matched, so the button offers to save.
				button.setTag(result);
				button.setText(TextUtils.isEmpty(result)?R.string.save_lead:R.string.update_lead);
			}
		}.executeOnExecutor(act);
	}
	
	@Override
	public void onClick(View view){
		
		FragmentActivity act=getActivity();
		
		switch (view.getId()){
		
			case R.id.button:
			{			
				progress=new ProgressDialog(getActivity());
				// The dialog cannot be cancelled, so the user waits for the service result that
				// dismisses it.
				progress.setCancelable(false);
				
				Object leadId=view.getTag();
				// The null check must come first because String.valueOf(null) returns "null",
				// which is not empty.
				if ((leadId==null)||TextUtils.isEmpty(String.valueOf(leadId))){
					// save a new lead
					act.startService(DTService.getServiceIntent(act,DTService.REQ_SAVE_LEAD)
							.putExtra("bundle_id", getArguments().getString("bundle_id")));
					progress.setMessage(getString(R.string.saving_lead));
				}
				else{
					// update the existing lead
					act.startService(DTService.getServiceIntent(act,DTService.REQ_UPDATE_LEAD)
							.putExtra("bundle_id", getArguments().getString("bundle_id"))
							.putExtra("bundle_param", String.valueOf(leadId)));
					progress.setMessage(getString(R.string.updating_lead));
				}
				
				progress.show();
			}
			break;
			
			case R.id.back:{ 
				
				// This fragment lives in the parent's child manager, where DetailFragment detached
				// the ControlFragment and added this one. Reattaching that fragment and removing
				// this one restores the control area.
				FragmentManager manager=getParentFragment().getChildFragmentManager();

				manager.beginTransaction()
					.setCustomAnimations(com.pelnevex.R.anim.slide_in_from_left,com.pelnevex.R.anim.slide_out_to_right)
					.attach(manager.findFragmentByTag(ControlFragment.class.getSimpleName()))
					.remove(manager.findFragmentById(R.id.control_fragment))
					.commit();
				
				Fragment crnt=manager.findFragmentById(R.id.grid_fragment);
				// If the grid is Checkable it is unchecked, so no payment stays marked after
				// leaving the summary.
				if (crnt instanceof Checkable) ((Checkable)crnt).setChecked(false);
			}
			break;
			
			default:
			break;
		}
	}
	
	@Override
	public void onDataChange(Bundle data){
		switch (data.getInt("request")){
			
			case DTService.REQ_SAVE_LEAD:{
				if (progress!=null){
					progress.dismiss();
				}

				if (data.getBoolean("success")){
					button.setText(R.string.update_lead);
					// Storing the returned lead id makes the next click send an update instead of
					// a second save.
					button.setTag(data.getString("bundle_param"));
					new PopupToast(getActivity()).show(R.string.lead_has_been_saved);
				}
				else{
					// On failure the whole result bundle is passed to the toast.
					new PopupToast(getActivity()).show(data);
				}
				
			}
			break;
			
			case DTService.REQ_UPDATE_LEAD:{
				if (progress!=null){
					progress.dismiss();
				}
				
				if (data.getBoolean("success")){
					new PopupToast(getActivity()).show(R.string.lead_has_been_updated);
				}
				else{
					new PopupToast(getActivity()).show(data);
				}
			}
			break;
		}
	}	
}
