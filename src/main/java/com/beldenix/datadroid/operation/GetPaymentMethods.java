/*
 * Loads the payment methods available for an amount and stores them in the response cache as an
 * OrderedMethods, grouped into ordered levels. Execute first runs the system-language and
 * account-readiness operations and reads the cached language list, then calls the
 * getPaymentMethods API with the amount. On a successful reply each method gets a sequential
 * index, and each level from sort_methods becomes a name plus a list of those indexes. Callers
 * read the result through cached(), since execute returns null.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.entity.PayMethod;
import com.beldenix.logging.L;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class GetPaymentMethods extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "getPaymentMethods";
	public static int OPCODE;
	
	public static final String REQUEST_TITLE = "requestTitle"; 
	public static final String REQUEST_METHOD = "requestMethod"; 
	public static final String LANG = "lang";
	public static final String SUMM = "summ";
	
	/**
	 * Success requires flag to be exactly "ok"; a null flag counts as failure, and then nothing is
	 * cached.
	 */
	public class Response extends GenericService2Response {

		Double summ_pay;
		ArrayList<PayMethod> pay_methods;
		/**
		 * Keyed by level; each inner map holds the level name under "named_normal" and otherwise
		 * numeric-string positions mapping to method ids as strings.
		 */
		HashMap<String, HashMap<String,String>> sort_methods;
		String error_msg;
		@Override
		protected boolean isSuccessResponse() {
			return "ok".equals(flag);
		}
		String flag;
		String summ_pay_currency;
		Double summ_pay_in_usd;
	}
	public class OrderedMethods {
		public String currentLanguage;
		public HashMap<Integer, PayMethod> methods = new HashMap<Integer, PayMethod>();
		public ArrayList<PayMethod> pay_methods = new ArrayList<PayMethod>();
		public ArrayList<AbstractMap.SimpleEntry<String,ArrayList<Integer>>> levels = new ArrayList<AbstractMap.SimpleEntry<String,ArrayList<Integer>>>();
		public ArrayList<GetSysLangs.Lang> languages = new ArrayList<GetSysLangs.Lang>();
	}
	public static OrderedMethods cached(Context context) {
		return getCachedResponse(context, OrderedMethods.class);
	}
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		
		String summ = request.getString(SUMM);
		
		
		executeEnclosed(context, BeldenixRequestFactory.getSysLangs());
		OrderedMethods ordm = new OrderedMethods();
		ordm.languages = GetSysLangs.cached(context);
		ordm.currentLanguage = request.getString(LANG);
		
		executeEnclosed(context, BeldenixRequestFactory.readyAccount());
		final Response response = requestBeldenixCABAPI(context, GetPaymentMethods.Response.class, URL_TELECOMAX_METHOD,
				summ
		);
		if (response.isSuccessResponse()) {
			// payment method id -> index in ordm.methods
			HashMap<Object,Integer> pmidtoIndex = new HashMap<Object,Integer>();
			
			ordm.pay_methods = response.pay_methods;
			for (final PayMethod paymeth : response.pay_methods) {
				// Indexes follow the reply order: three methods get 0, 1 and 2, which are the
				// values the levels refer to.
				Integer index = ordm.methods.size();
				pmidtoIndex.put(paymeth.id, index);
				ordm.methods.put(index, paymeth);
			}
			// Level keys sort as strings, so "10" comes before "2".
			final ArrayList<String> ll = new ArrayList<String>(response.sort_methods.keySet());
			Collections.sort(ll);
			for (String lv : ll) {
				HashMap<String, String> methlist = response.sort_methods.get(lv);
				// Removing the name first leaves only numeric keys for the comparator and parseInt
				// below; otherwise parsing "named_normal" would throw NumberFormatException.
				String levelName = methlist.remove("named_normal");
				ArrayList<String> mll = new ArrayList<String>(methlist.keySet());
				
				// Positions sort by numeric value, so "2" precedes "10"; a key that is not an
				// integer throws NumberFormatException.
				Collections.sort(mll, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						Integer thisVal = Integer.parseInt(a);
						Integer anotherVal = Integer.parseInt(b);
						return thisVal.compareTo(anotherVal);
					}
				});
				ArrayList<Integer> se = new ArrayList<Integer>();
				for (String msl : mll) {
					String midstring = methlist.get(msl);
					Integer mid = Integer.parseInt(midstring);
					// An id with no matching method adds null to the level list.
					se.add(pmidtoIndex.get(mid));
				}
				ordm.levels.add(new AbstractMap.SimpleEntry<String, ArrayList<Integer>>(levelName, se));
			}
			
			// A language given in the request triggers the reset-to-system-default operation;
			// otherwise the device locale's language code is recorded.
			if (ordm.currentLanguage != null)
				executeEnclosed(context, BeldenixRequestFactory.setLangToSystemDefault());
			else
				ordm.currentLanguage = Locale.getDefault().getLanguage();
			// Only a successful reply writes the cache here.
			setResponseCache(context, ordm);
			
		}
		L.d("%s result", URL_TELECOMAX_METHOD);
		return null;
	}
	
}
