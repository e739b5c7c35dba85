/*
 * Shows a blocking progress overlay dialog that hides the custom progress bar and displays only
 * the locking progress view.
 */
package com.beldenix.fragments.dialog;

import android.os.Bundle;
import android.view.View;

import com.beldenix.classic.R;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.ui.custom.BeldenixProgressBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.fragment_progress_overlay)
public class WaitProgressDialogFragment extends BeldenixDialogFragment {

    @InjectView(R.id.progressBar)
    BeldenixProgressBar progress;

    @InjectView(R.id.locking_progress)
    View lockingProgress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.progress.setVisibility(View.INVISIBLE);
        this.lockingProgress.setVisibility(View.VISIBLE);
        // Resource 0 removes the view's background, so only its content is drawn over the screen.
        this.lockingProgress.setBackgroundResource(0);
    }
}
