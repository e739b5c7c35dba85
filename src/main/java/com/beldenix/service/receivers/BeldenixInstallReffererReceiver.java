/*
 * Handles the install referrer broadcast. It passes the intent to the Tag Manager receiver,
 * reports the raw referrer, then parses the referrer query string into key/value pairs and copies
 * the recognised values into the stored RefferalInfo. The record is read with
 * BeldenixOperation.getRefferal and written back with setRefferal, so fields this referrer does
 * not set keep their earlier values. Parse and JSON errors are logged, and the record is still
 * saved.
 */
package com.beldenix.service.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the install referrer broadcast and forwards it to {@link InstallReferrerReceiver} provided by Google.
 * The referrer string from the intent is parsed into parameters and values.
 * In case the parameters that we are looking for are present, their values are stored to app preferences.
 */
public class BeldenixInstallReffererReceiver extends BroadcastReceiver {
	private static final String ENCODING = "UTF-8";
	private static final String SITEID = "siteId";
	private static final String PARTNER = "partner";
	private static final String REFERRER = "referrer";
	private static final String UTM_SOURCE = "utm_source";
	private static final String UTM_CONTENT = "utm_content";
	/**
	 * Keys looked up inside the JSON object carried in utm_content when utm_source is partner.
	 */
	public static final String PK_CAMPAIGN_FIELD = "PK_Campaign";
	public static final String PARTNER_ID_FIELD = "PAP_Ref";
	public static final String VISITOR_ID_FIELD = "PAP_Visitor";
	public static final String PK_VISITOR_FIELD = "PK_Visitor";
	public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	/**
	 * Plain holder of the referral values that BeldenixOperation loads and stores. A new instance
	 * has every field null.
	 */
	public static class RefferalInfo {

		String siteId;
		String pap_reference;
		String pap_visitor;
		String content;
		String pk_campaign;
		String pk_visitor;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getPap_reference() {
			return pap_reference;
		}

		public void setPap_reference(String pap_reference) {
			this.pap_reference = pap_reference;
		}

		public String getPap_visitor() {
			return pap_visitor;
		}

		public void setPap_visitor(String pap_visitor) {
			this.pap_visitor = pap_visitor;
		}

		public String getPk_campaign() {
			return pk_campaign;
		}

		public void setPk_campaign(String pk_campaign) {
			this.pk_campaign = pk_campaign;
		}

		public String getPk_visitor() {
			return pk_visitor;
		}

		public void setPk_visitor(String pk_visitor) {
			this.pk_visitor = pk_visitor;
		}

		public String getSiteId() {
			return siteId;
		}

		public void setSiteId(String siteId) {
			this.siteId = siteId;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		L.d("Referrer broadcast received");

		if (intent == null) {
			L.d("Null referrer intent");
			return;
		}

		// forward
		(new InstallReferrerReceiver()).onReceive(context, intent);

		String referralString = intent.getStringExtra(REFERRER);
		// The referrer is reported before the empty check, so a missing or empty value is passed
		// on as well.
		ReporterHelper.updateReferrer(context, referralString);

		if (TextUtils.isEmpty(referralString)) {
			L.d("Null referrer extra");
			return;
		}
		L.d("Referrer: %s", referralString);

		RefferalInfo refferalInfo = BeldenixOperation.getRefferal(context);

		try {

			Map<String, String> paramsData = new HashMap<String, String>();
			// parse string
			String[] params = referralString.split("&");
			for (String parameter : params) {

				// Limit 2 keeps any further '=' inside the value, so utm_content=a=b yields key
				// utm_content and value a=b. A part with no '=' gets a null value and is skipped
				// below.
				String[] keyValue = parameter.split("=", 2);
				String key = URLDecoder.decode(keyValue[0], ENCODING);
				String value = keyValue.length < 2 ? null : URLDecoder.decode(keyValue[1], ENCODING);

				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
					continue;
				}

				// A repeated key keeps the value from its last occurrence.
				paramsData.put(key, value);
			}

			// Example: the referrer utm_source=siteId&utm_content=42 sets siteId to 42.
			if (paramsData.containsKey(UTM_SOURCE) && paramsData.containsKey(UTM_CONTENT) && SITEID.equals(paramsData.get(UTM_SOURCE))) {

				refferalInfo.setSiteId(paramsData.get(UTM_CONTENT));
			}

			if (paramsData.containsKey(UTM_SOURCE) && paramsData.containsKey(UTM_CONTENT) && PARTNER.equals(paramsData.get(UTM_SOURCE))) {

				// The raw content is kept even when the JSON parsing below fails.
				refferalInfo.setContent(paramsData.get(UTM_CONTENT));
				// try to parse json partners content

				try {
					JSONObject jObject = new JSONObject(refferalInfo.getContent());

					if (jObject.has(SITEID)) {
						refferalInfo.setPap_reference(jObject.getString(SITEID));
					}
					if (jObject.has(PARTNER_ID_FIELD)) {
						// Both siteId and PAP_Ref write pap_reference. When both keys are present,
						// PAP_Ref is applied second and wins.
						refferalInfo.setPap_reference(jObject.getString(PARTNER_ID_FIELD));
					}
					if (jObject.has(VISITOR_ID_FIELD)) {
						refferalInfo.setPap_visitor(jObject.getString(VISITOR_ID_FIELD));
					}

					if (jObject.has(PK_CAMPAIGN_FIELD)) {
						refferalInfo.setPk_campaign(jObject.getString(PK_CAMPAIGN_FIELD));
					}

					if (jObject.has(PK_VISITOR_FIELD)) {
						refferalInfo.setPk_visitor(jObject.getString(PK_VISITOR_FIELD));
					}

				} catch (Exception er) {
					L.e("Invalid json content referrer ", er);
				}
			}
		} catch (Exception er) {
			// A decoding failure skips every check above, so the stored record is saved without
			// changes from this referrer.
			L.e(er);
		}

		// store intent data
		BeldenixOperation.setRefferal(context, refferalInfo);
		setResultCode(Activity.RESULT_OK);
	}
}
