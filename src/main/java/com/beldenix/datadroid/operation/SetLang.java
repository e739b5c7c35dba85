/*
 * Sets the account language on the server, then clears cached destination costs and stores the
 * language locally. The server call's result is not inspected, but if the call throws, neither the
 * cache nor the local setting changes.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.util.Locale;

public class SetLang extends BeldenixOperation {
	public static int OPCODE;
	public static final String LANG = "lang";

	public static final String URL_TELECOMAX_METHOD = "setLang";

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		String lang = request.getString(LANG);

		// A missing entry falls back to the language of the device's default locale, for example
		// "en".
		if(lang == null) {
			lang = Locale.getDefault().getLanguage();
		}

		requestBeldenixCABAPI(context, GenericService2Response.class,
				URL_TELECOMAX_METHOD,
				lang.toLowerCase(),
				"yes"
		);

		// Cleared so destination costs are fetched again after the change. The locally stored
		// value keeps its original case, while the server received it lowercased.
		GetDestinationCost.cache.clear();
		GetUserData.setLangSetting(context, lang);
		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
}
