/*
 * Main screen host: a ViewPager driven by a FragmentStatePagerAdapter over the fragments list
 * shows the tab pages, with a navigation drawer, a toolbar carrying the balance, and a demo
 * countdown block. onCreate builds the page list, onViewCreated wires the views and adapter, and
 * onResume refreshes data, the demo timer and the tab titles. Observed RoboGuice events then drive
 * it: balance and OnDidsUpdateEvent updates refresh the display, dial and tutorial events switch
 * to the dialer, drawer toggles open or close the drawer, and positive dialog results trigger
 * logout or the settings drawer item. The demo countdown reposts itself on the viewPager every 30
 * seconds while the demo end time lies ahead, and onPause cancels it.
 */
package com.beldenix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.BeldenixApplication;
import com.beldenix.activity.DebugActivity;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetDemoState;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.events.OnAnimationUpdate;
import com.beldenix.events.OnBalanceUpdateEvent;
import com.beldenix.events.OnCallerIdChange;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.events.OnDrawerToggle;
import com.beldenix.events.OnNextTutorial;
import com.beldenix.events.OnSelectMissingTab;
import com.beldenix.events.OnUpdateTrayIcon;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.DebugActivationDialog;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.sync.BeldenixSyncAdapter;
import com.beldenix.ui.drawer.NavigationDrawer;
import com.google.android.material.tabs.TabLayout;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Main screen with four tabs, a drawer, the balance and the demo countdown. Tab indexes are
 * fixed: 0 contacts, 1 dialer, 2 my numbers, 3 call history.
 */
@ContentView(R.layout.fragment_main_menu)
@ViewTheme(R.style.BeldenixTheme_MainFrame)
public class MainFragment extends BeldenixFragment {

    @InjectView(R.id.app_tabs_pager)
    ViewPager viewPager;

