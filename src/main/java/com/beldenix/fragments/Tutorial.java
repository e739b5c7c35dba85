/*
 * Runs a step-by-step tutorial for one fragment by laying ShowcaseView overlays over chosen views.
 * The steps in sequence are each tied to a fragment class, and the current step index is stored in
 * shared preferences under TUTORIAL_STEP and mirrored in the static casenum. Lifecycle, visibility
 * and next-step events update the resumed and visible flags and call continueTutorial. That method
 * shows the stored step only when this fragment is resumed, its class matches the step, and it is
 * visible if the step demands it. Tapping the overlay advances the stored index and fires a global
 * OnNextTutorial event, while the skip button moves the index past the last step.
 */
package com.beldenix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.events.OnActivityLayoutChanged;
import com.beldenix.events.OnAnimationUpdate;
import com.beldenix.events.OnNextTutorial;
import com.beldenix.events.OnVisibilityChanged;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.L;
import com.beldenix.ui.custom.BeldenixShowcaseDrawer;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class Tutorial implements OnShowcaseEventListener {
    /**
     * Shared by all instances; continueTutorial reloads it from preferences before use.
     */
    static int casenum;
    public static final String TUTORIAL_STEP = "TUTORIAL_STEP";
    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;
    /**
     * Runnable of the step now on screen, so repeated events do not run the same step again;
     * cleared on hide so the step can show again later.
     */
    Runnable showCaseStep;
    RelativeLayout.LayoutParams layoutBottomLeft;
    RelativeLayout.LayoutParams layoutBottomRight;
    RelativeLayout.LayoutParams layoutBottomCenter;
    BeldenixShowcaseDrawer drawer;

    Resources resources;
    Context context;
    Activity activity;
    Fragment fragment;
    ShowcaseView showCase;
    @Inject
    SharedPreferences prefs;

    /**
     * List order is the tutorial order, and the stored step is an index into it.
     */
    ArrayList<TutorialState> sequence = new ArrayList<>();
    private boolean isTutorialVisible;
    private boolean isFragmentVisible;
    private boolean isFragmentResumed;
    /**
     * Last highlighted target, reused by onLayoutChanged to reposition the overlay.
     */
    private Target target = Target.NONE;

    private static class TutorialState {
        public boolean visibleOnly;
        Class fragment;
        Runnable showcase;

        public TutorialState(Class fragment, Runnable showcase) {
            this.fragment = fragment;
            this.showcase = showcase;
        }

        public TutorialState whenVisibleOnly() {
            visibleOnly = true;
            return this;
        }
    }

    /**
     * The fragment must already have a context and a resource set. The three button layouts are
     * bottom-aligned with minPadding margins. The registered order is two DialerFragment steps
     * that need visibility, then one MainFragment step.
     */
    @Inject
    Tutorial(final Fragment fragment) {
        this.fragment = fragment;
        context = fragment.getContext();
        resources = context.getResources();
        activity = fragment.getActivity();
        int padding = (int) resources.getDimension(R.dimen.minPadding);

        layoutBottomLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutBottomLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutBottomLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutBottomLeft.setMargins(padding, padding, padding, padding);

        layoutBottomRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutBottomRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutBottomRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutBottomRight.setMargins(padding, padding, padding, padding);

        layoutBottomCenter = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutBottomCenter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutBottomCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutBottomCenter.setMargins(padding, padding, padding, padding);

        drawer = new BeldenixShowcaseDrawer(resources, null);

        addShowCase(DialerFragment.class, new Runnable() {
            @Override
            public void run() {
                showCallTypeTutorial();
            }
        }).whenVisibleOnly();
        addShowCase(DialerFragment.class, new Runnable() {
            @Override
            public void run() {
                showCallerIdTutorial();
            }
        }).whenVisibleOnly();
        addShowCase(MainFragment.class, new Runnable() {
            @Override
            public void run() {
                showMyNumbersTutorial();
            }
        });

    }

    /**
     * Returns the new state so the caller can chain whenVisibleOnly.
     */
    TutorialState addShowCase(Class clazz, Runnable r) {
        TutorialState newState = new TutorialState(clazz, r);
        sequence.add(newState);
        return newState;
    }

    ShowcaseView createDefaultShowcase(@IdRes int targetOn, @StringRes int text) {
        // Needs the fragment's view to exist, because the target is looked up by id inside it.
        return createDefaultShowcase(new ViewTarget(fragment.getView().findViewById(targetOn)), text);
    }

    /**
     * Stores the overlay and its target in fields and registers this object as its listener, so
     * show, hide and touch callbacks come back here. The button becomes a skip button. The overlay
     * is not shown here; callers adjust text and button position, then call show.
     */
    ShowcaseView createDefaultShowcase(Target targetOn, @StringRes int text) {
        target = targetOn;
        showCase = new ShowcaseView.Builder(activity)
                .withHoloShowcase()
                .setTarget(targetOn)
                .setStyle(R.style.ShowcaseTheme)
                .setContentText(text)
                .blockAllTouches()
                .setShowcaseDrawer(drawer)
                .setShowcaseEventListener(this)
                .build();
        showCase.setButtonPosition(layoutBottomCenter);
        showCase.overrideButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTutorial();
            }
        });
        showCase.setButtonText(context.getString(R.string.skip));
        showCase.setDetailTextAlignment(Layout.Alignment.ALIGN_NORMAL);
        showCase.setTitleTextAlignment(Layout.Alignment.ALIGN_NORMAL);
        showCase.setShouldCentreText(false);
        return showCase;
    }

    private void showCallTypeTutorial() {
        createDefaultShowcase(R.id.keypad_call_type, R.string.showcase_calltype);
        showCase.setContentTitle(context.getString(R.string.tutorial_title) + "\n");
        showCase.forceTextPosition(1);
        showCase.setButtonPosition(layoutBottomLeft);
        showCase.show();
    }

    private void showAddNumberTutorial() {
        createDefaultShowcase(R.id.fab, R.string.showcase_calltype);
        showCase.forceTextPosition(1);
        showCase.show();
    }

    private void showCallerIdTutorial() {
        createDefaultShowcase(R.id.keypad_sim, R.string.showcase_callerid);
        showCase.forceTextPosition(1);
        showCase.setButtonPosition(layoutBottomRight);
        showCase.show();
    }

    private void showMyNumbersTutorial() {
        try {
            // Any failure, such as a fragment that is not a MainFragment or tabs with fewer than
            // three touchables, is caught, and then no overlay is shown.
            MainFragment mf = (MainFragment) this.fragment;
            createDefaultShowcase(new ViewTarget(mf.tabs.getTouchables().get(2)), R.string.showcase_my_numbers);
            showCase.forceTextPosition(3);
            showCase.setButtonPosition(layoutBottomLeft);
            showCase.show();
        } catch (Throwable e) {
        }
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        // Clearing showCaseStep lets continueTutorial run this step again if the stored index was
        // not advanced.
        isTutorialVisible = false;
        showCaseStep = null;
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        isTutorialVisible = true;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        // Only ACTION_UP advances, so one tap moves exactly one step instead of also counting the
        // down event.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showNextTutorial();
        }
    }

    private void skipTutorial() {
        // Setting the index to the step count, which is 3 here, makes the check in
        // continueTutorial fail, and storing it ends the tutorial.
        casenum = sequence.size();
        showCase.hide();
        prefs.edit().putInt(TUTORIAL_STEP, casenum).apply();
    }

    private void showNextTutorial() {
        if (showCase != null) {
            showCase.hide();
            // Example: a stored step 0 becomes 1. The global event then lets every observing
            // instance re-check, so the instance for the next step's fragment can show it.
            prefs.edit().putInt(TUTORIAL_STEP, ++casenum).apply();
            SystemWideEvent.fire(globalEventManager, new OnNextTutorial());
        }
    }

    void continueTutorial() {

        // Hides a visible overlay once its fragment is paused or no longer visible to the user.
        if ((!isFragmentVisible || !isFragmentResumed) && isTutorialVisible) {
            if (showCase != null) showCase.hide();
        }
        if (fragment == null) return;
        if (isFragmentResumed) {
            // Re-read from preferences because another instance may have advanced or reset the
            // step.
            casenum = prefs.getInt(TUTORIAL_STEP, 0);
            if (casenum < sequence.size()) {
                TutorialState state = sequence.get(casenum);
                // The step must belong to this fragment's class and, if marked visibleOnly, the
                // fragment must be visible. Comparing with showCaseStep stops an overlay that is
                // already shown from being built a second time.
                if (state.fragment.equals(fragment.getClass()) &&
                        (isFragmentVisible || !state.visibleOnly) &&
                        showCaseStep != state.showcase)
                    try {
                        // Hides the keyboard before the overlay appears; an exception from
                        // building the overlay is logged and that step is left unshown.
                        MainActivity.hideKeyboard(fragment.getActivity());
                        state.showcase.run();
                        showCaseStep = state.showcase;
                    } catch (Exception e) {
                        L.e(e);
                    }
            }
        }
    }

    void onLayoutChanged(@Observes OnActivityLayoutChanged event) {
        // Recomputes the overlay's layout and points it at the saved target again after the
        // activity layout changes.
        if (isTutorialVisible && showCase != null) {
            showCase.forceLayout();
            showCase.setShowcase(target, false);
        }
    }

    void onAnimationEnd(@Observes OnAnimationUpdate event) {
        // Reuses the layout handler, which does not read its event, so null is passed.
        onLayoutChanged(null);
    }

    void onResume(@Observes OnResumeEvent event) {
        isFragmentResumed = true;
        continueTutorial();
    }

    void onPause(@Observes OnPauseEvent event) {
        isFragmentResumed = false;
        continueTutorial();
    }

    void onVisible(@Observes OnVisibilityChanged event) {
        isFragmentVisible = event.isVisibleToUser();
        continueTutorial();
    }

    void onNextTutorial(@Observes OnNextTutorial event) {
        if (event.isRestart()) {
            // A restart only resets the stored index to 0; the first step appears on the next
            // continueTutorial call, which re-reads the index.
            prefs.edit().putInt(TUTORIAL_STEP, 0).apply();
        } else {
            continueTutorial();
        }
    }
}
