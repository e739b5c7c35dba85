/*
 * Shows call totals for a chosen date range and phone number. Picking a date or a number calls
 * updateReport, which sends a call-history request. The result Bundle is kept in lastResponse and
 * drawn by updateLastData. onCreate either restores the range and last result from saved state or
 * defaults to the start of the current month up to now. onResume only asks for a new report when
 * no result is held. The spinner's first row means all numbers, and its other rows are the active
 * standard or private numbers, which are re-read on each number-update event.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetCallHistrory;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.fragments.dialog.BeldenixDatePickerFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.CountryPrefixDetails;
import com.beldenix.util.FlagUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_statistics)
public class StatisticsFragment extends BeldenixToolbarFragment {

    private final static String FROM = "FROM";
    private final static String UNTIL = "UNTIL";
    private final static String LAST_DATA = "LAST_DATA";
    /**
     * Last call-history result, or null while none has arrived or a new request is pending; null
     * makes updateLastData hide both the error and the values panel. It is saved with the instance
     * state, so recreation redraws it without refetching.
     */
    Bundle lastResponse = null;
    @Inject
    MainActivity mainActivity;
    @InjectView(R.id.from_text)
    TextView fromText;
    @InjectView(R.id.from_area)
    LinearLayout fromArea;
    @InjectView(R.id.until_text)
    TextView untilText;
    @InjectView(R.id.until_area)
    LinearLayout untilArea;
    @InjectView(R.id.numbers)
    Spinner numbers;
    @InjectView(R.id.call_count)
    TextView callCount;
    @InjectView(R.id.call_duration)
    TextView callDuration;
    @InjectView(R.id.call_costs)
    TextView callCosts;
    @InjectView(R.id.perioderr)
    TextView periodErr;
    @InjectView(R.id.datavalues)
    View datavalues;
    /**
     * The two ends may be in either order, since updateReport sorts them before sending; a
     * received response overwrites both with the period it reports.
     */
    Date from;
    Date until;

    /**
     * Read by MyNumbersAdapter; it must be non-null before the adapter is asked for its count,
     * which is why updateDidsView runs before setAdapter.
     */
    private ArrayList<GetDIDs.ActiveDID> dids;
    private MyNumbersAdapter availableNumbers = new MyNumbersAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key makes getLong return 0, so an end that was null when saved comes back as
        // the epoch.
        if (savedInstanceState != null) {
            from = new Date(savedInstanceState.getLong(FROM));
            until = new Date(savedInstanceState.getLong(UNTIL));
            lastResponse = savedInstanceState.getBundle(LAST_DATA);
        } else {
            lastResponse = null;
            until = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(until);
            // Example: at 14:35:12 on the 17th, from becomes 00:00:00 on the 1st of that month,
            // while until stays at the current time.
            c.set(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            from = c.getTime();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (from != null) {
            bundle.putLong(FROM, from.getTime());
        }
        if (until != null) {
            bundle.putLong(UNTIL, until.getTime());
        }
        // A null result is stored as null and restored as null, so onResume requests the report
        // again.
        bundle.putBundle(LAST_DATA, lastResponse);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills dids before the adapter is attached, because getCount reads its size.
        updateDidsView(null);
        numbers.setAdapter(availableNumbers);
        fromArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 marks the from picker; setPickerDate matches its result on this
                // code.
                new BeldenixDatePickerFragment().setSelectedDate(from).setRequestCode(0).show(getContext());
            }
        });
        untilArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 marks the until picker.
                new BeldenixDatePickerFragment().setSelectedDate(until).setRequestCode(1).show(getContext());
            }
        });
        numbers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs the report only when a row view is passed with the selection.
                if (view != null) {
                    updateReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.Statistics);
    }

    @Override
    public String getTitle() {
        return getString(R.string.statistics);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetch only when nothing is cached; updateLastData then draws either the cached result
        // or the empty state.
        if (lastResponse == null) {
            updateReport();
        }
        updateLastData();
    }

    @Override
    public void onDestroy() {
        // Cancels outstanding requests so no result is delivered to this fragment after it is
        // destroyed.
        requestHandler.cancelAllRequests();
        super.onDestroy();
    }

    private void updateReport() {
        updateDidsView(null);
        // Null when the all-numbers row is selected; the request is built with that null.
        GetDIDs.ActiveDID selected = (GetDIDs.ActiveDID) numbers.getSelectedItem();
        // Example: from on the 10th and until on the 5th give start on the 5th and end on the
        // 10th.
        Date start = new Date(Math.min(from.getTime(), until.getTime()));
        Date end = new Date(Math.max(from.getTime(), until.getTime()));
        // Clearing the cached result first hides both panels until the new response arrives.
        lastResponse = null;
        updateLastData();
        // Drops any earlier history request so an older range's result cannot replace the newer
        // one.
        requestHandler.cancelRequestType(GetCallHistrory.OPCODE);
        requestHandler.enqueuRequest(BeldenixRequestFactory.getCallHistory(selected, start, end));
    }

    private void updateLastData() {
        if (lastResponse != null) {
            // The response carries its own FROM and UNTIL, which replace the local range so the
            // labels show the period the result covers.
            boolean periodOk = lastResponse.getBoolean("PERIODOK");
            from = new Date(lastResponse.getLong("FROM"));
            until = new Date(lastResponse.getLong("UNTIL"));
            fromText.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(from));
            untilText.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(until));
            if (periodOk) {
                periodErr.setVisibility(View.GONE);
                datavalues.setVisibility(View.VISIBLE);
                int total_calls = lastResponse.getInt("TOTAL_CALLS", 0);
                float total_duration = lastResponse.getFloat("TOTAL_DURATION", 0);
                float total_cost = lastResponse.getFloat("TOTAL_COST", 0);
                callCount.setText(String.format("%d", total_calls));
                // formatElapsedTime takes seconds; for example 3725.4 rounds to 3725 and shows as
                // 1:02:05.
                callDuration.setText(DateUtils.formatElapsedTime(Math.round(total_duration)));
                // Two decimals in the default locale, for example 1.5 shows as 1.50 USD.
                callCosts.setText(String.format("%.2f USD", total_cost));
            } else {
                periodErr.setVisibility(View.VISIBLE);
                datavalues.setVisibility(View.GONE);
            }
        } else {
            periodErr.setVisibility(View.GONE);
            datavalues.setVisibility(View.GONE);
        }
    }

    /**
     * Called directly with null and also as an observer of number updates. It builds a new list
     * each time and keeps only active entries of STANDARD or PRIVATE type.
     */
    private void updateDidsView(@Observes OnDidsUpdateEvent ev) {
        dids = new ArrayList<>();
        for (GetDIDs.ActiveDID did : GetDIDs.active(getContext())) {
            if (did.isActive() && (did.getType() == DID.Type.STANDARD || did.getType() == DID.Type.PRIVATE)) {
                dids.add(did);
            }
        }
        availableNumbers.notifyDataSetChanged();
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        // Only call-history results are kept; other request types go only to the superclass.
        if (request.isOfType(GetCallHistrory.OPCODE)) {
            lastResponse = resultData;
            updateLastData();
        }
    }

    public void setPickerDate(@Observes OnContextTargetedDialogResult ev) {
        // Only a positive result changes the range, so a cancelled picker leaves it as it was;
        // each accepted date triggers a new report.
        if (ev.is(BeldenixDialogFragment.DialogResult.POSITIVE, Integer.valueOf(0))) {
            from = (Date) ev.getUserData();
            updateReport();
        }
        if (ev.is(BeldenixDialogFragment.DialogResult.POSITIVE, Integer.valueOf(1))) {
            until = (Date) ev.getUserData();
            updateReport();
        }
    }

    /**
     * Row 0 is the all-numbers entry with a null item, and rows 1 to n map to dids at position
     * minus one. For example, two numbers give a count of 3, and getItem(2) returns dids.get(1).
     */
    public class MyNumbersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dids.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : dids.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so both branches set all four views to avoid showing a
            // previous row's content.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_report_number, parent, false);
            if (position == 0) {
                ((ImageView) convertView.findViewById(R.id.flag)).setImageResource(R.drawable.ic_all);
                ((ImageView) convertView.findViewById(R.id.type)).setImageResource(R.drawable.icn_login_phone);
                ((TextView) convertView.findViewById(R.id.name)).setText(null);
                ((TextView) convertView.findViewById(R.id.number)).setText(R.string.all_numbers);
            } else {
                GetDIDs.ActiveDID did = (GetDIDs.ActiveDID) getItem(position);
                // The country, and from it the flag, is looked up from the number's prefix.
                CountryPrefixDetails country = CountryCodeUtil.getCountryPhoneIsoByCode(did.getNumber());
                ((ImageView) convertView.findViewById(R.id.flag)).setImageDrawable(FlagUtils.getFlagDrawable(getContext(), country.getISO()));
                ((ImageView) convertView.findViewById(R.id.type)).setImageResource(did.getType() == DID.Type.PRIVATE ? R.drawable.sim_icn : R.drawable.icn_login_phone);
                ((TextView) convertView.findViewById(R.id.name)).setText(did.getName());
                ((TextView) convertView.findViewById(R.id.number)).setText(did.getNumber());
            }
            return convertView;
        }
    }
}
