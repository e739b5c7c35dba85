/*
 * Country picker drawn as a flag with a down arrow and bound to a phone-number editor through
 * setEditor. Each edit of the editor's text goes through setFlagFromNumber, which looks up a
 * country from the leading digits and then refreshes the flag, the informer's hint and the
 * protected prefix of the editor's PhoneNumberInputFilter. A click opens CountryListDialog, and
 * the chosen country rewrites the number with its own calling code. currentCountry is mutable
 * state read by every refresh, so it must be set before a click or prefix lock uses it.
 */
package com.beldenix.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;

import com.beldenix.adapter.CountryListAdapter;
import com.beldenix.classic.R;
import com.beldenix.fragments.CountryListDialog;
import com.beldenix.logging.L;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.CountryPrefixDetails;
import com.beldenix.util.FlagUtils;
import com.beldenix.util.Validator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import javax.inject.Inject;

import roboguice.RoboGuice;

public class CountryFlagSpinner extends AppCompatImageView {
    // country selector: shows the flag of the current country
    // a click opens the country list and puts the chosen country's prefix into the number

    private CountryPrefixDetails currentCountry = null;
    /**
     * Holds the result of CountryCodeUtil.getMyCountry, or details with empty ISO and code when
     * that returns null, so it is non-null after initView on a device.
     */
    private CountryPrefixDetails myCountry = null;

    @Inject
    FragmentManager fragmentManager;

    private AppCompatAutoCompleteTextView editor = null;
    private Drawable arrow;
    private TextInputLayout informer;

    private boolean prefixLock = false;

    public CountryFlagSpinner(Context context) {
        super(context);
        initView(context);
    }

    public CountryFlagSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CountryFlagSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * The new prefix reaches the editor's filters at once; with the lock on, currentCountry must
     * already be set.
     */
    public void setPrefixLock(boolean prefixLock) {
        this.prefixLock = prefixLock;
        updateProtectionPrefix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are recomputed on every draw so the arrow, at intrinsic size, stays in the
        // bottom-right corner after resizes.
        arrow.setBounds(getWidth() - arrow.getIntrinsicWidth(), getHeight() - arrow.getIntrinsicHeight(), getWidth(), getHeight());
        arrow.draw(canvas);
    }

