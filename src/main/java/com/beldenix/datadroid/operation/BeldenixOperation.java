/*
 * Shared base for DataDroid request operations that call a JSON web API over HTTP GET and keep
 * account state in one private SharedPreferences file. A call goes through requestBeldenixCABAPI.
 * It collects session headers into the instance header map, and getServerConnection builds the URL
 * from a service name, a method and encoded parameters. The body is then parsed with a per-thread
 * Gson into a GenericResponse subtype, whose description is localized and whose error codes become
 * exceptions. Successful responses can be cached as JSON under their class name and served again
 * when the network fails. onPushData caches and broadcasts pushed data and stamps a time that
 * makes an in-flight call of the same operation run again.
 */
package com.beldenix.datadroid.operation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.exception.RequestCanceledException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestService;
import com.beldenix.events.OnRequestResultBroadcast;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.L;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;
import com.beldenix.util.Validator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.UnsafeAllocator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

/**
 * Static state here (checkpoints, push times, device id, per-thread Gson, allocator) is shared by
 * every operation instance in the process, while the header map belongs to one instance.
 */
public abstract class BeldenixOperation implements
		com.foxykeep.datadroid.service.RequestService.Operation {
	public static final String BELDENIX_RESPONSE_CODE = "ResponseCode";
	public static final String BELDENIX_RESPONSE_MESSAGE = "ResponseMessage";
	public static final String CUSTOM_EXCEPTION = "customException";
	/**
	 * Code 0 is the only value isSuccessResponse accepts, and only such responses are cached by
	 * requestAndCacheBeldenixCABAPI; code 1 makes checkErrors throw BeldenixAuthException.
	 */
	public static final Integer BELDENIX_RESPONSE_CODE_OK = 0;
	public static final Integer BELDENIX_RESPONSE_CODE_INVALID_AUTH = 1;

	/**
	 * Keys for entries in the Account preferences file; several flag-like entries are stored as a
	 * string that is either present or removed rather than as booleans.
	 */
	public static final String PREFERENCE_DIALER_NUMBER = "PREFERENCE_DIALER_NUMBER";
	public static final String PREFERENCE_ACCOUNT = "Account";
	public static final String PREFERENCE_ACCOUNT_USERID = "userId";
	public static final String PREFERENCE_ACCOUNT_LOGIN = "login";
	public static final String PREFERENCE_ACCOUNT_PASSWORD = "password";
	public static final String PREFERENCE_ACCOUNT_OAUTH2_TOKEN = "OAuth2Token";
	public static final String PREFERENCE_A2B_COOKIES = "A2B_COOKIES";
	public static final String PREFERENCE_ACCOUNT_FIRST_NAME = "firstName";
	public static final String PREFERENCE_REFFERAL = "REFFERAL";
	public static final String PREFERENCE_REFERRER = "REFERRER";
	public static final String PREFERENCE_REMEMBER_ME = "rememberMe";
	public static final String PREFERENCE_ACCOUNT_LAST_NAME = "lastName";
	public static final String PREFERENCE_MISSING_NUMBER = "missingNumberCount";
	public static final String PREFERENCE_DEBUG_MODE = "DebugMode";
	public static final String PREFERENCE_FIRST_LAUNCH_FLAG = "firstLaunch";
	public static final String PREFERENCE_SERVICE_ACTIVATED = "ServiceActivatopnFlag";
	public static final String PREFERENCE_PHONEBOOK_REMINDER = "phonebookReminder";
	public static final String PREFERENCE_PHONEBOOK_LOCALE = "phonebookLocale";
	public static final String PREFERENCE_DIALER_PACKAGES = "dialer_packages";
	public static final String PREFERENCE_LASTKNOWN_IMSI = "lastknownimsi";
	public static final String RETRY_MODE = "AUTH_RETRY_MODE";
	private static final String PREFERENCE_REFRESH_TOKEN = "PREFERENCE_REFRESH_TOKEN";
	private static final String PREFERENCE_PUSHER_CHANNEL_ID = "PREFERENCE_PUSHER_CHANNEL_ID";
	protected static final String PARENT_REQUEST = "parentRequest";
	/**
	 * Request headers accumulated by addOAuthToken, addA2BCookies and the device UUID step, then
	 * handed to every connection this instance builds; entries persist across calls on the same
	 * instance.
	 */
	protected HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * Upper bound on loop passes in requestBeldenixCABAPI; a pass is used up only when parsing
	 * yields null, since connection errors and checkErrors exceptions leave at once and a push
	 * race repeats the pass without counting it.
	 */
	private int REQUEST_MAX_ATTEMPT = 3;
	private static final String BELDENIX_SMS_SERVICE = "smsservice";
	private static final String BELDENIX_CABAPI_DROID = "droid";
	private static final String BELDENIX_CABAPI_DROID_DEV = "droiddev";
	private static final String BELDENIX_CABAPI_SERVICE2 = "service2";
	private static final String DEFAULT_CABAPI_METHOD = "default";
	private static final String URL_TELECOMAX_GET_ACCOUNT_USER_DATA_METHOD = "getAccountUserData";
	private static final String URL_TELECOMAX_SET_ACCOUNT_USER_DATA_METHOD = "setAccountUserData";
	private static final String URL_TELECOMAX_QUERY_ACCOUNT_USER_DATA_METHOD = "queryAccountUserData";
	public static final String URL_TELECOMAX_CABAPI = "https://users.telecomax.net/cabapi/amfphp/json.php?/";
	public static final String TELECOMAX_DEFAULT_SITE = "24";

	public static final String OPERATION_REQUEST_KEY = "BeldenixOperation.Request";
	public static final String OPERATION_RESULT_KEY = "BeldenixOperation.Result";
	public static final String OPERATION_EXCEPTION = "BeldenixOperationException";
	public static final String OPERATION_RESULT_BROADCAST_ACTION = "BeldenixOperation.Broadcast.Result";
	/**
	 * Shared formatter for timestamps written in UTC as year-month-day hour:minute:second, set
	 * once in the static block below.
	 */
	public static SimpleDateFormat beldenixDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static {
		beldenixDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Content provider that logApiCall inserts call traces into, one row per message in the
	 * MESSAGE column.
	 */
	public static Uri LOGS_URI = Uri.parse("content://com.beldenix.classic.logs");
	/**
	 * Marker objects, matched by identity among call parameters: SESSIONLESS skips the
	 * stored-session check, IGNORESESSION keeps Set-Cookie replies from replacing stored cookies;
	 * neither is ever sent as a path segment.
	 */
	protected static SessionParameters SESSIONLESS = new SessionParameters();
	protected static SessionParameters IGNORESESSION = new SessionParameters();
	private static final int MAX_LOG_STR_LENGTH = 512;
	/**
	 * Filled only when RoboGuice injects this instance, as executeInplace does before running it;
	 * fireGlobalEvent and broadcastResult depend on it.
	 */
	@Inject
	@Named("GlobalEventManager")
	private EventManager globalEventManager;
	/**
	 * In-memory checkpoints keyed by the canonical name of a TimeoutCheckpointInfo subtype; being
	 * static, one key is shared by all operations and lost when the process ends.
	 */
	protected static ConcurrentHashMap<String, TimeoutCheckpointInfo> checkpoints = new ConcurrentHashMap<String, TimeoutCheckpointInfo>();
	/**
	 * Trims and lowercases first, so " Yes " and "TRUE" are true; null and anything else are
	 * false.
	 */
	public static boolean asBoolFlag(String propvalue) {
		if (propvalue == null) return false;
		propvalue = propvalue.trim().toLowerCase();
		return "yes".equals(propvalue) || "true".equals(propvalue);
	}

	/**
	 * The class loader must be set on the request bundle before the parcelable is read so the
	 * nested Request class can be unmarshalled; returns null when no parent was stored.
	 */
	public static Request getRequestParent(Context context,
			com.foxykeep.datadroid.requestmanager.Request r) {
		r.setClassLoader(context.getClassLoader());
		return (Request) r.getParcelable(PARENT_REQUEST);
	}

	/**
	 * Stores the parent under PARENT_REQUEST, the key getRequestParent reads back.
	 */
	public static Request setRequestParent(Request r, Request parentr) {

		return r.put(PARENT_REQUEST, parentr);
	}

	/**
	 * Base of every parsed reply: Gson fills code, desc and the fault fields,
	 * requestBeldenixCABAPI then attaches method, params, body and headers and calls
	 * localizeDescriptionMessages followed by checkErrors; subtypes pick the service path segment
	 * and may adjust the connection or the body before parsing.
	 */
	public abstract static class GenericResponse implements Cloneable {
		protected abstract String getServiceName();

		/**
		 * Hook called on the freshly built connection before it runs; the base does nothing.
		 */
		protected void prepareConnection(NetworkConnection nc) {
		};

		public DataException getDebugDataException() {
			return getDebugDataException(null);
		}

		/**
		 * Builds an exception whose message shows the method, the parameters as JSON and the raw
		 * body; if serializing the parameters fails, the placeholder text is kept and the error
		 * only logged.
		 */
		public DataException getDebugDataException(Exception cause) {
			String xparam = (mParams == null ? "null"
					: "(Error serializing params!)");
			try {
				xparam = BeldenixOperation.jsonMarshaller().toJson(mParams);
			} catch (Exception e) {
				L.e(e);
			}

			return new DataException(String.format(
					"\n>>>Method:\n%s(%s)\n\n>>>Response:\n%s\n", mMethod,
					xparam, mResponseBody), cause);
		}

		/**
		 * Package-private so the marshaller, which skips private fields, fills them from the reply
		 * JSON.
		 */
		Integer code;
		String desc;
		/**
		 * Private, so never touched by Gson; holds desc as it was before localization replaced it.
		 */
		private String origdesc;
		String faultCode;
		String faultDetail;
		String faultString;
		/**
		 * Private, so Gson neither reads nor writes them; requestBeldenixCABAPI sets them directly
		 * after each parse.
		 */
		private String mResponseBody;
		private Map<String, List<String>> mResponseHeaders;
		/**
		 * Public and so part of the JSON form; overwritten after each parse with the call's method
		 * and parameters.
		 */
		public String mMethod;
		public Object[] mParams;

		protected String getResponseBody() {
			return mResponseBody;
		}

		protected Map<String, List<String>> getResponseHeaders() {
			return mResponseHeaders;
		}

		/**
		 * Copy used when caching: status and fault fields are nulled so a cached reply carries
		 * only its data, which also means isSuccessResponse is false on objects read back from the
		 * cache. If cloning fails, the original object itself is returned unchanged.
		 */
		protected GenericResponse jsoningCleanedClone() {
			GenericResponse clean = this;
			try {
				clean = (GenericResponse) this.clone();
				clean.code = null;
				clean.desc = null;
				clean.origdesc = null;
				clean.faultCode = null;
				clean.faultDetail = null;
				clean.faultString = null;
			} catch (CloneNotSupportedException e) {
				L.e(e);
			}
			return clean;
		}

		/**
		 * Hook that lets a subtype rewrite the trimmed body before Gson parses it; the base
		 * returns it as is.
		 */
		protected String prepareParseBody(String responseBody) {
			return responseBody;
		}

		protected boolean isSuccessResponse() {
			return code != null && code.equals(BELDENIX_RESPONSE_CODE_OK);
		}

		/**
		 * Only two cases throw: code 1 raises BeldenixAuthException, and a missing code with a
		 * fault code raises a DataException reading "faultCode: faultString". Any other code
		 * passes.
		 */
		protected void checkErrors(Context context)
				throws CustomRequestException, DataException,
				ConnectionException {
			if (code != null && code.equals(BELDENIX_RESPONSE_CODE_INVALID_AUTH)) {
				throw new BeldenixAuthException();
			}
			if (code == null && faultCode != null) {
				throw new DataException(String.format("%s: %s", faultCode,
						faultString));
			}
		}

		/**
		 * Looks for a string resource named CABAPI_<method>_code_<code>, first for this method and
		 * then for "default", with minus signs turned into underscores. For example, method login
		 * with code -5 tries CABAPI_login_code__5 and then CABAPI_default_code__5. The first match
		 * replaces desc, keeping the old text in origdesc; a null code is looked up as "null".
		 */
		protected void localizeDescriptionMessages(Context context) {
			for (String mod : new String[] { mMethod, DEFAULT_CABAPI_METHOD }) {
				int resourceId = context.getResources().getIdentifier(
						String.format(
								"CABAPI_%s_code_%s",
								mod,
								String.format("%s", code).replace("-", "_")),
						"string", context.getPackageName());
				if (resourceId == 0)
					continue;
				origdesc = desc;
				try {
					desc = context.getString(resourceId);
				} catch (Exception e) {
					L.e(e);
				}
				break;
			}

		}
	};

	/**
	 * Reply of getAccountUserData: a single key/value entry with a date, of which
	 * getAccountUserData reads only value.
	 */
	private class GetAccountUserDataResponse extends GenericService2Response {
		class Data {
			String key;
			String value;
			String date;
		}

		Data data;
	}

	/**
	 * Reply of queryAccountUserData: a map from keys to values.
	 */
	protected class QueryAccountUserDataResponse extends GenericService2Response {
		HashMap<String, String> data;
	}

	public class UserIsLockedException extends CustomRequestException {
	}

	/**
	 * Entry in checkpoints; timeStamp comes from elapsedRealtime, so wall-clock changes do not
	 * move it.
	 */
	protected class TimeoutCheckpointInfo {
		protected long timeStamp = 0l;
	}

	/**
	 * Gson is built lazily once per thread and skips transient, private and static fields, so
	 * private response members never appear in cached JSON or get filled from replies.
	 */
	public static Gson jsonMarshaller() {
		Gson gson = mJsonMarshaller.get();
		if (gson == null) {
			gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.TRANSIENT,
							Modifier.PRIVATE, Modifier.STATIC).create();
			mJsonMarshaller.set(gson);
		}
		return gson;
	}

	/**
	 * Each response kind supplies the service name that starts the URL path (service.method);
	 * requestBeldenixCABAPI falls back to the service2 name when the result is not a
	 * GenericResponse.
	 */
	protected class GenericDroidResponse extends GenericResponse {
		@Override
		protected String getServiceName() {
			return BeldenixOperation.BELDENIX_CABAPI_DROID;
		}
	}

	protected class GenericDroidDevResponse extends GenericResponse {
		@Override
		protected String getServiceName() {
			return BeldenixOperation.BELDENIX_CABAPI_DROID_DEV;
		}
	}

	protected class GenericSmsServiceResponse extends GenericResponse {
		@Override
		protected String getServiceName() {
			return BeldenixOperation.BELDENIX_SMS_SERVICE;
		}
	}

	protected static class GenericService2Response extends GenericResponse {
		@Override
		protected String getServiceName() {
			return BeldenixOperation.BELDENIX_CABAPI_SERVICE2;
		}
	}

	/**
	 * Per-thread holder read by jsonMarshaller, so each thread uses its own Gson instance.
	 */
	private static final ThreadLocal<Gson> mJsonMarshaller = new ThreadLocal<Gson>();

	/**
	 * Every preference helper in this class reads and writes this one private file.
	 */
	public static SharedPreferences getAccountPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_ACCOUNT,
				Context.MODE_PRIVATE);
	}

	protected static String getStringPreference(Context context, String key,
			String defaultValue) {
		return getAccountPreferences(context).getString(key, defaultValue);
	}

	protected static String getStringPreference(Context context, String key) {
		return getStringPreference(context, key, null);
	}

	protected static Boolean getBooleanPreference(Context context, String key) {
		return getBooleanPreference(context, key, false);
	}

	protected static Boolean getBooleanPreference(Context context, String key,
			boolean defval) {
		return getAccountPreferences(context).getBoolean(key, defval);
	}

	/**
	 * Writes use apply, so they reach disk in the background while reads in the same process
	 * already see the new value.
	 */
	protected static void setBooleanPreference(Context context, String key,
			Boolean value) {
		getAccountPreferences(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * Per SharedPreferences semantics, putting a null string removes the key, which is how the
	 * "yes"/null flags are cleared.
	 */
	protected static void setStringPreference(Context context, String key,
			String value) {
		getAccountPreferences(context).edit().putString(key, value).apply();
	}

	protected static Integer getIntPreference(Context context, String key,
			int defaultValue) {
		return getAccountPreferences(context).getInt(key, defaultValue);
	}

	protected static Integer getIntPreference(Context context, String key) {
		return getIntPreference(context, key, 0);
	}

	protected static void setIntPreference(Context context, String key,
			Integer value) {
		getAccountPreferences(context).edit().putInt(key, value).apply();
	}

	protected static void removePreference(Context context, String key) {
		getAccountPreferences(context).edit().remove(key).apply();
	}

	/**
	 * Cache entries are keyed by the class's canonical name, the same key setResponseCache writes.
	 */
	protected static boolean hasCachedResponse(Context context,
			java.lang.Class<?> cachedClass) {
		return getAccountPreferences(context).getString(
				cachedClass.getCanonicalName(), null) != null;
	}

	/**
	 * Returns null when nothing is cached or the stored JSON is empty.
	 */
	protected static <T> T getCachedResponse(Context context,
			java.lang.Class<T> cachedClass) {
		return getJsonPreference(context, cachedClass.getCanonicalName(),
				cachedClass);
	}

	/**
	 * Same lookup, but a missing entry yields an empty instance from getEmptyInstance instead of
	 * null.
	 */
	protected static <T> T getCachedResponseNoNulls(Context context,
			java.lang.Class<T> cachedClass) {
		return getJsonPreference(context, cachedClass.getCanonicalName(),
				cachedClass, true);
	}

	/**
	 * Created lazily by getEmptyInstance the first time no public constructor succeeds.
	 */
	static UnsafeAllocator unsafeAllocator = null;

	/**
	 * Makes an object with no data for a class: arrays come back with length zero; otherwise the
	 * public constructors are tried in turn and then constructor-less allocation. Returns null
	 * only when everything fails, after logging.
	 */
	protected static <T> T getEmptyInstance(java.lang.Class<T> cachedClass) {
		if (cachedClass.isArray()) {
			return (T) Array.newInstance(cachedClass.getComponentType(), 0);
		}

		// try every public constructor with all-null arguments
		for (Constructor<?> constructor : cachedClass.getConstructors()) {
			// Each constructor receives null for every parameter; one that rejects nulls, such as
			// a primitive parameter, throws, is logged, and the next one is tried.
			Object[] xparams = new Object[constructor.getParameterTypes().length];
			try {
				return (T) constructor.newInstance(xparams);
			} catch (Exception e) {
				L.e(e);
			}
		}
		// fall back to allocating without running any constructor
		if (unsafeAllocator == null) {
			unsafeAllocator = UnsafeAllocator.create();
		}
		try {
			return unsafeAllocator.newInstance(cachedClass);
		} catch (Exception e) {
			L.e(e);
			Mint.logException(e);
		}
		return null;
	}

	/**
	 * Reads the JSON stored under key and parses it with fromJson; nullAsObject asks for an empty
	 * instance instead of null when nothing usable is stored.
	 */
	public static <T> T getJsonPreference(Context context, String key,
			java.lang.Class<T> ofClass, boolean nullAsObject) {
		String json = getAccountPreferences(context).getString(key, null);
		return fromJson(json, ofClass, nullAsObject);
	}

	public static <T> T getJsonPreference(Context context, String key,
			java.lang.Class<T> ofClass) {
		return getJsonPreference(context, key, ofClass, false);
	}

	/**
	 * GenericResponse objects are serialized through jsoningCleanedClone so status fields are not
	 * stored; a null object gives a null string, which setJsonPreference treats as removal.
	 */
	public static String toJson(Object obj) {
		if (obj instanceof GenericResponse) {
			obj = ((GenericResponse) obj).jsoningCleanedClone();
		}
		return obj == null ? null : BeldenixOperation.jsonMarshaller().toJson(obj);
	}

	/**
	 * Gson returns null for a null or empty string, which is when nullAsObject substitutes
	 * getEmptyInstance; malformed JSON throws from Gson.
	 */
	public static <T> T fromJson(String json, Class<T> ofClass,
			boolean nullAsObject) {
		T result;
		result = BeldenixOperation.jsonMarshaller().fromJson(json, ofClass);
		if (result == null && nullAsObject) {
			result = getEmptyInstance(ofClass);
		}

		return result;
	}

	/**
	 * A null object removes the key instead of storing the text "null".
	 */
	public static void setJsonPreference(Context context, String key,
			Object cachedObj) {
		String json = toJson(cachedObj);
		if (json == null) {
			removePreference(context, key);
		} else {
			setStringPreference(context, key, json);
		}
	}

	public static String getOAuth2Token(Context context) {
		return getStringPreference(context, PREFERENCE_ACCOUNT_OAUTH2_TOKEN);
	}

	protected static void setOAuth2Token(Context context, String token) {
		setStringPreference(context, PREFERENCE_ACCOUNT_OAUTH2_TOKEN, token);
	}

	public static void resetOAuth2Token(Context context) {
		setOAuth2Token(context, null);
	}

	public static String getA2BCookies(Context context) {
		return getStringPreference(context, PREFERENCE_A2B_COOKIES);
	}

	/**
	 * Stores the raw session cookie string; passing null removes it, which makes has2BSession
	 * false and session-requiring calls fail.
	 */
	public static void setA2BCookies(Context context, String cookies) {
		if (cookies != null)
			L.d("CABAPI CALL NEW COOKIES");
		setStringPreference(context, PREFERENCE_A2B_COOKIES, cookies);
		getA2BCookies(context);
	}

	/**
	 * Only checks that a token is stored, not that the server still accepts it.
	 */
	public static void checkOAuth2Token(Context context)
			throws OAuth2TokenInvalid {
		if (getOAuth2Token(context) == null) {
			throw new BeldenixOperation.OAuth2TokenInvalid();
		}
	}

	public static boolean isAccountHasEmail(Context context) {
		return (getAccountLogin(context) != null
				&& getAccountLogin(context).trim().length() > 0);
	}

	public static boolean isAccountHasPassword(Context context) {
		return (getAccountPassword(context) != null
				&& getAccountPassword(context).trim().length() > 0);
	}

	/**
	 * True whenever any cookie string is stored; checkA2BSession uses this before every
	 * session-requiring call.
	 */
	public static boolean has2BSession(Context context) {
		return getA2BCookies(context) != null;
	}

	public static void checkA2BSession(Context context)
			throws BeldenixAuthException {
		if (!has2BSession(context)) {
			throw new BeldenixOperation.BeldenixAuthException();
		}
	}

	public BeldenixOperation() {
	}

	/**
	 * Queries the bootstrap provider, moves once and closes the cursor; any failure is logged and
	 * ignored.
	 */
	public static void updatePartnerCodes(Context context) {
		try {
			final String BOOTSTRAPS_CONTENT_URI = "content://com.beldenix.Beldenix.Bootstrap";
			Cursor curs = context.getContentResolver().query(
					Uri.parse(BOOTSTRAPS_CONTENT_URI), null, null, null, null);
			if (curs != null) {
				curs.moveToNext();
				curs.close();
			}
		} catch (Exception e) {
			L.e(e);
		}
	}

	/**
	 * Process-wide cache for getBeldenixDeviceUUID; stays null while no source id is available, so
	 * later calls try again.
	 */
	private static String deviceId = null;

	/**
	 * Uses the secure Android ID, or the telephony device id when that is null.
	 */
	public static String getBeldenixDeviceUUID(Context context) {
		if (deviceId == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				TelephonyManager telephonyManager = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE));
				androidId = telephonyManager.getDeviceId();
			}
			if (androidId != null) {
				// A name-based UUID of the id plus a fixed suffix, so the same source id always
				// gives the same UUID across runs.
				deviceId = UUID.nameUUIDFromBytes(
						(androidId + "VoibQuash4").getBytes()).toString();
			}
		}
		return deviceId;

	}

	/**
	 * Appends the exception's text on a new line, with a null message treated as empty, and logs
	 * the result like any call trace.
	 */
	public static void logApiCallExeption(Context context, String s, Throwable ex) {
		if (ex != null) {
			s = (s == null ? "" : s) + "\n" + ex.toString();
		}
		logApiCall(context, s);
	}

	/**
	 * Null messages are dropped. Longer ones are cut, so a 600-character message keeps its first
	 * 512 characters plus " ...". Each message is inserted into the logs provider and also written
	 * to logcat.
	 */
	public static void logApiCall(Context context, String s) {
		if (s == null)
			return;

		if (s.length() > MAX_LOG_STR_LENGTH) {
			s = s.substring(0, MAX_LOG_STR_LENGTH) + " ...";
		}
		ContentValues values = new ContentValues();

		values.put("MESSAGE", s);

		context.getContentResolver().insert(LOGS_URI, values);

		Log.d("CABAPI_CALL_METHOD", s);
	}

	public static String getAccountLogin(Context context) {
		return getStringPreference(context, PREFERENCE_ACCOUNT_LOGIN);
	}

	public static String getPusherChannelId(Context context) {
		return getStringPreference(context, PREFERENCE_PUSHER_CHANNEL_ID, null);
	}

	public static void setPusherChannelId(Context context, String id) {
		setStringPreference(context, PREFERENCE_PUSHER_CHANNEL_ID, id);
	}

	public static void setAccountEmail(Context context, String login) {
		setStringPreference(context, PREFERENCE_ACCOUNT_LOGIN, login);
	}

	public static void setRefreshToken(Context context, String refreshToken) {
		setStringPreference(context, PREFERENCE_REFRESH_TOKEN, refreshToken);
	}

	public static String getRefreshToken(Context context) {
		String refreshToken = getStringPreference(context,
				PREFERENCE_REFRESH_TOKEN, null);
		return refreshToken;
	}

	public static void setReferrer(Context context, String referrer) {
		setStringPreference(context,
				BeldenixOperation.PREFERENCE_REFERRER, referrer);
	}

	public static String getReferrer(Context context) {
		return getStringPreference(context,
				BeldenixOperation.PREFERENCE_REFERRER);
	};

	public static String getAccountFirstName(Context context) {
		return getStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_FIRST_NAME);
	};

	protected static void setAccountFirstName(Context context, String firstName) {
		setStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_FIRST_NAME, firstName);
	};

	
	public static String getAccountLastName(Context context) {
		return getStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_LAST_NAME);
	};

	protected static void setAccountLastName(Context context, String lastName) {
		setStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_LAST_NAME, lastName);
	};

	
	/**
	 * Present-or-absent flag: setRememberMe stores "yes" or null, so any stored value counts as
	 * true.
	 */
	public static boolean getRememberMe(Context context) {
		return getStringPreference(context, BeldenixOperation.PREFERENCE_REMEMBER_ME)!=null;
	};

	public static void setRememberMe(Context context, Boolean rememberMe) {
		setStringPreference(context, BeldenixOperation.PREFERENCE_REMEMBER_ME, rememberMe?"yes":null);
	};

