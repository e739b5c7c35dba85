/*
 * Lists phone numbers available for purchase in one area of a country. They are fetched using the
 * country, area and feature filter taken from the fragment arguments. The list is requested in
 * onViewCreated unless a recreation with saved state has already read it from the
 * GetDIDAvaibleList cache. The result fills the numbers field that the adapter reads. An empty
 * result shows a toast and pops back, as does a cancelled request while resumed. Tapping a row
 * opens BuyNumberFragment and updates the commercial reporting state.
 */
package com.beldenix.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetDIDAvaibleList;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.FlagUtils;

import java.util.ArrayList;

import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.recycler_list_view_with_info)
public class AreaAvailableNumbersFragment extends BeldenixToolbarFragment {

    public static final String AREA_ID = "AREA_ID";
    public static final String AREA_NAME = "AREA_NAME";
    public static final String NUMBERS = "NUMBERS";

    @InjectView(R.id.list)
    RecyclerView list;

    /**
     * Null means not loaded yet. getItemCount reports zero until then, and onViewCreated uses null
     * to decide whether to fetch.
     */
    ArrayList<GetDIDAvaibleList.BuyDid> numbers = null;

    DID.Feature filter;
    private String countrycode;
    private String areaid;
    private String countryid;

    Drawable countryflag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf fails if FILTER is absent or is not the name of a DID.Feature constant, so
        // callers must always pass it.
        filter = DID.Feature.valueOf(getArguments().getString("FILTER"));
        countryid = getArguments().getString("COUNTRY");
        areaid = getArguments().getString("AREA_ID");
        countrycode = getArguments().getString("COUNTRY_CODE");
        countryflag = FlagUtils.getFlagDrawable(getContext(), getArguments().getString("COUNTRY_ISO"));
        // This is reset on every create, and only a recreation with saved state reads the cache,
        // so a fresh open always fetches.
        numbers = null;
        if (savedInstanceState != null) {
            numbers = GetDIDAvaibleList.getDIDs(getContext());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
        if (numbers == null) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.getDIDAvailableList(
                    countryid, areaid, filter
            ));
        }
    }

    private void updateSearch() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if (request.isOfType(GetDIDAvaibleList.OPCODE)){
            numbers = GetDIDAvaibleList.getDIDs(getContext());
            // After popping back on an empty result, execution still falls through to
            // updateSearch, which refreshes the adapter with zero rows.
            if (numbers.isEmpty()){
                Toast.makeText(getContext(), R.string.no_phones_in_the_area, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
            updateSearch();
        }
    }

    @Override
    public void onCancelRequest(Request request) {
        super.onCancelRequest(request);
        // The isResumed check keeps the back stack from being popped while the fragment is not in
        // the foreground, where a fragment transaction after state saving can throw
        // IllegalStateException.
        if (request.isOfType(GetDIDAvaibleList.OPCODE) && isResumed()) getFragmentManager().popBackStack();
    }



    /**
     * There is a single adapter instance, and it reads the numbers field directly, so new data
     * appears only after notifyDataSetChanged.
     */
    private CountryAdapter adapter = new CountryAdapter();

    /**
     * Builds one row per available number, reusing the area-code item layout.
     */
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
            return numbers == null ? 0 : numbers.size();
        }
    }

    class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView flag;
        TextView country;
        TextView code;

        public CountryViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.flag);
            country = itemView.findViewById(R.id.country);
            code = itemView.findViewById(R.id.code);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that is being removed or is not yet laid out reports NO_POSITION, and
                    // ignoring that tap avoids indexing numbers with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    GetDIDAvaibleList.BuyDid did = numbers.get(position);
                    // Copying the fragment's arguments passes the country, area and filter data on
                    // to the buy screen, with the chosen number added as JSON under "DID".
                    Bundle extras = new Bundle(getArguments());
                    extras.putString("DID", BeldenixOperation.jsonMarshaller().toJson(did));
                    showFragment(BuyNumberFragment.class, extras);
                    ReporterHelper.Commercial commercial = ReporterHelper.getCurrentCommercial(context);
                    // The reported price is the sum of setuprateusd and fixrateusd. The step is
                    // set to 4, and both are saved by update before the BuyNumber event is logged
                    // with the number.
                    commercial.price = did.setuprateusd + did.fixrateusd;
                    commercial.step = 4;
                    commercial.update(context);
                    ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyNumber, did.getNumber());
                }
            });
        }

        /**
         * Every row shows the same flag loaded once in onCreate and puts the number in the country
         * text view, with the code view hidden.
         */
        public void apply(int position) {
            GetDIDAvaibleList.BuyDid did = numbers.get(position);
            flag.setImageDrawable(countryflag);
            country.setText(did.getNumber());
            code.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle() {
        // A missing COUNTRY_NAME or AREA_NAME argument shows up as "null" in the title, since Java
        // string concatenation turns a null String into that text.
        return getArguments().getString("COUNTRY_NAME") + "/" + getArguments().getString("AREA_NAME");
    }
}