    private void initView(final Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        setBackgroundColor(typedValue.data);

        context.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);
        // mutate() gives this view its own copy, so the tint does not reach other users of
        // arrow_down.
        arrow = getResources().getDrawable(R.drawable.arrow_down).mutate();
        arrow.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);

        setContentDescription(context.getResources().getString(R.string.countryList));
        setScaleType(ScaleType.FIT_CENTER);
        setImageDrawable(context.getResources().getDrawable(R.drawable.ic_country_ru));
        // Right padding equal to the arrow's width keeps the fitted flag clear of the arrow drawn
        // in onDraw.
        this.setPadding(0, 0, getResources().getDrawable(R.drawable.arrow_down).getIntrinsicWidth(), 0);

        // The layout editor stops here with no injection, lookup or click listener, so
        // currentCountry stays null.
        if (isInEditMode()) return;
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        myCountry = CountryCodeUtil.getMyCountry(context.getApplicationContext());
        if (myCountry == null) {
            myCountry = new CountryPrefixDetails("", "");
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryListDialog dialog = new CountryListDialog();

                Bundle args = new Bundle();
                args.putString("COUNTRY_ISO", currentCountry.getISO());
                args.putString("NUMBER", getNumber());

                dialog.setArguments(args);

                dialog.setCountryListDialogListener(new CountryListDialog.CountryListDialogListener() {
                    @Override
                    public void onDialogItemClick(int position) {
                        CountryListAdapter.Item p = CountryListDialog.getCountryAt(getContext(), position);
                        if (p != null) {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            String number = getNumber();
                            try {
                                // A round trip through national format swaps the calling code:
                                // with current ISO "us", "+1 650 253 0000" becomes "(650)
                                // 253-0000", which parsed for "gb" gives "+446502530000".
                                Phonenumber.PhoneNumber pn = phoneUtil.parse(number, currentCountry.getISO().toUpperCase());
                                String nationalNumber = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                                pn = phoneUtil.parse(nationalNumber, p.getIso().toUpperCase());
                                number = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
                            } catch (NumberParseException e) {
                                // If parsing fails, the code is swapped as text and no plus is
                                // added: with old code "7" and new code 375, "+7-123" gives
                                // "375123".
                                number = number.replace(" ", "").replace("-", "").replace("+","");
                                String oldPrefix = currentCountry.getPhoneCode();
                                if(number.startsWith(oldPrefix)) {
                                    number = p.getCode().toString() + number.substring(oldPrefix.length());
                                } else {
                                    number = p.getCode().toString() + number;
                                }
                                L.d("COUNTRY", "select:" + number);
                            }
                            // currentCountry is changed before setNumber, whose own lookup may
                            // then replace it with the details matching the new number.
                            currentCountry.setISO(p.getIso());
                            currentCountry.setPhoneCode(p.getCode().toString());
                            updateCountry();
                            setNumber(number);
                            updateImgFlagButton();
                        }
                    }
                });

                dialog.show(fragmentManager, "CountrySelectionDialog");
            }
        });
        // No editor exists yet, so the number is empty and this only seeds currentCountry;
        // setDefaultPrefix does nothing until setEditor.
        afterTextChanged();
        if (Validator.isEmpty(getNumber())) {
            setDefaultPrefix();
        }
    }

    private String getNumber() {
        return editor != null && editor.getText() != null ? editor.getText().toString() : "";
    }

    /**
     * The flag is set from the number before the text changes; setText then fires the editor's
     * watcher, which runs the lookup again, and the cursor moves to the end.
     */
    private void setNumber(String number) {
        setFlagFromNumber(number);
        if (editor != null) {
            editor.setText(number);
            int pos = editor.getText().length();
            editor.setSelection(pos, pos);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * A null currentCountry is first seeded with myCountry. A lookup hit replaces it, while a miss
     * keeps the last calling code but drops the ISO, building new details instead of changing the
     * shared object.
     */
    public void setFlagFromNumber(String value) {
        if (currentCountry == null)
            currentCountry = myCountry;
        CountryPrefixDetails p = CountryCodeUtil.getCountryPhoneIsoByCode(value.replace("+", ""));
        if (p != null) {
            currentCountry = p;
        } else {
            currentCountry = currentCountry != null ? new CountryPrefixDetails(null, currentCountry.getPhoneCode()) : null;
        }
        updateImgFlagButton();
        updateCountry();
    }

    private void afterTextChanged() {
        setFlagFromNumber(getNumber());
    }

    private void updateCountry() {
        if (informer != null) {
            // The hint is the country's name in the default locale; ISO "de" gives "Germany" under
            // English.
            Locale l = new Locale("", currentCountry.getISO());
            informer.setHint(l.getDisplayCountry());
        }
        updateProtectionPrefix();

    }

    private void updateProtectionPrefix() {
        String prefix = "+";
        // With the lock on, code "49" protects "+49"; only filters that are PhoneNumberInputFilter
        // instances receive the prefix.
        if (prefixLock) {
            prefix = "+" + currentCountry.getPhoneCode();
        }
        if (editor != null && editor.getFilters() != null) {
            for (InputFilter f : editor.getFilters()) {
                if (f instanceof PhoneNumberInputFilter) {
                    ((PhoneNumberInputFilter) f).setProtectedPrefix(prefix);
                }
            }
        }
    }

    private void updateImgFlagButton() {
        if (currentCountry != null) {
            setImageDrawable(FlagUtils.getFlagDrawable(getContext(), currentCountry.getISO()));
        }
    }

    /**
     * The hint and prefix refresh first, and an empty field then gets the calling code. Next the
     * flag is matched to the text before the watcher is added, so later edits keep it in step.
     */
    public void setEditor(AppCompatAutoCompleteTextView editor) {
        this.editor = editor;
        updateCountry();
        if (Validator.isEmpty(getNumber())) {
            setDefaultPrefix();
        }
        afterTextChanged();
        this.editor.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                CountryFlagSpinner.this.afterTextChanged();
            }
        });

    }


    /**
     * Fills the editor with the bare calling code, but only once both an editor and a current
     * country exist.
     */
    public void setDefaultPrefix() {
        if (editor != null && currentCountry != null) {
            setNumber(currentCountry.getPhoneCode());
        }
    }


    public CountryPrefixDetails getCurrentCountry() {
        return currentCountry;
    }

    /**
     * The hint updates now and on every later country change.
     */
    public void setInformer(TextInputLayout informer) {
        this.informer = informer;
        updateCountry();
    }
}