public static String getAccountPassword(Context context) {
	return getStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_PASSWORD);
};

public static void setAccountPassword(Context context, String s) {
	setStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_PASSWORD, s);
};

public static String getAccountUserId(Context context) {
	return getStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_USERID);
};

protected static void setAccountUserId(Context context, String s) {
	setStringPreference(context, BeldenixOperation.PREFERENCE_ACCOUNT_USERID, s);
};

/**
 * True while the flag is missing or empty; setFirstLaunchDone stores the key name itself as the
 * value.
 */
public static boolean isFirstLaunch(Context context) {
	return Validator.isEmpty(getStringPreference(context,
			BeldenixOperation.PREFERENCE_FIRST_LAUNCH_FLAG));
}

public static void setFirstLaunchDone(Context context) {
	setStringPreference(context,
			BeldenixOperation.PREFERENCE_FIRST_LAUNCH_FLAG,
			BeldenixOperation.PREFERENCE_FIRST_LAUNCH_FLAG);
}

/**
 * Converts the SIM's two-letter country code to an upper-case three-letter one, for example "us"
 * to "USA"; a null or empty code is returned unchanged.
 */
public static String getCurrentSimCountry(Context context) {
	TelephonyManager mTelephonyMgr = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
	String newval = mTelephonyMgr == null ? null : mTelephonyMgr
			.getSimCountryIso();
	return (Validator.isEmpty(newval) ? newval : (new Locale(
			"en", newval.toUpperCase())).getISO3Country()
			.toUpperCase());
}

