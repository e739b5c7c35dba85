/*
 * Fetches the forwarding rules for one DID from the remote API, fills in the DID's display name
 * from the active DID list, normalises empty destinations, caches the record as JSON under a
 * per-DID key and returns it in a Bundle under DID_SETTINGS. If the connection fails, the record
 * cached earlier is returned instead, and the ConnectionException is rethrown only when no cached
 * record exists. Info holds the voice and SMS settings as the raw strings the server sends. Voice
 * turns the "scheme::destination" strings into typed getters and setters, and each setter also
 * keeps the device flags or the second-leg enable flag in step with the chosen ForwardType.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.logging.L;
import com.beldenix.util.Validator;

import java.io.Serializable;

public class GetSimpleVoiceRulesForDid extends BeldenixOperation {
	public static int OPCODE;
	public static final String URL_TELECOMAX_METHOD = "FR2GetSimpleForwardRules";
	public static final String DID_SETTINGS = "DID_SETTINGS";
	public static final String DID_ID = "didId";
	private static final String RULE_KEY_FORMAT = "SimpleForwardRules.%s";
	/**
	 * Fallback, in seconds as the server gives it, for both forward timeouts when the stored value
	 * is null or negative.
	 */
	public static final Integer DEFAULT_TIMEOUT = 25;

	/**
	 * Per-DID cache key, e.g. didId "42" gives "SimpleForwardRules.42".
	 */
	protected static String getKey(String didId) {
		return String.format(RULE_KEY_FORMAT, didId);
	}


	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
			CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		// The cached record is read before the request so that it can stand in for the result if
		// the connection fails.
		Info record = getJsonPreference(context, getKey(request.getString(DID_ID)), Info.class);
		try {
			Response result = requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD, request.getString(DID_ID));

			// The id is taken from the request, not the response, and the name is cleared so that
			// a DID missing from the active list ends up with a null name.
			result.info.didid = request.getString(DID_ID);
			result.info.name = null;

			// The loop does not break, so if several active DIDs share the id, the name of the
			// last match wins.
			for (GetDIDs.ActiveDID did : GetDIDs.active(context)) {
				if (did.getId().equals(result.info.didid)) {
					result.info.name = did.getName();
				}
			}

			// record is replaced only after a successful request; if the request throws, it still
			// holds the cached value read above.
			record = result.info;

			// An empty first destination is normalised to BELDENIX, which rewrites the full string
			// as "none::" and sets the follow-device flags to "yes".
			if (TextUtils.isEmpty(record.voice.getFirstForwardDest())) {
				record.getVoice().setFirstForwardType(ForwardType.BELDENIX);
			}

			// OFF writes "none::" and sets SecondForwardEnable to "no", so an empty second leg is
			// stored as switched off.
			if (TextUtils.isEmpty(record.voice.getSecondForwardDest())) {
				record.getVoice().setSecondForwardType(ForwardType.OFF);
			}

			// cache response
			setJsonPreference(context, getKey(request.getString(DID_ID)), record);

		} catch (ConnectionException ex) {
			// Only ConnectionException is caught here; DataException and CustomRequestException
			// propagate even when a cached record exists.
			if (record == null) {
				throw ex;
			}
		}

		L.d("%s result", URL_TELECOMAX_METHOD);

		Bundle data = new Bundle();
		// record is non-null here: either the request succeeded or the cached value was found.
		data.putSerializable(DID_SETTINGS, record);

		return data;
	}

	static class Response extends GenericService2Response {
		Info info;
	}

	public static class Info implements Serializable {
		String didid;
		String name;
		Sms sms;
		Voice voice;
		String did;
		String voice_on;
		String sms_on;

		/**
		 * voice and sms are created up front so that getVoice and getSms do not return null on an
		 * instance built with this constructor.
		 */
		public Info() {
			voice = new Voice();
			sms = new Sms();
		}

		public static class Voice implements Serializable {
			ForwardType VoiceMailType;
			String VoiceForwardEnable;
			String VoiceForwardFolowDroidId;
			String VoiceForwardCallToAllDevices;
			Integer FirstForwardTimeOut;
			Integer SecondForwardTimeOut;
			String FirstForwardFullString;
			String SecondForwardEnable;
			String SecondForwardFullString;
			String VoiceHelloEnable;
			String VoiceHelloFileName;
			String VoiceMailEnable;
			String VoiceMailFileName;
			String VoiceMailBeepAfterFile;
			String VoiceForwardShowRealCallerId;
			String VoiceMailEmail;

			public String getVoiceHelloEnable() {
				return VoiceHelloEnable;
			}

			public String getVoiceHelloFileName() {
				return VoiceHelloFileName;
			}

			public boolean getVoiceForwardEnable() {
				return asYesNoFlag(VoiceForwardEnable);
			}

			public void setVoiceForwardEnable(boolean enable) {
				VoiceForwardEnable = yesNo(enable);
			}

			public String getVoiceForwardFolowDroidId() {
				return VoiceForwardFolowDroidId;
			}

			public String getVoiceForwardCallToAllDevices() {
				return VoiceForwardCallToAllDevices;
			}

			public String getVoiceForwardShowRealCallerId() {
				return VoiceForwardShowRealCallerId;
			}

			/**
			 * A null or negative value gives DEFAULT_TIMEOUT, e.g. -1 gives 25; zero is kept as 0.
			 */
			public Integer getFirstForwardTimeOut() {
				return FirstForwardTimeOut != null && FirstForwardTimeOut >= 0 ? FirstForwardTimeOut : DEFAULT_TIMEOUT;
			}

			public void setFirstForwardTimeOut(Integer firstForwardTimeOut) {
				FirstForwardTimeOut = firstForwardTimeOut;
			}

			public String getSecondForwardFullString() {
				return SecondForwardFullString;
			}

			public Integer getSecondForwardTimeOut() {
				return SecondForwardTimeOut != null && SecondForwardTimeOut >= 0 ? SecondForwardTimeOut : DEFAULT_TIMEOUT;
			}

			public void setSecondForwardTimeOut(Integer secondForwardTimeOut) {
				SecondForwardTimeOut = secondForwardTimeOut;
			}

			public boolean getVoiceMailEnable() {
				return asYesNoFlag(VoiceMailEnable);
			}

			public void setVoiceMailEnable(boolean enable) {
				VoiceMailEnable = yesNo(enable);
			}

			public String getVoiceMailFileName() {
				// Falls back to the built-in greeting file name when no file is set.
				return TextUtils.isEmpty(VoiceMailFileName) ? "standart:vm-intro.wav" : VoiceMailFileName;
			}

			public String getVoiceMailBeepAfterFile() {
				return VoiceMailBeepAfterFile;
			}

			public String getVoiceMailEmail() {
				return TextUtils.isEmpty(VoiceMailEmail) ? "" : VoiceMailEmail.trim().toLowerCase();
			}

			public void setVoiceMailEmail(String mailbox) {
				VoiceMailEmail = mailbox;
			}

			/**
			 * Matches the text before the first "::" against the enum schemes in declaration
			 * order. BELDENIX and OFF share the scheme "none", so "none" always parses as BELDENIX.
			 */
			private ForwardType parseForwardType(String fullForward, ForwardType defafultNone) {
				if (TextUtils.isEmpty(fullForward)) {
					return defafultNone;
				}

				// Splits on "::", e.g. "sip::100" gives ["sip", "100"]; trailing empty parts are
				// dropped, so "none::" gives ["none"] and "::" gives an empty array.
				String[] sp = fullForward.split("\\:{2}");

				// Guards the "::" case, whose split is empty; that input falls through to the
				// default.
				if (sp.length > 0) {
					for (ForwardType fp : ForwardType.values()) {
						if (fp.getScheme().equals(sp[0])) {
							return fp;
						}
					}
				}

				// Schemes that match no enum entry also fall back to the caller's default.
				return defafultNone;
			}

			/**
			 * Returns the text between the first and the second "::" ("" when there is none). For
			 * PHONE the stored digits get a leading "+", e.g. "phone::1-23" gives "+123". "none::"
			 * returns "" because its split has only one part.
			 */
			private String parseForwardDest(String fullForward) {
				if (TextUtils.isEmpty(fullForward)) {
					return "";
				}

				String[] sp = fullForward.split("\\:{2}");

				if (sp.length > 1) {
					ForwardType type = parseForwardType(fullForward, ForwardType.BELDENIX);
					String dest = sp[1];

					if (ForwardType.PHONE.equals(type)) {
						dest = "+" + Validator.numbersOnly(dest);
					}

					return dest;
				}

				return "";
			}

			public ForwardType getFirstForwardType() {
				// With the follow-device flag set, the first leg reports BELDENIX whatever scheme
				// is stored in FirstForwardFullString.
				if (asYesNoFlag(VoiceForwardFolowDroidId)) {
					return ForwardType.BELDENIX;
				}

				return parseForwardType(FirstForwardFullString, ForwardType.BELDENIX);
			}

			public void setFirstForwardType(ForwardType type) {
				// Keeps the current destination; after BELDENIX it is "", so switching from
				// BELDENIX to another type leaves an empty destination.
				this.setFirstForward(type, getFirstForwardDest());
			}

			public String getFirstForwardDest() {
				return parseForwardDest(FirstForwardFullString);
			}

			public void setFirstForwardDest(String dest) {
				// Keeps the current type; while the follow-device flag is set, the type is
				// BELDENIX and setFirstForward drops the new destination.
				this.setFirstForward(this.getFirstForwardType(), dest);
			}

			/**
			 * The type must be applied first, because it sets both device flags. BELDENIX drops the
			 * destination and PHONE keeps only digits, e.g. (PHONE, "+1 23") stores "phone::123"
			 * and the getter reads it back as "+123".
			 */
			public void setFirstForward(ForwardType type, String dest) {
				// Both device flags always get the same value: "yes" for BELDENIX and the
				// "no"-side value of yesNo for every other type.
				this.VoiceForwardCallToAllDevices = this.VoiceForwardFolowDroidId = yesNo(ForwardType.BELDENIX.equals(type));

				if (ForwardType.BELDENIX.equals(type)) {
					dest = "";
				}

				if (ForwardType.PHONE.equals(type)) {
					dest = Validator.numbersOnly(dest);
				}

				// For example (SKYPE, "bob") stores "skype::bob", and (BELDENIX, "bob") stores
				// "none::".
				this.FirstForwardFullString = type.getScheme() + "::" + dest;
			}

			public ForwardType getSecondForwardType() {
				// "none" parses as BELDENIX, which has no meaning for the second leg, so it is
				// reported as OFF.
				ForwardType fwd = parseForwardType(SecondForwardFullString, ForwardType.OFF);

				if (ForwardType.BELDENIX.equals(fwd)) {
					fwd = ForwardType.OFF;
				}

				return fwd;
			}

			public void setSecondForwardType(ForwardType type) {
				// Keeps the current destination, so the OFF set in execute for an empty
				// destination stores "none::".
				this.setSecondForward(type, getSecondForwardDest());
			}

			public String getSecondForwardDest() {
				return parseForwardDest(SecondForwardFullString);
			}

			public void setSecondForwardDest(String dest) {
				// An OFF second leg stays OFF, because setSecondForward sets SecondForwardEnable
				// from the type.
				this.setSecondForward(this.getSecondForwardType(), dest);
			}

			/**
			 * Unlike the first leg, no type drops the destination here: (OFF, "bob") stores
			 * "none::bob", so a later setSecondForwardType(SKYPE) gives back "skype::bob".
			 */
			public void setSecondForward(ForwardType type, String dest) {
				if (ForwardType.PHONE.equals(type)) {
					dest = Validator.numbersOnly(dest);
				}

				// Every type except OFF enables the second leg in series.
				setSecondForwardEnabled(!ForwardType.OFF.equals(type));
				SecondForwardFullString = type.getScheme() + "::" + dest;
			}

			public boolean getSecondForwardEnabled() {
				// Only the exact value "in_series" counts as enabled; any other value, including
				// null, reads as disabled.
				return "in_series".equals(SecondForwardEnable);
			}

			public void setSecondForwardEnabled(boolean enabled) {
				SecondForwardEnable = enabled ? "in_series" : "no";
			}

			public String getSecondForwardEnable() {
				return SecondForwardEnable;
			}

			public ForwardType getVoiceMailType() {
				if (VoiceMailType != null) {
					return VoiceMailType;
				}

				// getVoiceMailEmail returns "" rather than null, so an empty email gives PHONE and
				// "a@b" gives EMAIL. The result is stored in VoiceMailType, so later email changes
				// do not alter it until setVoiceMailType is called.
				VoiceMailType = (getVoiceMailEmail() == null || getVoiceMailEmail().contains("@")) ? ForwardType.EMAIL : ForwardType.PHONE;

				return VoiceMailType;
			}

			public void setVoiceMailType(ForwardType VoiceMailType) {
				this.VoiceMailType = VoiceMailType;
			}

		}

		/**
		 * SMS forwarding settings: the email and phone targets, each with an on/off flag written
		 * with yesNo and read with asYesNoFlag.
		 */
		public static class Sms implements Serializable {
			String forward_email;
			String forward_email_activate;
			String forward_sms;
			String forward_http;
			String forward_sms_activate;
			String forward_http_activate;
			String real_count_sms;
			String activated;

			public String getEmail() {
				return forward_email;
			}

			public void setEmail(String forwardEmail) {
				this.forward_email = forwardEmail;
			}

			public boolean getEmailEnable() {
				return asYesNoFlag(forward_email_activate);
			}

			public void setEmailEnable(boolean enable) {
				forward_email_activate = yesNo(enable);
			}

			public String getPhone() {
				return forward_sms;
			}

			public void setPhone(String forwardSms) {
				// Only digits are stored, so getPhone returns, e.g., "123" for "+1 23", with no
				// leading "+".
				this.forward_sms = Validator.numbersOnly(forwardSms);
			}

			public boolean getPhoneEnable() {
				return asYesNoFlag(forward_sms_activate);
			}

			public void setPhoneEnable(boolean enable) {
				forward_sms_activate = yesNo(enable);
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDidid() {
			return didid;
		}

		public void setDidid(String didid) {
			this.didid = didid;
		}

		public Voice getVoice() {
			return voice;
		}

		public Sms getSms() {
			return sms;
		}
	}

	/**
	 * The scheme is the prefix written before "::"; BELDENIX and OFF both write "none".
	 */
	public enum ForwardType {
		/**
		 * parseForwardType walks values() in this order, so moving OFF before BELDENIX would make
		 * "none" parse as OFF; each entry also carries a drawable and a string resource id.
		 */
		BELDENIX("none", R.drawable.beldenix_icon, R.string.beldenix),
		OFF("none", R.drawable.ic_none, R.string.no_forward),
		SKYPE("skype", R.drawable.skype_icon, R.string.skype),
		SIP("sip", R.drawable.sip_icon, R.string.sip),
		EMAIL("email", R.drawable.e_mail_icon, R.string.email),
		PHONE("phone", R.drawable.phone_icon, R.string.phone);

		String scheme;
		int iconRes;
		int labelRes;

		ForwardType(String scheme, int iconRes, int labelRes) {
			this.scheme = scheme;
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}

		public String getScheme() {
			return scheme;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getLabelRes() {
			return labelRes;
		}
	}

}
