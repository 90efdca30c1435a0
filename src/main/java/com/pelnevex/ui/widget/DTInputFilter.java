package com.pelnevex.ui.widget;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 
 * Restricts specific syntax pattern for user's input only
 * <p>
 * included validation for email address, phone number, and zipcode with out-of-box
 * <p>
 * each DTInputFilter instance should be used for each individual EditText exclusively
 * 
 */
public class DTInputFilter implements InputFilter, View.OnFocusChangeListener {
	/**
	 * Letters first, then letters or spaces, so a name cannot start with a space.
	 */
	public static final String NAME = "^[\\p{L}]+[\\p{L} ]*";
	public static final String EMAIL = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,7}";
	public static final String PHONE = "[0-9]{3}[-]?[0-9]{3}[-]?[0-9]{4}";
	public static final String ZIP_CODE = "^\\d{5}(?:[-\\s]\\d{4})?$";

	/**
	 * Either a single "0" or digits with no leading zero.
	 */
	public static final String NUMBER = "[0]|[123456789][0-9]*";
	public static final String NUMBER_WITH_LENGTH = "[0]|[123456789][0-9]{0,%d}";

	public static final String VIN = "[a-hA-Hj-zJ-Z0-9]{17}";

	public static final String CURRENCY = "[$]?[123456789][0-9,]*";

	private final Pattern pattern;
	private final Pattern input;

	public DTInputFilter(String match, String filter) {
		pattern = Pattern.compile(match);
		input = Pattern.compile(filter);
	}

	/**
	 * Appends this filter after the given ones, so it runs last in the chain.
	 */
	public InputFilter[] toArray(InputFilter... filters) {
		final int length = filters.length;

		InputFilter[] result;
		if (length > 0) {
			result = new InputFilter[length + 1];
			System.arraycopy(filters, 0, result, 0, length);
			result[length] = this;
		} else {
			result = new InputFilter[] { this };
		}

		return result;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// An empty replacement is a deletion, and it skips the per-character check.
		boolean isBackspace = (start == 0 && end == 0);
		// Setting or pasting more than one character into an empty field skips the per-character
		// check, but the whole text is still checked against the pattern.
		boolean isInitialValue = (dest.length() == 0 && 1 < end);
		// The input pattern must match the whole source, so a single-character class such as
		// "[0-9]" accepts only one character per edit.
		if (isBackspace || isInitialValue || onValidateInput(input.matcher(source).matches())) {
			// concatenate pre-text and post-text
			CharSequence text;
			final int length = dest.length();
			// Builds the text as it would read after the edit. For example, dest "12-4" with
			// dstart = dend = 3 and source "5" gives "12-54".
			if (dstart == length) {
        		text = new StringBuilder(length + end - start)
				.append(dest)
				.append(source, start, end);
			} else {
				text = new StringBuilder(dstart + end - start + length - dend)
				.append(dest, 0, dstart)
				.append(source, start, end)
				.append(dest, dend, length);
			}

			// perform validation
        	if (onValidateText(text, pattern.matcher(text).matches())) {
        		// Returning null keeps the edit as typed. Returning "" below drops it.
        		return null;
        	}
		}

		return "";
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			CharSequence text = ((EditText) v).getText();
			onValidateBeforeLeave(pattern.matcher(text).matches());
		}
	}

    protected boolean onValidateInput(boolean valid) {
    	return valid;
    }
    protected boolean onValidateText(CharSequence text, boolean valid) {
    	return valid;
    }
    protected void onValidateBeforeLeave(boolean valid) {
    	// customize validation message enforcement
    }

    public boolean validate(CharSequence text) {
    	return pattern.matcher(text).matches();
    }
    
    /**
     * 
     * @param text
     * @return numeric digit-length within given source text
     */
    protected int getNumberLength(CharSequence text) {
    	int length = 0;
    	for (int i=0; i<text.length(); ++i) {
    		char letter = text.charAt(i);
    		if ('0' <= letter && letter <= '9') {
    			++length;
    		}
    	}

    	return length;
    }

	/**
	 * 
	 * DTInputFilter class specification for Email validation
	 * <p>
	 * restricts text pattern and syntax
	 * 
	 */
	public static class EmailInputFilter extends DTInputFilter {
		public EmailInputFilter() {
			super(EMAIL, "[A-Z0-9a-z._%+-@]");
		}
	}

	/**
	 * 
	 * DTInputFilter class specification for Phone validation
	 * <p>
	 * restricts text pattern, syntax and limitation length
	 * 
	 */
	public static class PhoneInputFilter extends DTInputFilter {
		public PhoneInputFilter() {
			super(PHONE, "[0-9-]");
		}

		@Override
        protected boolean onValidateText(CharSequence text, boolean valid) {
        	// Ignores the pattern result so a partial number can be typed, and only caps it at 10
        	// digits.
        	return (getNumberLength(text) <= 10);
        }
	}

	/**
	 * 
	 * DTInputFilter class specification for ZipCode validation
	 * <p>
	 * restricts text pattern and syntax
	 * 
	 */
	public static class ZipCodeInputFilter extends DTInputFilter {
		public ZipCodeInputFilter() {
			super(ZIP_CODE, "[0-9 -]");
		}
	}

	/**
	 * 
	 * DTInputFilter class specification for Name validation
	 * <p>
	 * restricts text pattern and syntax
	 * 
	 */
	public static class NameInputFilter extends DTInputFilter {
		public NameInputFilter() {
			super(NAME, "^[\\p{L} ]+$");
		}
	}

	/**
	 * 
	 * DTInputFilter class specification for digit-only number validation
	 * <p>
	 * limits the number to at most maxLength digits
	 * 
	 */
	public static class NumberInputFilter extends DTInputFilter {
		public NumberInputFilter(int maxLength) {
			// One digit is taken by the first class. For example, maxLength 5 gives
			// "[0]|[123456789][0-9]{0,4}", which allows up to 5 digits.
			super(String.format(NUMBER_WITH_LENGTH, maxLength-1), "[0-9]");
		}
	}

	/**
	 * 
	 * DTInputFilter class specification for currency validation
	 * 
	 */
	public static class CurrencyInputFilter extends DTInputFilter {
		private final int length;
		public CurrencyInputFilter(int length) {
			super(CURRENCY, "[0-9]");
			this.length = length;
		}

		@Override
        protected boolean onValidateText(CharSequence text, boolean valid) {
			// Only digits count toward the limit, not "$" or ",".
			return valid && (getNumberLength(text) <= length);
        }
	}

}
