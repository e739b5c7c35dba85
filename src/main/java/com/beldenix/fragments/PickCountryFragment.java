/*
 * Lets the user pick a country for a number of the feature type named in the FILTER argument. The
 * country list appears in two tabs, one sorted by name and one by code. On first creation it
 * requests the country list, and when that request finishes it broadcasts OnCountriesUpdated
 * globally. Child CountryListFragment instances announce themselves through create and destroy
 * events and are tracked in countrylists, so each change to the toolbar search text reaches every
 * live list as an OnSearchUpdate.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.annotations.ViewTheme;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDCountry;
import com.beldenix.events.OnCountriesUpdated;
import com.beldenix.events.OnFragmentCreate;
import com.beldenix.events.OnFragmentDestroy;
import com.beldenix.events.OnSearchUpdate;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_select_country)
@ViewTheme(R.style.BeldenixTheme_MainFrame)
public class PickCountryFragment extends BeldenixToolbarFragment {

    @InjectView(R.id.mode_pager) ViewPager viewPager;
    @InjectView(R.id.tabs) TabLayout tabs;
    CountryPagerAdapter countryPagerAdapter;

    /**
     * Parsed from the FILTER argument in onCreate; valueOf throws IllegalArgumentException for a
     * name that is not a Feature constant.
     */
    DID.Feature filter;
    SearchView search;

    /**
     * Filled and emptied by the OnFragmentCreate and OnFragmentDestroy observers, and cleared in
     * onDestroy.
     */
    private ArrayList<CountryListFragment> countrylists = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = DID.Feature.valueOf(getArguments().getString("FILTER"));

        countryPagerAdapter = new CountryPagerAdapter(getChildFragmentManager());

        // Only on first creation; after recreation from saved state the country request is not
        // repeated.
        if(savedInstanceState == null) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.getDIDCountry());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager.setAdapter(countryPagerAdapter);
        tabs.setupWithViewPager(viewPager);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        getToolbar().inflateMenu(R.menu.contacts_menu);
        search = (SearchView) getToolbar().getMenu().findItem(R.id.menu_search).getActionView();
        TextView textView = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // Caps the search text at 100 characters.
        textView.setFilters(new InputFilter []{new InputFilter.LengthFilter(100)});

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // Submitting has no extra effect, because filtering already happens on every text
                // change.
                return true;
            }

            @Override public boolean onQueryTextChange(String newText) {
                // Trimmed before forwarding, so "  fr " reaches the lists as "fr".
                String query = newText.trim();
                for(CountryListFragment fragment : countrylists) {
                    fragment.fire(new OnSearchUpdate(query));
                }
                return true;
            }
        });
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if(request.isOfType(GetDIDCountry.OPCODE)) {
            // The lists refresh on this event rather than receiving the data here.
            fireGlobal(new OnCountriesUpdated());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.select_country);
    }

    public class CountryPagerAdapter extends FragmentPagerAdapter {

        public CountryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when a page's fragment does not exist yet;
            // copying the current query into SEARCH lets a page created after typing start already
            // filtered.
            Bundle args = new Bundle();
            CountryListFragment fragment = new CountryListFragment();
            args.putString("FILTER", filter.name());
            if(search != null) {
                if(!TextUtils.isEmpty(search.getQuery())) {
                    args.putString("SEARCH", String.valueOf(search.getQuery()));
                }
            }

            // Position 0 sorts by name and 1 by code, matching getPageTitle; getCount fixes the
            // tabs at two.
            args.putString("SORT_TYPE", position == 0 ? "BY_NAME" : "BY_CODE");
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(position == 0) {
                return getString(R.string.sort_by_name);
            }
            return getString(R.string.sort_by_code);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        countrylists.clear();
    }

    /**
     * Tracks only CountryListFragment children, so search updates reach the country lists and
     * nothing else.
     */
    void onChildFragmentCreated(@Observes OnFragmentCreate message) {
        if(message.getFragment() instanceof CountryListFragment) {
            countrylists.add((CountryListFragment) message.getFragment());
        }
    }

    void onChildFragmentDestroed(@Observes OnFragmentDestroy message) {
        if(message.getFragment() instanceof CountryListFragment) {
            countrylists.remove(message.getFragment());
        }
    }
}
