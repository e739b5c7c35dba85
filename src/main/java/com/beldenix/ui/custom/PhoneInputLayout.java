/*
 * Compound phone-number field: a text input layout, a country flag spinner and a backspace icon,
 * inflated into this LinearLayout. Every constructor runs init, which inflates the layout, binds
 * the annotated views with RoboGuice and configures the number editor. In the layout editor init
 * does nothing, so the view fields stay null. The other public methods forward to the input
 * layout, the spinner or the editor.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.beldenix.classic.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

public class PhoneInputLayout extends LinearLayout {

    @InjectView(R.id.tilPhone)
    TextInputLayout input;

    @InjectView(R.id.spinnerCountry)
    CountryFlagSpinner spinner;

    @InjectView(R.id.etPhoneNumber)
    AppCompatAutoCompleteTextView etPhoneNumber;

    @InjectView(R.id.backspace)
    public ImageView backspace;

    public PhoneInputLayout(Context context) {
        super(context);
        init(context);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (!isInEditMode()) {
            RoboGuice.getInjector(context).injectMembers(this);

            // Views must be inflated before injectViewMembers, because the @InjectView fields are
            // looked up among this view's children.
            inflate(context, R.layout.phone_input_layout, this);
            RoboGuice.getInjector(context).injectViewMembers(this);

            etPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
            // Filters run in order, so the phone filter sees text already cut by the 20-character
            // limit.
            etPhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new PhoneNumberInputFilter()});
            spinner.setEditor(etPhoneNumber);
            backspace.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the character just before the cursor: with "+4412" and the cursor at
                    // 3, the '4' at index 2 goes. Nothing happens when the field is empty or the
                    // cursor is at the start.
                    if ((getPhoneNumber().length() > 0) && (etPhoneNumber.getSelectionStart() > 0)) {
                        etPhoneNumber.getEditableText().delete(etPhoneNumber.getSelectionStart() - 1, etPhoneNumber.getSelectionStart());
                    }
                }
            });
            backspace.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press resets the field to a bare "+" and places the cursor after it.
                    etPhoneNumber.setText("+");
                    etPhoneNumber.setSelection(etPhoneNumber.getText().length());
                    return true;
                }
            });
        }
    }

    public void setPrefixLock(boolean state) {
        spinner.setPrefixLock(state);
    }

    public String getPhoneNumber() {
        return etPhoneNumber.getText().toString();
    }

    public void setPhoneNumber(String number) {
        spinner.setFlagFromNumber(number);
        etPhoneNumber.setText(number);
        etPhoneNumber.setSelection(etPhoneNumber.length());
        // A cursor left at 0 is moved to index 1, which requires the text to hold at least one
        // character by then.
        if (etPhoneNumber.getSelectionStart() < 1)
            etPhoneNumber.setSelection(1);
    }

    @Override
    public void setEnabled(boolean enabled) {
        EditText editText = getInput().getEditText();
        if (editText != null) editText.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public TextInputLayout getInput() {
        return input;
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    public void setInfo(String text) {
        // setError is only called when the shown error differs. An absent error reads as "null",
        // so passing null while no error is shown still calls setError(null).
        if (!String.valueOf(input.getError()).equals(text))
            input.setError(text);
    }

    public void setInfo(int resId) {
        setInfo(getContext().getString(resId));
    }

    public void showEraseButton() {
        backspace.setVisibility(View.VISIBLE);
    }

    public void showError(boolean showError) {
        input.setErrorEnabled(showError);
    }

    public void setDialerMode() {
        spinner.setInformer(input);
        showEraseButton();
    }

    public void setSuggestionList(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, list);
        etPhoneNumber.setAdapter(adapter);
    }
}
