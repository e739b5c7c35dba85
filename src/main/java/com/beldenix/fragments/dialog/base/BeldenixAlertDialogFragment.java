/*
 * Provides an alert dialog fragment configured entirely by a serializable AlertDialogParams
 * object. Builder collects the texts, resource ids, icon, layout and cancel flag, copies the
 * caller's arguments, stores params under the class's canonical name and passes everything to
 * BeldenixApplication.showTargetedFragment. The fragment reads params back in onCreate, inflates
 * either the default or a custom layout, and inserts an optional subclass content view. It then
 * hides every part and shows only those with values. Button clicks go through overridable result
 * methods that send a targeted result, or dismiss when none is sent.
 */
package com.beldenix.fragments.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.beldenix.BeldenixApplication;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.logging.L;

import java.io.Serializable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.alert_dialog_normal)
public class BeldenixAlertDialogFragment extends BeldenixDialogFragment {

    /**
     * Serializable so that it can travel in the fragment's argument bundle. Each text has a String
     * field and a resource-id field, and the builder setters clear the other field of the pair.
     */
    public static class AlertDialogParams implements Serializable {
        Integer layoutResId;
        String title;
        Integer titleResId;
        String message;
        Integer messageResId;
        String positiveText;
        Integer positiveTextResId;
        String negativeText;
        Integer negativeTextResId;
        String neutralText;
        Integer neutralTextResId;
        Integer drawableResId;
        /**
         * Defaults to false, so without setCancelable the dialog ignores back, outside touches and
         * taps on its root view.
         */
        Boolean cancelable = false;
    }

    public static class Builder {

        private final Context context;
        /**
         * Its entries are copied into a fresh bundle when show runs.
         */
        protected transient Bundle args = new Bundle();
        protected transient String tag;
        /**
         * Left null unless setRequestCode is called; show then passes 0.
         */
        private transient Integer requestCode = null;

        AlertDialogParams params = new AlertDialogParams();


        public Builder(Context context) {
            this.context = context;
        }


