/*
 * Lists the areas of one country that offer a given DID feature, filtered by a search query and
 * sorted by description, and opens the available-numbers screen for a tapped area. onCreate reads
 * the country and feature from the arguments, loads areas with GetDIDArea.getAreas, enqueues a
 * GetDIDArea request on first creation and runs the sorter. The sorter reads the shared fields
 * areas, filter, searchquery and countrycode, and its uicomplete publishes the result into
 * sorted_areas, which the adapter and view holders read. When the request finishes, the areas are
 * reloaded and sorted again with closeOnEmpty set.
 */
package com.beldenix.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDArea;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.FlagUtils;
import com.beldenix.util.PoolWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;

import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.recycler_list_view)
public class DidAreaFragment extends BeldenixToolbarFragment {
	/**
	 * Keys read from the fragment arguments; COUNTRY holds the id passed to GetDIDArea, while
	 * FILTER, AREA_ID and AREA_NAME are used as plain literals.
	 */
	public static final String COUNTRY = "COUNTRY";
	public static final String COUNTRY_ISO = "COUNTRY_ISO";
	public static final String COUNTRY_CODE = "COUNTRY_CODE";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";

	/**
	 * Trimmed, lower-cased text from the search view; null or empty means no text filter.
	 */
	public String searchquery = null;
	/**
	 * Set by every updateSearch call; when true, uicomplete may leave the screen if nothing
	 * matches.
	 */
	public boolean closeOnEmpty = false;
	ArrayList<GetDIDArea.CountryArea> areas = null;
	/**
	 * Rows the adapter shows; null counts as an empty list.
	 */
	ArrayList<GetDIDArea.CountryArea> sorted_areas = null;
	DID.Feature filter;
	private String countryid;
	private String countrycode;
	Drawable countryflag;
	@InjectView(R.id.list)
	RecyclerView list;
	private CountryAdapter adapter = new CountryAdapter();
	@Inject
	PoolWorker poolWorker;
	/**
	 * run() builds its result in a local list and stores it in its own field when done, and only
	 * uicomplete() copies it into sorted_areas, so the adapter never sees a half-built list.
	 */
	PoolWorker.Runner sorter = new PoolWorker.Runner() {
		ArrayList<GetDIDArea.CountryArea> sorted;

		@Override
		public void run() {
			ArrayList<GetDIDArea.CountryArea> sorted = new ArrayList<>();
			// With a query, an area is kept if it has the feature and either its lower-cased
			// description or its full dialing code contains the query; country code 44 and area
			// code 20 give +4420, which matches the query 442.
			if (!TextUtils.isEmpty(searchquery))
				for (GetDIDArea.CountryArea area : areas) {
					if (area.hasFeature(filter)) {
						if (
								area.getDescription().toLowerCase().contains(searchquery)
										|| ("+" + countrycode + area.getCode()).toLowerCase().contains(searchquery)
						)
							sorted.add(area);
					}
				}
			else {
				for (GetDIDArea.CountryArea area : areas)
					if (area.hasFeature(filter))
						sorted.add(area);
				// Only an empty result with no query becomes null, which uicomplete treats as
				// nothing found; a query with no hits leaves an empty list, so searching never
				// closes the screen.
				if (sorted.isEmpty()) sorted = null;
			}

			// String.compareTo is case-sensitive, so descriptions starting with uppercase letters
			// sort before lowercase ones.
			if (sorted != null)
				Collections.sort(sorted, new Comparator<GetDIDArea.CountryArea>() {
					@Override
					public int compare(GetDIDArea.CountryArea lhs, GetDIDArea.CountryArea rhs) {
						return lhs.getDescription().compareTo(rhs.getDescription());
					}
				});
			this.sorted = sorted;
		}

		@Override
		public void uicomplete() {
			// A sort that ends after the screen was closed or left is dropped.
			if (!isAdded()) return;
			// closeOnEmpty is true only on the sort started by onRequestFinished, so only an empty
			// list after the refresh shows the toast and pops the screen.
			if (sorted == null && closeOnEmpty) {
				Toast.makeText(getContext(), R.string.no_phones_in_the_area, Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack();
			} else {
				sorted_areas = sorted;
				adapter.notifyDataSetChanged();
				if (closeOnEmpty) {
					// When the refreshed list is shown on a screen that filters on SMS, a warning
					// dialog is shown as well.
					if (DID.Feature.SMS == filter) {
						new BeldenixAlertDialogFragment.Builder(getContext())
								.setTitle(getString(R.string.warning))
								.setMessage(getString(R.string.sms_capabilities_warning))
								.setPositiveText(R.string.ok)
								.show();
					}
					L.d("Warn");
				}
			}
		}
	};

	/**
	 * The same Runner instance is reused for every call, so each search reruns the one sorter over
	 * the current fields.
	 */
	private void updateSearch(boolean onEmptyClose) {
		closeOnEmpty = onEmptyClose;
		poolWorker.execute(sorter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FILTER must name a DID.Feature constant; valueOf throws IllegalArgumentException for an
		// unknown name and NullPointerException when the argument is missing.
		filter = DID.Feature.valueOf(getArguments().getString("FILTER"));
		countryid = getArguments().getString(COUNTRY);
		countrycode = getArguments().getString(COUNTRY_CODE);
		countryflag = FlagUtils.getFlagDrawable(getContext(), getArguments().getString(COUNTRY_ISO));
		areas = GetDIDArea.getAreas(getContext(), countryid);
		// The request is enqueued only on first creation, not when the fragment is recreated from
		// saved state.
		if (savedInstanceState == null) {
			requestHandler.enqueuRequest(BeldenixRequestFactory.getDIDArea(countryid));
		}
		// Run with closeOnEmpty false, so an empty starting list leaves the screen open until the
		// request finishes.
		updateSearch(false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setItemAnimator(new DefaultItemAnimator());
		list.setAdapter(adapter);
		// Clearing first makes the toolbar hold only the contacts_menu items each time the view is
		// created.
		getToolbar().getMenu().clear();
		getToolbar().inflateMenu(R.menu.contacts_menu);
		SearchView searchView = (SearchView) getToolbar().getMenu().findItem(R.id.menu_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String p1) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String p1) {
				// Every keystroke stores the normalized query and reruns the sorter; a submit does
				// nothing more and returns true.
				searchquery = p1.trim().toLowerCase();
				updateSearch(false);
				return true;
			}
		});

	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		super.onRequestFinished(request, resultData);
		if (request.isOfType(GetDIDArea.OPCODE)) {
			areas = GetDIDArea.getAreas(getContext(), countryid);
			updateSearch(true);
		}
	}

