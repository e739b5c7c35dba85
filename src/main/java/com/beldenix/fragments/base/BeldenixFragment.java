/*
 * Base fragment that builds its own RoboGuice injector around a per-fragment FrameContext in
 * onCreate and injects its fields from it. It then relays each lifecycle step both as an event on
 * the local event manager and as a state on fragmentLifecycle. While resumed it listens to the
 * global event manager and the request handler; global events are posted to the handler and
 * refired locally through onSystemWideEvent. Views are inflated from the nearest ContentView
 * annotation using the themed context, and results are fired on a target context's event manager.
 * onDestroy emits DESTROYED, releases the request handler, context id and injector, and then nulls
 * injected fields.
 */
package com.beldenix.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.events.OnFragmentCreate;
import com.beldenix.events.OnFragmentDestroy;
import com.beldenix.events.OnKeyboardAction;
import com.beldenix.events.OnTargetedFragmentResult;
import com.beldenix.events.OnViewCreated;
import com.beldenix.events.OnVisibilityChanged;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.service.RequestErrorRetryCancelHandler;
import com.beldenix.util.Validator;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.annotation.Annotation;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.inject.ContentView;
import roboguice.inject.RoboInjector;

@ViewTheme(R.style.BeldenixTheme)
public class BeldenixFragment extends Fragment implements RequestManager.RequestListener {

	/**
	 * Fragment lifecycle states.
	 * 
	 * 
	 */
	public enum FragmentState {
		CREATED,
		PAUSED,
		RESUMED,
		DESTROYED
	}

	/**
	 * A BehaviorSubject keeps the latest state and replays it to each new subscriber, so a
	 * subscription made after onResume still sees RESUMED at once.
	 */
	BehaviorSubject<FragmentState>	fragmentLifecycle	= BehaviorSubject.create();
	@Inject
	public Context					context;
	@Inject
	@Named("GlobalEventManager")
	private EventManager			globalEventManager;
	@Inject
	MainActivity					mainActivity;
	@Inject
	protected BeldenixRequestHandler	requestHandler;
	@Inject
	RequestErrorRetryCancelHandler	requestErrorRetryCancelHandler;
	@Inject
	private EventManager			eventManager;
	@Inject
	ContextID						contextID;										// Context wide id.
	private RoboInjector			injector;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * posted global events run on that thread.
	 */
	Handler							handler				= new Handler();

	/**
	 * Walks from the object's class up through its superclasses and returns the first class-level
	 * annotation of the requested type, so a subclass's own annotation wins over this base
	 * class's; returns null if none is found before the hierarchy ends or reaches Context.
	 */
	public static <A extends Annotation> A findAnnotation(Object inst, Class<A> needed) {

		Class<?> kls = inst.getClass();
		while ((kls != Context.class && kls != null)) {
			A avt = kls.getAnnotation(needed);
			if (avt != null) return avt;
			kls = kls.getSuperclass();
		}

		return null;
	}

	/**
	 * Example: a subclass without its own ViewTheme finds BeldenixTheme on this class, so ctx2 is
	 * wrapped in that style; with no annotation anywhere ctx2 comes back unchanged.
	 */
	public static Context getThemedContext(Object inst, Context ctx2) {
		ViewTheme avt = findAnnotation(inst, ViewTheme.class);
		if (avt != null) return new ContextThemeWrapper(ctx2, avt.value());
		return ctx2;
	}

	/**
	 * Inflate the view by the annotated instance and return created view
	 * 
	 * @param inst - instance of the fragment or activity to use as source
	 * @param inflater - layout inflater use to create view
	 */
	public static View getAnnotatedView(Object inst, LayoutInflater inflater, ViewGroup viewGroup) {

		// Same walk as findAnnotation, done inline for ContentView; the layout is inflated without
		// attaching to viewGroup, and a null result means the fragment has no view.
		Class<?> kls = inst.getClass();

		ContentView ann = null;
		while ((kls != Context.class && kls != null)) {
			ann = kls.getAnnotation(ContentView.class);
			if (ann != null) break;
			kls = kls.getSuperclass();
		}

		if (ann != null) {
			return inflater.inflate(ann.value(), viewGroup, false);
		}

		return null;
	}

