/*
 * Hosts the SMS screen as two tabs in a ViewPager: the compose fragment at index 0 and the history
 * fragment at index 1. Both are created once in onCreate and served by a state pager adapter that
 * uses the child fragment manager. When OnSelectSmsHistoryTab is fired, for example after a
 * successful send, the pager jumps to the history tab.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.events.OnSelectSmsHistoryTab;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_tabs)
public class SmsFragment extends BeldenixToolbarFragment {

    @InjectView(R.id.tabs)
    TabLayout tabs;
    @InjectView(R.id.pager)
    ViewPager viewPager;

    ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: selectSmsHistoryTab assumes that the history tab sits at index 1.
        fragments.clear();
        fragments.add(new SmsComposeFragment());
        fragments.add(new SmsHistoryFragment());
    }

    void selectSmsHistoryTab(@Observes(EventThread.UI) OnSelectSmsHistoryTab historyTab) {
        // Index 1 is the SmsHistoryFragment added second in onCreate.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabsAdapter = new TabsPagerAdapter();
        // With only two pages, this limit keeps both tabs loaded, so neither is torn down when
        // switching between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabsAdapter);

        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public String getTitle() {
        return getString(R.string.sms);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Any request still pending is cancelled before the fragment goes away.
        requestHandler.cancelAllRequests();

        super.onDestroy();
    }

    private TabsPagerAdapter tabsAdapter = null;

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
            // The tab layout can ask for a title before a child is attached, so its context field
            // is filled from this fragment first. Both child getTitle implementations read
            // context.
            BeldenixFragment f = ((BeldenixFragment)getItem(position));
            if(f.getContext()==null) {
                f.context = getContext();
            }

            return f.getTitle();
        }

        @Override
        public int getCount() {
            // The tab count follows the list built in onCreate, which is two.
            return fragments.size();
        }
    }
}
