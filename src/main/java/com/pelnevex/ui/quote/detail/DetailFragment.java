/*
 * Hosts a quote's detail screen. Every layout gets a control area, and large screens also get a
 * payments grid and a filter panel that share this fragment's payment list. Checkbox callbacks add
 * and remove payment ids in that list, and the list decides whether the filter's compare control
 * is enabled. The payment button clears the list, reloads or creates the grid and asks DTService
 * for payments, and a REQ_QUOTE_EDITED change reloads the grid the same way. A price click swaps
 * the control area for a ControlSummaryFragment, and the options menu starts new or edited quote
 * flows from the current QuoteSession.
 */
package com.pelnevex.ui.quote.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.quote.detail.phone.DetailListActivity;
import com.pelnevex.ui.quote.detail.tablet.FilterFragment;
import com.pelnevex.ui.quote.detail.tablet.PaymentsFragment;
import com.pelnevex.ui.quote.flow.FlowTypeEnum;
import com.pelnevex.ui.quote.flow.SummaryFragment;
import com.pelnevex.ui.quote.flow.TabPager;
import com.pelnevex.ui.simple.LaunchUtil;
import com.pelnevex.ui.simple.PopupActivity;
import com.pelnevex.ui.widget.DTDialogBuilder;
import com.pelnevex.ui.widget.PopupToast;
import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteLocalSession;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import java.util.ArrayList;

public class DetailFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,DataChangeReceiver.OnDataChangeListener{
	
	/**
	 * Holds the selected payment ids. The same instance is handed to PaymentsFragment and
	 * FilterFragment, so clearing or editing it here changes the list they hold.
	 */
	private ArrayList<String> payment=new ArrayList<String>();
	
	/**
	 * Obtained in onAttach, so it is set before onResume and the menu handlers read it.
	 */
	private QuoteSession session;
	
	private DTAuthUtil authUtil;
	
	/**
	 * The id is stored as "bundle_param", and onResume uses it to find the cached vehicle row.
	 */
	public static BaseFragment getInstance(String id){
		return new DetailFragment().arguments(BundleBuilder.create("bundle_param",id));
	}
	
