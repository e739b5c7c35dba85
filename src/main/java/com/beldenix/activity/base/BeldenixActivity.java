/*
 * Base screen that runs RoboGuice injection and lifecycle events by hand on a per-activity
 * EventManager, so observers and injected members work in an AppCompat activity. Between onResume
 * and onPause it also listens on the global event manager, re-firing each SystemWideEvent payload
 * locally on the main thread, and it receives request callbacks from requestHandler. Dialog
 * fragments are tracked through observed show and dismiss events. On real devices each instance
 * installs a crash handler that reports the error, relaunches MainActivity and kills the process;
 * onDestroy undoes that install.
 */
package com.beldenix.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.events.OnDialogDismissEvent;
import com.beldenix.events.OnDialogShowEvent;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.fragments.ChangePasswordFragment;
import com.beldenix.fragments.base.BeldenixInlineDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.service.RequestErrorRetryCancelHandler;
import com.google.inject.Key;
import com.splunk.mint.Mint;

import io.reactivex.internal.functions.Functions;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

public class BeldenixActivity extends AppCompatActivity implements RoboContext, RequestManager.RequestListener {
    /**
     * Dialog fragments currently shown, filled by onOpenDialog and emptied by onCloseDialog;
     * hasActiveDialogs and dismissAllDialogs read it.
     */
    HashSet<BeldenixDialogFragment> dialogs;
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
    @Inject
    ContentViewListener content;
    protected EventManager eventManager;
    @Inject
    @Named(value = "GlobalEventManager")
    private EventManager globalEventManager;
    @Inject
    protected RequestErrorRetryCancelHandler requestErrorRetryCancelHandler;
    @Inject
    protected BeldenixRequestHandler requestHandler;
    /**
     * Posting through handler moves dispatch onto the handler's thread whatever thread fired the
     * global event; only the unwrapped payload reaches onSystemWideEvent.
     */
    private EventListener<SystemWideEvent> globalEventListner = new EventListener<SystemWideEvent>() {
        @Override
        public void onEvent(SystemWideEvent event) {
            handler.post(() -> BeldenixActivity.this.onSystemWideEvent(event.getEvent()));
        }
    };
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity.
     */
    Handler handler;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private ActivityCrashHandler crashHandler;

    public BeldenixActivity() {
        handler = new Handler();
        dialogs = new HashSet<>();
        exceptionHandler = null;
    }