	/**
	 * Obtain observable on the fragment state
	 */
	public Observable<FragmentState> fragmentInState(FragmentState state) {
		// Because the subject replays its last value, asking for the current state emits
		// immediately.
		return fragmentLifecycle.filter(new Predicate<BeldenixFragment.FragmentState>() {

			@Override
			public boolean test(FragmentState t) throws Exception {
				return t == state;
			}
		});
	}

	public Observable<FragmentState> fragmentPaused() {
		return fragmentInState(FragmentState.PAUSED);
	}

	public Observable<FragmentState> fragmentDestroyed() {
		return fragmentInState(FragmentState.DESTROYED);
	}

	/**
	 * Bind keyboard 'done' event on given view.
	 */
	public void bindDoneEvent(TextInputLayout v) {
		bindDoneEvent(v, null);
	}

	/**
	 * Bind keyboard 'done' event on given view.
	 */
	public void bindDoneEvent(TextInputLayout v, Integer imeOptions) {
		bindDoneEvent(v.getEditText(), imeOptions);
	}

	public void bindDoneEvent(EditText v) {
		bindDoneEvent(v, null);
	}

	/**
	 * Associate 'Done' keyboard event with view.
	 */
	public void bindDoneEvent(EditText v, Integer imeOptions) {
		v.setOnEditorActionListener(doneEvent);
		if (imeOptions != null) {
			v.setImeOptions(imeOptions);
		}
	}

	TextView.OnEditorActionListener	doneEvent	= new TextView.OnEditorActionListener() {

													@Override
													public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
														// Masking keeps only the action bits of the id
														// before comparing.
														int action = actionId & EditorInfo.IME_MASK_ACTION;
														switch (action) {
															case EditorInfo.IME_ACTION_NEXT:
															case EditorInfo.IME_ACTION_DONE:
																fire(new OnKeyboardAction(view, action));
																return true;
															case EditorInfo.IME_ACTION_UNSPECIFIED:
															case EditorInfo.IME_ACTION_NONE:
																// A hardware Enter arrives as a down and an up
																// event; both are consumed but only the up fires
																// DONE, so one press yields one OnKeyboardAction.
																if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
																	if (event.getAction() == KeyEvent.ACTION_UP) {
																		fire(new OnKeyboardAction(view, EditorInfo.IME_ACTION_DONE));
																	}
																	return true;
																}
																break;
														}

