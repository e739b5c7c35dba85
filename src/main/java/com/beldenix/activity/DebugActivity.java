/*
 * Builds a debug screen that lists, as title and value rows in a DebugInfoAdapter, state read from
 * cached operation results, the telephony and connectivity services, and any exception entries
 * passed in the launching intent. onCreate reads the exceptions extra, then either builds the
 * views and the list or finishes. addDebugInfo clears and refills the adapter, and refreshData
 * reruns it and then rebuilds the options menu. The menu copies every adapter row into an HTML
 * e-mail body, so it must be rebuilt after each refill to match the list. Roboguice connection and
 * push-channel events call refreshData, and tapping a row copies its value to the clipboard.
 */
package com.beldenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.base.BeldenixActivity;
import com.beldenix.adapter.DebugInfoAdapter;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetDemoState;
import com.beldenix.datadroid.operation.GetImsiNumbers;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.RegisterGCM;
import com.beldenix.events.OnConnectionValidityEvent;
import com.beldenix.events.OnPushChannelActivated;
import com.beldenix.service.WorkerService;
import com.beldenix.service.receivers.BeldenixInstallReffererReceiver;
import com.beldenix.util.ApplicationBuildVersion;
import com.beldenix.util.Validator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.inject.Inject;

import roboguice.event.Observes;

/**
 * Screen listing device, account, SIM, SIP, network, push and referral state. It closes at once
 * unless BeldenixApplication.DEBUG_MODE is set.
 */
public class DebugActivity extends BeldenixActivity {

	/**
	 * Intent extra key for a string list of alternating date and exception-text entries, shown as
	 * the first rows of the list.
	 */
	public static final String DEBUG_EXCEPTIONS = "DebugExceptions";

	@Inject
	BeldenixRequestManager requestManager;

	@Inject
	TelephonyManager tm;

	@Inject
	ConnectivityManager cm;

	private DebugInfoAdapter adapter;

