/*
 * Shows the country list for buying numbers, keeping only countries with the DID feature named in
 * the arguments. The list is narrowed by the current search query and sorted by name or by
 * dialling prefix. Loading and search events both re-run the sorter on the PoolWorker. The sorter
 * builds a fresh list in run(), and uicomplete() swaps it into sorted_countries, which the adapter
 * and view holders read. A tap opens DidAreaFragment for that country and records the step with
 * ReporterHelper.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDCountry;
import com.beldenix.events.OnCountriesUpdated;
import com.beldenix.events.OnSearchUpdate;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.FlagUtils;
import com.beldenix.util.PoolWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.recycler_list_view)
public class CountryListFragment extends BeldenixFragment {

    /**
     * Argument keys. FILTER must hold the name of a DID.Feature constant, and SORT_TYPE holds
     * BY_NAME or BY_CODE.
     */
    public static final String FILTER = "FILTER";
    public static final String SEARCH = "SEARCH";
    public static final String SORT_TYPE = "SORT_TYPE";
    public static final String BY_NAME = "BY_NAME";
    public static final String BY_CODE = "BY_CODE";

    @InjectView(R.id.list)
    RecyclerView list;

    @Inject
    PoolWorker poolWorker;

    DID.Feature filter;
    private String search;
    boolean sortByName;

    /**
     * countries is the full list from GetDIDCountry. sorted_countries is the filtered, sorted list
     * the adapter shows, and only uicomplete replaces it.
     */
    ArrayList<GetDIDCountry.CountryEntry> countries = null;
    ArrayList<GetDIDCountry.CountryEntry> sorted_countries = null;

    private CountryAdapter adapter = new CountryAdapter();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // valueOf throws if the FILTER argument is missing or is not the exact name of a constant.
        filter = DID.Feature.valueOf(getArguments().getString(FILTER));
        search = getArguments().getString(SEARCH);
        // Any SORT_TYPE other than BY_NAME, including none at all, sorts by prefix.
        sortByName = BY_NAME.equals(getArguments().getString(SORT_TYPE));
        // Loads the countries and starts the first sort before the adapter is attached.
        // getItemCount reports 0 until that sort completes.
        onCountriesUpdated(null);


        list.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(mLayoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }


    /**
     * A null event just re-sorts with the stored query. Otherwise the query is also written back
     * into the arguments, so they hold the latest search.
     */
    void onSearchUpdated(@Observes OnSearchUpdate search_update) {
        if (search_update != null) {
            search = search_update.getQuery();
            getArguments().putString(SEARCH, search);
        }
        poolWorker.execute(sorter);
    }

    /**
     * The event carries nothing used here; the list is always reloaded from GetDIDCountry.
     */
    void onCountriesUpdated(@Observes OnCountriesUpdated updated) {
        countries = GetDIDCountry.getCountries(getContext());
        poolWorker.execute(sorter);
    }


    class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView flag;
        TextView country;
        TextView code;

        public CountryViewHolder(View view) {
            super(view);

            flag = view.findViewById(R.id.flag);
            country = view.findViewById(R.id.country);
            code = view.findViewById(R.id.code);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION comes back when the holder has been removed or its position is
                    // not yet laid out, so the tap is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // The position indexes sorted_countries, the same list the adapter bound this
                    // row from.
                    GetDIDCountry.CountryEntry c = sorted_countries.get(position);

                    Bundle ctx = new Bundle();
                    ctx.putString("COUNTRY", c.getCountryId());
                    ctx.putString("COUNTRY_CODE", c.getPrefix());
                    ctx.putString("COUNTRY_ISO", c.getCountryIso());
                    ctx.putString("COUNTRY_NAME", c.getName());
                    ctx.putString("FILTER", getArguments().getString(FILTER));

                    showFragment(DidAreaFragment.class, ctx);
                    hideKeyboard();

                    //Reporter
                    ReporterHelper.Commercial commercial = ReporterHelper.getCurrentCommercial(context);
                    // Stores the chosen country in the current commercial record as step 2.
                    commercial.country = c.getCountryCode();
                    commercial.step = 2;
                    commercial.update(context);

                    ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyCountry, c.getName(), c.getCountryIsoNumber());

                }
            });
        }

        public void apply(int position) {
            GetDIDCountry.CountryEntry c = sorted_countries.get(position);
            flag.setImageDrawable(FlagUtils.getFlagDrawable(getContext(), c.getCountryIso()));

            // The two text views swap roles, so the field the list is sorted by appears first.
            if (sortByName) {
                country.setText(c.getName());
                code.setText("+" + c.getPrefix());
            } else {
                country.setText("+" + c.getPrefix());
                code.setText(c.getName());
            }

        }
    }

    class CountryAdapter extends RecyclerView.Adapter<CountryViewHolder> {

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CountryViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_area_code, parent, false));
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            holder.apply(position);
        }

        @Override
        public int getItemCount() {
            return sorted_countries == null ? 0 : sorted_countries.size();
        }
    }

    PoolWorker.Runner sorter = new PoolWorker.Runner() {
        // Carries the result from run() to uicomplete(). The local of the same name in run()
        // shadows it until the assignment at the end.
        ArrayList<GetDIDCountry.CountryEntry> sorted;


        @Override
        public void run() {
            // A new list is built on each run, so the list the adapter is showing is never changed
            // in place.
            ArrayList<GetDIDCountry.CountryEntry> sorted = new ArrayList<GetDIDCountry.CountryEntry>();

            String query = search;
            if (!TextUtils.isEmpty(query)) {
                // A trimmed, lower-cased copy of the query is matched. A query of only spaces
                // becomes "", which every name contains.
                query = query.trim().toLowerCase();

                //Filter Items
                for (GetDIDCountry.CountryEntry c : countries) {
                    if (!c.hasFeature(filter)) continue;
                    // The prefix is matched with a leading "+". For example, the query "+44" and
                    // the query "44" both match prefix "44", and "ger" matches "Germany".
                    if (c.getName().toLowerCase().contains(query) || ("+" + c.getPrefix().toLowerCase()).contains(query)) {
                        sorted.add(c);
                    }
                }
            } else {
                for (GetDIDCountry.CountryEntry c : countries) {
                    if (!c.hasFeature(filter)) continue;
                    sorted.add(c);
                }
            }

            if (sortByName) {
                Collections.sort(sorted, new Comparator<GetDIDCountry.CountryEntry>() {
                    @Override
                    public int compare(GetDIDCountry.CountryEntry c1, GetDIDCountry.CountryEntry c2) {
                        // String compareTo is case-sensitive, so upper-case initials sort before
                        // lower-case ones.
                        return c1.getName().compareTo(c2.getName());
                    }
                });
            } else {
                Collections.sort(sorted, new Comparator<GetDIDCountry.CountryEntry>() {
                    @Override
                    public int compare(GetDIDCountry.CountryEntry c1, GetDIDCountry.CountryEntry c2) {
                        // Prefixes compare as strings, not numbers, so "1" sorts before "100",
                        // which sorts before "44", which sorts before "7".
                        return c1.getPrefix().compareTo(c2.getPrefix());
                    }
                });
            }

            this.sorted = sorted;
            super.run();
        }

        @Override
        public void uicomplete() {
            // Publishes the new list and redraws every row, because the old and new lists are not
            // diffed.
            sorted_countries = sorted;
            adapter.notifyDataSetChanged();
        }
    };

}
