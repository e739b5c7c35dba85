/*
 * Shows a dialog-styled view centred over the current screen on a full-screen, half-transparent
 * layer, with an optional title, message, icon and up to three buttons. Callers and subclasses set
 * it up through fluent setters that store text, resource ids and listeners in fields.
 * onViewCreated then applies those fields to the injected views. The Integer setters, and the
 * String title and message setters, also update views that already exist. A button result or a tap
 * on the dimmed layer ends in dismiss. While resumed, the activity window resizes for the soft
 * keyboard; on pause it goes back to pan with the keyboard hidden.
 */
package com.beldenix.fragments.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.DialogContentView;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.interfaces.SoftInputHandler;

import javax.inject.Inject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Dialog like fragment that is shown inline over the current screen
 * on a half-transparent background; tapping outside the dialog dismisses it.
 */
@ViewTheme(R.style.BeldenixTheme_Dialog)
@ContentView(R.layout.alert_dialog_normal)
public class BeldenixInlineDialogFragment extends BeldenixFragment implements SoftInputHandler{

    //**********************************************************************************************
    // Variables
    //**********************************************************************************************

    @Inject
    MainActivity mainActivity;
    @InjectView(R.id.dlg_title) TextView title;
    /**
     * Pending title text; each title setter clears the other field, so at most one of titleText
     * and titleResId is non-null after a setter call.
     */
    String titleText;
    Integer titleResId;
    @InjectView(R.id.dlg_message) TextView messsage;
    String messageText;
    Integer messageResId;
    @InjectView(R.id.btn1)Button negativeButton;
    String negativeText;
    /**
     * Caller-supplied handler; if it is still null when the button gets text, onViewCreated falls
     * back to stdNegativeListner.
     */
    View.OnClickListener negativeListner;
    Integer negativeTextResId;
    @InjectView(R.id.btn2)Button neutralButton;
    String neutralText;
    View.OnClickListener neutralListner;
    Integer neutralTextResId;
    @InjectView(R.id.btn3)Button positiveButton;
    String positiveText;
    View.OnClickListener positiveListner;
    Integer positiveTextResId;
    @InjectView(R.id.dlg_icon) ImageView icon;
    Drawable drawable;
    Integer drawableResId;

