/*
 * A base dialog fragment that injects its fields through RoboGuice and links two event buses. The
 * global bus, named "GlobalEventManager", carries show and dismiss notices and wraps other
 * payloads in SystemWideEvent; the local bus serves this fragment's own injector context. While
 * the fragment is resumed, system-wide events are re-posted through a Handler onto the local bus.
 * onCreate must run first, since it does the injection, reads the arguments and request code and
 * sets up contextID; onDestroy tears them down again. The fragment is shown through
 * BeldenixApplication by class, argument bundle and request code, and its results go back to the
 * target context's event manager.
 */
package com.beldenix.fragments.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.beldenix.BeldenixApplication;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnDialogDismissEvent;
import com.beldenix.events.OnDialogShowEvent;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.fragments.base.ContextID;
import com.beldenix.fragments.base.FrameContext;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.logging.L;
import com.google.android.material.textfield.TextInputLayout;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

@ViewTheme(R.style.BeldenixTheme_Dialog)
public class BeldenixDialogFragment extends DialogFragment {
    /**
     * Set by injection in onCreate, returned by the getContext override and cleared in onDestroy,
     * so getContext gives null before creation and after destruction.
     */
    @Inject
    protected Context context;
    @Inject
    ContextID contextID;

    /**
     * App-wide bus: show and dismiss notices go out on it, and the SystemWideEvent listener is
     * attached to it only between onResume and onPause.
     */
    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;

    /**
     * Local bus of this fragment's injector; fire and the default onSystemWideEvent publish here.
     */
    @Inject
    private EventManager eventManager;

    /**
     * Bound to the looper of the thread that constructs the fragment; global events are re-posted
     * through it.
     */
    Handler handler = new Handler();

    /**
     * Any value set before onCreate is overwritten there.
     */
    private int requestCode = 0;
    /**
     * Never null: the constructor creates an empty bundle, and onCreate swaps in getArguments() or
     * a fresh empty bundle.
     */
    private Bundle args;

    /**
     * Default hook that forwards every unwrapped system-wide payload to the local bus; subclasses
     * override it to filter or react.
     */
    protected void onSystemWideEvent(Object o) {
        eventManager.fire(o);
    }

