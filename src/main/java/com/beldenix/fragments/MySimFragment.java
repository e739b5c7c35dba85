/*
 * Lists the caller-id numbers cached by GetListDroidCallerId, marks the one matching the current
 * SIM, and opens a confirm or detail screen when one is tapped. updateDidsView reloads
 * activePhoneNumber and dids and redraws. It runs on view creation, on resume, in the observer for
 * OnDidsUpdateEvent, and when a GetListDroidCallerId request finishes. It also compares the
 * confirmed count before and after each reload to send MainActivity back to its initial screen
 * once the sole number becomes confirmed.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.annotations.ToolbarOverlayView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetImsiNumbers;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.util.FlagUtils;
import com.beldenix.util.Validator;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.my_sim_fragment_content)
@ToolbarOverlayView(R.layout.add_fab)
public class MySimFragment extends BeldenixToolbarFragment {

    /**
     * Bundle key set to true for the tapped number's screen when the list holds at most one entry.
     */
    public static final String LAST_NUMBER = "LAST_NUMBER";

    @Inject
    MainActivity mainActivity;

    @Inject
    TelephonyManager telephonyManager;

    MySimAdapter adapter = new MySimAdapter();

    @InjectView(R.id.fab)
    FloatingActionButton fab;

    @InjectView(R.id.list)
    RecyclerView list;

    @InjectView(R.id.warn_text)
    TextView warnText;

    /**
     * Null until the first refresh; getItemCount treats null as zero, and each refresh assigns a
     * new ArrayList built from the cached caller ids.
     */
    private ArrayList<GetListDroidCallerId.CallerId> dids;
    /**
     * Digits-only number of the current SIM; apply compares it with each entry's digits-only
     * number to pick the active row.
     */
    private String activePhoneNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateDidsView(null);

        list.setHasFixedSize(true);

        list.setLayoutManager(new LinearLayoutManager(getContext()));

        list.setItemAnimator(new DefaultItemAnimator());

        list.setAdapter(adapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(AddMyNumberFragment.class);
            }
        });

        getFragmentManager().getBackStackEntryCount();

    }

    /**
     * Returns false when there is no TelephonyManager or when the network operator is an empty
     * string. A null operator, or any non-empty one, gives true.
     */
    public Boolean isMobileAvailable() {
        if(telephonyManager == null) {
            return false;
        }

        if(telephonyManager.getNetworkOperator() != null && telephonyManager.getNetworkOperator().equals("")){
            return false;
        }

        return true;
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        // Only this request type triggers a reload; other finished requests are left to the
        // superclass.
        if (request.isOfType(GetListDroidCallerId.OPCODE)) {
            updateDidsView(null);
        }
    }

    private void updateDidsView(@Observes OnDidsUpdateEvent event) {

        // Stays null on the first load, when dids is still null, so the switch to the initial
        // screen cannot fire then. It must be read before dids is replaced below.
        Integer confirmedCallerIds = null;
        if(dids != null) {
            confirmedCallerIds = hasConfirmedNumbersCount();
        }
        // Non-digits are stripped so that the match in apply works on digits only.
        activePhoneNumber = Validator.numbersOnly(GetImsiNumbers.getNumber(getContext(), BeldenixOperation.getCurrentImsi(getContext())));
        dids = new ArrayList<>(GetListDroidCallerId.getAllSimCardsCached(getContext()));

        warnText.setVisibility(dids.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();

        // The only number has just become confirmed: switch to the initial screen
        if(confirmedCallerIds != null && confirmedCallerIds == 0 && hasConfirmedNumbersCount() == 1 && dids.size() == 1) {
            // Example: before the reload one unconfirmed number gives a count of 0. If the reload
            // returns that same single number confirmed, the count becomes 1 and the size is 1, so
            // the screen switches. With two numbers it does not switch.
            mainActivity.setInitialFragment();
        }
    }

    /**
     * Counts entries whose isConfirmed is true; a null list gives 0.
     */
    private int hasConfirmedNumbersCount() {
        int count = 0;
        if(dids != null) {
            for (GetListDroidCallerId.CallerId did : dids) {
                if(did.isConfirmed()) {
                    count++;
                }
            }
        }

        return count;
    }

    class MySimViewHolder extends RecyclerView.ViewHolder {
        ImageView flag;
        ImageView type;
        TextView name;
        TextView status;
        TextView number;

        public MySimViewHolder(View itemView) {
            super(itemView);

            flag = itemView.findViewById(R.id.flag);
            type = itemView.findViewById(R.id.type);
            name = itemView.findViewById(R.id.name);
            status = itemView.findViewById(R.id.status);
            number = itemView.findViewById(R.id.number);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    GetListDroidCallerId.CallerId did = dids.get(position);

                    Bundle bundle = new Bundle();
                    bundle.putString("phone", did.getPhoneNumber());
                    // True for a list of zero or one entries, so the opened screen knows this is
                    // the last remaining number.
                    if(dids.size() <= 1) {
                        bundle.putBoolean(LAST_NUMBER, true);
                    }

                    if (!did.isConfirmed()) {
                        showFragment(ConfirmMyNumberFragment.class, bundle);
                    } else {

                        // If number is active then do nothing
                        if(!String.valueOf("+" + did.getPhoneNumber()).equals(mainActivity.getActiveSimNumber())) {
                            // Reached only when the '+'-prefixed raw number differs from the
                            // activity's active SIM number; tapping the active number does
                            // nothing.
                            showFragment(MyConfirmedNumberFragment.class, bundle);
                        }
                    }
                }
            });

        }

        /**
         * The name row is always hidden and the number is shown as '+' followed by its digits.
         * Icon and status come from three cases: unconfirmed, confirmed and active, or confirmed
         * and not active.
         */
        public void apply(int position) {
            GetListDroidCallerId.CallerId did = dids.get(position);


            name.setText("");
            name.setVisibility(View.GONE);

            number.setText("+" + Validator.numbersOnly(did.getPhoneNumber()));

            boolean activeSim = Validator.numbersOnly(did.getPhoneNumber()).equals(activePhoneNumber);

            if(did.isConfirmed()) {
                if(activeSim) {
                    type.setImageResource(R.drawable.check_icn);
                    status.setText(R.string.did_active);
                    status.setVisibility(View.VISIBLE);
                } else {
                    // Rows are recycled, so the status and icon left by an earlier binding are
                    // cleared explicitly.
                    status.setText(null);
                    status.setVisibility(View.GONE);
                    type.setImageDrawable(null);
                }

            } else {
                type.setImageResource(R.drawable.popup_lock);
                status.setText(R.string.not_confirmed);
                status.setVisibility(View.VISIBLE);
            }

            // Unlike the numbers list, the flag comes straight from the entry's own country code
            // rather than from parsing the number.
            flag.setImageDrawable(FlagUtils.getFlagDrawable(getContext(), did.getCountryCode()));
        }
    }

    class MySimAdapter extends RecyclerView.Adapter<MySimViewHolder> {
        @Override
        public MySimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MySimViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my_number, parent, false));
        }

        @Override
        public void onBindViewHolder(MySimViewHolder holder, int position) {
            holder.apply(position);
        }

        @Override
        public int getItemCount() {
            return dids == null ? 0 : dids.size();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads each time the fragment resumes, so changes made on screens opened from this list
        // show when the user returns.
        updateDidsView(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getTitle() {
        return getString(R.string.my_sim);

    }

}
