package com.pelnevex.ui.hotview.submit.bureau;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	
	/**
	 * Arguments are stored only when year and day are positive and the zero-based month is not
	 * negative. Otherwise the dialog opens on
	 * the current date.
	 */
	public static DialogFragment getInstance(int year, int month, int day) {
		DatePickerFragment frag = new DatePickerFragment();
		if (year > 0 && month >= 0 && day > 0) {
			Bundle args = new Bundle();
			args.putIntArray("date", new int[] { year, month, day });
			frag.setArguments(args);
		}
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] date;
		if (args != null && args.containsKey("date")) {
			date = args.getIntArray("date");
		} else {
			Calendar cal = Calendar.getInstance();
			date = new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) };
		}
		// The target fragment must implement OnDateSetListener, or this cast throws
		// ClassCastException.
		DatePickerDialog.OnDateSetListener callback = (DatePickerDialog.OnDateSetListener) getTargetFragment();
		return new DatePickerDialog(getActivity(), callback, date[0], date[1], date[2]);
	}
}