    /**
     * Default handlers route each click to the matching on...Result hook, and each hook dismisses
     * unless a subclass overrides it.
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

    //**********************************************************************************************
    // Initialization
    //**********************************************************************************************

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebinds the inflater to this fragment's context, so the views inflated below use that
        // context rather than the container's.
        inflater = inflater.cloneInContext(getContext());

        // Full-screen dimmed layer: it holds the dialog, and taps that land on it rather than on
        // the dialog close the dialog.
        RelativeLayout parent = new RelativeLayout(getContext());
        parent.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        parent.setBackgroundResource(R.color.black_half_transparent);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // Tapping outside the dialog closes it
            }
        });

        // The layout comes from the superclass; if it returns null, only the empty dimmed layer is
        // returned.
        View content = super.onCreateView(inflater, parent, savedInstanceState);
        if(content != null){
            content.setClickable(true); // Make the content consume the touche events
            {
                // Wrap-content size centred in the parent, so the dialog sits in the middle and
                // the layer around it stays tappable.
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                content.setLayoutParams(layout);
            }
            parent.addView(content);
            // dlg_content is the slot for subclass content; without a ViewGroup with that id, no
            // extra content is created.
            View dialogContent = content.findViewById(R.id.dlg_content);
            if (dialogContent instanceof  ViewGroup){
                dialogContent = onCreateContentView(
                        inflater,
                        (ViewGroup)dialogContent,
                        savedInstanceState);
                // Inflating with a container attaches the views and returns the container itself,
                // which already has a parent; this check keeps it from being added twice, which
                // would throw.
                if (dialogContent != null && dialogContent.getParent() == null) {
                    ((ViewGroup)content.findViewById(R.id.dlg_content)).addView(dialogContent);
                }
            }
        }
        return parent;
    }

    //**********************************************************************************************
    // Buttons click listners
    //**********************************************************************************************

    protected void onPositiveResult() {
        dismiss();
    }
    protected void onNegativeResult() {
        dismiss();
    }

    protected void onNeutralResult() {
        dismiss();
    }
    /**
     * Pops inclusively up to the back-stack entry named after the runtime class's simple name,
     * which also removes any entries above it. The transaction that showed the dialog must
     * therefore use that name; for example, a subclass ConfirmDialog needs
     * addToBackStack("ConfirmDialog").
     */
    protected void dismiss() {
        getFragmentManager().popBackStack(getClass().getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    //**********************************************************************************************
    // BeldenixFragment lifecycle functions
    //**********************************************************************************************

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, because onPause overwrites the same activity-wide window mode.
        setFragmentSoftInputMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the shared activity window on leaving, so the screen beneath goes back to
        // panning with the keyboard hidden.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Title and message start hidden and show only if text or a nonzero resource id was set;
        // if both are present, the resource id is applied last and wins.
        title.setVisibility(View.GONE);
        if (titleText != null){
            title.setText(titleText);
            title.setVisibility(View.VISIBLE);
        }
        if (titleResId != null && titleResId != 0){
            title.setText(titleResId);
            title.setVisibility(View.VISIBLE);
        }

        messsage.setVisibility(View.GONE);
        if (messageText != null){
            messsage.setText(messageText);
            messsage.setVisibility(View.VISIBLE);
        }
        if (messageResId != null && messageResId != 0){
            messsage.setText(messageResId);
            messsage.setVisibility(View.VISIBLE);
        }

        // A button that has text but no listener gets the standard one. For example,
        // setPositiveText("OK") alone sets positiveListner to stdPositiveListner, so the button
        // shows and a tap runs onPositiveResult and dismisses.
        if (positiveText != null){
            positiveButton.setText(positiveText);
            positiveListner = (positiveListner == null) ? stdPositiveListner : positiveListner;
        }
        if (positiveTextResId != null && positiveTextResId != 0){
            positiveButton.setText(positiveTextResId);
            positiveListner = (positiveListner == null) ? stdPositiveListner : positiveListner;
        }

        if (negativeText != null){
            negativeButton.setText(negativeText);
            negativeListner = (negativeListner == null) ? stdNegativeListner : negativeListner;
        }
        if (negativeTextResId != null && negativeTextResId != 0){
            negativeButton.setText(negativeTextResId);
            negativeListner = (negativeListner == null) ? stdNegativeListner : negativeListner;
        }

        if (neutralText != null){
            neutralButton.setText(neutralText);
            neutralListner = (neutralListner == null) ? stdNeutralListner : neutralListner;
        }
        if (neutralTextResId != null && neutralTextResId != 0){
            neutralButton.setText(neutralTextResId);
            neutralListner = (neutralListner == null) ? stdNeutralListner : neutralListner;
        }

        // Visibility follows the listener, not the text. A listener without text shows the button
        // with the layout's own text; no text and no listener hides it.
        positiveButton.setVisibility(positiveListner != null ? View.VISIBLE : View.GONE);
        if (positiveListner != null){
            positiveButton.setOnClickListener(positiveListner);
        }
        negativeButton.setVisibility(negativeListner != null ? View.VISIBLE : View.GONE);
        if (negativeListner != null){
            negativeButton.setOnClickListener(negativeListner);
        }
        neutralButton.setVisibility(neutralListner != null ? View.VISIBLE : View.GONE);
        if (neutralListner != null){
            neutralButton.setOnClickListener(neutralListner);
        }

        // The resource id is applied after the drawable; with neither set, the layout's image
        // stays.
        if (drawable != null){
            icon.setImageDrawable(drawable);
        }
        if (drawableResId != null) {
            icon.setImageDrawable(getResources().getDrawable(drawableResId));
        }

        // If an EditText in the activity has focus when the dialog's view is created, the keyboard
        // is shown; mainActivity must be injected by this point.
        if(mainActivity.getCurrentFocus() instanceof  EditText){
            showKeyboard();
        }
    }

    //**********************************************************************************************
    // Placeholders
    //**********************************************************************************************

    protected View onCreateContentView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Returns null unless the class carries DialogContentView. With it, the layout is inflated
        // and attached into container, and inflate returns container itself.
        View view = null;
        DialogContentView viewID = findAnnotation(this, DialogContentView.class);
        if(viewID != null ) {
            view = inflater.inflate(viewID.value(), container);
        }
        return view;
    }

    //**********************************************************************************************
    // Fluent interface paradigma - Makes inflate and setup of not inflated dialog view
    //**********************************************************************************************

