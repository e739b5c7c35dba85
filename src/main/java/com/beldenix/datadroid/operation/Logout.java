/*
 * Ends the session: it stops the worker service and calls the server logout, logging any failure
 * instead of throwing, then clears session values, cached responses and account preferences. Debug
 * mode, referral info, referrer, tutorial step and, only with remember-me set, email and password
 * are read before the clear and written back after it, so the clear must stay between those reads
 * and writes.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;
import com.beldenix.service.WorkerService;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;

import javax.inject.Inject;

public class Logout extends BeldenixOperation {

	@Inject
	SharedPreferences prefs;

	public static int OPCODE;

	public static final String URL_TELECOMAX_METHOD = "logout";

	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		// Catching everything lets the local cleanup run even when the server call fails or the
		// device is offline.
		try {
			WorkerService.stop(context);
			requestBeldenixCABAPI(context, String.class, URL_TELECOMAX_METHOD);
		} catch (Exception e) {
			L.e(e);
		}

		boolean debugModeActive = getHiddenDebugModeActive(context);

		// The tutorial step is kept in the injected preferences and is saved and restored around
		// the cleanup.
		final int tutorialStep = prefs.getInt("TUTORIAL_STEP", 0);

		final boolean rememberMe = getRememberMe(context);
		String email = null;
		String pwd = null;
		if (rememberMe) {
			email = getAccountLogin(context);
			pwd = getAccountPassword(context);
		}
		setA2BCookies(context, null);
		setAccountUserId(context, null);
		BeldenixInstallReffererReceiver.RefferalInfo info = getRefferal(context);
		final String referrer = getReferrer(context);
		cleanupCheckpoints();

		clearResponseCache(context, GetUserData.Response.class);
		clearResponseCache(context, GetSipInfo.Response.class);
		clearResponseCache(context, GetListDroidCallerId.Response.class);
		clearResponseCache(context, WhoAmI.Response.class);
		clearResponseCache(context, GetDIDs.Response.class);
		clearResponseCache(context, GetImsiNumbers.Response.class);
		clearResponseCache(context, GetDemoState.Response.class);

		setRefreshToken(context, null);
		setPusherChannelId(context, null);
		setDialerNumber(context, null);

		// Clearing the account preferences removes everything stored there, so every value meant
		// to survive logout must be written back after this line.
		getAccountPreferences(context).edit().clear().apply();
		RegisterGCM.clear(context);
		setHiddenDebugModeActive(context, debugModeActive);
		setRefferal(context, info);
		setReferrer(context, referrer);
		prefs.edit().putInt("TUTORIAL_STEP", tutorialStep).apply();

		if (rememberMe) {
			setAccountEmail(context, email);
			setAccountPassword(context, pwd);
		}

		// The remember-me choice is written after the clear so the next login screen still sees
		// it.
		setRememberMe(context, rememberMe);

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}

}