    protected void onSystemWideEvent(Object object) {
        this.eventManager.fire(object);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RoboInjector roboinjector = RoboGuice.getInjector(this);
        // The event manager is fetched before member injection, and views are not injected yet
        // because no content view exists; onContentChanged injects them once it does.
        this.eventManager = roboinjector.getInstance(EventManager.class);
        roboinjector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        final OnCreateEvent<BeldenixActivity> createEvent = new OnCreateEvent<BeldenixActivity>(this, savedInstanceState);
        // If this sets a content view, onContentChanged runs first, so observers of the create
        // event already see injected views.
        this.content.optionallySetContentView(createEvent);
        this.eventManager.fire(createEvent);
        // set the crash handler, include activity context
        if (!BeldenixApplication.isRunningEmulator()) {
            // Each instance saves whatever handler is current, which may be another
            // BeldenixActivity's crash handler. While this instance's handler is still current,
            // onDestroy puts back the saved one, passing over those of screens already destroyed.
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            crashHandler = new ActivityCrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }

        // Undeliverable RxJava errors are dropped here instead of going to the thread's uncaught
        // exception handler, so they never reach the crash handler.
        RxJavaPlugins.setErrorHandler(Functions.emptyConsumer());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        // The finally block still calls super if an observer throws; Android rejects lifecycle
        // callbacks that skip the super call.
        try {
            this.eventManager.fire(new OnStopEvent(this));
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        try {
            this.eventManager.fire(new OnSaveInstanceStateEvent(this, outState));
        } finally {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            this.eventManager.fire(new OnDestroyEvent<BeldenixActivity>(this));
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
        // Example: A saves default handler D and installs hA, then B saves hA and installs hB.
        // When A is destroyed, hB is current, so nothing changes; when B is destroyed,
        // hB.liveHandler() goes to hA, which is destroyed too, and D comes back.
        if(crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler.liveHandler());
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        RoboGuice.getInjector(this).injectViewMembers(this);
        this.eventManager.fire(new OnContentChangedEvent(this));
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return this.scopedObjects;
    }

    @Override
    protected void onPause() {
        globalEventManager.unregisterObserver(SystemWideEvent.class, globalEventListner);
        // Drops any SystemWideEvent dispatch already posted, so none is delivered after pause; the
        // null token removes every callback on this handler.
        handler.removeCallbacksAndMessages(null);
        try {
            eventManager.fire(new OnPauseEvent(this));
        } finally {
            // Request callbacks reach this activity only while it is resumed; onResume adds the
            // listener back.
            requestHandler.removeRequestListner(this);
            super.onPause();
        }
    }


    @Override
    protected void onResume() {
        globalEventManager.registerObserver(SystemWideEvent.class, globalEventListner);
        try {
            eventManager.fire(new OnResumeEvent(this));
        } finally {
            requestHandler.addRequestListner(this);
            super.onResume();
        }
    }

    protected void onOpenDialog(@Observes OnDialogShowEvent event) {
        dialogs.add(event.getDialogFragment());
    }

    protected void onCloseDialog(@Observes OnDialogDismissEvent event) {
        dialogs.remove(event.getDialogFragment());
        // Hook for subclasses, called after each observed dismissal.
        onDialogClosed();
    }

    protected void onDialogClosed() {

    }

    public boolean hasActiveDialogs() {
        return !dialogs.isEmpty();
    }

    public void dismissAllDialogs() {
        // Loops over a copy, so the loop survives if a dismissal leads to onCloseDialog removing
        // the dialog from dialogs.
        for (BeldenixDialogFragment dialog : new HashSet<BeldenixDialogFragment>(dialogs)) {
            dialog.dismiss();
        }
    }

    /**
     * Request callbacks are empty here; subclasses override the ones they need.
     */
    @Override
    public void onNewRequest(Request request) {

    }

    @Override
    public void onCancelRequest(Request request) {

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {

    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {

    }

    @Override
    public void onRequestDataError(Request request) {

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

    }

    public void fire(Object object) {
        eventManager.fire(object);
    }

    /**
     * Goes through the global manager instead of the local one, so resumed instances pick it up
     * through globalEventListner.
     */
    public void fireGlobal(Object object) {
        SystemWideEvent.fire(globalEventManager, object);
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Inline dialogs and the change-password screen are added over the current fragment with a
        // fade; every other fragment replaces it with a slide and gets its simple class name as
        // tag.
        if (fragment instanceof BeldenixInlineDialogFragment || fragment instanceof ChangePasswordFragment) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, 0, 0, R.anim.fade_out);
            fragmentTransaction.add(R.id.content, fragment);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_from_left, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
        }

        // Both cases go on the back stack under the simple class name, so Back undoes the add or
        // replace.
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    public <F extends Fragment> F showFragment(Class<F> clazz) {
        return showFragment(clazz, null);
    }

    public <F extends Fragment> F showFragment(Class<F> fragmentClass, Bundle args) {
        Fragment fragment;
        try {
            // Needs a public no-argument constructor; if that fails, the error is logged and null
            // is returned without showing anything.
            fragment = fragmentClass.newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            showFragment(fragment);
            return (F) fragment;
        } catch (InstantiationException e) {
            L.e("Can't instantiate fragment", e);
        } catch (IllegalAccessException e) {
            L.e("Can't instantiate fragment", e);
        }

        return null;
    }

    /**
     * Class responsible for crash handling.
     */
    private class ActivityCrashHandler implements Thread.UncaughtExceptionHandler {
        /** This handler, or once its screen is destroyed, the live handler it replaced. */
        private Thread.UncaughtExceptionHandler liveHandler() {
            // The crash handler of a screen that is still alive stays current; a destroyed one
            // hands off to the handler it saved.
            if (!isDestroyed()) {
                return this;
            }
            return exceptionHandler instanceof ActivityCrashHandler
                    ? ((ActivityCrashHandler) exceptionHandler).liveHandler() : exceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // log error
            L.e(ex);

            // log the stack trace remotely
            if (ex instanceof Exception) {
                // Throwables that are not Exceptions, such as Errors, are wrapped so they can be
                // passed to logException.
                Mint.logException((Exception) ex);
            } else {
                Mint.logException(new RuntimeException(ex));
            }

            Intent startActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Every crash, whatever its type, relaunches MainActivity in a fresh task carrying the
            // out-of-memory message.
            startActivity.putExtra("RESTART_AFTER_FAIL", getString(R.string.out_of_memory));
            getApplicationContext().startActivity(startActivity);
            System.gc();
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            } catch (InterruptedException ignore) {
            }
            // The saved exceptionHandler is never called; the process is killed straight after a
            // one-second pause.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