        public Builder setAlertDialogLayout(@LayoutRes Integer layout) {
            params.layoutResId = layout;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * Each text setter clears its counterpart, so only the last call for a slot takes effect.
         */
        public Builder setPositiveText(String positiveText) {
            params.positiveText = positiveText;
            params.positiveTextResId = null;
            return this;
        }

        public Builder setPositiveText(Integer resId) {
            params.positiveText = null;
            params.positiveTextResId = resId;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            params.negativeText = negativeText;
            params.negativeTextResId = null;
            return this;
        }

        public Builder setNegativeText(Integer resId) {
            params.negativeText = null;
            params.negativeTextResId = resId;
            return this;
        }

        public Builder setNeutralText(String neutralText) {
            params.neutralText = neutralText;
            params.neutralTextResId = null;
            return this;
        }

        public Builder setNeutralText(Integer resId) {
            params.neutralText = null;
            params.neutralTextResId = resId;
            return this;
        }

        public Builder setTitle(String title) {
            params.title = title;
            params.titleResId = null;
            return this;
        }

        public Builder setTitle(Integer resId) {
            params.titleResId = resId;
            params.title = null;
            return this;
        }

        public Builder setMessage(String message) {
            params.message = message;
            params.messageResId = null;
            return this;
        }

        public Builder setMessage(Integer resid) {
            params.message = null;
            params.messageResId = resid;
            return this;
        }

        public Builder setIcon(Integer resId) {
            params.drawableResId = resId;
            return this;
        }

        public Builder setArgs(Bundle args) {
            this.args = args;
            return this;
        }

        public String getTag() {
            return tag;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Does nothing but log when context is null. getClass is the runtime builder class, so a
         * Builder subclass nested inside a dialog subclass launches that subclass instead.
         */
        public void show() {
            if (context != null) {

                Bundle args = new Bundle();
                if (this.args != null) {
                    args.putAll(this.args);
                }

                Class invoker = this.getClass().getDeclaringClass();
                args.putSerializable(AlertDialogParams.class.getCanonicalName(), params);
                BeldenixApplication.showTargetedFragment(this.context, invoker, args, (this.requestCode != null ? this.requestCode : 0), this.getTag());
            } else L.e("Context is null");
        }

        public Builder setRequestCode(Integer code) {
            // A null code is stored as 0.
            this.requestCode = (code != null ? code.intValue() : 0);
            return this;
        }
    }

    /**
     * Null until onCreate, which always leaves it non-null.
     */
    AlertDialogParams params = null;
    View content;

    @InjectView(R.id.dlg_title)
    TextView title;
    @InjectView(R.id.dlg_message)
    TextView message;
    /**
     * Button ids map as btn3 positive, btn1 negative, btn2 neutral.
     */
    @InjectView(R.id.btn3)
    protected Button positiveButton;
    @InjectView(R.id.btn1)
    protected Button negativeButton;
    @InjectView(R.id.btn2)
    protected Button neutralButton;
    @InjectView(R.id.dlg_icon)
    ImageView icon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Params are taken from the arguments, which the framework restores on recreation. They
        // are set before super.onCreate, so they exist before the base class's creation work runs.
        Bundle args = getArguments();

        params = (AlertDialogParams) args.getSerializable(AlertDialogParams.class.getCanonicalName());
        // A missing entry yields empty defaults: no title, message, buttons or icon, and not
        // cancelable.
        if (params == null) {
            params = new AlertDialogParams();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation uses the fragment's own context, and so its theme, rather than the inflater
        // that was passed in.
        inflater = inflater.cloneInContext(getContext());

        View result;

        // With no custom layout, the base class builds the view. A custom layout must supply the
        // title, message, button and icon ids, because onViewCreated uses them without null
        // checks.
        if (params.layoutResId == null) {
            result = super.onCreateView(inflater, container, savedInstanceState);
        }
        else {
            result = inflater.inflate(params.layoutResId, container, false);
        }

        if (result != null) {

            content = result.findViewById(R.id.dlg_content);

            // Subclass content is added only when dlg_content exists and is a ViewGroup. The
            // default onCreateContentView inflates into the container and returns that container,
            // which already has a parent, so addView is skipped for it. A subclass that returns a
            // detached view gets that view added.
            if (content instanceof ViewGroup) {
                View customContentView = onCreateContentView(inflater, (ViewGroup) content, savedInstanceState);
                if (customContentView != null && customContentView.getParent() == null)
                    ((ViewGroup) content).addView(customContentView);
            }

            // A tap on the root view dismisses only while params.cancelable is true, read at click
            // time.
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.cancelable)
                        dismiss();
                }
            });
        }

        return result;
    }

    /**
     * Keeps params in step, so that the root-click handler and onDialogCreated use the same flag.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.params.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    @Override
    protected void onDialogCreated(Dialog dialog) {
        super.onDialogCreated(dialog);

        // Applies the stored flag to the fragment and to the dialog, including touches outside it.
        this.setCancelable(params.cancelable);
        dialog.setCancelable(params.cancelable);
        dialog.setCanceledOnTouchOutside(params.cancelable);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                onShowDialog(dialogInterface);
            }
        });
    }

    private void onShowDialog(DialogInterface dialogInterface) {
    }

    /**
     * Inflates the layout named by a DialogContentView annotation found on this fragment, or
     * returns null when there is none.
     */
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View result = null;
        DialogContentView annotation = BeldenixFragment.findAnnotation(this, DialogContentView.class);
        if (annotation != null) {
            result = inflater.inflate(annotation.value(), container);
        }
        return result;
    }

    /**
     * Calls dismiss here only when sendTargetedResult returns false.
     */
    protected void onPositiveResult() {
        if (!sendTargetedResult(DialogResult.POSITIVE))
            dismiss();
    }

    protected void onNegativeResult() {
        if (!sendTargetedResult(DialogResult.NEGATIVE))
            dismiss();
    }

    protected void onNeutralResult() {
        if (!sendTargetedResult(DialogResult.NEUTRAL))
            dismiss();
    }

    /**
     * Each listener forwards to an overridable result method, so subclasses change what a button
     * does by overriding onPositiveResult, onNegativeResult or onNeutralResult.
     */
    View.OnClickListener stdNeutralListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNeutralResult();
        }
    };

    View.OnClickListener stdPositiveListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPositiveResult();
        }
    };

    View.OnClickListener stdNegativeListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onNegativeResult();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything starts hidden, and each part is shown below only when params supplies a
        // value.
        title.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);

        positiveButton.setOnClickListener(stdPositiveListner);
        negativeButton.setOnClickListener(stdNegativeListner);
        neutralButton.setOnClickListener(stdNeutralListner);

        // If both a String and a resource id are present, the resource id wins because it is
        // applied second. A String title that is empty stays hidden, while a resource title is
        // shown whatever it resolves to.
        if (params.title != null)
            setTitle(params.title);
        if (params.titleResId != null) {
            title.setText(params.titleResId);
            title.setVisibility(View.VISIBLE);
        }
        if (params.message != null) {
            // Shown even when the text is empty, unlike setMessage, which hides empty text.
            message.setText(params.message);
            message.setVisibility(View.VISIBLE);
        }
        if (params.messageResId != null) {
            message.setText(params.messageResId);
            message.setVisibility(View.VISIBLE);
        }
        if (params.positiveText != null)
            setPositiveText(params.positiveText);
        // The Integer is unboxed to pick the int overload, which resolves the string.
        if (params.positiveTextResId != null)
            setPositiveText(params.positiveTextResId);
        if (params.negativeText != null)
            setNegativeText(params.negativeText);
        if (params.negativeTextResId != null)
            setNegativeText(params.negativeTextResId);
        if (params.neutralText != null)
            setNeutralText(params.neutralText);
        if (params.neutralTextResId != null)
            setNeutralText(params.neutralTextResId);
        if (params.drawableResId != null)
            setIcon(params.drawableResId);
    }

    private void setIcon(Integer drawableResId) {
        // Reads params.drawableResId rather than its argument; at its single call site the two are
        // the same value.
        icon.setImageDrawable(getResources().getDrawable(params.drawableResId));
    }

    protected void setPositiveText(String text) {
        positiveButton.setText(text);
        // Null or empty text hides the button, so a button appears only with a label.
        positiveButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setPositiveText(@StringRes int resId) {
        setPositiveText(getString(resId));
    }

    protected void setNegativeText(String text) {
        negativeButton.setText(text);
        negativeButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setNegativeText(@StringRes int resId) {
        setNegativeText(getString(resId));
    }

    protected void setNeutralText(String text) {
        neutralButton.setText(text);
        neutralButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setNeutralText(@StringRes int resId) {
        // A zero id is ignored here and leaves the neutral button unchanged, whereas the other int
        // overloads pass their id straight to getString, which throws for 0.
        if (resId != 0) setNeutralText(getString(resId));
    }

    protected void setTitle(String text) {
        title.setText(text);
        title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setTitle(@StringRes int resId) {
        setTitle(getString(resId));
    }

    protected void setMessage(String text) {
        message.setText(text);
        message.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setMessage(@StringRes int resId) {
        setMessage(getString(resId));
    }
}