	/**
	 * Stays null when the launching intent lacks the extra, and addDebugInfo then adds no
	 * exception rows.
	 */
	ArrayList<String> exceptions = null;

	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Rebuilds the list and the menu on every broadcast delivered to this receiver.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshData();
		}
	};

	/**
	 * Invalidating the menu makes onCreateOptionsMenu run again, so the e-mail body picks up the
	 * rows just added.
	 */
	private void refreshData() {
		addDebugInfo();
		ActivityCompat.invalidateOptionsMenu(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is the app name and the version name joined by one space.
		setTitle(String.format("%s %s", getString(R.string.app_name), ApplicationBuildVersion.getVersionName(this)));

		if (getIntent().hasExtra(DEBUG_EXCEPTIONS)) {
			exceptions = getIntent().getStringArrayListExtra(DEBUG_EXCEPTIONS);
		}

		// Outside debug mode the activity closes without building views. initViews must run before
		// addDebugInfo, because it creates the adapter that addDebugInfo fills.
		if (BeldenixApplication.DEBUG_MODE) {
			initViews();
			addDebugInfo();
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The item opens the logcat viewer through its attached intent, so it needs no click
		// listener.
		Intent logs_intent = new Intent(this, LogCatViewer.class);
		menu.add(getString(R.string.logcat_details)).setIntent(logs_intent);

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_requests));
		// Recipients come from the debug_email string array resource.
		email.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.debug_email));
		StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<body>");
		// Each row becomes a div with its trimmed, HTML-escaped title in bold and its value below.
		// Newlines in the value become br tags, so multi-line values keep their breaks.
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getItem(i);
			String value1 = ((TextView)v.findViewById(android.R.id.text1)).getText().toString();
			String value2 = ((TextView)v.findViewById(android.R.id.text2)).getText().toString();
			builder.append("<div>");
			builder.append("<span><b>");
			builder.append(TextUtils.htmlEncode(value1.trim()));
			builder.append("</b></span>");
			builder.append("<br><span>");
			builder.append(TextUtils.htmlEncode(value2.trim()).replace("\n", "<br>"));
			builder.append("</span>");
			builder.append("</div>");
		}
		builder.append("</body>");
		builder.append("</html>");
		// Html.fromHtml turns the markup into styled text, so EXTRA_TEXT carries a Spanned rather
		// than the raw HTML string.
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));
		menu.add(getString(R.string.send_as_email)).setIntent(email);
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// The deprecated text ClipboardManager is used, hence the suppression. It is final so the
		// click listener can capture it.
		final android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		setContentView(R.layout.lay_debug);
		ListView list = findViewById(R.id.listView1);
		adapter = new DebugInfoAdapter(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv1 = view.findViewById(android.R.id.text1);
				TextView tv2 = view.findViewById(android.R.id.text2);
				// Rows missing either text view are ignored. Otherwise the value in text2 is
				// copied, and the toast names the title from text1.
				if (tv1 != null && tv2 != null) {
					clipboard.setText(tv2.getText());
					Toast.makeText(DebugActivity.this, tv1.getText() + " copied to clipboard", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void addDebugInfo() {
		try {
			// Clearing first means each call rebuilds the list from scratch, so repeated refreshes
			// do not duplicate rows.
			adapter.clear();
			if (exceptions != null) {
				// entries come in pairs: date, then exception text
				ArrayList<String> clist = new ArrayList<String>(exceptions);
				// Each pass removes two entries. With an odd-length list the second remove throws,
				// and the outer catch ends the refill there.
				while (!clist.isEmpty()) {
					String date = clist.remove(0);
					String value = clist.remove(0);
					adapter.addListItem("Exception at " + date, value);
				}
			}

			adapter.addListItem("Device UUID", BeldenixOperation.getBeldenixDeviceUUID(this));

			GetUserData.Response serverAccInfo = GetUserData.cached(this);
			String accountInfo = null;
			// The alias form is used only when useralias is non-empty. For example, email a@b,
			// alias Bob and id 7 give "a@b (Bob)", then "7:" and the password. Below, the string
			// only decides whether the account row is added.
			accountInfo = (serverAccInfo != null) ? (Validator.isEmpty(serverAccInfo.useralias))
				? String.format("%s\n%s:%s", serverAccInfo.email, serverAccInfo.id, BeldenixOperation.getAccountPassword(this))
				: String.format("%s (%s)\n%s:%s", serverAccInfo.email, serverAccInfo.useralias, serverAccInfo.id, BeldenixOperation.getAccountPassword(this)) : null;
			if (accountInfo != null) {
				// The row shows the account info string, then the user id and the password joined
				// by a colon.
				adapter.addListItem(getString(R.string.account_info), GetUserData.getAccountInfoString(this) + String.format("\n%s:%s", BeldenixOperation.getAccountUserId(this), BeldenixOperation.getAccountPassword(this)));
			}

			StringBuilder builder = new StringBuilder();
			Map<String, String> imsi_map = GetImsiNumbers.cached(this);
			// One line per cached SIM entry: the map value, then the IMSI key.
			for (Map.Entry<String, String> en : imsi_map.entrySet()) {
				builder.append(String.format("%s imsi:%s\n", en.getValue(), en.getKey()));
			}
			adapter.addListItem("Симкарты", builder.toString());
			String currentimsi = BeldenixOperation.getCurrentImsi(DebugActivity.this);
			// The active IMSI's number is resolved through GetImsiNumbers.getNumber.
			adapter.addListItem("Активная симка", String.format("%s imsi: %s", GetImsiNumbers.getNumber(this, currentimsi), (currentimsi)));
			if (GetSipInfo.hasSipAccount(this)) {
				GetSipInfo.Account sip = GetSipInfo.cached(this);
				// Shows host:port on the first line, then user, secret and the live registration
				// flag from the worker service's call state.
				adapter.addListItem("Sip acc", String.format("%s:%d\n%s:%s:%s", sip.host, sip.port, sip.fromuser, sip.secret, (WorkerService.getCallState().sipRegisered) ? "Registered" : "Not Registered"));
			} else {
				adapter.addListItem("No sip acc found");
			}

			// The SIM counts as active only in SIM_STATE_READY; any other state reads "inactive".
			adapter.addListItem("GSM module", String.format("%s\nimsi: %s = %s\nRoaming: %s", (tm.getSimState() == TelephonyManager.SIM_STATE_READY) ? "active" : "inactive", currentimsi, GetImsiNumbers.getNumber(this, currentimsi),
				(tm.isNetworkRoaming() ? "yes" : "no")));

			NetworkInfo ni = cm.getActiveNetworkInfo();
			// No row is added when there is no active network. The status is the fixed text
			// "connected", and type and subtype are the raw ConnectivityManager integer codes.
			if (ni != null) {
				adapter.addListItem("Network info ", String.format("%s\nStatus: %s\nType: %d\nSubtype: %d\n", WorkerService.connectionValidity.networkType.name(), "connected", ni.getType(),
					ni.getSubtype()));
			}

			String pushes = "";
			// Each channel id is appended only when it is non-empty, so the row's value is an
			// empty string when neither is set.
			pushes += !Validator.isEmpty(RegisterGCM.registeredtGcmId((this))) ? "\nGoogle: " + RegisterGCM.registeredtGcmId((this)) + "\n" : "";
			pushes += !Validator.isEmpty(BeldenixOperation.getPusherChannelId(this)) ? "\nPusher: " + BeldenixOperation.getPusherChannelId(this) + "\n" : "";

			adapter.addListItem("Push channels", pushes);
			adapter.addListItem("Demo date", GetDemoState.cached(this).toString());

			String referrer = BeldenixOperation.getReferrer(this);
			adapter.addListItem("Google Play Referrer", Validator.isEmpty(referrer) ? "(none)" : referrer);

			BeldenixInstallReffererReceiver.RefferalInfo rinfo = BeldenixOperation.getRefferal(this);
			// The PAP row appears only when a referrer is stored, and lists four referral fields
			// as name: value lines.
			if (!TextUtils.isEmpty(referrer)) {
				adapter.addListItem("PAP", String.format("%s: %s\n%s: %s\n%s: %s\n%s: %s", "PAP_Ref", rinfo.getPap_reference(), "PAP_Visitor",
					rinfo.getPap_visitor(), "PK_Campaign", rinfo.getPk_campaign(), "PK_Visitor", rinfo.getPk_visitor()));

			}

			String packages = BeldenixOperation.getDialerPackages(this);
			// The row is added only when the stored package list is non-empty.
			if (!Validator.isEmpty(packages)) {
				adapter.addListItem("Fake dialer packages", packages);
			}
			// The adapter is notified once, after all rows are added.
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			// A failure in any source ends the refill early. Rows added before it stay in the
			// adapter, and notifyDataSetChanged is not called.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// The global request listener is attached only while the activity is resumed. This class's
		// own request callbacks below are all empty.
		requestManager.removeGlobalRequestListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestManager.addGlobalRequestListener(this);
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
	}

	@Override
	public void onRequestDataError(Request request) {
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
	}

	@Override
	public void onCancelRequest(Request request) {
	}

	/**
	 * Roboguice delivers connection-validity events here, and each one rebuilds the list and the
	 * menu.
	 */
	protected void onConnectionChanges(@Observes OnConnectionValidityEvent event) {
		refreshData();
	}

	protected void onPushChannelActivated(@Observes OnPushChannelActivated activated) {
		refreshData();
	}
}
