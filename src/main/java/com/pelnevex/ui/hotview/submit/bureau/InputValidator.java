/*
 * Checks an ordered set of form views and reports the first one that fails. Builder wraps each
 * non-null view in a typed Validator and, for EditTexts, sets a required hint; build hands that
 * list to the instance. validate walks the list in insertion order and throws
 * InvalidInputException carrying the failing validator's source. That source is a View, or the
 * CheckBox array for a checkbox group.
 */
package com.pelnevex.ui.hotview.submit.bureau;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevex.R;

import java.util.LinkedList;
import java.util.List;

public class InputValidator {
	
	/**
	 * Exactly nine digits with no separators.
	 */
	public static final String SSN_REGEX = "[0-9]{9}";
	/**
	 * Five or nine digits only; a hyphenated nine-digit code fails.
	 */
	public static final String ZIP_REGEX = "([0-9]{5})|([0-9]{9})";
	/**
	 * Ten digits with optional hyphens after the third and sixth digit.
	 */
	public static final String PHONE_REGEX = "[0-9]{3}[-]?[0-9]{3}[-]?[0-9]{4}";
	
	private final List<Validator<?>> validators;
	
	public static class Builder {
		private final List<Validator<?>> validators = new LinkedList<Validator<?>>();
		
		public Builder add(EditText view) {
			if (view != null) {
				view.setHint(R.string.required);
				validators.add(new TextViewValidator(view));
			}
			return this;
		}
		
		public Builder add(EditText view, String regex) {
			if (view != null) {
				view.setHint(R.string.required);
				validators.add(new TextViewValidator(view, regex));
			}
			return this;
		}
		
		public Builder add(Spinner view) {
			if (view != null) {
				validators.add(new SpinnerValidator(view));
			}
			return this;
		}
		
		public Builder add(RadioGroup view) {
			if (view != null) {
				validators.add(new RadioGroupValidator(view));
			}
			return this;
		}
		
		/**
		 * All boxes form one group, which passes when any box is checked or null.
		 */
		public Builder add(CheckBox... view) {
			if (view != null && view.length > 0) {
				validators.add(new CheckBoxValidator(view));
			}
			return this;
		}
		
		public InputValidator build() {
			return new InputValidator(validators);
		}
	}
	
	private InputValidator(List<Validator<?>> validators) {
		this.validators = validators;
	}

	/**
	 * Stops at the first failure, so later fields are not checked until earlier ones pass.
	 */
	public void validate() throws InvalidInputException {
		for (Validator<?> v : this.validators) {
			if (!v.isValid()) {
				throw new InvalidInputException(v.getSource());
			}
		}
	}
	
	public static class InvalidInputException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * The failing validator's source, either a View or a CheckBox array.
		 */
		public final Object object;
		public InvalidInputException(Object src) {
			this.object = src;
		}
	}
	
	protected static interface Validator<V> {
		public boolean isValid();
		public V getSource();
	}
	
	protected static abstract class AbstractViewValidator<V extends View> implements Validator<V> {
		private final V view;
		public AbstractViewValidator(V view) {
			this.view = view;
		}
		@Override public V getSource() { return this.view; }
	}
	
	protected static class CheckBoxValidator implements Validator<CheckBox[]> {
		private final CheckBox[] original;
		
		public CheckBoxValidator(CheckBox[] view) {
			this.original = view;
		}
		
		@Override public CheckBox[] getSource() { return original; }

		// A missing checkbox counts as satisfied
		@Override
		public boolean isValid() {
			boolean checked = false;
			for (CheckBox box : original) {
				if (box == null || box.isChecked()) {
					checked = true;
					break;
				}
			}
			return checked;
		}
	}
	
	protected static class RadioGroupValidator extends AbstractViewValidator<RadioGroup> {
		public RadioGroupValidator(RadioGroup view) {
			super(view);
		}

		@Override
		public boolean isValid() {
			// getCheckedRadioButtonId returns -1 when nothing is checked.
			return -1 < getSource().getCheckedRadioButtonId();
		}
	}
	
	protected static class SpinnerValidator extends AbstractViewValidator<Spinner> {
		private final int original;
		
		public SpinnerValidator(Spinner view) {
			super(view);
			// Valid only once the selection moves away from the position seen here; with the
			// placeholder at 0, any real item passes.
			this.original = view.getSelectedItemPosition();
		}

		@Override
		public boolean isValid() {
			int current = getSource().getSelectedItemPosition();
			return current != original && current != Spinner.INVALID_POSITION;
		}
	}
	
	protected static class TextViewValidator extends AbstractViewValidator<TextView> {
		private final String regex;
		
		public TextViewValidator(TextView view) {
			super(view);
			this.regex = null;
		}
		
		public TextViewValidator(TextView view, String regex) {
			super(view);
			this.regex = regex;
		}
		
		@Override
		public boolean isValid() {
			String text = getSource().getText().toString();
			// Whitespace-only text fails, but the pattern is matched against the untrimmed text,
			// so " 12345" fails ZIP_REGEX.
			if (TextUtils.isEmpty(text.trim())) {
				return false;
			}
			// With no pattern, any non-blank text passes.
			return TextUtils.isEmpty(regex) ? true : text.matches(regex);
		}
	}

}
