/*
 * Shows the number types the user can buy. Tapping voice, SMS, fax or toll-free records the choice
 * as step 1 of the current commercial report and opens PickCountryFragment with that feature's
 * name under FILTER. The virtual SIM entry instead sends a collapsed install request, unless the
 * activity already shows a dialog. When that request finishes, this screen is popped and a notice
 * naming the cached user email is shown.
 */
package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.ToolbarContentView;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.DID;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.SendPrivatNumInstall;
import com.beldenix.fragments.base.BeldenixToolbarFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.logging.ReporterHelper;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

@ToolbarContentView(R.layout.fragment_select_number_type)
public class PickNumberTypeFragment extends BeldenixToolbarFragment {

    /**
     * Argument key that PickCountryFragment reads back with valueOf, so the value must be a
     * DID.Feature name.
     */
    public static final String FILTER = "FILTER";

    @InjectView(R.id.type_fax) TextView typeFax;
    @InjectView(R.id.type_sms) TextView typeSMS;
    @InjectView(R.id.type_voice) TextView typeVoice;
    @InjectView(R.id.type_toll_free) TextView typeTollFree;
    @InjectView(R.id.virtual_sim) TextView virtualSim;

    @Inject MainActivity mainActivity;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        virtualSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the request while any dialog is showing, so taps behind an open dialog do
                // not send another install request.
                if(!mainActivity.hasActiveDialogs()) {
                    requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.sendPrivatNumInstall());
                }
            }
        });

        typeVoice.setOnClickListener(selectCountry(DID.Feature.VOICE));
        typeSMS.setOnClickListener(selectCountry(DID.Feature.SMS));
        typeFax.setOnClickListener(selectCountry(DID.Feature.FAX));
        typeTollFree.setOnClickListener(selectCountry(DID.Feature.TOLLFREE));
    }

    /**
     * Builds one listener per feature, with the feature captured in the closure, so all four
     * country entries share the same path.
     */
    private View.OnClickListener selectCountry(final DID.Feature filterFeature) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString(FILTER, filterFeature.name());
                ReporterHelper.Commercial commercial  = ReporterHelper.getCurrentCommercial(context);
                // Stores the chosen type and step 1 in the current commercial report and saves it
                // through update before the next screen opens.
                commercial.type = filterFeature;
                commercial.step = 1;
                commercial.update(context);
                showFragment(PickCountryFragment.class, b);
                ReporterHelper.event(ReporterHelper.Category.DIDs, ReporterHelper.Action.BuyType, filterFeature.toString());
            }
        };
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);
        if(request.isOfType(SendPrivatNumInstall.OPCODE)) {
            // Leaves this screen first, then shows the notice over the previous one.
            getFragmentManager().popBackStack();
            new BeldenixAlertDialogFragment
                    .Builder(getContext())
                    .setTitle(R.string.type_virtual_sim)
                    .setMessage(getString(R.string.send_privat_num_install_notice,
                            GetUserData.cached(getContext()).email))
                    .setPositiveText(R.string.ok)
                    .show();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.select_number_type);
    }
}
