/*
 * Loads every value shown on one payment's summary on a background thread. Each value goes to the
 * UI through publishProgress as a pair of a view id and its text. Vehicle and customer inputs come
 * from QuoteSession. Rebates and payment terms come from cached tables keyed by the payment id
 * given to the constructor. The task finally looks up a saved lead for this dealer, customer and
 * vehicle style and returns its id; callers pass a Context as the task argument and handle the
 * pairs and the result, as ControlSummaryFragment does.
 */
package com.pelnevex.ui.quote.detail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.QuoteSession;
import com.pelnevex.util.QuoteUtils;

import java.text.NumberFormat;

public class SummaryAsyncTask extends CommonUtil.AsyncTask<Context, Pair<Integer,String>,String>{

	/**
	 * The payment id bound into every query. It matches _id in quote_payment_cache and payment_id
	 * in quote_payment_rebate_cache.
	 */
	private final String param;
	
	public SummaryAsyncTask(String param){
		this.param=param;
	}
	
	@Override
	protected String doInBackground(Context... context){

		QuoteSession session=QuoteSession.obtain(context[0]);
		publishProgress(Pair.create(R.id.vehicle_caption,session.get("description")));
		publishProgress(Pair.create(R.id.vehicle_condition_caption,session.get("condition")));
		publishProgress(Pair.create(R.id.vin_caption,session.get("vin")));
		publishProgress(Pair.create(R.id.selling_price_caption,
				QuoteUtils.format(session.getSellingPrice())));
		
		publishProgress(Pair.create(R.id.trade_in_caption, 
				QuoteUtils.format(session.getTradeIn())));
		publishProgress(Pair.create(R.id.down_payment_caption,
				QuoteUtils.format(session.getDownPayment())));
		
		// Only the scores 670, 700 and 775 have labels (fair, good and excellent). Any other score
		// publishes nothing, so the credit caption keeps its layout text.
		switch (session.getCreditScore()){
			
			case 670:
				
				publishProgress(Pair.create(R.id.credit_score_caption,
						context[0].getString(R.string.fair)));
				
			break;
			
			case 700:
				
				publishProgress(Pair.create(R.id.credit_score_caption,
						context[0].getString(R.string.good)));
				
			break;
			
			case 775:
				
				publishProgress(Pair.create(R.id.credit_score_caption,
						context[0].getString(R.string.excellent)));
			
			break;
			
		}
		
		SQLiteDatabase db=DTPersistence.open();
		
		//rebate
		Cursor cursor=db.rawQuery(
			"SELECT "+"incentive_id" +", "+
					"funding_source_name"+", "+
					"cash"+
					" FROM "+
			"quote_rebate_cache"+
					" WHERE "+"is_standard_rebate"+"=0 AND "+
			"incentive_id"+" IN (" +
			"SELECT "+"rebate_id"+
			" FROM "+"quote_payment_rebate_cache"+
			" WHERE "+"payment_id"+"=?"+
			")"
		,new String[]{param});
		// Only non-standard rebates linked to this payment through quote_payment_rebate_cache are
		// listed here.
		if (cursor.moveToFirst()){
	
			int nameIndex=cursor.getColumnIndex("funding_source_name");
			int valueIndex=cursor.getColumnIndex("cash");
			
			SpannableStringBuilder builder=new SpannableStringBuilder();
			// Each rebate becomes a line of the name, a tab and the formatted cash. For example,
			// rebates A and B give "A\t<amount>\nB\t<amount>" once the trailing newline is cut.
			for (int c=0;cursor.moveToPosition(c);c++){
				builder.append(cursor.getString(nameIndex)).append("\t");
				int start=builder.length();
				builder.append(QuoteUtils.format(cursor.getDouble(valueIndex)));
				builder.setSpan(new StyleSpan(Typeface.BOLD),start,builder.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.append("\n");
			}

			CommonUtil.closeCursor(cursor);
			int length=builder.length();
			// Removes the newline after the last line. The loop ran at least once, so the length
			// is positive.
			if (length>0) builder.delete(length-1,length);
			publishProgress(Pair.create(R.id.incentives_caption,builder.toString()));
		}
		else{
			CommonUtil.closeCursor(cursor);
			// If no non-standard rebate is linked, the caption shows the literal "N/A".
			publishProgress(Pair.create(R.id.incentives_caption,"N/A"));
		}		
		
		//payment
		cursor=db.rawQuery(
			"SELECT "+"_id"+", "+
						"is_applied_rebate"+", "+
						"group_id"+", "+
						"total_miles"+"*12/"+"term"+" AS "+
					"total_miles"+", "+
						"due_at_signing"+", "+
						"security_deposit"+", "+
						"excess_mileage_charge"+", "+
						"CAST(ROUND("+"monthly_payment"+") AS INTEGER) AS "+
					"monthly_payment"+", "+
						"apr"+", "+
						"STRFTIME('%m/%d/%Y', "+"program_end_date"+") AS "+
					"program_end_date"+", "+
						"term"+"||' mos' AS "+
					"term"+
			" FROM "+"quote_payment_cache"+
				" WHERE "+"_id"+"=?"
				,new String[]{param});
		// The query derives several columns. total_miles becomes yearly miles, e.g. 36000 over a
		// term of 36 gives 12000. monthly_payment is rounded to a whole number, program_end_date
		// becomes mm/dd/yyyy, and term gets " mos" appended, e.g. "36 mos".
		if (cursor.moveToFirst()){
			int position=cursor.getColumnIndex("group_id");
			// group_id 0 means retail. A positive group also publishes the lease-only miles, due
			// at signing, deposit and mileage charge.
			int type=cursor.getInt(position);
			publishProgress(Pair.create(R.id.type_caption,
					context[0].getString(type==0?R.string.retail:R.string.lease)));
			if (type>0){
				position=cursor.getColumnIndex("total_miles");
				publishProgress(Pair.create(R.id.miles_caption,NumberFormat.getNumberInstance().format(
						cursor.getDouble(position))));
				position=cursor.getColumnIndex("due_at_signing");
				publishProgress(Pair.create(R.id.due_caption,
						QuoteUtils.format(cursor.getDouble(position))));
				position=cursor.getColumnIndex("security_deposit");
				publishProgress(Pair.create(R.id.security_caption,
						QuoteUtils.format(cursor.getDouble(position))));
				position=cursor.getColumnIndex("excess_mileage_charge");
				publishProgress(Pair.create(R.id.mileage_caption,
						QuoteUtils.format(cursor.getDouble(position))));				
			}
			
			position=cursor.getColumnIndex("monthly_payment");
			publishProgress(Pair.create(R.id.monthly_payment_caption, 
					QuoteUtils.format(cursor.getString(position))));
			
			position=cursor.getColumnIndex("term");
			publishProgress(Pair.create(R.id.term_caption,cursor.getString(position)));
			
			NumberFormat format=NumberFormat.getPercentInstance();
			format.setMinimumFractionDigits(1);
			position=cursor.getColumnIndex("apr");
			// apr is stored as a percent number, so it is divided by 100 for the percent
			// formatter. For example, 3.9 becomes 0.039 and, in an English locale, shows as 3.9%.
			double rate=cursor.getDouble(position);rate/=100;
			publishProgress(Pair.create(R.id.rate_caption,format.format(rate)));
			
			position=cursor.getColumnIndex("program_end_date");
			String exp=cursor.getString(position);
			publishProgress(Pair.create(R.id.expiration_caption,exp));
		}
		
		// The cursor is closed whether or not the row exists. With no row, none of the payment
		// captions are published.
		CommonUtil.closeCursor(cursor);
		
		//standard rebate total
		cursor=db.rawQuery(
			"SELECT "+"cash"+
			" FROM "+"quote_rebate_cache"+
			" WHERE "+"is_standard_rebate"+"=1 AND "+
			"incentive_id" +" IN ("+
			"SELECT "+"rebate_id"+
			" FROM "+"quote_payment_rebate_cache"+
			" WHERE "+"payment_id"+"=?"+
			")",new String[]{param});
		
		if (cursor.moveToFirst()){			
			double sum=0;
			int position=0;
			// Adds the cash of every linked standard rebate. For example, 500 and 250 give 750
			// before formatting.
			do{
				sum+=cursor.getDouble(0);
			}
			while(cursor.moveToPosition(++position));	
			publishProgress(Pair.create(R.id.rebate_caption,QuoteUtils.format(sum)));
		}
		else{
			publishProgress(Pair.create(R.id.rebate_caption,"N/A"));
		}
		
		CommonUtil.closeCursor(cursor);
		
		DTAuthUtil authUtil=new DTAuthUtil(context[0]);
		
		// The lead lookup needs all four keys to match one chrome_vehicle_cache row: this dealer
		// id and the session's first name, last name and vehicle style.
		String dealerId=authUtil.get("DealerId");
		String firstname=session.get("first_name");
		String lastname=session.get("last_name");
		String style=session.get("vehicle_style_id");
		
		cursor=db.rawQuery("SELECT "+"lead_id"+
				" FROM "+"chrome_vehicle_cache"+
				" WHERE "+"dealer_id"+"=?"+
					" AND "+"first_name"+"=?"+
					" AND "+"last_name"+"=?"+
					" AND "+"vehicle_style_id"+"=?"
				,new String[]{dealerId,firstname,lastname,style});
		
		// dealerId is reused to hold the result, so it stays null when no row matches.
		dealerId=null;
		
		if (cursor.moveToFirst()){
			dealerId=cursor.getString(0);
		}
		
		CommonUtil.closeCursor(cursor);
	
		//the lead id, or null when no lead exists
		return dealerId;
	}
	
}
