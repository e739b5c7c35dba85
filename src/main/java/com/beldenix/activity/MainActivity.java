/*
 * Hosts the app's single content area and decides which screen fills it: login via a Google
 * account, the SIM screen, the main screen, or the ongoing-call screen pushed over them. Startup
 * waits for a runtime permission grant. Only then does it choose the first fragment, queue the
 * launch intent for onResumeFragments and set up the rewarded-video ad SDKs. Background work goes
 * through the injected request handler and manager. A global request listener, added in onResume
 * and removed in onPause, refreshes the progress indicators and reacts to login, logout, cancel
 * and error results by choosing the screen again, logging out or showing a toast. Event-bus
 * observers drive the call screen, window flags, proximity blanking, rotation and the quality
 * report from the call state held by WorkerService.
 */
package com.beldenix.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.base.BeldenixActivity;
import com.beldenix.adapter.CountryListAdapter;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestListner;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.CallSupport;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetImsiNumbers;
import com.beldenix.datadroid.operation.GetLibPhoneNumberSupportedCodes;
import com.beldenix.datadroid.operation.GetListDroidCallerId;
import com.beldenix.datadroid.operation.GetOAuth2Token;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.Login;
import com.beldenix.datadroid.operation.Logout;
import com.beldenix.datadroid.operation.RecoverPassword;
import com.beldenix.datadroid.operation.TokenRelogin;
import com.beldenix.events.OnActivityLayoutChanged;
import com.beldenix.events.OnCallComplete;
import com.beldenix.events.OnCallsStateChanged;
import com.beldenix.events.OnDialNumberChanged;
import com.beldenix.events.OnDialogDismissEvent;
import com.beldenix.events.OnDialogShowEvent;
import com.beldenix.events.OnDrawerToggle;
import com.beldenix.events.OnNewInternalMessage;
import com.beldenix.events.OnNewPhoneBookLocale;
import com.beldenix.events.OnPermisionRequestEvent;
import com.beldenix.events.OnPreferenceChanged;
import com.beldenix.events.OnProxymitySensorChanged;
import com.beldenix.events.OnRewardedVideoReady;
import com.beldenix.events.OnSelectMissingTab;
import com.beldenix.events.OnSocialSignInRequest;
import com.beldenix.events.OnStopRingingEvent;
import com.beldenix.fragments.ChangePasswordFragment;
import com.beldenix.fragments.CountryListDialog;
import com.beldenix.fragments.LoginFragment;
import com.beldenix.fragments.MainFragment;
import com.beldenix.fragments.MySimFragment;
import com.beldenix.fragments.OngoingCallFragment;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.BeldenixHandoutFragment;
import com.beldenix.fragments.dialog.QualityReportFragment;
import com.beldenix.interfaces.SoftInputHandler;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.service.PreferenceMonitor;
import com.beldenix.service.ProximityActions;
import com.beldenix.service.StatusBarActions;
import com.beldenix.service.WorkerService;
import com.beldenix.ui.custom.BeldenixProgressBar;
import com.beldenix.util.PoolWorker;
import com.beldenix.util.Validator;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.AppLovinRewardedVideo;
import com.mopub.mobileads.ChartboostRewardedVideo;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideo;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.linphone.core.LinphoneCall;

import roboguice.event.EventThread;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

// INFO: Main activity hosting the login, SIM and main fragments, the call screen and ads
@ContentView(R.layout.fragment_main_container)
public class MainActivity extends BeldenixActivity {

	/**
	 * Request codes for startActivityForResult and requestPermissions. onActivityResult matches
	 * GOOGLE_SERVICES_UPDATED, GOOGLE_OAUTH_RESULT and GOOGLE_ACCOUNT_SELECTED, and
	 * PERMISSION_REQUEST_RESULT tags the permission prompt raised by permissionRunnable.
	 */
	public final static Integer GOOGLE_SERVICES_NOT_READY = 2;
	public final static Integer GOOGLE_OAUTH_RESULT = 3;
	public final static int GOOGLE_ACCOUNT_SELECTED = 4;
	public final static int GOOGLE_ACCOUNT_CANCELED = 5;
	public static final int GOOGLE_SERVICES_UPDATED = 6;
	public final static int PERMISSION_REQUEST_RESULT = 7;
	/**
	 * Name of the empty back-stack entry that setInitialFragment pushes above the root screen;
	 * backMainState pops back to it without removing it.
	 */
	public final static String MAIN_STATE = "MAIN_FRAGMENT_STATE";
	/**
	 * Boolean intent extra; when true, onIntentAction sets showMissingTab and fires the tab
	 * selection.
	 */
	public final static String MISSING_TAB = "MISSING_TAB";

	/**
	 * Intent action that opens the handout dialog, shown only while the stored inactivity-offer
	 * counter is below 2.
	 */
	public static final String HANDOUT_MONEY = "HANDOUT_MONEY";

	private final static Integer GOOGLE_SERVICES_RESULT = 1;

	/**
	 * Intent extra whose string is shown as a long toast once the startup permissions are granted.
	 */
	public final static String RESTART_AFTER_FAIL = "RESTART_AFTER_FAIL";

