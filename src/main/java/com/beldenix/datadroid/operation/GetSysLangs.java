/*
 * Requests the system language list and caches the response. cached() returns the languages sorted
 * by code, or an empty list when nothing is cached. The raw body is wrapped under a "languages"
 * key so that it parses into a map, and a response counts as successful only when that map is
 * present.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GetSysLangs extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "getSysLangs";

	public static ArrayList<Lang> cached(Context context) {
		ArrayList<Lang> languages = new ArrayList<GetSysLangs.Lang>();
		Response cached = getCachedResponse(context, Response.class);

		if (cached != null) {
			languages.addAll(cached.languages.values());
			// Languages are sorted in ascending natural String order of code, e.g. "de" before
			// "en".
			Collections.sort(languages, new Comparator<Lang>() {

				@Override
				public int compare(Lang arg0, Lang arg1) {
					return arg0.code.compareTo(arg1.code);
				}
			});
		}

		return languages;
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);

		// Nothing is returned; the cached response is read later through cached().
		requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD);

		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}

	public class Response extends GenericService2Response {
		HashMap<String, Lang> languages;

		@Override
		protected boolean isSuccessResponse() {
			return languages != null;
		}

		@Override
		protected String prepareParseBody(String raw) {
			// For example, a raw body {"1":{...}} becomes {"languages":{"1":{...}}}.
			return "{\"languages\":" + raw + "}";
		}


	}

	public class Lang {
		Integer id;
		public String name;
		public String code;
		public String full_code;
		public String iso_693_1;
		public String iso_693_3;
		public String locale;

	}
}
