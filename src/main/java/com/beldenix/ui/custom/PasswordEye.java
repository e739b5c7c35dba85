package com.beldenix.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.google.android.material.textfield.TextInputLayout;

import roboguice.RoboGuice;

/**
 * Wraps a TextInputLayout in the password_eye layout and lets its checkbox toggle password
 * visibility.
 */
public class PasswordEye {

    /**
     * Attach a password eye to a text input layout. This must not have been attached before.
     *
     * @param layout layout to attach password eye to
     */
    public static void attach(TextInputLayout layout) {
        // remove it from the parent and add it, wrapped in the eye layout, at the same position

        ViewParent p = layout.getParent();
        // The params are read before detaching, so the wrapper takes the input's exact slot and
        // size.
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // When the parent is not a ViewGroup, nothing is wrapped or wired.
        if (p instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) p;
            int ix = parent.indexOfChild(layout);
            Context ctx = parent.getContext();
            // The parent is passed only to build layout params. The wrapper is added by hand at
            // the input's old index.
            RelativeLayout wrapperView = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.password_eye, parent, false);
            wrapperView.setLayoutParams(layoutParams);

            // The input must leave its parent before it is added to the wrapper, because a view
            // with a parent makes addView throw IllegalStateException.
            parent.removeViewAt(ix);
            // Index 0 makes the input draw first, under the eye.
            wrapperView.addView(layout, 0);
            parent.addView(wrapperView, ix);

            // push the edittext, so that the eye can fit over it
            final EditText editText = layout.getEditText();
            if (editText != null) {
                // Adds 35 dp of right padding so text does not run under the eye. At density 2.0
                // that is 70 px.
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                        editText.getPaddingRight() + (int) (ctx.getResources().getDisplayMetrics().density * 35),
                        editText.getPaddingBottom());
                AppCompatCheckBox eyeCheckBox = wrapperView.findViewById(R.id.showPassword);
                eyeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A checked box means visible: a null transformation shows plain text.
                        editText.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
                        editText.requestFocus();
                        editText.clearFocus();
                        MainActivity.hideKeyboard(RoboGuice.getInjector(ctx).getInstance(Activity.class));
                    }
                });
            }
        }
    }
}
