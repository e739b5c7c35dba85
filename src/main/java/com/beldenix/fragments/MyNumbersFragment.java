/*
 * Lists the user's numbers and opens a screen chosen by each number's state when one is tapped.
 * The field dids is reloaded from GetDIDs.all when the view is created and in the observer method
 * for OnDidsUpdateEvent. Each reload then tells the adapter to redraw. The adapter and every view
 * holder read that same list by position, so a holder's position is valid only against the list
 * loaded at the last redraw. The floating button starts the purchase flow, and the message view
 * shows only while the list is empty.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.classic.R;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetDIDs;
import com.beldenix.datadroid.operation.GetDIDsFromShoppingCart;
import com.beldenix.events.OnDidsUpdateEvent;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.CountryCodeUtil;
import com.beldenix.util.CountryPrefixDetails;
import com.beldenix.util.FlagUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_my_numbers)
public class MyNumbersFragment extends BeldenixFragment {

    /**
     * Created with the fragment so it exists before onViewCreated attaches it to the list; it has
     * no data of its own and sizes itself from dids.
     */
    MyNumbersAdapter adapter = new MyNumbersAdapter();

    @InjectView(R.id.fab)
    FloatingActionButton fab;

    @InjectView(R.id.list)
    RecyclerView list;

    @InjectView(R.id.message)
    TextView message;

    /**
     * Null until the first updateDidsView call; getItemCount treats null as zero. Each refresh
     * assigns a new list rather than editing the old one.
     */
    private ArrayList<DID> dids;

    @Override
    public String getTitle() {
        return context.getString(R.string.numbers);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The event argument is unused, so null is passed to run the same refresh the event
        // observer runs.
        updateDidsView(null);

        // Tells RecyclerView that changes to the items never change the list's own size, so it can
        // skip relayout of its parent.
        list.setHasFixedSize(true);

        list.setLayoutManager(new LinearLayoutManager(getContext()));

        list.setItemAnimator(new DefaultItemAnimator());

        list.setAdapter(adapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the start of a purchase before the picker opens; the buy-intent event is
                // logged after the fragment switch is requested.
                ReporterHelper.startNewCommercial(context);

                showFragment(PickNumberTypeFragment.class);
                ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyIntent);
            }
        });

    }

    /**
     * The whole list is replaced, so notifyDataSetChanged is used instead of per-item
     * notifications. An empty result shows the message and a non-empty one hides it.
     */
    private void updateDidsView(@Observes OnDidsUpdateEvent event) {
        dids = GetDIDs.all(getContext());
        message.setVisibility(dids.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    class MyNumberViewHolder extends RecyclerView.ViewHolder {
        ImageView flag;
        ImageView type;
        TextView name;
        TextView status;
        TextView number;

        public MyNumberViewHolder(View itemView) {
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
                    // getAdapterPosition returns NO_POSITION while the holder is detached or a
                    // data change is not yet laid out; returning avoids calling dids.get(-1).
                    if (position == RecyclerView.NO_POSITION) return;
                    DID did = dids.get(position);

                    Bundle bundle = new Bundle();
                    bundle.putString("DID", did.getId());

                    // Branch order matters. Any active number goes to settings, whatever its
                    // subtype. Only inactive ones are then checked for unfinished private setup,
                    // then for being in the cart. Anything else gets the alert.
                    if(did.isActive()) {
                        showFragment(NumberSettingsFragment.class, bundle);
                    } else if(did instanceof GetDIDs.ActiveDID && !((GetDIDs.ActiveDID) did).isPrivateDidSetUpComplete()) {
                        showFragment(ConfirmMyVirtualNumberFragment.class, bundle);
                    } else if(did instanceof GetDIDsFromShoppingCart.CartDID) {
                        showFragment(InCartNumberFragment.class, bundle);
                    } else {
                        String dialogMessage = getString(R.string.only_active_did_settings);
                        // The document hint is appended only for a WaitingDID that reports it is
                        // waiting for documents; other inactive numbers get the base message
                        // alone.
                        if(did instanceof GetDIDs.WaitingDID && ((GetDIDs.WaitingDID) did).isWaitingDocs()) {
                            dialogMessage += " " + getString(R.string.send_docs_info);
                        }

                        new BeldenixAlertDialogFragment.Builder(getContext())
                                .setPositiveText(R.string.ok)
                                .setTitle(R.string.attention_exclamation)
                                .setMessage(dialogMessage)
                                .show();
                    }

                }
            });
        }

        /**
         * Fills one row from dids at the given position. Status comes from isActive and the icon
         * from the PRIVATE type check.
         */
        public void apply(int position) {
            DID did = dids.get(position);
            name.setText(did.getName());
            number.setText(did.getNumber());

            status.setText(getText(did.isActive() ? R.string.did_active : R.string.did_inactive));
            type.setImageResource(did.getType() == DID.Type.PRIVATE ? R.drawable.sim_icn : R.drawable.icn_login_phone);

            // Runs after the generic status and icon so that cart items override both; moving it
            // above them would lose the cart look.
            if(did instanceof GetDIDsFromShoppingCart.CartDID) {
                status.setText(R.string.in_cart);
                type.setImageResource(R.drawable.ic_action_shopping_cart);
            }

            // The country is found from the number's prefix, and its ISO code picks the flag
            // drawable.
            CountryPrefixDetails details = CountryCodeUtil.getCountryPhoneIsoByCode(did.getNumber());
            flag.setImageDrawable(FlagUtils.getFlagDrawable(getContext(), details.getISO()));


        }
    }

    /**
     * Each row is inflated from item_my_number; all binding is delegated to the holder's apply.
     */
    public class MyNumbersAdapter extends RecyclerView.Adapter<MyNumberViewHolder> {
        @Override
        public MyNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyNumberViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_my_number, parent, false));
        }

        @Override
        public void onBindViewHolder(MyNumberViewHolder holder, int position) {
            holder.apply(position);
        }

        @Override
        public int getItemCount() {
            return dids == null ? 0 : dids.size();
        }

    }


    @Override
    public int getIconResId() {
        return R.drawable.ic_add_number_selector;
    }

}