	public DetailFragment(){
		super();
		
		// Without this call the fragment's onCreateOptionsMenu is never invoked.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity act) {
	    super.onAttach(act);
	    authUtil=new DTAuthUtil(act);
	    session=QuoteSession.obtain(act);
	}
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup group, Bundle data){
		return inf.inflate(R.layout.quote_detail_activity, group, false);
	}
	
	@Override
	public void onViewCreated(final View view, Bundle data){
		super.onViewCreated(view, data);
		
		BaseFragment control=ControlFragment.getInstance();
		FragmentTransaction transact=getChildFragmentManager().beginTransaction().replace(R.id.control_fragment,control,control.getTagString());
		// Phones get only the control fragment. The grid and the filter both receive the shared
		// payment list.
		if (!DTApplication.IS_SMALL_SCREEN){
			BaseFragment payments=PaymentsFragment.getInstance(payment);
			transact=transact.replace(R.id.grid_fragment,payments,payments.getTagString());
			BaseFragment filter=FilterFragment.getInstance(payment);
			transact=transact.replace(R.id.filter_fragment,filter,filter.getTagString());
		}
		transact.commit();
	}
	
	@Override
 	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// The quote actions are left off while MainActivity reports its left panel as open.
		if (!((MainActivity)getActivity()).leftOpened){
			inflater.inflate(R.menu.action_edit_quote,menu);
			inflater.inflate(R.menu.action_create_quote,menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		
		final MainActivity act=(MainActivity)getActivity();
		
		switch (item.getItemId()){
			
			case R.id.create_quote:{
					new DTDialogBuilder(act)
					.setTitle(R.string.create_quick_quote)
					.setMessage(R.string.create_new_quote_with_current_customer)
					.setPositiveButton(R.string.continue_,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							
							// The customer's names and zip stay for the new quote's form, which reads the session.
							QuoteSession.obtain(act).edit().clear()
									.putString("last_name",session.get("last_name"))
									.putString("first_name",session.get("first_name"))
									.putString("zipcode",session.get("zipcode")).apply();
							
							// The names and zip kept in the session are also passed as launch
							// extras in a CREATE flow bundle.
							Bundle extras=FlowTypeEnum.CREATE.builder()
									.put("last_name",session.get("last_name"))
									.put("first_name",session.get("first_name"))
									.put("zipcode",session.get("zipcode"))
									.create();
							
							// Phones open the flow as a full activity. Larger screens open it in a
							// popup tied to the chosen menu item.
							if (DTApplication.IS_SMALL_SCREEN){
								LaunchUtil.startActivity(act,TabPager.class,extras);
							}
							else{
								PopupActivity.startActivity(act,item,TabPager.class,extras);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel,null)
					.show();
			}
			break;
			
			case R.id.edit_quote:
			{
				
				// QuoteLocalSession.create runs before the EDIT flow's SummaryFragment is
				// launched.
				QuoteLocalSession.create(act);
				
				Bundle extras=FlowTypeEnum.EDIT.builder().create();
				
				if (DTApplication.IS_SMALL_SCREEN){
					LaunchUtil.startActivity(act, SummaryFragment.class, extras);
				}
				else{
					PopupActivity.startActivity(act,item,SummaryFragment.class,extras);
				}
				
			}
			break;
			default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The session is restored only when it has no vehicle style. It is filled from the cached
		// vehicle row whose style id equals this fragment's argument. A session that already has a
		// style is left as it is.
		if (TextUtils.isEmpty(session.get("vehicle_style_id"))){
			String query=getArguments().getString("bundle_param");
			
			Cursor c=DTPersistence.query(null, "chrome_vehicle_cache", 
					"vehicle_style_id", query, null);
			
			// Restores from row 0 of the cursor, and the cursor is closed right after.
			session.restore(c,0);
			
			c.close();
		}
	}
	
	@Override
	public void onClick(View view){
		switch (view.getId()){
			case R.id.price:
				
				FragmentManager manager=getChildFragmentManager();
				BaseFragment crnt=(BaseFragment)manager.findFragmentById(R.id.control_fragment);
				// The price view's tag carries the payment id and its Integer type. These become
				// the summary's "bundle_id" and "bundle_param", and a non-zero type makes the
				// summary use the lease layout.
				Pair<String,Integer> p=(Pair<String,Integer>)view.getTag();
				Bundle data=new BundleBuilder()
					.put("bundle_id", p.first)
					.put("bundle_param",p.second)
					.create();
				BaseFragment target=new ControlSummaryFragment().arguments(data);
				// The four animations cover both directions: the forward move and the back-stack
				// reverse.
				FragmentTransaction transact=manager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_from_right,R.anim.slide_out_to_left
							,R.anim.slide_in_from_left,R.anim.slide_out_to_right);
				// A summary that is already showing is replaced directly. Otherwise the control
				// fragment is detached rather than removed, so ControlSummaryFragment's back
				// handler can reattach it.
				if (crnt instanceof ControlSummaryFragment){
					transact.replace(R.id.control_fragment, target,target.getTagString()).commit();
				}
				else{
					transact.detach(crnt).add(R.id.control_fragment, target,target.getTagString()).commit();
				}
			
			break;
			
			case R.id.button:
				if (DTApplication.IS_SMALL_SCREEN){
					
					startActivity(new Intent(getActivity(),DetailListActivity.class));
					
				}
				else{
					// Clearing the shared list first makes the reloaded grid and the reset filter
					// start with no selection.
					payment.clear();
					FragmentManager man=getChildFragmentManager();
					
					BaseFragment payments=(BaseFragment)man.findFragmentById(R.id.grid_fragment);
					if (payments instanceof PaymentsFragment){
						((PaymentsFragment)payments).load();
					}
					else{
						payments=PaymentsFragment.getInstance(payment);
						FragmentTransaction tran=man.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
							.replace(R.id.grid_fragment,payments,payments.getTagString());
						tran.commit();
					}
					
					// The cast assumes a FilterFragment is present, which onViewCreated ensures on
					// large screens.
					FilterFragment filter=(FilterFragment)man.findFragmentById(R.id.filter_fragment);
					filter.reset();
					
					View control=man.findFragmentById(R.id.control_fragment).getView();
					View button=control.findViewById(R.id.button);
					// The control fragment's button is greyed out and disabled before the payments
					// request starts.
					button.setBackgroundResource(R.color.default_gray);
					button.setEnabled(false);
					
					
					MainActivity activity=(MainActivity)getActivity();
					
					activity.startService(DTService.getServiceIntent(activity,DTService.REQ_QUOTE_PAYMENTS));
					
				}
			break;
			
			case R.id.save_quote:
			{
				
				// The save runs on a background thread. The toast then shows either the success
				// text or the exception's message.
				new CommonUtil.AsyncTask<Void, Void, String>(){
					
					@Override
					protected String doInBackground(Void... arguments){
						
						String result;
						
						try{
							// The session is saved under the "DealerId" value read from
							// DTAuthUtil.
							session.save(authUtil.get("DealerId"));

							// Tells local listeners on "com.pelnevex.intent.data" that the save
							// succeeded, using request REQ_QUOTE_SAVED.
							Intent intent=new Intent("com.pelnevex.intent.data").putExtra("request",QuoteUtils.REQ_QUOTE_SAVED).putExtra("success",true);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

							result=getString(R.string.quick_quote_saved_successfully);
						}
						catch (Exception e){
							// A failure in the save or the broadcast lands here, and its message
							// becomes the toast text.
							result=e.getMessage();
						}
						
						return result;
					}
			
					@Override
					protected void onPostExecute(String result){
						new PopupToast(getActivity()).show(result);
					}
				}.executeOnExecutor();
					
			}
			break;
			default:
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked){
		switch (button.getId()){
			
			case R.id.payment_checkbox:{
				if (isChecked){
					// The checkbox tag holds the payment id. Checking adds it, and unchecking
					// removes its first occurrence.
					payment.add(button.getTag().toString());
				}
				else{
					payment.remove(button.getTag().toString());
				}
				
				View filter=getChildFragmentManager().findFragmentById(R.id.filter_fragment).getView();
				View compare=filter.findViewById(R.id.compare);
				// Compare is enabled only while at least one payment is selected. For example,
				// checking one box and then unchecking it empties the list and disables compare.
				compare.setEnabled(!payment.isEmpty());
			}
			break;
			
			case R.id.comparison_checkbox:{
				if (!isChecked){
					// This checkbox's tag pairs the payment id with a view, and only the id is
					// used here.
					Pair<String, View> pair=(Pair<String, View>)button.getTag();
					payment.remove(pair.first);
					
					// This runs only when an uncheck empties the list. Checking a comparison box
					// changes nothing here.
					if (payment.isEmpty()){
						//click on all
						getChildFragmentManager().findFragmentById(R.id.filter_fragment).getView().findViewById(R.id.all).performClick();
					}
				}
			}
			break;
			

		}
	}
	
	@Override
	public void onDataChange(Bundle data){
		switch (data.getInt("request")){
		
			case QuoteUtils.REQ_QUOTE_EDITED:{
				
				// Same reload as the large-screen R.id.button path: the selection is cleared and
				// the grid reloaded. Phones have no grid.
				if (DTApplication.IS_SMALL_SCREEN) break;
				payment.clear();
				FragmentManager man=getChildFragmentManager();
				BaseFragment payments=(BaseFragment)man.findFragmentById(R.id.grid_fragment);
				if (payments instanceof PaymentsFragment){
					((PaymentsFragment)payments).load();
				}
				else{
					payments=PaymentsFragment.getInstance(payment);
					FragmentTransaction tran=man.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.replace(R.id.grid_fragment,payments,payments.getTagString());
					tran.commit();
				}
			}
			break;

		}
	}
	
}