/**
 * Same conversion as getCurrentSimCountry, applied to the registered network's country code.
 */
public static String getCurrentOperatorCountry(Context context) {
	TelephonyManager mTelephonyMgr = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
	String newval = mTelephonyMgr == null ? null : mTelephonyMgr
			.getNetworkCountryIso();
	return (Validator.isEmpty(newval) ? newval : (new Locale(
			"en", newval.toUpperCase())).getISO3Country()
			.toUpperCase());
}

public static String getCurrentOperatorMccMnc(Context context) {
	TelephonyManager mTelephonyMgr = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
	return mTelephonyMgr == null ? null : mTelephonyMgr
			.getNetworkOperator();
}

public static String getCurrentImsi(Context context) {
	TelephonyManager mTelephonyMgr = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
	return mTelephonyMgr == null ? null : mTelephonyMgr.getSubscriberId();
}

/**
 * The current IMSI is the default, so before any IMSI has been stored this returns the current
 * one.
 */
public static String getLastKnownImsi(Context context)
		throws PermissionException {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_LASTKNOWN_IMSI,
			getCurrentImsi(context));
}

/**
 * Null is ignored, so an unreadable SIM never erases the stored value.
 */
public static void setLastKnownImsi(Context context, String imsi) {
	if (imsi != null) {
		setStringPreference(context,
				BeldenixOperation.PREFERENCE_LASTKNOWN_IMSI, imsi);
	}
}