    TextView.OnEditorActionListener doneEvent = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The mask drops flag bits so only the action field is compared; e.g. DONE with a flag
            // set still matches IME_ACTION_DONE.
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NONE: {
                    // Enter key pressed without an explicit IME action is treated as "done"
                    if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        fire(new OnKeyboardAction(v, EditorInfo.IME_ACTION_DONE));
                    }
                    break;
                }
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    // The masked value is published, so listeners see plain NEXT or DONE without
                    // flags.
                    fire(new OnKeyboardAction(v, actionId & EditorInfo.IME_MASK_ACTION));
                    break;
            }

            // Returning false leaves the action unconsumed, so the EditText's default handling
            // still runs after the event is fired.
            return false;
        }
    };

    private EventListener<SystemWideEvent> globalEventListner = new EventListener<SystemWideEvent>() {
        @Override
        public void onEvent(final SystemWideEvent event) {
            // Posting instead of calling directly delivers the payload on the handler's thread,
            // after the global dispatch has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSystemWideEvent(event.getEvent());
                }
            });

        }
    };

    /**
     * Creating the bundle here lets callers fill getArgs() before show, which passes this bundle
     * along.
     */
    public BeldenixDialogFragment() {
        this.args = new Bundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before the steps below, because contextID and the event managers
        // they use are injected fields.
        RoboGuice.getInjector(new FrameContext(this)).injectMembers(this);
        this.args = getArguments();
        if (this.args == null) {
            this.args = new Bundle();
        }
        // Replaces any value set through setRequestCode before creation with the one
        // BeldenixApplication reports for this fragment.
        requestCode = BeldenixApplication.getTargetContextRequestCode(this);
        // Restores the id from the same bundle that onSaveInstanceState writes through
        // contextID.save.
        contextID.create(savedInstanceState);
        // Pairs with the OnDialogDismissEvent fired from onDismiss.
        fireGlobal(new OnDialogShowEvent(this));
    }

    /**
     * Hook that runs on the new dialog before the window settings below are applied.
     */
    protected void onDialogCreated(Dialog dialog) {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        onDialogCreated(dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            // Leaves the keyboard state as it is and resizes the window to make room for the
            // keyboard.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // A window feature must be requested before content is set, so this happens here,
            // before the dialog is returned.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            // Replaces the window's default background with a transparent one, so only the
            // inflated layout is drawn.
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(colorDrawable);
        }
        return dialog;
    }

    @Override
    public void onPause() {
        // Removed before the pause so that no system-wide event is posted to a paused fragment;
        // onResume adds it again.
        globalEventManager.unregisterObserver(SystemWideEvent.class, globalEventListner);
        super.onPause();
    }

    @Override
    public void onResume() {
        globalEventManager.registerObserver(SystemWideEvent.class, globalEventListner);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        contextID.save(outState);
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
        fireGlobal(new OnDialogDismissEvent(this));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the injected context from getContext, so it relies on onCreate having injected it
        // already.
        RoboGuice.getInjector(getContext()).injectViewMembers(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned onto the injected context; the layout comes from
        // BeldenixFragment.getAnnotatedView.
        return BeldenixFragment.getAnnotatedView(this, inflater.cloneInContext(getContext()), container);
    }

    /**
     * Wraps the object in a SystemWideEvent; fragments listening on the global bus unwrap it
     * through getEvent.
     */
    public void fireGlobal(Object o) {
        SystemWideEvent.fire(globalEventManager, o);
    }

    protected Bundle getArgs() {
        return args;
    }

    /**
     * A null context is logged and ignored. Otherwise only the class, the args bundle and the
     * request code are handed on; other fields of this instance are not passed.
     */
    public void show(final Context context) {
        if (context == null) {
            L.e("Context is null");
            return;
        }
        BeldenixApplication.showTargetedFragment(context, this.getClass(), args, requestCode);
    }

    @Override
    public void onDestroy() {
        // contextID is released before super.onDestroy, and the injector for the context after it;
        // the context is cleared last.
        contextID.destroy();
        super.onDestroy();
        RoboGuice.destroyInjector(context);
        context = null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns this for chaining; the value lasts only until onCreate replaces it.
     */
    public BeldenixDialogFragment setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    protected Context getTargetContext() {
        return BeldenixApplication.getTargetContext(this);
    }

    protected BeldenixRequestHandler getTargetRequestHandler() {
        Context context = getTargetContext();
        // Falls back to the host activity's injector when there is no target context.
        return RoboGuice.getInjector(context == null ? getActivity() : context).getInstance(BeldenixRequestHandler.class);
    }

    protected boolean sendTargetedResult(DialogResult dialogResult) {
        return sendTargetedResult(dialogResult, null);
    }

    /**
     * Returns the event's canceled flag after dispatch, so true means a receiver canceled it; with
     * no target context nothing is sent and false is returned.
     */
    protected boolean sendTargetedResult(DialogResult dialogResult, Object tag) {
        Context context = getTargetContext();
        if (context != null) {
            OnContextTargetedDialogResult event = new OnContextTargetedDialogResult(this, getRequestCode(), dialogResult);
            event.setUserData(tag);
            RoboGuice.getInjector(context).getInstance(EventManager.class).fire(event);
            return event.isCanceled();
        }
        return false;
    }

    /*
    Event bus
     */
    public void fire(Object event) {
        // eventManager is null until onCreate injects it, so events fired earlier are dropped.
        if (eventManager != null) {
            eventManager.fire(event);
        }
    }

    /**
     * Each overload ends in bindDoneEvent(EditText, Integer); a null imeOptions keeps the field's
     * current IME options.
     */
    public void bindDoneEvent(TextInputLayout editText) {
        bindDoneEvent(editText, null);
    }

    public void bindDoneEvent(TextInputLayout editText, Integer imeOptions) {
        bindDoneEvent(editText.getEditText(), imeOptions);
    }

    public void bindDoneEvent(EditText editText) {
        bindDoneEvent(editText, null);
    }

    public void bindDoneEvent(EditText editText, Integer imeOptions) {
        editText.setOnEditorActionListener(doneEvent);
        if (imeOptions != null) {
            editText.setImeOptions(imeOptions);
        }
    }

    /**
     * Result kinds carried in OnContextTargetedDialogResult.
     */
    public enum DialogResult {
        POSITIVE, NEGATIVE, NEUTRAL
    }

}