    @InjectView(R.id.app_tabs)
    TabLayout tabs;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.demo_block)
    View demoBlock;

    @InjectView(R.id.demo_timer)
    TextView demoTimer;

    @InjectView(R.id.charge)
    Button charge;

    @InjectView(R.id.balance)
    TextView balance;

    /**
     * Not injected: it is inflated and added to the toolbar in onViewCreated, so
     * updateBalanceValue must not run before that.
     */
    TextView toolbarBalance;

    @InjectView(R.id.drawer_layout)
    NavigationDrawer leftDrawer;

    @InjectView(R.id.drawer_list)
    ListView drawerList;

    @Inject
    Tutorial tutorial;

    @Inject
    MainActivity mainActivity;

    /**
     * Request code checked in onDialogResult; a positive result carrying it queues a logout.
     */
    public static final Integer ACTION_LOGOUT = 2;

    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    public static String POSITION = "POSITION";

    /**
     * Backing list for the pager: the adapter returns these instances directly from getItem, and
     * getCount is its size.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Posted on the viewPager by updateDemoState, which it calls, so each run schedules the next
     * one while the demo is active.
     */
    Runnable demoUpdater = new Runnable() {

        @Override
        public void run() {
            updateDemoState(null);
        }

    };

    @Inject
    Context context;

    /**
     * Null until onViewCreated; updateTitles checks for null, so calls made before the adapter
     * exists do nothing.
     */
    TabsPagerAdapter tabsAdapter = null;

    @Override
    public void onResume() {
        super.onResume();
        // With no active SIM number the activity is asked to set its initial fragment; the
        // refreshes below still run.
        if (mainActivity.getActiveSimNumber() == null) {
            mainActivity.setInitialFragment();
        }
        requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.updateInfoV3());
        updateDemoState(null);
        // Called directly with null, which the method never reads; it applies any pending
        // missing-tab request and refreshes titles.
        onSelectMissingTab(null);
    }

    @Override
    public void onPause() {
        // Cancels the pending countdown while paused; onResume restarts it through
        // updateDemoState.
        viewPager.removeCallbacks(demoUpdater);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BeldenixSyncAdapter.createSyncAccount(getActivity());

        // The list is rebuilt from empty, so it always holds exactly four tabs. Their order
        // defines the indexes that setCurrentItem relies on.
        fragments.clear();
        fragments.add(new ContactsFragment());
        fragments.add(new DialerFragment());
        fragments.add(new MyNumbersFragment());
        fragments.add(new HistoryFragment());
        super.onCreate(savedInstanceState);

        BeldenixApplication.isRunningEmulator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate clears and refills the list, so emptying it here only drops the references to
        // the page instances.
        fragments.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        demoBlock.setOnClickListener(v -> MainFragment.this.leftDrawer.closeDrawers());

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.menu));

        // Inflated without a parent, so its root layout_ attributes are ignored and addView gives
        // it the toolbar's default layout parameters.
        toolbarBalance = (TextView) getLayoutInflater().inflate(R.layout.toolbar_balance, null);
        toolbar.addView(toolbarBalance);
        // A tap anywhere on the toolbar behaves like the charge button.
        toolbar.setOnClickListener(v -> MainFragment.this.charge.performClick());

        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        leftDrawer.setupDrawerConfiguration(savedInstanceState, drawerList, toolbar);

        // Seeds the display from the cached balance; later changes arrive through onBalanceUpdate.
        // Must come after the toolbarBalance inflation above.
        updateBalanceValue(GetBalance.cached(context));
        balance.setOnClickListener(new View.OnClickListener() {

            // Tap-burst state kept by this listener instance and shared across its onClick calls.
            long lastclicktime = 0;
            int lastclickcount = 0;

            @Override
            public void onClick(View v) {
                if (!BeldenixOperation.getHiddenDebugModeActive(getContext())) {
                    // several quick taps on the balance unlock the hidden debug mode
                    long clicktime = SystemClock.elapsedRealtime();
                    // Taps more than 500 ms apart restart the count at 0, and closer taps
                    // increment it. Example: five taps, each within 500 ms of the one before, give
                    // counts 0, 1, 2, 3, 4, and the fifth exceeds 3 and triggers. The initial
                    // lastclicktime of 0 means the first tap normally starts a new burst.
                    if (clicktime - lastclicktime > TimeUnit.MILLISECONDS.toMillis(500)) {
                        lastclicktime = clicktime;
                        lastclickcount = 0;
                    } else {
                        lastclicktime = clicktime;
                        lastclickcount++;
                    }

                    if (lastclickcount > 3) {
                        // Resetting here makes a further burst start from zero instead of firing
                        // again on every next tap.
                        lastclicktime = 0;
                        lastclickcount = 0;
                        leftDrawer.closeDrawers();
                        // The activation dialog opens NavigationDrawer.DRAWER_DELAY after the
                        // drawer is told to close, not at once.
                        leftDrawer.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                activateDebugMode();
                            }

                        }, NavigationDrawer.DRAWER_DELAY);
                    }
                } else {
                    // Once debug mode is active, a single tap opens DebugActivity directly.
                    leftDrawer.closeDrawers();
                    getContext().startActivity(new Intent(getContext(), DebugActivity.class));
                }
            }

        });

        charge.setOnClickListener(v -> {
            leftDrawer.closeDrawers();
            MainFragment.this.mainActivity.showFragment(PaymentFragment.class);
            ReporterHelper.event(ReporterHelper.Category.Balance, ReporterHelper.Action.Refill);
        });


        // With four pages and a limit of 3, no tab page is ever destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Every scroll callback and scroll-state change broadcasts OnAnimationUpdate with the
        // pager; page selection itself fires nothing.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                fireGlobal(new OnAnimationUpdate(viewPager));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                fireGlobal(new OnAnimationUpdate(viewPager));
            }
        });

        tabsAdapter = new TabsPagerAdapter();
        viewPager.setAdapter(tabsAdapter);

        // The tabs are built from the pager's adapter, so the adapter must be set first.
        tabs.setupWithViewPager(viewPager);
        // A fresh start opens the dialer (index 1); on restore Bundle.getInt returns 0, the
        // contacts tab, when POSITION was not saved.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
        }

        onSelectMissingTab(null);
    }

    /**
     * The missing-tab flag is consumed once and switches to the call history (index 3). Titles are
     * refreshed either way.
     */
    private void onSelectMissingTab(@Observes(EventThread.UI) OnSelectMissingTab onSelectMissingTab) {
        if (mainActivity.showMissingTab) {
            mainActivity.showMissingTab = false;
            viewPager.setCurrentItem(3);
        }
        updateTitles(null);
    }

    protected void updateTitles(@Observes OnUpdateTrayIcon onUpdateTrayIcon) {
        if (tabsAdapter != null) {
            // Each title comes from the page's getTitle through getPageTitle; indexes for which
            // getTabAt returns null are skipped.
            for (int i = 0; i < tabsAdapter.getCount(); i++) {
                TabLayout.Tab tabAt = tabs.getTabAt(i);
                if (tabAt != null) {
                    tabAt.setText(tabsAdapter.getPageTitle(i));
                }

            }
        }
    }

    private void updateDemoState(@Observes(EventThread.UI)  OnDidsUpdateEvent onDidsUpdateEvent) {
        // Clearing first keeps at most one countdown pending, whether the call came from the
        // timer, onResume or an event.
        viewPager.removeCallbacks(demoUpdater);
        Long now = System.currentTimeMillis();
        Long time = GetDemoState.cached(getContext()).getTime();
        // An end time equal to now still shows the block, reading 00:00.
        if (time < now) {
            demoBlock.setVisibility(View.GONE);
        } else {
            demoBlock.setVisibility(View.VISIBLE);
            viewPager.postDelayed(demoUpdater, TimeUnit.SECONDS.toMillis(30));
            // Minutes are truncated, then split: 90 minutes 59 seconds left gives 90 minutes,
            // shown as 01:30. From 6000 minutes on, the hours exceed 99 and the text is capped at
            // 99:59.
            long minutesLeft = TimeUnit.MINUTES.convert(time - now, TimeUnit.MILLISECONDS);
            long hours = minutesLeft / 60;
            long minutes = minutesLeft % 60;
            if (hours > 99) {
                hours = 99;
                minutes = 59;
            }
            String format = String.format("%02d:%02d", hours, minutes);
            demoTimer.setText(format);

            // The bonus flag is reset before the dialog is built, so the notice appears once, and
            // only while a demo is running.
            if (GetUserData.hasInitialBonus(getContext())) {
                GetUserData.resetInitialBonus(getContext());
                ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Demo, "on");
                new BeldenixAlertDialogFragment.Builder(getContext())
                        .setTitle(R.string.bonus_title)
                        .setMessage(R.string.bonus_info)
                        .setPositiveText(R.string.ok)
                        .setCancelable(true)
                        .show();
            }

        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.beldenix);
    }

    /**
     * Serves the prebuilt pages from fragments instead of creating new ones in getItem.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {

        public TabsPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The cast requires every page to be a BeldenixFragment.
            BeldenixFragment fragment = (BeldenixFragment) getItem(position);
            // A page that is not attached yet has no context of its own, so this fragment's
            // context is put in its context field before getTitle is called.
            if (fragment.getContext() == null) {
                fragment.context = getContext();
            }

            return fragment.getTitle();
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    private void activateDebugMode() {
        leftDrawer.closeDrawers();
        // The dialog's positive result comes back through onDialogResult, which then selects the
        // settings drawer item.
        BeldenixApplication.showTargetedFragment(context, DebugActivationDialog.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When tabs is null nothing is stored, and a later restore reads 0 for POSITION.
        if (tabs != null) {
            outState.putInt(POSITION, tabs.getSelectedTabPosition());
        }

    }

    void onDialNumber(final @Observes(EventThread.UI) OnDialNumberChanged event) {
        // A changed dial number always brings the dialer tab (index 1) forward.
        if (viewPager.getCurrentItem() != 1) {
            viewPager.setCurrentItem(1);
        }
    }

    private void onTutorialEvent(@Observes OnNextTutorial onTutorialEvent) {
        // Only restart requests are handled: off the dialer the pager switches to it, and on the
        // dialer a new OnNextTutorial built with the no-argument constructor is fired instead.
        if (onTutorialEvent.isRestart()) {
            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            } else {
                fireGlobal(new OnNextTutorial());
            }
        }

    }

    protected void onBalanceUpdate(@Observes(EventThread.UI) OnBalanceUpdateEvent onBalanceUpdateEvent) {
        // Takes the rounded full balance from GetBalance.cachedBalance, not the GetBalance.cached
        // value used at view creation.
        updateBalanceValue(GetBalance.cachedBalance(getContext()).getRoundedFullBalance());
    }

    private void updateBalanceValue(double balanceValue) {
        // Two precisions: 3.14159 shows as $3.14 on the balance view and as the balance label
        // followed by $3.14159 on the toolbar. String.format uses the default locale, so the
        // decimal separator can differ.
        balance.setText(String.format("$%.2f", balanceValue));
        toolbarBalance.setText(getString(R.string.balance) + String.format(" $%.5f", balanceValue));
    }

    void callerIdChanged(@Observes(EventThread.UI) OnCallerIdChange event) {
    }

    private void toggleDrawer(final @Observes(EventThread.UI) OnDrawerToggle onDrawerToggle) {
        if (leftDrawer.isDrawerOpen(Gravity.LEFT)) {
            leftDrawer.closeDrawers();
        } else {
            leftDrawer.openDrawer(Gravity.LEFT);
        }
    }

    public void onDialogResult(@Observes OnContextTargetedDialogResult dialogResult) {
        // The two checks are independent, and a result that matches neither is ignored.
        if (dialogResult.is(BeldenixDialogFragment.DialogResult.POSITIVE, ACTION_LOGOUT)) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.logout());
        }
        if (dialogResult.is(BeldenixDialogFragment.DialogResult.POSITIVE, DebugActivationDialog.class)) {
            leftDrawer.selectDrawerItem(leftDrawer.settingsItem);
        }
    }

}