public static void updateLastKnownImsi(Context context)
		throws PermissionException {
	setLastKnownImsi(context, getCurrentImsi(context));
}

/**
 * False when the current IMSI is unknown or empty. Because getLastKnownImsi defaults to the
 * current IMSI, nothing stored also means false. Otherwise the result is whether the stored and
 * current values differ.
 */
public static boolean isSimHasChanged(Context context)
		throws PermissionException {
	String kimsi = getLastKnownImsi(context);
	String cimsi = getCurrentImsi(context);
	if (kimsi == null)
		kimsi = "";
	if (cimsi == null)
		cimsi = "";
	return (Validator.isEmpty(cimsi) ? false
			: !kimsi.equals(cimsi));

}

	/**
	 * The active network must be both available and connected; no active network means false.
	 */
	public static boolean hasNetworkConnection(Context context) {
		ConnectivityManager conxMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = conxMan.getActiveNetworkInfo();
		boolean hasNetwork = (activeNetwork != null && activeNetwork
				.isAvailable() && activeNetwork.isConnected());

		return hasNetwork;
	}

/**
 * Present-or-absent flag written by setPreferencePhonebookSkipReminder.
 */
public static boolean getPreferencePhonebookSkipReminder(Context context) {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_PHONEBOOK_REMINDER) != null;
}

