/*
 * Shows the confirmed caller IDs as a list, with a placeholder row on top for calling without a
 * caller ID, and lets the user choose one. onViewCreated loads the list and the stored choice into
 * the fields cids and currentDid, which the inner adapter and its view holders read directly. A
 * row click stores the choice with GetAvailableCallerIdsList.setCallerId, broadcasts
 * OnCallerIdChange, reports the result and closes the dialog.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetAvailableCallerIdsList;
import com.beldenix.events.OnCallerIdChange;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.ui.custom.NoScrollLayoutManager;
import com.beldenix.util.Validator;

import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.dialog_pick_caller_id)
public class CallerIdDialogFragment extends BeldenixDialogFragment {
    /**
     * Backing list for the adapter; after onViewCreated, position 0 holds the placeholder whose id
     * is null.
     */
    List<GetAvailableCallerIdsList.CallerID> cids;
    /**
     * The selected caller ID; null stands for calling without one, and that is how the placeholder
     * row is matched as selected.
     */
    GetAvailableCallerIdsList.CallerID currentDid;
    @InjectView(R.id.rvCallerIDs)
    RecyclerView list;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    public class CallerIDsAdapter extends RecyclerView.Adapter<CallerIDsAdapter.ViewHolder> {
        private LayoutInflater layoutInflater;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView label;
            private TextView number;
            private ImageView selected;

            public ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION (-1) while a row is being laid
                        // out or removed, so the index is range-checked before use.
                        long i = getAdapterPosition();
                        if (i >= 0 && i < CallerIdDialogFragment.this.cids.size()) {
                            CallerIdDialogFragment.this.currentDid = CallerIdDialogFragment.this.cids.get((int) i);
                            // The first entry is the "no caller ID" placeholder
                            if (CallerIdDialogFragment.this.currentDid.id == null) {
                                // Null, not the placeholder object, is what applyData treats as
                                // "placeholder selected" and what goes to setCallerId and the
                                // event.
                                CallerIdDialogFragment.this.currentDid = null;
                            }
                            GetAvailableCallerIdsList.setCallerId(CallerIdDialogFragment.this.getContext(), CallerIdDialogFragment.this.currentDid);
                            CallerIdDialogFragment.this.fireGlobal(new OnCallerIdChange(CallerIdDialogFragment.this.currentDid));
                            // The check marks are refreshed before dismissing. The analytics call
                            // then reports "No" for the placeholder, or the chosen number
                            // otherwise.
                            CallerIdDialogFragment.this.list.getAdapter().notifyDataSetChanged();
                            CallerIdDialogFragment.this.dismiss();
                            ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.CallerIdResult, CallerIdDialogFragment.this.currentDid == null ? "No" : CallerIdDialogFragment.this.currentDid.getNumber());
                        }
                    }
                });
                this.icon = itemView.findViewById(R.id.ivPhoneStorage);
                this.number = itemView.findViewById(R.id.tvCallerId);
                this.label = itemView.findViewById(R.id.tvCallerIdLabel);
                this.selected = itemView.findViewById(R.id.ivChosen);
            }

            public void applyData(GetAvailableCallerIdsList.CallerID callerID) {
                int i;
                if (callerID.id == null) {
                    this.icon.setImageBitmap(null);
                    this.number.setText(R.string.call_without_local_number);
                    this.label.setText("");
                    // Visibility 8 is GONE, so the empty label takes no space; below, 0 is VISIBLE
                    // and 4 is INVISIBLE.
                    this.label.setVisibility(8);
                } else {
                    ImageView imageView = this.icon;
                    // PRIVATE numbers get the SIM icon; any other DID type gets the phone icon.
                    if (callerID.getType() == DID.Type.PRIVATE) {
                        i = R.drawable.sim_icn;
                    } else {
                        i = R.drawable.icn_login_phone;
                    }
                    imageView.setImageResource(i);
                    this.number.setText(callerID.getNumber());
                    if (Validator.isEmpty(callerID.getName())) {
                        this.label.setVisibility(8);
                    } else {
                        this.label.setText(callerID.getName());
                        this.label.setVisibility(0);
                    }
                }
                // A row is checked when its number equals the stored one, or when nothing is
                // stored and it is the placeholder. Hiding with INVISIBLE instead of GONE keeps
                // the mark's space reserved on every row.
                if ((CallerIdDialogFragment.this.currentDid != null && callerID.getNumber().equals(CallerIdDialogFragment.this.currentDid.getNumber())) || (CallerIdDialogFragment.this.currentDid == null && callerID.id == null)) {
                    this.selected.setVisibility(0);
                } else {
                    this.selected.setVisibility(4);
                }
            }
        }

        public CallerIDsAdapter(LayoutInflater layoutInflater) {
            this.layoutInflater = layoutInflater;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new ViewHolder(this.layoutInflater.inflate(R.layout.item_pick_caller_id, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.applyData(CallerIdDialogFragment.this.cids.get(position));
        }

        @Override
        public int getItemCount() {
            return CallerIdDialogFragment.this.cids.size();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The insert below needs the list returned by confirmedCallerIDs to support add at an
        // index.
        this.cids = GetAvailableCallerIdsList.confirmedCallerIDs(getContext());
        GetAvailableCallerIdsList.CallerID callerID = new GetAvailableCallerIdsList.CallerID();
        callerID.id = null;
        // The placeholder goes first and shifts every real caller ID down by one, so position 1 is
        // the first confirmed ID.
        this.cids.add(0, callerID);
        this.currentDid = GetAvailableCallerIdsList.getCallerId(getContext());
        this.list.setLayoutManager(new NoScrollLayoutManager(getContext(), 1, false));
        this.list.setNestedScrollingEnabled(false);
        this.list.setAdapter(new CallerIDsAdapter(getLayoutInflater(savedInstanceState)));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallerIdDialogFragment.this.dismiss();
            }
        });
        // Logs that the picker was opened; the choice itself is logged on click as CallerIdResult.
        ReporterHelper.event(ReporterHelper.Category.Application, ReporterHelper.Action.CallerIdIntent);
    }
}