	@Override
	public void onCancelRequest(Request request) {
		super.onCancelRequest(request);
		if (request.isOfType(GetDIDArea.OPCODE)) {
			// Popping only while resumed avoids changing the back stack after the state is saved,
			// where popBackStack can throw IllegalStateException.
			if (isResumed())
				getFragmentManager().popBackStack();
		}
	}

	@Override
	public String getTitle() {
		return getArguments().getString(COUNTRY_NAME);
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
					// A row with no current adapter position ignores the click.
					int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) return;
					GetDIDArea.CountryArea area = sorted_areas.get(position);
					Bundle bundle = new Bundle();
					// The next screen receives every argument of this one plus the chosen area's
					// code and description.
					bundle.putAll(getArguments());
					bundle.putString("AREA_ID", area.getCode());
					bundle.putString("AREA_NAME", area.getDescription());
					showFragment(AreaAvailableNumbersFragment.class, bundle);
					hideKeyboard();
					// Marks the purchase flow as having reached step 3, then logs the choice with
					// the country code and area code joined and parsed as a long, so 44 and 20
					// give 4420.
					ReporterHelper.Commercial commercial = ReporterHelper.getCurrentCommercial(context);
					commercial.step = 3;
					commercial.update(context);
					ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyArea, area.getDescription(), Long.valueOf(countrycode + area.getCode()));
				}
			});
		}

		public void apply(int position) {
			// Each row shows the country flag, the area description and the full code, for example
			// +4420.
			GetDIDArea.CountryArea area = sorted_areas.get(position);
			flag.setImageDrawable(countryflag);
			country.setText(area.getDescription());
			code.setText(String.format("+%s%s", countrycode, area.getCode()));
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
			return sorted_areas == null ? 0 : sorted_areas.size();
		}
	}
}