public static String getDialerNumber(Context context) {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_DIALER_NUMBER, null);
}
	
	public static void setDialerNumber(Context context,String dialerNumber) {
		 setStringPreference(context,
				 BeldenixOperation.PREFERENCE_DIALER_NUMBER, dialerNumber);
	}

public static void setPreferencePhonebookSkipReminder(Context context,
		boolean skipReminder) {
	setStringPreference(context,
			BeldenixOperation.PREFERENCE_PHONEBOOK_REMINDER,
			skipReminder ? "yes" : null);
}

public static String getPreferencePhonebookLocale(Context context) {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_PHONEBOOK_LOCALE);
}

/**
 * Lowercases the stored locale and keeps the part before the first slash, so "US/en" gives "us";
 * null when no locale is set.
 */
public static String getPreferencePhonebookCountryIso2(Context context) {
	String loc = getPreferencePhonebookLocale(context);
	if (loc != null) {
		loc = loc.toLowerCase().split("/")[0];
	}
	return (loc);
}

/**
 * Choosing a locale also clears the skip-reminder flag.
 */
public static void setPreferencePhonebookLocale(Context context,
		String locale) {
	setStringPreference(context,
			BeldenixOperation.PREFERENCE_PHONEBOOK_LOCALE, locale);
	setPreferencePhonebookSkipReminder(context, false);
}

/**
 * The stored value is a JSON array used as a set; a missing entry starts an empty set, and the
 * preference is rewritten only when the package is new.
 */
public static void addDialerPackages(Context context, String s) {
	Set<String> pkgs = new HashSet<String>();
	pkgs = BeldenixOperation.jsonMarshaller().fromJson(
			getStringPreference(context,
					BeldenixOperation.PREFERENCE_DIALER_PACKAGES),
			pkgs.getClass());
	if (pkgs == null)
		pkgs = new HashSet<String>();
	if (!pkgs.contains(s)) {
		pkgs.add(s);
		setStringPreference(context,
				BeldenixOperation.PREFERENCE_DIALER_PACKAGES,
				jsonMarshaller().toJson(pkgs));
	}
}

/**
 * Returns the raw JSON text of the package set, or an empty string when none was stored.
 */
public static String getDialerPackages(Context context) {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_DIALER_PACKAGES, "");
}

public static boolean getHiddenDebugModeActive(Context context) {
	return getStringPreference(context,
			BeldenixOperation.PREFERENCE_DEBUG_MODE) != null;
}

/**
 * Persists the flag and sets the application's global flag at once, so getServerConnection logging
 * reacts without a restart.
 */