	/**
	 * When true, setInitialFragment starts from the login fragment, and a cancelled account picker
	 * or consent screen keeps the activity open instead of finishing it.
	 */
	static public boolean ENABLE_LOGIN_SCREEN = false;

	// Last ringing call whose ringing was stopped by a volume key
	static LinphoneCall lastControlledCall = null;

	@Inject GoogleApiAvailability apiAvailability;
	@Inject AudioManager audioManager;
	@InjectView(R.id.content) ViewGroup content;
	@InjectView(R.id.progressBar) BeldenixProgressBar progress;
	@InjectView(R.id.locking_progress) View lockingProgress;
	@Inject PoolWorker poolWorker;
	@Inject
	BeldenixRequestHandler requestHandler;
	@Inject
	BeldenixRequestManager requestManager;
	@Inject PreferenceMonitor preferenceMonitor;
	@Inject ProximityActions proximity;

	/**
	 * Set by a MISSING_TAB intent and not cleared in this class, so each later onResume fires
	 * OnSelectMissingTab again.
	 */
	public boolean showMissingTab = false;

	/**
	 * Uses the focused view's window token, or the decor view's when nothing has focus. It then
	 * sets pan mode with an always-hidden keyboard state, so the keyboard stays down when the
	 * window regains focus.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// check if no view has focus:
			View v = activity.getCurrentFocus();
			if (v == null)
				v = activity.getWindow().getDecorView();

			if (v != null) {
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
	}

	/**
	 * Mirror of hideKeyboard: requests an implicit show on the focused or decor view and sets the
	 * window's soft input state to visible.
	 */
	public static void showKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// check if no view has focus:
			View v = activity.getCurrentFocus();
			if (v == null)
				v = activity.getWindow().getDecorView();

			if (v != null) {
				inputManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	}

