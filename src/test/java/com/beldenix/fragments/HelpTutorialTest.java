/*
 * Checks the first-run tutorial and the help cards. On a first sign-in three ShowcaseView overlays
 * appear one after another, circling the call-type key, the SIM key and the third tab, and each
 * one closes with a tap. Skip ends the tutorial, and the drawer's tutorial item starts it again.
 * overlay searches the window for a showing, visible ShowcaseView, and overlayOn waits until that
 * overlay's centre matches a given target. The help menu opens InfoCarouselFragment, a pager of
 * four cards with navigation dots.
 */
package com.beldenix.fragments;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.InfoCarouselFragment;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTutorialTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The tutorial overlay now shown, or null. */
    private static ShowcaseView overlay(View view) {
        // Both checks leave out an overlay that is still in the view tree but hidden.
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing() && view.getVisibility() == View.VISIBLE) {
            return (ShowcaseView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the overlay that circles this view. */
    private ShowcaseView overlayOn(MainActivity activity, View target) throws Exception {
        View root = activity.getWindow().getDecorView();
        host.runUntil("the overlay on " + target, () -> {
            ShowcaseView shown = overlay(root);
            // Matching the showcase centre to the target's point tells which tutorial step is on
            // screen.
            Point point = new ViewTarget(target).getPoint();
            return shown != null && shown.getShowcaseX() == point.x && shown.getShowcaseY() == point.y;
        });
        // Searched again after the wait to return the overlay that matched.
        return overlay(root);
    }

    private static void tap(View view) {
        // A down event and an up event 50 ms apart at (10, 10) make a tap delivered by touch
        // instead of performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private View myNumbersTab(MainActivity activity) {
        MainFragment main = (MainFragment) Host.screen(activity);
        // The third touchable view of the tab strip is taken as the My numbers tab, so this
        // depends on the order of the tabs.
        return main.tabs.getTouchables().get(2);
    }

    @Test
    public void firstStartWalksThroughThreeOverlays() throws Exception {
        MainActivity activity = signIn(host);
        tap(overlayOn(activity, activity.findViewById(R.id.keypad_call_type)));
        tap(overlayOn(activity, activity.findViewById(R.id.keypad_sim)));
        tap(overlayOn(activity, myNumbersTab(activity)));
        // After the last tap the test waits for no overlay, then steps further and checks again,
        // so a fourth overlay appearing late would fail.
        host.runUntil("the overlays gone", () -> overlay(activity.getWindow().getDecorView()) == null);
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        assertNull(overlay(activity.getWindow().getDecorView()));
    }

    @Test
    public void skipEndsTheTutorialAndTheDrawerStartsItAgain() throws Exception {
        MainActivity activity = signIn(host);
        ShowcaseView first = overlayOn(activity, activity.findViewById(R.id.keypad_call_type));
        Button skip = first.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        // The skip button's label comes from the app's string resource.
        assertEquals(activity.getString(R.string.skip), skip.getText().toString());
        skip.performClick();
        host.runUntil("the overlay gone", () -> overlay(activity.getWindow().getDecorView()) == null);
        for (int i = 0; i < 25; i++) {
            host.step();
        }
        assertNull(overlay(activity.getWindow().getDecorView()));

        // Choosing the tutorial item in the drawer starts again from the first overlay.
        tapDrawer(activity, activity.getString(R.string.tutorial));
        overlayOn(activity, activity.findViewById(R.id.keypad_call_type));
    }

    @Test
    public void helpMenuPagesThroughTheInfoCardsUntilClosed() throws Exception {
        MainActivity activity = signIn(host);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction fires menu_help as if the user had chosen it.
        toolbar.getMenu().performIdentifierAction(R.id.menu_help, 0);
        host.runUntil("the info cards", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof InfoCarouselFragment && f.getView() != null));
        InfoCarouselFragment cards = (InfoCarouselFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InfoCarouselFragment).findFirst().get();
        ViewPager pager = cards.getView().findViewById(R.id.carousel);
        assertEquals(4, pager.getAdapter().getCount());
        // Moves to the third card; the step lets the pager lay that page out.
        pager.setCurrentItem(2);
        host.step();
        View page = null;
        // The pager's children do not follow adapter order and may include neighbouring pages, so
        // the page is found by its title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((TextView) pager.getChildAt(i).findViewById(R.id.info_title)).getText().toString()
                    .equals(activity.getString(R.string.info_my_sim_title))) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull("the third card, My SIM", page);
        ViewGroup dots = page.findViewById(R.id.navigation);
        assertEquals(4, dots.getChildCount());
        // Four dots, and the one at index 2 is checked for the third card.
        assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());

        page.findViewById(R.id.close_button).performClick();
        // The close button removes the fragment, so isAdded turns false.
        host.runUntil("the cards closed", () -> !cards.isAdded());
        assertFalse(cards.isAdded());
    }
}
