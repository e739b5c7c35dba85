/*
 * Reacts to a broadcast by running the initial-checks request through an injected request manager,
 * with no result listener.
 */
package com.beldenix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public class SimChangedReceiver extends BroadcastReceiver {

	@Inject
	BeldenixRequestManager requestManager;

	public SimChangedReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Injection happens here, not in the constructor, because a Context is only available once
		// onReceive is called.
		RoboGuice.getInjector(context.getApplicationContext()).injectMembers(this);

		requestManager.execute(BeldenixRequestFactory.initialChecks(), null);
	}

}
