package com.beldenix.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.service.WorkerService;

public class BootUpReceiver extends BroadcastReceiver {

	/**
	 * Sets up the SIP profile through {@link WorkerService} after the phone boots,
	 * if autostart is enabled in the application preferences.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Autostart is enabled unless the user turned it off.
		Boolean serviceStartOnBootUp = BeldenixApplication.getPreferenceValue(context, R.string.preference_autostart, true);

		// A missing preference counts as enabled, so after a fresh install the profile is set up
		// on boot.
		if (serviceStartOnBootUp) {
			WorkerService.setupSipProfile(context);
		}
	}
}