public static void setHiddenDebugModeActive(Context context, boolean value) {
	setStringPreference(context, BeldenixOperation.PREFERENCE_DEBUG_MODE,
			value ? "yes" : null);
	BeldenixApplication.DEBUG_MODE = value;

}

	/**
	 * Writing null through setJsonPreference removes the cached entry for this class.
	 */
	protected static void clearResponseCache(Context context,
			java.lang.Class<?> dataClass) {

		BeldenixOperation.setJsonPreference(context,
				dataClass.getCanonicalName(), null);

	}

	/**
	 * Keyed by the runtime class of the response, so getCachedResponse must be asked with that
	 * exact class; null is ignored and returned.
	 */
	protected static Object setResponseCache(Context context, Object response) {
		if (response == null)
			return null;
		BeldenixOperation.setJsonPreference(context, response.getClass()
				.getCanonicalName(), response);
		return response;

	}

	/**
	 * Throws for the first permission not granted, naming it; a null array checks nothing.
	 */
	protected static void checkPermission(Context ctx, String... permission)
			throws PermissionException {
		if (permission == null)
			return;
		for (String s : permission) {

			if (ContextCompat.checkSelfPermission(ctx, s) != PackageManager.PERMISSION_GRANTED) {
				throw new PermissionException(s);
			}
		}
	}

	/**
	 * Case-insensitive but untrimmed, unlike asBoolFlag, so " yes" is false.
	 */
	public static boolean asYesNoFlag(String s) {
		return "yes".equals(s != null ? s.toLowerCase() : s);
	}

	public static String yesNo(Boolean value) {
		return value ? "yes" : "no";
	}

	/**
	 * Read-increment-write on the stored counter, which starts at 0 when missing.
	 */
	public static void addMissingNumber(Context context) {
		setIntPreference(context, PREFERENCE_MISSING_NUMBER,
				getIntPreference(context, PREFERENCE_MISSING_NUMBER) + 1);
	}

	public static boolean hasMissingNumber(Context context) {
		return getMissingNumber(context) > 0;
	}

	public static void resetMissingNumber(Context context) {
		setIntPreference(context, PREFERENCE_MISSING_NUMBER, 0);
	}

	public static Integer getMissingNumber(Context context) {
		return getIntPreference(context,
				PREFERENCE_MISSING_NUMBER);
	}

	/**
	 * Parsed with nullAsObject, so an empty referral object comes back when none was stored.
	 */
	public static BeldenixInstallReffererReceiver.RefferalInfo getRefferal(Context context) {
		return getJsonPreference(context, BeldenixOperation.PREFERENCE_REFFERAL,
				BeldenixInstallReffererReceiver.RefferalInfo.class, true);
	}

	/**
	 * Falls back to TELECOMAX_DEFAULT_SITE when the stored referral has no site id.
	 */
	public static String getSiteId(Context context) {
		String siteId = getRefferal(context).getSiteId();
		if (TextUtils.isEmpty(siteId)) {
			siteId = TELECOMAX_DEFAULT_SITE;
		}
		return siteId;
	}

	public static void setRefferal(Context context, BeldenixInstallReffererReceiver.RefferalInfo refferal) {
		setJsonPreference(context, BeldenixOperation.PREFERENCE_REFFERAL,
				refferal);
	}

	/**
	 * Returns 0 when the checkpoint was never set; otherwise stamp plus timeout minus now. For
	 * example, stamp 10000, timeout 5000 and now 12000 leave 3000 ms, and a negative result means
	 * the timeout has passed.
	 */
	protected <T extends TimeoutCheckpointInfo> Long getTimeoutCheckpointLeft(
			Context context, java.lang.Class<T> tClass, long timeoutMilliSeconds)
			throws DataException {
		TimeoutCheckpointInfo timeoutInfo = checkpoints.get(tClass
				.getCanonicalName());
		if (timeoutInfo == null)
			return 0l;
		long now = SystemClock.elapsedRealtime();
		long timeLeft = timeoutInfo.timeStamp + timeoutMilliSeconds - now;
		return timeLeft;

	}

	/**
	 * True when no checkpoint exists or its time has run out.
	 */
	protected <T extends TimeoutCheckpointInfo> boolean isTimeoutCheckpointElapsed(
			Context context, java.lang.Class<T> tClass, long timeoutMilliSeconds)
			throws DataException {
		return getTimeoutCheckpointLeft(context, tClass, timeoutMilliSeconds) <= 0l;

	}

	/**
	 * Builds the entry through getEmptyInstance so any subtype works, then stamps the current
	 * elapsed time.
	 */
	protected <T extends TimeoutCheckpointInfo> void updateTimeoutCheckpoint(
			Context context, java.lang.Class<T> tClass) throws DataException {

		TimeoutCheckpointInfo timeoutInfo = getEmptyInstance(tClass);
		timeoutInfo.timeStamp = SystemClock.elapsedRealtime();
		checkpoints.put(tClass.getCanonicalName(), timeoutInfo);

	}

	protected <T extends TimeoutCheckpointInfo> void resetTimeoutCheckpoint(
			Context context, java.lang.Class<T> tClass) throws DataException {
		checkpoints.remove(tClass.getCanonicalName());

	}

	/**
	 * Clears every checkpoint, including those set by other operations, because the map is static.
	 */
	protected <T extends TimeoutCheckpointInfo> void cleanupCheckpoints()
			throws DataException {

		checkpoints.clear();
	}

	/**
	 * Throws OAuth2TokenInvalid before touching headers when no token is stored.
	 */
	protected void addOAuthToken(Context context) throws OAuth2TokenInvalid {
		checkOAuth2Token(context);
		headers.put("Authorization", "Bearer " + getOAuth2Token(context));

	}

	/**
	 * Leaves any earlier Cookie header in place when nothing is stored.
	 */
	protected void addA2BCookies(Context context) throws BeldenixAuthException {
		String cookies = getA2BCookies(context);
		if (cookies != null)
			headers.put("Cookie", cookies);
	}

	/**
	 * Must run before getServerConnection, which passes the header map to the new connection.
	 */
	protected void setupBeldenixSession(Context context)
			throws BeldenixAuthException {
		addA2BCookies(context);
		addBeldenixDeviceUUID(context);
	}

	private void addBeldenixDeviceUUID(Context context) {
		String beldenixDeviceUUID = BeldenixOperation
				.getBeldenixDeviceUUID(context);
		if (beldenixDeviceUUID != null) {
			headers.put("beldenix_device_uuid", beldenixDeviceUUID);
		}
	}

	/**
	 * Null becomes an empty string; URLEncoder turns spaces into "+".
	 */
	protected String encode(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Cannot encode to UTF-8?!");
		}
	}

	/**
	 * Only connection failures fall back to the cache, and only if an entry exists; data and auth
	 * errors still propagate. A cached object has no status fields.
	 */
	protected <T> T requestAndReuseCacheBeldenixCABAPI(Context context,
			java.lang.Class<T> cachedClass, String method, Object... params)
			throws ConnectionException, DataException, CustomRequestException {
		try {
			return requestAndCacheBeldenixCABAPI(context, cachedClass, method,
					params);
		} catch (ConnectionException e) {
			if (!hasCachedResponse(context, cachedClass))
				throw e;
			return getCachedResponse(context, cachedClass);
		}
	}

	/**
	 * Caches only GenericResponse results whose code is 0; other results are returned without
	 * touching the cache.
	 */
	protected <T> T requestAndCacheBeldenixCABAPI(Context context,
			java.lang.Class<T> cachedClass, String method, Object... params)
			throws ConnectionException, DataException, CustomRequestException {
		T response = requestBeldenixCABAPI(context, cachedClass, method,
				params);
		if (response instanceof GenericResponse
				&& ((GenericResponse) response).isSuccessResponse())
			setResponseCache(context, response);

		return response;
	}

	/**
	 * Sends the key and "yes" as the two path parameters and returns the reply's map.
	 */
	protected HashMap<String, String> queryAccountUserData(Context context, String akey)
			throws ConnectionException, CustomRequestException, DataException {
		return requestBeldenixCABAPI(context, QueryAccountUserDataResponse.class,
				BeldenixOperation.URL_TELECOMAX_QUERY_ACCOUNT_USER_DATA_METHOD,
				akey, "yes").data;
	}

	protected String getAccountUserData(Context context, String akey)
			throws ConnectionException, CustomRequestException, DataException {
		return requestBeldenixCABAPI(context, GetAccountUserDataResponse.class,
				BeldenixOperation.URL_TELECOMAX_GET_ACCOUNT_USER_DATA_METHOD, akey).data.value;
	}

	protected void setAccountUserData(Context context, String akey, String aval)
			throws ConnectionException, DataException, CustomRequestException {
		requestBeldenixCABAPI(context, GenericService2Response.class,
				BeldenixOperation.URL_TELECOMAX_SET_ACCOUNT_USER_DATA_METHOD, akey, aval);
	}

	protected void fireGlobalEvent(Object event) {
		SystemWideEvent.fire(globalEventManager, event);
	}

	protected void broadcastResult(com.foxykeep.datadroid.requestmanager.Request request,
			Bundle resultData) {
		fireGlobalEvent(new OnRequestResultBroadcast(request, resultData));
	}

	/**
	 * Starts from an empty instance of the class so its runtime type chooses the service name and
	 * the parse target.
	 */
	protected <T> T requestBeldenixCABAPI(Context context,
			java.lang.Class<T> resultClazz, String method, Object... params)
			throws ConnectionException, CustomRequestException, DataException {
		return requestBeldenixCABAPI(context, getEmptyInstance(resultClazz),
				method, params);
	}

	/**
	 * Runs one API call. It sets up the session headers, builds a GET connection and executes it,
	 * storing a new session cookie when one is returned. It parses the trimmed body into the
	 * result's class, then localizes and checks errors on GenericResponse results. It returns the
	 * first non-null parse, or null after REQUEST_MAX_ATTEMPT null parses.
	 */
	protected <T> T requestBeldenixCABAPI(Context context, T presult,
			String method, Object... params) throws ConnectionException,
			CustomRequestException, DataException {
		T result = presult;
		// When the logging preference is on, each request and response is also written through
		// logApiCall.
		boolean performLog = BeldenixApplication.getPreferenceValue(context,
				R.string.preference_write_cabapi_logs, false);
		setupBeldenixSession(context);
		String service = BeldenixOperation.BELDENIX_CABAPI_SERVICE2;
		if (result instanceof GenericResponse) {
			service = ((GenericResponse) result).getServiceName();
		}
		boolean sessionIgnore = false;
		// Any IGNORESESSION parameter stops Set-Cookie replies from replacing the stored session
		// below.
		for (Object p : params) {
			if (p == IGNORESESSION) {
				sessionIgnore = true;
				break;
			}
		}
		NetworkConnection connection = getServerConnection(context, service, method,
				params);
		if (result instanceof GenericResponse) {
			((GenericResponse) result).prepareConnection(connection);
		}

		String xmethod = "(Error serializing params!)";
		if (performLog) {
			xmethod = (params == null ? "null" : xmethod);
			try {
				xmethod = BeldenixOperation.jsonMarshaller().toJson(params);
			} catch (Exception e) {
				L.e(e);
			}

			xmethod = String.format("%s(%s)", method, xmethod);
		}

		// A single connection object is built once and executed again on each pass.
		for (int qm = 0; qm < REQUEST_MAX_ATTEMPT; qm++) {
			if (performLog) {
				logApiCall(context, ">>> " + xmethod);
			}
			NetworkConnection.ConnectionResult rawResponse = null;
			ConnectionException networkError = null;
			try {
				Long startTs = System.currentTimeMillis();
				rawResponse = connection.execute();
				Long latestPush = latestPushByOp.get(this.getClass());
				// A push recorded after this request started means the reply may be older than the
				// pushed data, so the call is sent again.
				if (latestPush != null && latestPush > startTs) {
					// a push for this operation arrived meanwhile: repeat without using up an attempt
					qm--;
					L.d("Retry due to push race conditions");
					continue;
				}

			} catch (ConnectionException e) {
				networkError = e;
				// Connection failures leave at once; the finally block still logs them when
				// logging is on.
				throw e;
			} finally {
				if (performLog) {
					if (networkError == null) {
						logApiCall(
								context,
								"<<< "
										+ xmethod
										+ "\n"
										+ (rawResponse == null
												|| rawResponse.body == null ? "null"
												: rawResponse.body.trim()));
					} else {
						logApiCallExeption(context, xmethod, networkError);
					}
				}
			}
			// Only the first Set-Cookie value is kept; it is saved and put back into the header
			// map for later calls.
			if (rawResponse != null
					&& rawResponse.headerMap.containsKey("Set-Cookie")
					&& !sessionIgnore) {
				BeldenixOperation.setA2BCookies(context, rawResponse.headerMap
						.get("Set-Cookie").get(0));
				addA2BCookies(context);
			}
			try {
				String body = rawResponse.body.trim();
				L.d("CABAPI RESULT :: %s", body);
				if (result instanceof GenericResponse) {
					((GenericResponse) result).mResponseHeaders = rawResponse.headerMap;
					((GenericResponse) result).mResponseBody = rawResponse.body;
					((GenericResponse) result).mParams = params;
					((GenericResponse) result).mMethod = method;
					body = ((GenericResponse) result)
							.prepareParseBody(body);
				}
				// Gson builds a new object of the result's runtime class, so the fields set just
				// above belong to the discarded instance and are set again on the parsed one
				// below.
				result = (T) BeldenixOperation.jsonMarshaller().fromJson(body,
						result.getClass());
			} catch (JsonSyntaxException e) {
				String xparam = (params == null ? "null" : "(Error serializing params!)");
				try {
					xparam = BeldenixOperation.jsonMarshaller().toJson(params);
				} catch (Exception e1) {
					L.e(e1);
				}
				throw new DataException(String.format(
						"\n>>>Method:\n%s(%s)\n\n>>>Response:\n%s\n", method,
						xparam, rawResponse.body), e);
			}

			// Localizing runs before checkErrors, so the exceptions see localized descriptions;
			// checkErrors may throw and end the call.
			if (result instanceof GenericResponse) {
				GenericResponse genericResult = ((GenericResponse) result);
				genericResult.mResponseHeaders = rawResponse.headerMap;
				genericResult.mResponseBody = rawResponse.body;
				genericResult.mParams = params;
				genericResult.mMethod = method;
				genericResult.localizeDescriptionMessages(context);
				genericResult.checkErrors(context);
			}
			// Gson yields null for an empty body, and only that case leads to another pass.
			if (result != null)
				break;
		}
		return result;
	}

	/**
	 * URL path is service.method followed by one encoded segment per ordinary parameter. For
	 * example, service2, setAccountUserData and ("a b", null) give
	 * service2.setAccountUserData/a+b/ appended to the base URL. SessionParameters markers are
	 * left out, and the stored session is required unless SESSIONLESS is passed.
	 */
	protected NetworkConnection getServerConnection(Context context,
			String serviceName, String methodName, Object... params)
			throws BeldenixAuthException {
		boolean sessionRequired = true;
		// A system property can replace the default base URL.
		String baseUrl = System.getProperty("beldenix.cabapi.url", "https://users.telecomax.net/cabapi/amfphp/json.php?/");

		String ePath = serviceName + "." + methodName;
		for (Object param : params) {
			if (param == SESSIONLESS) {
				sessionRequired = false;
			} else if (!(param instanceof SessionParameters)) {
				ePath += "/"
						+ encode(param == null ? ""
								: param.toString());
			}
		}
		if (sessionRequired) {
			checkA2BSession(context);
		}
		NetworkConnection nc = new NetworkConnection(context, baseUrl + ePath);

		nc.setMethod(NetworkConnection.Method.GET);
		nc.setHeaderList(headers);
		// In debug mode the path and headers are logged, with the cookie value masked.
		if (BeldenixApplication.DEBUG_MODE) {
			StringBuilder logLine = new StringBuilder();
			logLine.append("CABAPI CALL :: ");
			logLine.append(ePath);
			logLine.append(" ");
			for (String h : new String[] { "Cookie", "beldenix_device_uuid" }) {
				if (headers.containsKey(h)) {
					logLine.append(String.format("%s=%s ", h,
							"Cookie".equals(h) ? "***" : headers.get(h)));

				}
			}
			L.d(logLine.toString());
		}
		return nc;
	}

	/**
	 * Parses the number in the phonebook country and returns it in E.164 form when it is valid,
	 * for example "0201234567" in "gb" becomes "+44…". Invalid numbers, parse failures and an
	 * unset phonebook locale all leave the input unchanged; null returns null.
	 */
	public String normalizedNumber(Context ctx, String number) {
		PhoneNumberUtil numberNormalizer = PhoneNumberUtil.getInstance();
		String ciso2 = getPreferencePhonebookCountryIso2(ctx);
		Phonenumber.PhoneNumber phoneProto;
		if (number != null)
			try {
				phoneProto = numberNormalizer.parse(number, ciso2.toUpperCase());
				if (numberNormalizer.isValidNumber(phoneProto)) {
					number = numberNormalizer.format(phoneProto,
							PhoneNumberUtil.PhoneNumberFormat.E164);
				}
			} catch (Exception e) {
				L.w("Contact number is not parsed", e);
			}
		return number;
	}

	protected Bundle executeEnclosed(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		return executeInplace(context, request);
	}

	/**
	 * Runs the operation registered for the request's type synchronously on the calling thread,
	 * injecting its members first so the event manager is set. An interrupt becomes
	 * RequestCanceledException; other failures are logged and rethrown unchanged.
	 */
	public static Bundle executeInplace(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException {
		RequestService.Operation operation = BeldenixRequestService
				.getOperationInstanceForType(request.getRequestType());
		if (operation == null) {
			throw new DataException("Unsupported operation");
		}
		try {
			RoboGuice.getInjector(context).injectMembers(operation);
			return operation.execute(context, request);
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		} catch (ConnectionException | DataException | CustomRequestException
				| RuntimeException e) {
			L.w("Inplace operation exec failed ", e);
			throw e;
		}
	}

	/**
	 * The base returns a null result bundle.
	 */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException, CustomRequestException,
			InterruptedException {
		return null;
	}

public static class BeldenixAuthException extends CustomRequestException {
}

/**
 * A subtype of RequireCredentialsException, so handlers catching that type also receive this one.
 */
public static class InvalidCredentialsException extends RequireCredentialsException {
}

public static class RequireCredentialsException extends CustomRequestException {
}

public static class OAuthRequirePermissionsException extends RetryOperationException {
	public OAuthRequirePermissionsException(Intent authIntent) {
		super(authIntent);
	}
}

/**
 * Carries an Intent the caller can start before the operation is retried.
 */
public abstract static class RetryOperationException extends CustomRequestException {

	protected Intent mAuthIntent;

	public RetryOperationException(Intent authIntent) {
		mAuthIntent = authIntent;
	}

	public Intent getIntent() {
		return mAuthIntent;
	}
}

/**
 * Carries the name of the first missing permission found by checkPermission.
 */
public static class PermissionException extends CustomRequestException {
	String permission;

	PermissionException(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}
}


/**
 * Does nothing without a request; otherwise caches the response and fires a global result event
 * with an empty bundle.
 */
protected void cacheAndBroadcastResponse(Context context, Request r,
		GenericResponse genresponse) {
	if (r != null) {
		setResponseCache(context, genresponse);
		broadcastResult(r, new Bundle());
	}
}

public static class OAuth2TokenInvalid extends CustomRequestException {
}
	/**
	 * Last push time in wall-clock milliseconds per operation class, compared against request
	 * start times in requestBeldenixCABAPI.
	 */
	static HashMap<Class, Long> latestPushByOp = new HashMap<Class, Long>();

/**
 * Treats the string as a JSON reply for this operation. It needs a public OPCODE field and returns
 * silently without one. It tries each nested GenericResponse subtype, records the push time before
 * parsing, and caches and broadcasts the first successful parse under a new Request for that code.
 * Parse failures are logged and the next subtype is tried.
 */
protected void onPushData(Context context, String name) {
	Class operationClass = this.getClass();
	Integer opCode = null;
	try {
		opCode = getClass().getField("OPCODE").getInt(this);
	} catch (IllegalAccessException e) {
		L.e(e);
	} catch (NoSuchFieldException e) {
		L.e(e);
	}
	if (opCode == null)
		return;
	for (Class caz : operationClass.getDeclaredClasses()) {
		if (GenericResponse.class.isAssignableFrom(caz)) {
			try {
				latestPushByOp.put(this.getClass(), System.currentTimeMillis());
				cacheAndBroadcastResponse(context, new Request(opCode),
						(GenericResponse) jsonMarshaller().fromJson(name, caz));
				return;
			} catch (Exception e) {
				L.e(e);
				Mint.logException(e);
			}
		}
	}
};

/**
 * Empty marker type; its instances serve only as identity-compared flags among call parameters.
 */
protected static class SessionParameters {
}
}