	/**
	 * Acts only when one or no back-stack entries remain. From the SIM screen it returns to the
	 * start screen if a SIM number now matches a caller id, and otherwise logs out. From any other
	 * screen it finishes the activity.
	 */
	public void checkExit() {
		Fragment currentFrgm = getSupportFragmentManager().findFragmentById(R.id.content);
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			if (currentFrgm instanceof MySimFragment) {
				if (getActiveSimNumber() != null)
					setInitialFragment();
				else
					logout();
			} else {
				finish();
			}
		}
	}

	public BeldenixRequestHandler getRequestHandler() {
		return requestHandler;
	}

	@Override
	protected void onSystemWideEvent(Object data) {
		super.onSystemWideEvent(data);
	}

	/**
	 * Returns the permission when the device runs at least the given API level, else INTERNET, so
	 * the request list below keeps one fixed shape. On API 27, for example, FOREGROUND_SERVICE
	 * (added in 28) becomes INTERNET, which is already in the list.
	 */
	String APILEVEL(int level, String value)
	{
			return android.os.Build.VERSION.SDK_INT >= level
					? value : "android.permission.INTERNET";
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// The theme has to be set before any view is inflated, so it comes ahead of
		// super.onCreate.
		setTheme(R.style.BeldenixTheme);

		super.onCreate(savedInstanceState);

		// The handler belongs to the main thread that runs onCreate. Posting the runnable now
		// gives pending requests a first permission pass. The request listener later posts its UI
		// follow-ups through the same handler, so it must exist before any request result arrives.
		permissionHandler = new Handler();
		permissionHandler.post(permissionRunnable);

		final MainActivity activity = this;

		// Asks for every listed permission in one request. The subscriber gets true only if all of
		// them are granted, and any denial finishes the activity.
		rxPermissions
				.request(

						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.WRITE_CONTACTS,
						Manifest.permission.CAMERA,
						Manifest.permission.VIBRATE,
						APILEVEL(28, Manifest.permission.FOREGROUND_SERVICE),
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.INTERNET,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.ACCESS_COARSE_LOCATION)

				.subscribe(granted -> {
					if (granted) {
						// Only a fresh launch picks the starting screen and loads the phone-number
						// codes; after recreation the fragment manager restores the earlier
						// screens itself.
						if (savedInstanceState == null) {
							setInitialFragment();
							if (!GetLibPhoneNumberSupportedCodes.isReady()) {
								requestHandler.enqueuRequest(BeldenixRequestFactory.getLibPhoneNumberSupportedCodes());
							}
						}
						// The launch intent joins the same queue as later intents, so
						// onResumeFragments handles both the same way.
						onNewIntent(getIntent());
						// Added here and removed in onDestroy. On each back-stack change it
						// applies the new top fragment's keyboard mode and resets the inactivity
						// timer.
						getSupportFragmentManager().addOnBackStackChangedListener(stackListner);

						if (getIntent().hasExtra(RESTART_AFTER_FAIL))
							Toast.makeText(MainActivity.this, getIntent().getStringExtra(RESTART_AFTER_FAIL), Toast.LENGTH_LONG).show();


						// The ad SDKs start only after the grant. MoPub is told which
						// rewarded-video adapters to initialize. OnRewardedVideoReady fires both
						// when its setup finishes and on each successful video load.
						AppLovinSdk.initializeSdk(activity);
						Chartboost.startWithAppId(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
						String adUnitId = "YOUR_MOPUB_AD_UNIT_ID";
						List<String> networks = new ArrayList<>();
						networks.add(ChartboostRewardedVideo.class.getCanonicalName());
						networks.add(AppLovinRewardedVideo.class.getCanonicalName());
						networks.add(MoPubRewardedVideo.class.getCanonicalName());
						SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).withNetworksToInit(networks).build();
						MoPub.initializeSdk(activity, sdkConfiguration, () -> {
							activity.fireGlobal(new OnRewardedVideoReady());
						});
						MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
							@Override
							public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) { activity.fireGlobal(new OnRewardedVideoReady()); }
							@Override
							public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
								ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.Error, errorCode.toString());
							}
							@Override
							public void onRewardedVideoStarted(@NonNull String adUnitId) {
								ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.Start);
							}
							@Override
							public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
								L.d("MoPub onRewardedVideoPlaybackError %s %s", adUnitId, errorCode.toString());
							}
							@Override
							public void onRewardedVideoClicked(@NonNull String adUnitId) {
								ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.Click);
							}
							@Override
							public void onRewardedVideoClosed(@NonNull String closedAdUnitId) {
								ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.Closed);
								// Requests the next video as soon as one closes. adUnitId here is
								// the outer local, not the closed unit's id passed to this
								// callback.
								MoPubRewardedVideos.loadRewardedVideo(adUnitId);
							}

							@Override
							public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
								ReporterHelper.event(ReporterHelper.Category.RewardedVideo, ReporterHelper.Action.Completed);
							}
						});

						// Lifecycle forwarding to MoPub begins here, after the grant, while
						// onStart, onResume and the other overrides forward whether or not it ran.
						MoPub.onCreate(activity);
					} else {
						activity.finish();
					}
				});

	}

	/**
	 * Handles one queued intent: the handout action, preference links, tel: links and the
	 * missing-tab flag, checked in that order.
	 */
	private void onIntentAction(Intent intent) {
		if (intent != null) {

			// Writing 2 before showing the dialog means the handout appears once; a counter
			// already at 2 or more skips it.
			if (HANDOUT_MONEY.equals(intent.getAction()) && GetUserData.getInactivityOfferShown(this) < 2) {
				// INFO: Show handout money dialog
				GetUserData.setInactivityOfferShown(this, 2);
				new BeldenixHandoutFragment().show(this);
			}

			Uri uri = intent.getData();
			if (uri != null) {
				// A preference link is compared against the whole data URI string, and the return
				// ends processing, so such an intent never reaches the tel: or missing-tab checks.
				if ("com.beldenix.preferences.VIEW".equals(intent.getAction())) {
					if (uri.toString().equals(getString(R.string.preference_action_change_password))) {
						showFragment(ChangePasswordFragment.class);
					}

					if (uri.toString().equals(getString(R.string.preference_action_phonebook_country))) {
						showDefaultPrefixCountry();
					}

					return;
				}

				L.d("New intent " + intent.getAction() + ": " + uri.toString());

				// For the URI tel:+4912345, getSchemeSpecificPart yields "+4912345", which is
				// broadcast so the dialer can take the number.
				if ("tel".equals(uri.getScheme())) {
					fireGlobal(new OnDialNumberChanged(this, uri.getSchemeSpecificPart()));
				}
			}

			if (intent.getBooleanExtra(MISSING_TAB, false)) {
				showMissingTab = true;
				fireGlobal(new OnSelectMissingTab());
				L.d("Show missing tab");
			}
		}
	}

	/**
	 * Filled by onNewIntent and drained in onResumeFragments, once the fragments are resumed and
	 * transactions and dialogs can safely run.
	 */
	ConcurrentLinkedQueue<Intent> unprocessedIntents = new ConcurrentLinkedQueue<>();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// We handle it in onResumeFragments
		if (intent != null)
			unprocessedIntents.add(intent);
	}

	private void showDefaultPrefixCountry() {
		final CountryListDialog dlg = new CountryListDialog();
		Bundle params = new Bundle();

		// The stored locale has the form iso/prefix. "DE/49" becomes iso "de" and prefix "49"; a
		// missing part stays an empty string.
		String defaultLocale = BeldenixOperation.getPreferencePhonebookLocale(this);
		String isoCode = "";
		String prefix = "";

		if (defaultLocale != null) {
			defaultLocale = defaultLocale.toLowerCase();
			String[] locales = defaultLocale.split("/");
			if (locales != null) {
				if (locales.length > 0)
					isoCode = locales[0];
				if (locales.length > 1)
					prefix = locales[1];
			}
		}

		params.putString("COUNTRY_ISO", isoCode);
		params.putString("NUMBER", prefix);
		dlg.setArguments(params);

		dlg.setCountryListDialogListener(new CountryListDialog.CountryListDialogListener() {
			@Override
			public void onDialogItemClick(int position) {
				CountryListAdapter.Item item = CountryListDialog.getCountryAt(MainActivity.this, position);
				if (item != null) {
					// Stores the pick back in the same iso/code form parsed above, then tells
					// listeners the phonebook locale changed.
					BeldenixOperation.setPreferencePhonebookLocale(MainActivity.this, String.format("%s/%s", item.getIso(), item.getCode()));
					fireGlobal(new OnNewPhoneBookLocale());
				}
				dlg.dismiss();
			}
		});

		dlg.show(getSupportFragmentManager(), dlg.getClass().getSimpleName());
	}

	/**
	 * Chooses the root screen. The login fragment comes first if enabled; an existing account
	 * replaces it with the SIM screen or the main screen, depending on getActiveSimNumber. An auth
	 * exception from the session check leaves the earlier choice (login or null). With no
	 * fragment, Google sign-in starts instead.
	 */
	public void setInitialFragment() {
		BeldenixFragment frgm = null;

		if (ENABLE_LOGIN_SCREEN) {
			frgm = new LoginFragment();
		}

		if (GetUserData.hasAccount(this)) {
			try {
				BeldenixOperation.checkA2BSession(this);
				if (getActiveSimNumber() == null) {
					frgm = new MySimFragment();
				} else {
					frgm = new MainFragment();
				}
			} catch (BeldenixOperation.BeldenixAuthException exp) {
			}
		}

		// Clears the whole back stack first, so the new root is not stacked on old screens.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (frgm == null) {
			getWindow().setBackgroundDrawableResource(R.color.color_primary);
			loginGoogle();
		} else {
			getWindow().setBackgroundDrawableResource(R.color.bg);
			getSupportFragmentManager().beginTransaction().replace(R.id.content, frgm).commit();
		}
		// The root replace is not on the back stack. This empty MAIN_STATE entry is, so at the
		// root the count is 1 and backMainState has a marker to return to.
		getSupportFragmentManager().beginTransaction().addToBackStack(MAIN_STATE).commit();
	}

	/**
	 * Pops every entry above MAIN_STATE, leaving the root screen and its marker.
	 */
	public void backMainState() {
		getSupportFragmentManager().popBackStack(MAIN_STATE, 0);
	}

	@Override
	public void onBackPressed() {

		// During an active call, back closes the activity rather than leaving the call screen.
		if (WorkerService.getCallState().isActive()) {
			finish();
		} else {
			// popBackStack only schedules the pop, so checkExit reads the count from before it.
			// With MAIN_STATE plus one pushed screen the count is 2 and nothing exits; with
			// MAIN_STATE alone it is 1 and checkExit may leave.
			getSupportFragmentManager().popBackStack();
			checkExit();
			MoPub.onBackPressed(this);
		}

	}

	/**
	 * A top fragment implementing SoftInputHandler sets its own keyboard mode; any other fragment
	 * gets the keyboard hidden.
	 */
	private FragmentManager.OnBackStackChangedListener stackListner = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			Fragment frgm = getSupportFragmentManager().findFragmentById(R.id.content);
			if (frgm instanceof SoftInputHandler) {
				((SoftInputHandler) frgm).setFragmentSoftInputMode();
			} else {
				hideKeyboard();
			}
			WorkerService.resetInactivityTimer(MainActivity.this);
		}
	};

	@Override
	protected void onResume() {
		// Passing null applies the rotation preference without waiting for a change event.
		setRotationMode(null);

		super.onResume();

		MoPub.onResume(this);

		// Paired with the removal in onPause, so request results act on this activity only while
		// it is in the foreground.
		requestManager.addGlobalRequestListener(requestListner);

		View content = findViewById(android.R.id.content);
		if (content != null) {
			content.addOnLayoutChangeListener(layoutChanged);
		}

		updateProgressState();

		// Calling with null re-syncs the call screen and window flags with a call that started or
		// ended while the activity was paused.
		callStateChanged(null);

		StatusBarActions.setInAppMode(true);
		L.d("Main Activity resumed");

		if (showMissingTab) {
			fireGlobal(new OnSelectMissingTab());
		}

		// The worker service is started only when a session exists.
		if (BeldenixOperation.has2BSession(this))
			WorkerService.start(this);
	}

	/**
	 * Fires OnActivityLayoutChanged only when the content bounds really change, for example when
	 * the keyboard resizes them. A relayout with identical old and new rects is ignored.
	 */
	private View.OnLayoutChangeListener layoutChanged = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
								   int bottom, int oldLeft, int oldTop,
								   int oldRight, int oldBottom) {
			Rect rectOld = new Rect(oldLeft, oldTop, oldRight, oldBottom);
			Rect rectNew = new Rect(left, top, right, bottom);
			if (rectOld.equals(rectNew)) {
				return;
			}
			fireGlobal(new OnActivityLayoutChanged());
		}
	};

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Process intents queued in onNewIntent
		while (!unprocessedIntents.isEmpty()) {
			onIntentAction(unprocessedIntents.poll());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MoPub.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MoPub.onRestart(this);
	}


	@Override
	protected void onStop() {
		super.onStop();
		MoPub.onStop(this);
	}

	/**
	 * Observes preference changes and is also called with null from onResume. Only the rotate key
	 * matters: when it is enabled the orientation is left unspecified, otherwise it is locked to
	 * sensor portrait (the default is false).
	 */
	private void setRotationMode(@Observes OnPreferenceChanged event) {
		if (event == null || getString(R.string.preference_enable_rotate).equals(event.getKey())) {

			int orientation = BeldenixApplication.getPreferenceValue(this,
					R.string.preference_enable_rotate, false)
					? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

			setRequestedOrientation(orientation);
		}
	}

	/**
	 * Random source for the 1-in-10 sampling in onCallComplete.
	 */
	Random qrandom = new Random();
	/**
	 * Pending call-end event for the quality report. onCallComplete sets it, and callStateChanged
	 * shows and clears it once no call is active.
	 */
	private OnCallComplete lastQualityCallEvent = null;

	/**
	 * Stores the event for a quality report only if the average quality is non-negative and the
	 * quality-test preference is on (default true). It also needs either a 1-in-10 random draw
	 * together with a call longer than 30 s, or hidden debug mode. The non-short-circuit |
	 * evaluates the debug-mode check even when the random branch already matched.
	 */
	private void onCallComplete(@Observes(EventThread.UI) OnCallComplete event) {
		boolean checkQuality =
				event != null
				&& event.getAvarageQuality() >= 0
				&& BeldenixApplication.getPreferenceValue(this,
				R.string.preference_quality_test, true)
				&& ((qrandom.nextInt(10) == 5
				&& event.getDuration() > 30)
 					| BeldenixOperation.getHiddenDebugModeActive(this));

		if (checkQuality) {
			lastQualityCallEvent = event;
		}
	}

	@Override
	protected void onPause() {
		// Reverses what onResume set up: the in-app flag, the global request listener and the
		// layout listener.
		StatusBarActions.setInAppMode(false);

		requestManager.removeGlobalRequestListener(requestListner);
		View content = findViewById(android.R.id.content);
		if (content != null) {
			content.removeOnLayoutChangeListener(layoutChanged);
		}
		super.onPause();
		MoPub.onPause(this);
	}

	@Override
	protected void onDialogClosed() {
		super.onDialogClosed();
		updateProgressState();
	}

	/**
	 * Does nothing while a dialog is open; the dialog open and close observers call it again. The
	 * update runs through runOnUiThread, so any thread may call it. LOCKING shows the blocking
	 * indicator, VISIBLE the plain bar, and any other status hides both.
	 */
	private void updateProgressState() {

		if (!hasActiveDialogs()) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					switch (requestManager.getProgressStatus()) {
						case LOCKING:
								lockingProgress.setVisibility(View.VISIBLE);
								progress.setVisibility(View.GONE);
							break;
						case VISIBLE:
								lockingProgress.setVisibility(View.GONE);
								progress.setVisibility(View.VISIBLE);
							break;
						default:
							progress.setVisibility(View.GONE);
							lockingProgress.setVisibility(View.GONE);
					}
				}
			});
		}

	}

	/**
	 * Also called with null from onResume. The call fragment is looked up by tag, so its presence
	 * tells whether the call screen is already shown.
	 */
	private void callStateChanged(@Observes(EventThread.UI) OnCallsStateChanged event) {
		Fragment callFrgm = getSupportFragmentManager().findFragmentByTag(OngoingCallFragment.class.getSimpleName());
		setIncallWindowMode();

		// Call finished: leave the call screen and show the quality report if one is pending
		if (!WorkerService.getCallState().isActive() && callFrgm != null) {
			// Popping PrecallState inclusively undoes the transaction that showed the call screen
			// and brings back the screen beneath it.
			getSupportFragmentManager().popBackStack("PrecallState", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			dismissAllDialogs();
		}

		// A stored quality event is shown once no call is active, then cleared; it may come after the call
		// screen closed, since the engine drops the call before it reports the end.
		if (!WorkerService.getCallState().isActive() && lastQualityCallEvent != null) {
			Bundle args = new Bundle();
			args.putSerializable("EVENT", lastQualityCallEvent);
			BeldenixApplication.showTargetedFragment(this, QualityReportFragment.class, args);
			lastQualityCallEvent = null;
		}

		// Call started: show the call screen
		if (WorkerService.getCallState().isActive() && callFrgm == null) {
			// The PrecallState entry records the screen underneath, so the pop above can restore
			// it when the call ends.
			getSupportFragmentManager().beginTransaction()
					.addToBackStack("PrecallState")
					.replace(R.id.content, new OngoingCallFragment(), OngoingCallFragment.class.getSimpleName())
					.commit();
			dismissAllDialogs();
		}
	}

	/**
	 * During an active call the window shows over the lock screen, turns the screen on and keeps
	 * it on; otherwise those flags are cleared. Volume keys drive the voice-call stream once a
	 * call is connected, and the ring stream while ringing or idle.
	 */
	private void setIncallWindowMode() {
		WorkerService.CallState callState = WorkerService.getCallState();

		int incallFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

		if (callState != null && callState.isActive()) {
			L.d("INCALL: Set calling window");
			getWindow().addFlags(incallFlags);
			getWindow().makeActive();
		} else {
			L.d("INCALL: Set normal window");
			getWindow().clearFlags(incallFlags);
		}

		if (callState != null && callState.isActive() && !callState.isRinging()) {
			L.d("INCALL: Set VOICE volume control");
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		} else {
			L.d("INCALL: Set RING volume control");
			setVolumeControlStream(AudioManager.STREAM_RING);
		}
	}

	/**
	 * A covered sensor hides the root view, drops brightness to 0.01 and hides the system bars.
	 * Uncovering restores visibility, sets -1 (the system default brightness) and clears the UI
	 * flags.
	 */
	private void onProximityChanged(@Observes(EventThread.UI) OnProxymitySensorChanged event) {
		if (event != null) {
			((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0)
					.setVisibility(event.isActive() ? View.INVISIBLE : View.VISIBLE);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = event.isActive() ? 0.01f : -1.0f;
			getWindow().setAttributes(params);

			// SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, so older devices hide just the
			// navigation bar.
			int hideFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					: View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			getWindow().getDecorView().setSystemUiVisibility(!event.isActive() ? 0 : hideFlags);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key restarts the worker's inactivity timer.
		WorkerService.resetInactivityTimer(this);
	}

	// Volume keys stop the ringing of an incoming call once per call
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event != null
				&& (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			WorkerService.CallState callState = WorkerService.getCallState();
			LinphoneCall call = callState == null ? null : callState.getLastCall();

			// lastControlledCall is compared by reference. A second press during the same ringing
			// call goes to normal handling and changes the volume, while a new call object passes
			// the check again.
			if (callState != null && call != null && callState.isRinging() && lastControlledCall != call) {
				fireGlobal(new OnStopRingingEvent());
				lastControlledCall = call;
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Global listener for every request; each callback first refreshes the progress indicators.
	 */
	BeldenixRequestListner requestListner = new BeldenixRequestListner() {

		@Override
		public void onNewRequest(Request request) {
			super.onNewRequest(request);
			updateProgressState();
		}

		@Override
		public void onRequestFinished(final Request request, Bundle resultData) {
			super.onRequestFinished(request, resultData);

			updateProgressState();
			if (request.isOfType(Login.OPCODE)) {
				// A finished login queues the account-ready request and reports the sign-in as a
				// success.
				requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.readyAccount());
				ReporterHelper.event(ReporterHelper.Category.Auth, ReporterHelper.Action.Success);
			}

			if (request.isOfType(Login.OPCODE, Logout.OPCODE)) {

				// The follow-up runs later on the main-thread handler from onCreate, outside this
				// callback.
				permissionHandler.post(new Runnable() {

					@Override
					public void run() {
						// Google accounts registered on the device
						Account[] accounts = ((AccountManager) getSystemService(ACCOUNT_SERVICE))
								.getAccountsByType("com.google");

						if (request.isOfType(Logout.OPCODE)) {
							Fragment frgm = getSupportFragmentManager().findFragmentById(R.id.content);
							if (frgm != null) {
								// Remove the current fragment on logout.
								getSupportFragmentManager().beginTransaction().remove(frgm).commitAllowingStateLoss();
							}
						}

						// After a login, when the login screen is enabled, or when more than one
						// Google account exists, the start screen is chosen again. Otherwise, for
						// example a logout with one or no Google account, the activity finishes.
						if (ENABLE_LOGIN_SCREEN || request.isOfType(Login.OPCODE) || accounts.length > 1) {
							setInitialFragment();
						} else {
							finish();
						}
					}
				});

			}

		}

		@Override
		public void onCancelRequest(final Request request) {
			super.onCancelRequest(request);
			updateProgressState();
			permissionHandler.post(new Runnable() {

				@Override
				public void run() {
					// A cancelled SIP-info request with no stored SIP account logs the user out.
					if (request.isOfType(GetSipInfo.OPCODE)
							&& !GetSipInfo.hasSipAccount(MainActivity.this)) {
						logout();
					}

					request.isOfType(Login.OPCODE);
				}
			});

		}

		@Override
		public void onRequestConnectionError(Request request, int statusCode) {
			super.onRequestConnectionError(request, statusCode);
			updateProgressState();
		}

		@Override
		public void onRequestCustomError(final Request request, Bundle resultData) {
			super.onRequestCustomError(request, resultData);
			updateProgressState();

			final Exception exception = requestHandler.getRequestException(resultData);

			permissionHandler.post(new Runnable() {

				@Override
				public void run() {

					// An auth failure on login or token relogin means the session expired: a
					// toast, then logout.
					if (request.isOfType(Login.OPCODE, TokenRelogin.OPCODE)
							&& exception instanceof BeldenixOperation.BeldenixAuthException) {
						Toast.makeText(MainActivity.this,
								R.string.session_timedout, Toast.LENGTH_LONG)
								.show();

						logout();
					}

					if (exception instanceof CallSupport.RechargeRequiredException) {
						Toast.makeText(MainActivity.this,
								R.string.call_support_require_payment,
								Toast.LENGTH_LONG)
								.show();
					}

					if (exception instanceof BeldenixOperation.InvalidCredentialsException
							|| exception instanceof BeldenixOperation.RequireCredentialsException) {
						Toast.makeText(MainActivity.this, R.string.wrong_login_or_password, Toast.LENGTH_LONG).show();
						logout();
						ReporterHelper.event(
								ReporterHelper.Category.Auth,
								ReporterHelper.Action.Fail,
								getString(R.string.wrong_login_or_password));
					}

					if (exception instanceof BeldenixOperation.UserIsLockedException) {
						Toast.makeText(MainActivity.this, R.string.user_is_locked, Toast.LENGTH_LONG).show();
						logout();

						ReporterHelper.event(
								ReporterHelper.Category.Auth,
								ReporterHelper.Action.Fail,
								getString(R.string.user_is_locked));
					}

					// The exception carries a Google consent intent, whose result comes back to
					// onActivityResult as GOOGLE_OAUTH_RESULT. If launching it throws, the pending
					// requests are queued again.
					if (exception instanceof BeldenixOperation.OAuthRequirePermissionsException) {

						try {
							Intent authIntent = ((BeldenixOperation.OAuthRequirePermissionsException) exception).getIntent();
							startActivityForResult(authIntent, GOOGLE_OAUTH_RESULT);

						} catch (Exception exp) {
							requestHandler.enqueuePendingRequests();
						}
					}
				}
			});

		}

		@Override
		public void onRequestDataError(Request request) {
			super.onRequestDataError(request);
			updateProgressState();
		}
	};

	final RxPermissions rxPermissions = new RxPermissions(this); // where this is an Activity or Fragment instance
	/**
	 * Created in onCreate and null before it, so every post through it needs onCreate to have run.
	 */
	Handler permissionHandler;


	/**
	 * Runs only when no request is active. It gathers the permission named by each pending
	 * request's PermissionException; the set drops duplicates, and all of them go into one prompt.
	 * With none missing, the handler checks errors instead. While requests are still active it
	 * reschedules itself through handlePermissions(null), 500 ms later.
	 */
	Runnable permissionRunnable = new Runnable() {

		@Override
		public void run() {
			if (requestHandler.hasNoActiveRequests()) {
				HashSet<String> permissions = new HashSet<>();

				for (Request request : requestHandler.getPendingRequests()) {
					if (request.exception instanceof BeldenixOperation.PermissionException) {
						BeldenixOperation.PermissionException permExp = (BeldenixOperation.PermissionException) request.exception;
						permissions.add(permExp.getPermission());
					}
				}

				if (!permissions.isEmpty()) {
					ActivityCompat.requestPermissions(MainActivity.this,
							permissions.toArray(new String[permissions.size()]),
							PERMISSION_REQUEST_RESULT);
				} else {
					requestHandler.checkErrors();
				}
			} else {
				handlePermissions(null);
			}
		}
	};

	@Override
	protected void onCloseDialog(@Observes OnDialogDismissEvent event) {
		super.onCloseDialog(event);
		// Progress is hidden while a dialog is shown and restored when it closes, through the
		// dialog check in updateProgressState.
		updateProgressState();
	}

	@Override
	protected void onOpenDialog(@Observes OnDialogShowEvent event) {
		super.onOpenDialog(event);
		updateProgressState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Granted only if every result is PERMISSION_GRANTED; an empty result array also counts as
		// granted and re-queues the pending requests.
		boolean granted = true;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		if (granted) {
			requestHandler.enqueuePendingRequests();
			return;
		}

		// Iterates over a copy, so cancelRequest is free to change the handler's pending list.
		// Each request that failed for a permission is cancelled with the handler registered as
		// its listener, so the handler gets the cancel callback.
		ArrayList<Request> requests = new ArrayList<Request>(requestHandler.getPendingRequests());
		for (Request request : requests) {
			if (request.exception instanceof BeldenixOperation.PermissionException) {
				requestManager.addRequestListener(requestHandler, request);
				requestHandler.cancelRequest(request);
			}
		}
	}

	/**
	 * Records the request that needs a permission, then debounces. Any scheduled run is removed
	 * and a new one is posted 500 ms ahead, so a burst of events leads to a single prompt.
	 */
	private void handlePermissions(
			@Observes(EventThread.UI) OnPermisionRequestEvent event) {

		if (event != null) {
			requestHandler.newPendingRequest(event.getRequest());
		}

		permissionHandler.removeCallbacks(permissionRunnable);
		permissionHandler.postDelayed(permissionRunnable, 500);
	}

	public void hideKeyboard() {
		hideKeyboard(this);
	}

	private void handleSocialLogin( @Observes(EventThread.UI) OnSocialSignInRequest event) {
		hideKeyboard();

		// GOOGLE falls through to the default toast only when loginGoogle returns false; any other
		// type goes straight to the not-supported toast.
		switch (event.getType()) {
			case GOOGLE:
				if (loginGoogle())
					return;
			default:
				Toast.makeText(MainActivity.this,
						R.string.not_supported, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Picks the account in this order: the stored login, then the only Google account on the
	 * device, then the system account picker. Returns false only when the picker cannot be
	 * launched, after queuing the pending requests again.
	 */
	private boolean loginGoogle() {
		// Login has set email, that has priory
		if (BeldenixOperation.getAccountLogin(this) != null) {
			authGoogle();
			return true;
		}

		// If exactly one Google account is registered, use it
		Account[] accounts = ((AccountManager) getSystemService(ACCOUNT_SERVICE))
				.getAccountsByType("com.google");
		if (accounts.length == 1) {
			BeldenixOperation.setAccountEmail(this, accounts[0].name);
			authGoogle();
			return true;
		} else {
			try {
				Intent intent = AccountPicker.newChooseAccountIntent(null,
						null, new String[]{"com.google"}, true, null, null, null, null);
				startActivityForResult(intent, GOOGLE_ACCOUNT_SELECTED);
				return true;
			} catch (Exception exp) {
				L.e(exp);
				requestHandler.enqueuePendingRequests();
			}
		}
		return false;
	}

	/**
	 * Links the OAuth2 token request to password recovery, and that to login, through
	 * setRequestParent, then enqueues only the token request. Nothing is queued while any of the
	 * three types is running, so a repeated tap starts no second chain. Without Play services an
	 * error dialog is shown, whose result returns as GOOGLE_SERVICES_UPDATED.
	 */
	private void authGoogle() {
		int playServiceAvailability =
				apiAvailability.isGooglePlayServicesAvailable(getBaseContext());
		if (playServiceAvailability == ConnectionResult.SUCCESS) {
			if (!requestManager.hasAnyRunningRequestOfType(Login.OPCODE, RecoverPassword.OPCODE, GetOAuth2Token.OPCODE)) {

				Request tokenRequest = BeldenixRequestFactory.getOAuth2Token();
				Request recoveryPasswordRequest = BeldenixRequestFactory.recoveryPassword();
				Request loginRequest = BeldenixRequestFactory.login();

				BeldenixOperation.setRequestParent(tokenRequest, recoveryPasswordRequest);
				BeldenixOperation.setRequestParent(recoveryPasswordRequest, loginRequest);

				requestHandler.enqueuRequest(tokenRequest);
			}
		} else {
			GooglePlayServicesUtil.getErrorDialog(playServiceAvailability,
					MainActivity.this, GOOGLE_SERVICES_UPDATED, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d("onActivityResult");


		// After the Play services dialog, success retries sign-in. Failure cancels the pending
		// requests and finishes once the user confirms.
		if (requestCode == GOOGLE_SERVICES_UPDATED) {
			if (resultCode == RESULT_OK) {
				loginGoogle();
			} else {
				requestHandler.cancelPendingRequests();

				new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.update_failed)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
			}
		}

		// After the consent screen, success runs authGoogle again. A refusal cancels every request
		// and clears the stored account email.
		if (requestCode == GOOGLE_OAUTH_RESULT) {
			if (resultCode == RESULT_OK) {
				authGoogle();
			} else {
				requestHandler.cancelAllRequests();
				BeldenixOperation.setAccountEmail(this, null);

				if (ENABLE_LOGIN_SCREEN) {
					// If Auth result is cancled from User
				} else {
					finish();
				}
			}
		}

		if (requestCode == GOOGLE_ACCOUNT_SELECTED) {
			if (resultCode == RESULT_OK) {
				// The picker returns the chosen account name, stored as the email that authGoogle
				// then uses.
				BeldenixOperation.setAccountEmail(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				authGoogle();
			} else {
				if (ENABLE_LOGIN_SCREEN) {
					// If Account Picker result is cancled from User
				} else {
					finish();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels everything queued or running before enqueuing the logout. When it finishes, the
	 * request listener either chooses a new start screen or finishes the activity.
	 */
	private void logout() {
		requestHandler.cancelAllRequests();
		requestHandler.enqueuRequest(BeldenixRequestFactory.logout());
	}

	// Handle menu button to fire menu toggle event
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			eventManager.fire(new OnDrawerToggle());

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removes the back-stack listener added in the permission callback of onCreate.
		getSupportFragmentManager().removeOnBackStackChangedListener(stackListner);
		super.onDestroy();
		MoPub.onDestroy(this);
	}

	/**
	 * Returns "+" and the SIM's number when the number found for the current IMSI, after
	 * Validator.numbersOnly, is a key among the cached caller ids. If numbersOnly yields "49123"
	 * and that key exists, the result is "+49123". Null sends setInitialFragment to the SIM screen
	 * and makes checkExit log out.
	 */
	public String getActiveSimNumber() {
		String number = null;
		String imsi = BeldenixOperation.getCurrentImsi(this);

		HashMap<String, GetListDroidCallerId.CallerId> callerIds = GetListDroidCallerId
				.cachedCallerIds(this);

		// On devices without sim card return Phone to use for iMAPP
		if (TextUtils.isEmpty(imsi)) {
			// With no IMSI, the no-GSM label stands in as the number when any caller id is cached,
			// and null is returned when none is.
			if (callerIds.size() == 0) {
				return null;
			} else {
				return getString(R.string.no_gsm_module);
			}
		} else {
			// Compare IMSI with Caller ids
			String simNumber = Validator.numbersOnly(GetImsiNumbers.getNumber(this, imsi));

			if (!Validator.isEmpty(simNumber)
					&& callerIds.containsKey(simNumber)) {
				number = "+" + simNumber;
			}
		}

		return number;
	}

	/**
	 * Queues the support call; a RechargeRequiredException from a request is reported as a toast
	 * by onRequestCustomError.
	 */
	public void callSupport() {
		requestHandler.enqueuRequest(BeldenixRequestFactory.callSupport());
	}

	private void onNewInternalMessage(@Observes(EventThread.UI) OnNewInternalMessage event) {

	}
}
