/*
 * Checks form fields before a request is sent, and reports the first field that fails. A Builder
 * collects one validator per registered view or view group, in call order, and build hands that
 * list to an InputValidator. validate walks the list and throws InvalidInputException carrying the
 * failing validator's source. The source is a single View for text and spinner checks and a
 * TextView array for the group checks, so callers can tell which kind of input failed.
 */
package com.pelnevex.ui.bureau.request;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class InputValidator {

    /**
     * Five or nine digits with no hyphen: "12345" and "123456789" pass, "12345-6789" fails.
     * String.matches tests the whole text.
     */
    public static final String ZIP_REGEX = "([0-9]{5})|([0-9]{9})";
    public static final String SSN_REGEX = "[0-9]{9}";
    /**
     * Hyphens after the third and sixth digits are each optional, so "555-123-4567", "555123-4567"
     * and "5551234567" all pass.
     */
    public static final String PHONE_REGEX = "[0-9]{3}[-]?[0-9]{3}[-]?[0-9]{4}";

    public static class Builder {

        /**
         * Order of addition is the order validate checks in, so it decides which field gets
         * reported when several are bad.
         */
        private final List<Validator<?>> validators = new LinkedList<Validator<?>>();

        /**
         * A null view is skipped silently, so the field simply goes unchecked. The other add
         * methods do the same.
         */
        public Builder add(TextView view) {
            if (view != null) {
                this.validators.add(new TextValidator(view));
            }
            return this;
        }

        public Builder add(EditText view, String regex) {
            if (view != null) {
                this.validators.add(new TextValidator(view, regex));
            }
            return this;
        }

        public Builder add(Spinner view) {
            if (view != null) {
                this.validators.add(new SpinnerValidator(view));
            }
            return this;
        }

        /**
         * Unlike addCheckBox, an empty array is still registered here, and it can never pass
         * because no view in it is checked.
         */
        public Builder addRadioGroup(TextView... views) {
            if (views != null) {
                this.validators.add(new TextViewRadioGroupValidator(views));
            }
            return this;
        }

        public Builder addCheckBox(TextView... views) {
            // The array may hold null entries. ViewChecker.getCheck counts a null as unchecked.
            if (views != null && views.length > 0) {
                this.validators.add(new CheckBoxValidator(views));
            }
            return this;
        }

        /**
         * The builder's own list is passed on without a copy, so adds made after build also change
         * the built validator.
         */
        public InputValidator build() {
            return new InputValidator(
                    this.validators
            );
        }
    }

    private final List<Validator<?>> validators;

    private InputValidator(List<Validator<?>> validators) {
        this.validators = validators;
    }

    /**
     * Stops at the first failure. A form with several bad fields reports only the earliest one
     * registered.
     */
    public void validate() throws InvalidInputException {
        for (Validator<?> validator : this.validators) {
            if (!validator.isValid()) {
                throw new InvalidInputException(validator.getSource());
            }
        }
    }

    public static class InvalidInputException extends IllegalArgumentException {

        /**
         * Holds the failing source: a View for text and spinner validators, or a TextView[] for
         * the radio-group and check-box validators.
         */
        public final Object object;

        public InvalidInputException(Object object) {
            super();
            this.object = object;
        }
    }

    protected interface Validator<V> {
        public boolean isValid();
        public V getSource();
    }

    protected abstract static class AbstractViewValidator<V extends View> implements Validator<V> {

        private final V view;

        public AbstractViewValidator(V view) {
            this.view = view;
        }

        public V getSource() {
            return this.view;
        }
    }

    /**
     * A text field must contain at least one non-whitespace character. If a regex is given, the
     * full untrimmed text must also match it.
     */
    protected static class TextValidator extends AbstractViewValidator<TextView> {

        private final String regex;

        public TextValidator(TextView view) {
            super(view);
            this.regex = null;
        }

        public TextValidator(TextView view, String regex) {
            super(view);
            this.regex = regex;
        }

        @Override
        public boolean isValid() {
            String text = this.getSource().getText().toString();

            // Text made only of spaces is treated as empty and fails before the regex is tried.
            if (TextUtils.isEmpty(text.trim())) {
                return false;
            }

            // A null or empty regex means any non-blank text passes. Otherwise leading or trailing
            // spaces make a pattern like SSN_REGEX fail.
            return TextUtils.isEmpty(this.regex) ? true : text.matches(this.regex);
        }
    }

    protected static class SpinnerValidator extends AbstractViewValidator<Spinner> {

        /**
         * The selection at construction time is the baseline, so the validator must be built after
         * the adapter is set. The user passes only by moving to a different position.
         */
        private final int original;

        public SpinnerValidator(Spinner view) {
            super(view);
            this.original = view.getSelectedItemPosition();
        }

        @Override
        public boolean isValid() {
            int current = this.getSource().getSelectedItemPosition();
            // Fails both when the user never changes the selection and when the spinner has no
            // selection at all.
            return current != this.original && current != AdapterView.INVALID_POSITION;
        }
    }
    
    protected static class TextViewRadioGroupValidator implements Validator<TextView[]> {
        
        private final TextView[] original;
        
        public TextViewRadioGroupValidator(TextView[] radio) {
            this.original = radio;
        }
        
        @Override
        public TextView[] getSource() {
            return this.original;
        }

        @Override
        public boolean isValid() {
            // Passes as soon as any view in the group has a TRUE check tag.
            boolean checked = false;
            
            for (TextView cbox : this.original) {
                if (ViewChecker.getCheck(cbox)) {
                    checked = true;
                    break;
                }
            }
            
            return checked;
        }
        
    }

    protected static class CheckBoxValidator implements Validator<TextView[]> {

        private final TextView[] original;

        public CheckBoxValidator(TextView[] cbox) {
            this.original = cbox;
        }

        @Override
        public TextView[] getSource() {
            return this.original;
        }

        @Override
        public boolean isValid() {
            // Same rule as the radio group: at least one checked entry. Null entries count as
            // unchecked.
            boolean checked = false;

            for (TextView cbox : this.original) {
                if (ViewChecker.getCheck(cbox)) {
                    checked = true;
                    break;
                }
            }

            return checked;
        }

    }
}