														return false;
													}
												};

	/**
	 * Delegates the exit check to the main activity.
	 */
	public void checkExit() {
		mainActivity.checkExit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The injector must fill the injected fields before anything below uses eventManager or
		// contextID; FrameContext calls getActivity, so the fragment must already be attached.
		injector = RoboGuice.getInjector(new FrameContext(this));
		injector.injectMembers(this);

		super.onCreate(savedInstanceState);
		// getContext returns the injected context, and the cast relies on it being the
		// FrameContext built above.
		eventManager.fire(new OnCreateEvent<FrameContext>((FrameContext)getContext(), savedInstanceState));

		if (getParentFragment() instanceof BeldenixFragment) {
			((BeldenixFragment)getParentFragment()).fire(new OnFragmentCreate(this));
		}
		// Restores the saved id when a bundle exists and registers it in the shared mapper;
		// onSaveInstanceState stores it back and onDestroy removes it.
		contextID.create(savedInstanceState);

		fragmentLifecycle.onNext(FragmentState.CREATED);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		eventManager.fire(new OnSaveInstanceStateEvent(null, outState));
		contextID.save(outState);
	}

	/**
	 * Subclasses can override this to filter or handle global events; by default the unwrapped
	 * event is refired on the fragment's own event manager.
	 */
	protected void onSystemWideEvent(Object event) {
		eventManager.fire(event);
	}

	private EventListener<SystemWideEvent>	globalEventListner	= new EventListener<SystemWideEvent>() {

																	@Override
																	public void onEvent(final SystemWideEvent event) {
																		// The global listener may be called on another
																		// thread; posting moves delivery onto the handler's
																		// thread before the event is refired locally.
																		handler.post(new Runnable() {
																			@Override
																			public void run() {
																				onSystemWideEvent(event.getEvent());
																			}
																		});
																	}
																};

	private boolean							active				= false;

	@Override
	public void onResume() {
		// Global events and request callbacks are received only between onResume and onPause,
		// where both are unregistered again.
		globalEventManager.registerObserver(SystemWideEvent.class, globalEventListner);
		requestHandler.addRequestListner(this);
		super.onResume();
		active = true;
		fire(new OnResumeEvent(null));
		fragmentLifecycle.onNext(FragmentState.RESUMED);
		// Re-applying the current hint fires OnVisibilityChanged again, so listeners learn the
		// visibility on every resume.
		setUserVisibleHint(getUserVisibleHint());
	}

	@Override
	public void onPause() {
		// OnPauseEvent goes out before the global listener is removed and before PAUSED is
		// emitted.
		fire(new OnPauseEvent(null));
		globalEventManager.unregisterObserver(SystemWideEvent.class, globalEventListner);
		active = false;
		super.onPause();
		requestHandler.removeRequestListner(this);

		fragmentLifecycle.onNext(FragmentState.PAUSED);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// View injection needs the inflated view, so it runs here rather than in onCreate.
		injector.injectViewMembers(this);
		fire(new OnViewCreated(this));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		// DESTROYED is emitted first, while injected fields are still set, so subscribers of
		// fragmentDestroyed can still use them.
		fragmentLifecycle.onNext(FragmentState.DESTROYED);

		requestHandler.cancelAllRequests();

		if (getParentFragment() instanceof BeldenixFragment) {
			((BeldenixFragment)getParentFragment()).fire(new OnFragmentDestroy(this));
		}
		contextID.destroy();

		super.onDestroy();
		// After the injector is destroyed, the nulling below makes getContext return null and
		// fireGlobal do nothing.
		RoboGuice.destroyInjector(context);

		injector = null;
		requestHandler = null;
		context = null;
		globalEventManager = null;
	}

	/**
	 * Redefine method to customize inflating of views within fragment object.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cloning the inflater onto getContext makes layouts use the themed FrameContext rather
		// than the plain activity theme.
		return getAnnotatedView(this, inflater.cloneInContext(getContext()), container);
	}

	/**
	 * Associate text changed treated with the clear of the error flag
	 */
	protected void validateClearErrorOnInput(final TextInputLayout input) {
		EditText editText = input.getEditText();

		input.post(new Runnable() {
			public void run() {
				// Toggling the flag twice after layout leaves it at its starting value.
				input.setErrorEnabled(!input.isErrorEnabled());
				input.setErrorEnabled(!input.isErrorEnabled());
			}
		});

		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A callback whose start, removed and added counts are all zero changes no
					// text and is ignored.
					if (start == 0 && before == 0 && count == 0) return;
					input.setError(null);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	/**
	 * Associate field validator with the text field
	 */
	protected void validateNotEmpty(final TextInputLayout input) {
		EditText editText = input.getEditText();
		if (editText != null) {
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (start == 0 && before == 0 && count == 0) return;
					// Each real edit re-runs the check, which sets or clears the required message
					// and may move focus to the field.
					isEmptyInput(input);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

    /**
     * Returns true when the field fails, and also when the layout holds no EditText.
     */
    protected boolean isEmptyInput(TextInputLayout input) {
        EditText text = input.getEditText();
        if (text != null) {
            input.setError(" ");
            // Example: an empty field gets the required message, takes focus and returns true;
            // text Validator accepts gets an empty error and returns false.
            input.setError(Validator.isEmpty(text.getText().toString()) ? getString(R.string.required) : "");
            if (!TextUtils.isEmpty(input.getError())) {
                text.requestFocus();
                return true;
            }
            return false;
        }
        return true;
    }

	protected boolean isInvalidPhone(TextInputLayout input) {
		EditText text = input.getEditText();
		if (text != null) {
			input.setError(" ");
			// Same flow as isEmptyInput using Validator.phoneValid; true means the phone was
			// rejected or there is no EditText.
			input.setError(!Validator.phoneValid(text.getText().toString()) ? getString(R.string.valid_phone_required) : "");
			if (!TextUtils.isEmpty(input.getError())) {
				text.requestFocus();
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Helper to hide system keyboard
	 */
	protected void hideKeyboard() {
		MainActivity.hideKeyboard(getActivity());
	}

	/**
	 * Helper to show system keyboard
	 */
	protected void showKeyboard() {
		MainActivity.showKeyboard(getActivity());
	}

	/**
	 * Generic event manager routine to fire event
	 */
	public void fire(Object event) {
		// The null check lets calls made before injection in onCreate pass silently.
		if (eventManager != null) {
			eventManager.fire(event);
		}
	}

	/**
	 * Fire event into event bus
	 */
	public void fireGlobal(Object event) {
		// globalEventManager is nulled in onDestroy, so global events fired after that are
		// dropped.
		if (globalEventManager != null) {
			SystemWideEvent.fire(globalEventManager, event);
		}
	}

	public boolean isFragmentActive() {
		return active;
	}

	/**
	 * RequestListener implementation
	 */
	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
	}

	@Override
	public void onRequestDataError(Request request) {
	}

	@Override
	public void onCancelRequest(Request request) {
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
	}

	@Override
	public void onNewRequest(Request request) {
	}

	/**
	 * Redefine standard method to reroute it to the controlled context.
	 */
	public Context getContext() {
		// Returns the injected context, not the host activity; it is null before onCreate injects
		// it and after onDestroy clears it.
		return context;
	}

    /**
     * Show requested fragment by the class.
     */
    public <F extends Fragment> void showFragment(Class<F> class1) {
        showFragment(class1, null);
    }

    /**
     * Show requested fragment by the class.
     */
    public <T extends Fragment> void showFragment(Class<T> class1, Bundle data) {
        mainActivity.showFragment(class1, data);
    }

    /**
     * Set context which is passed into result
     */
    public void setTargetContext(Context other, int resultCode) {
        BeldenixApplication.setTargetContext(this, other, resultCode);
    }

	public Context getTargetContext() {
		return BeldenixApplication.getTargetContext(this);
	}

	public void setTargetContext(Context other) {
		setTargetContext(other, 0);
	}

	/**
	 * Send an empty result to the target context.
	 * 
	 * @return canceled status
	 */
	protected boolean sendTargetedResult() {
		return sendTargetedResult(null);
	}

	/**
	 * Send the result with user data to the target context.
	 * 
	 * @return canceled status
	 */
	protected boolean sendTargetedResult(Object serializable) {
		// The target is resolved through the application; the result is fired on the target's own
		// event manager and carries this fragment's target request code.
		Context targetContext = getTargetContext();
		// Send data to the target fragment if such exists
		if (targetContext != null) {
			OnTargetedFragmentResult result = new OnTargetedFragmentResult(this, getTargetRequestCode());
			result.setUserData(serializable);
			RoboGuice.getInjector(targetContext).getInstance(EventManager.class).fire(result);
			// Returns the canceled flag as the target's listeners left it once fire returns; with
			// no target the result is false.
			return result.isCanceled();
		}
		return false;
	}

    /**
     * Icon resource of the fragment, 0 if none.
     */
    public int getIconResId() {
        return 0;
    }

    public String getTitle() {
        return null;
    }

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each hint change, including the one replayed from onResume, is refired as
		// OnVisibilityChanged.
		fire(new OnVisibilityChanged(isVisibleToUser));
	}
}