    protected BeldenixInlineDialogFragment setPositiveText(String text){
        // Only stores the text. Unlike the Integer overload, it leaves an existing button
        // untouched, so it takes effect when onViewCreated next runs.
        positiveText = text;
        positiveTextResId = null;
        return this;
    }

    /**
     * Clears any stored string, then updates a live button: null or 0 empties and hides it,
     * anything else sets and shows it. Either way the caller's listener, or the standard one, is
     * attached.
     */
    protected BeldenixInlineDialogFragment setPositiveText(Integer textResId){
        positiveText = null;
        positiveTextResId = textResId;

        if(positiveButton != null) {
            if(textResId != null && textResId != 0) {
                positiveButton.setText(textResId);
            } else {
                positiveButton.setText((String)null);
            }
            positiveButton.setVisibility(textResId != null && textResId != 0 ? View.VISIBLE : View.GONE);
            positiveButton.setOnClickListener(positiveListner == null ? stdPositiveListner : positiveListner);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setNegativeText(String text){
        // Stores only; the shown button changes on the next onViewCreated.
        negativeText = text;
        negativeTextResId = null;
        return this;
    }

    protected BeldenixInlineDialogFragment setNegativeText(Integer textResId){
        // Same live update as setPositiveText(Integer): null or 0 empties and hides the button.
        negativeText = null;
        negativeTextResId = textResId;

        if(negativeButton != null) {
            if(textResId != null && textResId != 0) {
                negativeButton.setText(textResId);
            } else {
                negativeButton.setText((String)null);
            }
            negativeButton.setVisibility(textResId != null && textResId != 0 ? View.VISIBLE : View.GONE);
            negativeButton.setOnClickListener(negativeListner == null ? stdNegativeListner : negativeListner);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setNeutralText(String text){
        // Stores only; the shown button changes on the next onViewCreated.
        neutralText = text;
        neutralTextResId = null;
        return this;
    }

    protected BeldenixInlineDialogFragment setNeutralText(Integer textResId){
        // Same live update as setPositiveText(Integer): null or 0 empties and hides the button.
        neutralText = null;
        neutralTextResId = textResId;

        if(neutralButton != null) {
            if(textResId != null && textResId != 0) {
                neutralButton.setText(textResId);
            } else {
                neutralButton.setText((String)null);
            }
            neutralButton.setVisibility(textResId != null && textResId != 0 ? View.VISIBLE : View.GONE);
            neutralButton.setOnClickListener(neutralListner == null ? stdNeutralListner : neutralListner);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setTitle(String title){
        titleText = title;
        titleResId = null;

        // Updates an already injected view at once; null or empty text hides the title.
        if (this.title != null){
            this.title.setText(title);
            this.title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setTitle(Integer title){
        titleResId = title;
        titleText = null;

        if (this.title != null){
            // Null or 0 clears and hides the title; any other id sets and shows it.
            if (title != null && title != 0) {
                this.title.setText(title);
            } else {
                this.title.setText((String)null);
            }
            this.title.setVisibility(title != null && title != 0 ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setMessage(String message){
        messageText = message;
        messageResId = null;

        // Null or empty text hides the message view.
        if (this.messsage != null){
            this.messsage.setText(message);
            this.messsage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setMessage(Integer message){
        messageText = null;
        messageResId = message;

        if (this.messsage != null){
            // Null or 0 clears and hides the message; any other id sets and shows it.
            if (message != null && message != 0) {
                this.messsage.setText(message);
            } else {
                this.messsage.setText((String)null);
            }
            this.messsage.setVisibility(message != null && message != 0 ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    protected BeldenixInlineDialogFragment setIcon(Drawable icon){
        // Icons are only stored and applied in onViewCreated; the two overloads clear each other's
        // field.
        drawable = icon;
        drawableResId = null;
        return this;
    }

    protected BeldenixInlineDialogFragment setIcon(Integer iconResId){
        drawable = null;
        drawableResId = iconResId;
        return this;
    }

    //**********************************************************************************************
    // SoftInputHandler implementation
    //**********************************************************************************************

    @Override
    public void setFragmentSoftInputMode(){
        // STATE_UNCHANGED leaves the keyboard as it was, and ADJUST_RESIZE shrinks the window
        // content to make room for it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

}
