/*
 * Carries the fourteen text fields of a quote summary between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor, reached through CREATOR, move the fields as a
 * flat run of strings with no keys, so each value is matched by its position alone.
 */
package com.pelnevex.ui.quote.detail;

import android.os.Parcel;
import android.os.Parcelable;

public class SummaryParam implements Parcelable {
	public String vehicle;
	public String vin;
	public String condition;
	
	public String sellingPrice;
	public String tradeIn;
	public String downPayment;
	public String creditScore;
	
	public String type;
	public String monthlyPayment;
	public String term;
	public String rate;
	
	public String rebate;
	public String incentive;
	public String expiration;
	
	/**
	 * Leaves every field null; callers fill the public fields directly.
	 */
	public SummaryParam() {
	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here is vehicle, condition, vin, which differs from the declaration order. The
		// Parcel constructor reads in this same order, so any field that is added or moved must
		// change both lists the same way, or values land in the wrong fields.
		out.writeString(vehicle);
		out.writeString(condition);
		out.writeString(vin);
		out.writeString(sellingPrice);
		out.writeString(tradeIn);
		out.writeString(downPayment);
		out.writeString(creditScore);
		out.writeString(type);
		out.writeString(monthlyPayment);
		out.writeString(term);
		out.writeString(rate);
		out.writeString(rebate);
		out.writeString(incentive);
		out.writeString(expiration);
	}
	
	public static final Creator<SummaryParam> CREATOR = new Creator<SummaryParam>() {
		
		@Override
		public SummaryParam[] newArray(int size) {
			return new SummaryParam[size];
		}
		
		@Override
		public SummaryParam createFromParcel(Parcel in) {
			return new SummaryParam(in);
		}
	};
	
	private SummaryParam(Parcel in) {
		vehicle = in.readString();
		condition = in.readString();
		vin = in.readString();
		sellingPrice = in.readString();
		tradeIn = in.readString();
		downPayment = in.readString();
		creditScore = in.readString();
		type = in.readString();
		monthlyPayment = in.readString();
		term = in.readString();
		rate = in.readString();
		rebate = in.readString();
		incentive = in.readString();
		expiration = in.readString();
	}
	
}
