package com.pelnevex.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the given view (a clear, cancel or search button) while the watched text is not empty and
 * hides it (GONE) when the text is empty. Subclasses overriding onTextChanged call super to keep
 * this.
 */
public class DTTextWatcher implements TextWatcher {

	private final View view;

	public DTTextWatcher(View view) {
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		view.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
