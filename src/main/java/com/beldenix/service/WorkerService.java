/*
 * Runs the app's background VoIP worker. It owns one Linphone SIP core and places, answers and
 * drops calls on request. It mirrors each SIP call into the system call log and keeps a shared
 * ConnectionValidity snapshot of which call methods are usable. Static helpers turn caller
 * requests into intents carrying an action string and extras, and onHandleIntent dispatches them.
 * Linphone, telephony, connectivity, Bluetooth and preference callbacks all feed
 * updateConnectionValidity and updateCalls, which refresh the static CallState, fire system-wide
 * events and redraw the ongoing tray notification. The core is created in updateSipCore,
 * configured in initSIP once it reports GlobalOn, then iterated every 20 ms; initSIP expects
 * prepareResources to have already set the CA and ringback paths.
 */
package com.beldenix.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.beldenix.BeldenixApplication;
import com.beldenix.activity.MainActivity;
import com.beldenix.annotations.MD5;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.datadroid.BeldenixRequestListner;
import com.beldenix.datadroid.operation.CheckAccountRegisteredPhone;
import com.beldenix.datadroid.operation.FindPhonebookEntry;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetBalance;
import com.beldenix.datadroid.operation.GetCurrentPushChannel;
import com.beldenix.datadroid.operation.GetSipInfo;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.datadroid.operation.PrepareCall;
import com.beldenix.datadroid.operation.PusherConnection;
import com.beldenix.datadroid.operation.RegisterGCM;
import com.beldenix.events.OnBalanceUpdateEvent;
import com.beldenix.events.OnBluetoothConnectionChanged;
import com.beldenix.events.OnCallComplete;
import com.beldenix.events.OnCallEnd;
import com.beldenix.events.OnCallsChangedEvent;
import com.beldenix.events.OnCallsStateChanged;
import com.beldenix.events.OnConnectionValidityEvent;
import com.beldenix.events.OnPushChannelActivated;
import com.beldenix.events.OnStopRingingEvent;
import com.beldenix.events.OnUpdateTrayIcon;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.logging.ReporterHelper.Action;
import com.beldenix.logging.ReporterHelper.Category;
import com.beldenix.service.base.AsyncService;
import com.beldenix.util.ApplicationBuildVersion;
import com.beldenix.util.Validator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class WorkerService extends AsyncService {

    public static final String ACTION_PLAYSTORE_SEARCH = "BROWSER_SEARCH";
    public static final String ACTION_RATE_APP = "ACTION_RATE_APP";
    public static final String ACTION_RATE_NEVER = "ACTION_RATE_NEVER";
    public static final String ACTION_RATE_LATER = "ACTION_RATE_LATERP";
    public static final String ACTION_UPDATE_GCM = "ACTION_UPDATE_GCM";
    public static final String ACTION_INACTIVITY_HINT = "ACTION_INACTIVITY_HINT";
    public static final String ACTION_TRACK_SMS = "ACTION_TRACK_SMS";
    public static final String ACTION_ANSWER_CALL = "ACTION_ANSWER_CALL";
    public static final String ACTION_DROP_CALL = "ACTION_DROP_CALL";
    /**
     * The private actions can only be produced by the static helpers below (initiateCall,
     * sendDtmf, setupSipProfile), so their extras always carry the keys those helpers write.
     */
    private static final String ACTION_INITIATE_CALL = "ACTION_INITIATE_CALL";
    private static final String ACTION_SEND_DTMF = "ACTION_SEND_DTMF";
    private static final String ACTION_UPDATE_SIP_PROFILE = "ACTION_UPDATE_SIP_PROFILE";
    /**
     * Extra keys shared by initiateCall, sendDtmf and onHandleIntent; a mismatch between the
     * writer and reader sides would make the service read null or the default value.
     */
    private static final String DISPLAY_NUMBER = "DISPLAY_NUMBER";
    private static final String NUMBER = "NUMBER";
    private static final String WRITE_CALL_LOG = "WRITE_CALL_LOG";
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String INTENT_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * Assigned to the udp, tcp and tls signalling ports in initSIP, so the core picks a random
     * port for each transport instead of a fixed one.
     */
    private static final int LINPHONE_CORE_RANDOM_PORT = -1;
    /**
     * Both paths are static and filled by prepareResources; initSIP reads them when configuring
     * the core, so they stay null until that method has run at least once in the process.
     */
    private static String sipCAPath;
    private static String ringbackPath;
    /**
     * Volatile and static so other components can read the latest snapshot without a service
     * reference. onCreate replaces the object, but updateConnectionValidity mutates its fields in
     * place and does not replace it.
     */
    public static volatile ConnectionValidity connectionValidity = new ConnectionValidity();
    /**
     * Shared by the UI through getCallState; callUpdater, the Linphone listener and setNumber all
     * write into this single instance.
     */
    static CallState callState = new CallState();
    /**
     * Lower-case MIME names. initSIP lowercases each codec's MIME before the lookup, so a codec
     * reported as "OPUS" is kept while any codec missing from this set is dropped from the core's
     * audio list.
     */
    static HashSet<String> allowedCodecs = new HashSet<>();
    /**
     * Replaced by a new random value on every GSM call-state callback, so a reader can detect that
     * a change happened by comparing against the last value it stored.
     */
    private static UUID lastGsmCallStateUid = UUID.randomUUID();

    static {
        allowedCodecs.add("silk");
        allowedCodecs.add("g729");
        allowedCodecs.add("opus");
    }

    /**
     * Becomes true only after onCreate finds a session; until then onHandleIntent drops every
     * intent.
     */
    Boolean loggedIn = false;
    @Inject
    private NativeProximityActions nativeProximity;
    /**
     * Created in onCreate only when a session exists, and shut down and nulled in onDestroy. Its
     * single thread runs sipHandler at a fixed 20 ms rate once initSIP schedules it.
     */
    ScheduledThreadPoolExecutor sipScheduler = null;
    @Inject
    GoogleApiAvailability apiAvailability;
    @Inject
    Vibrator vibrator;
    @Inject
    MissingCallNotification missingCallNotification;
    @Inject
    PusherConnection pusherConnection;
    /**
     * Copies the core's current call, mute and speaker flags into callState. While a call exists
     * it reposts itself every second so the duration keeps ticking; otherwise it resets the number
     * and timers. Every run fires OnCallsStateChanged and redraws the tray notification.
     */
    Runnable callUpdater = new Runnable() {
        @Override
        public void run() {
            if (sipCore != null) {
                callState.lastCall = sipCore.getCurrentCall();
                callState.mute = sipCore.isMicMuted();
                callState.speaker = sipCore.isSpeakerEnabled();
                if (callState.lastCall != null) {
                    callState.duration = callState.lastCall.getCallLog().getCallDuration();
                    postDelayed(callUpdater, (int) TimeUnit.SECONDS.toMillis(1));
                } else {
                    // No current call: clearing the number also clears the cached name and
                    // formatted number. Speaker and mic are reset so the next call starts with the
                    // defaults.
                    setNumber(null);
                    callState.startStamp = 0;
                    callState.duration = 0;
                    sipCore.enableSpeaker(false);
                    sipCore.muteMic(false);
                    L.d("SIP no more calls");
                }
            } else {
                // With no core at all, the call snapshot is cleared the same way, but mute and
                // speaker keep their last values because there is no core to query.
                callState.lastCall = null;
                setNumber(null);
                callState.startStamp = 0;
                callState.duration = 0;
            }
            OnCallsStateChanged onCallsStateChanged = new OnCallsStateChanged(PrepareCall.CallType.SIP);
            SystemWideEvent.fire(globalEventManager, onCallsStateChanged);
            updateTrayIcon();
        }
    };
    /**
     * Reacts to finished background requests that affect the running service, and logs out on
     * authentication failures.
     */
    RequestManager.RequestListener requestListener = new BeldenixRequestListner() {
        @Override
        public void onRequestFinished(Request request, Bundle resultData) {
            super.onRequestFinished(request, resultData);
            // A push-channel request finishing triggers a disconnect followed by a connect, so the
            // push connection is reopened after the channel lookup completes.
            if (request.isOfType(GetCurrentPushChannel.OPCODE)) {
                pusherConnection.disconnect();
                pusherConnection.connect();
            }
            // RegisterGCM success is turned into OnPushChannelActivated, which
            // pushChannelsActivated observes to fetch SIP info when the cached account is invalid.
            if (request.isOfType(RegisterGCM.OPCODE)) {
                eventManager.fire(new OnPushChannelActivated());
            }
            // The lookup result is applied only if its number still equals the current call's
            // number. For example, a lookup started for number A that finishes after a call to B
            // has begun is ignored. When a call-log row exists, the found name is written into it
            // as the cached name.
            if (request.isOfType(FindPhonebookEntry.OPCODE)) {
                String number = request.getString("NUMBER");
                if (number.equals(callState.getNumber())) {
                    callState.formatednumber = resultData.getString("FORMATTED_NUMBER");
                    callState.name = resultData.getString("NAME");
                    if (WorkerService.getCallState().hasCallLog()) {
                        ContentValues cv = new ContentValues();
                        cv.put(CallLog.Calls.CACHED_NAME, callState.name);
                        updateCallLog(cv);
                    }
                    updateCalls();
                }
            }
        }

        @Override
        public void onRequestCustomError(Request request, Bundle errorBundle) {
            super.onRequestCustomError(request, errorBundle);
            Exception ex = BeldenixRequestHandler.getRequestException(errorBundle);
            // Both authentication and missing-credential errors lead to logout, which cancels
            // queued requests before sending the logout request.
            if (ex instanceof BeldenixOperation.BeldenixAuthException ||
                    ex instanceof BeldenixOperation.RequireCredentialsException) {
                logout();
            }
        }
    };
    /**
     * Drives the core's event loop. It locks on the service like the teardown block in
     * updateSipCore, which nulls sipCore before destroying it, so iterate only ever sees a live
     * core or null.
     */
    Runnable sipHandler = new Runnable() {
        @Override
        public void run() {
            synchronized (WorkerService.this) {
                if (sipCore != null) {
                    sipCore.iterate();
                }
            }
        }
    };

    public WorkerService() {
        super("Beldenix Main Worker");
    }

    public static UUID getGsmCallStateUuid() {
        return lastGsmCallStateUid;
    }

    /**
     * The startService call is posted through BeldenixApplication.GBH rather than made directly,
     * and the same pattern is used by stop and sendAction.
     */
    public static void start(final Context context) {
        BeldenixApplication.GBH.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WorkerService.class);
                intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
                context.startService(intent);
            }
        });
    }

    public static void stop(final Context context) {
        BeldenixApplication.GBH.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, WorkerService.class);
                intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
                context.stopService(intent);
            }
        });
    }

    public static void sendDtmf(Context context, String numbers) {
        Bundle bundle = new Bundle();
        bundle.putString(NUMBER, numbers);
        sendAction(context, ACTION_SEND_DTMF, bundle);
    }

    public static void setupSipProfile(Context context) {
        sendAction(context, ACTION_UPDATE_SIP_PROFILE);
    }

    /**
     * Copies until read returns -1, using a 4 KiB buffer. FileOutputStream truncates any existing
     * file, so each call rewrites it. Only the output is closed here; the caller owns the input
     * stream.
     */
    public static void copyStream(InputStream stream, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[4 * 1024];
            int len;
            while (-1 != (len = stream.read(buf))) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * True only when the always-on preference (default true) is set and the cached SIP account is
     * valid.
     */
    static boolean alwaysSip(Context context) {
        return BeldenixApplication.getPreferenceValue(context, R.string.preference_sip_always_on, true)
                && GetSipInfo.cached(context).isValid();
    }

    /**
     * This and callbackInRoaming read the same preference key with default false, so both roaming
     * permissions always have the same value.
     */
    static boolean callthroughInRoaming(Context context) {
        return BeldenixApplication.getPreferenceValue(context, R.string.preference_call_in_roaming, false);
    }

    static boolean callbackInRoaming(Context context) {
        return BeldenixApplication.getPreferenceValue(context, R.string.preference_call_in_roaming, false);
    }

    /**
     * Builds an explicit intent for this service, attaches extras only when a bundle is given, and
     * posts the startService call. onHandleIntent later picks the branch from the action string.
     */
    private static void sendAction(final Context context, final String action, final Bundle bundle) {
        final Intent intent = new Intent(context, WorkerService.class);
        intent.setAction(action);
        if (bundle != null) intent.putExtras(bundle);
        BeldenixApplication.GBH.post(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        });
    }

    public static void makeSipCall(Context context, String number, String human) {
        initiateCall(context, number, human, true);
    }

    private static void sendAction(Context context, String action) {
        sendAction(context, action, null);
    }

    /**
     * The write flag decides whether callToNumber inserts an outgoing call-log row; makeSipCall
     * always passes true.
     */
    public static void initiateCall(Context context, String number, String humanNumber, boolean write) {
        Bundle bundle = new Bundle();
        bundle.putString(NUMBER, number);
        bundle.putString(DISPLAY_NUMBER, humanNumber);
        bundle.putBoolean(WRITE_CALL_LOG, write);
        sendAction(context, ACTION_INITIATE_CALL, bundle);
    }

    public static void trackSms(Context context) {
        sendAction(context, ACTION_TRACK_SMS, new Bundle());
    }

    public static void answerCall(Context context) {
        sendAction(context, ACTION_ANSWER_CALL);
    }

    public static void dropCall(Context context) {
        sendAction(context, ACTION_DROP_CALL);
    }

    public static WorkerService.CallState getCallState() {
        return callState;
    }

    public static Uri getResourceUri(Context context, int id) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(id) + '/' +
                context.getResources().getResourceTypeName(id) + '/' +
                context.getResources().getResourceEntryName(id));
    }

    /**
     * Copies the CA certificate and the ringback sound from the assets into app-private files
     * named after them. The static paths are set before the copy, so they are non-null even if the
     * copy later fails. An IOException becomes a RuntimeException thrown inside the posted
     * runnable.
     */
    public static void prepareResources(final Context context) {
        BeldenixApplication.GBH.post(new Runnable() {
            @Override
            public void run() {
                File extractedCaCert = context.getFileStreamPath("SIP_CA.pem");
                File extractedRingback = context.getFileStreamPath("ringback.wav");
                sipCAPath = extractedCaCert.getAbsolutePath();
                ringbackPath = extractedRingback.getAbsolutePath();
                try (InputStream caStream = context.getResources().getAssets().open(extractedCaCert.getName());
                     InputStream ringbackStream = context.getResources().getAssets().open(extractedRingback.getName())) {
                    copyStream(caStream, extractedCaCert);
                    copyStream(ringbackStream, extractedRingback);
                } catch (IOException e) {
                    throw new RuntimeException("Cannot use certificates!");
                }
            }

        });
    }

    /**
     * Injected digest used by callToNumber to sign outgoing calls; it is checked for null there,
     * and without it the token header is simply not added.
     */
    @MD5
    @Inject
    MessageDigest md5;
    @Inject
    InstanceID instanceID;
    @Inject
    StatusBarActions statusBarActions;
    @Inject
    BeldenixRequestHandler requestHandler;
    @Inject
    AudioManager audioManager;
    @Inject
    NotificationManager notificationManager;
    @Inject
    ConnectivityManager connectivityManager;
    @Inject
    TelephonyManager telephonyManager;
    @Inject
    @Named("GlobalEventManager")
    private EventManager globalEventManager;
    @Inject
    private EventManager eventManager;
    @Inject
    private PowerManager powerManager;
    /**
     * Volatile because it is read from the scheduler thread, listener callbacks and posted work.
     * It is assigned only at the end of initSIP's configuration and cleared in updateSipCore
     * before the old core is destroyed.
     */
    private volatile LinphoneCore sipCore;
    /**
     * A no-op listener, kept in a field so that requestAudioFocus and releaseAudioFocus pass the
     * same instance to the audio manager.
     */
    private AudioManager.OnAudioFocusChangeListener focusListner = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
        }

    };
    /**
     * screenWakeLock is created in onCreate and toggled by callsChanged. wakeLock is created
     * lazily on the first StreamsRunning and then reused for every later call.
     */
    private WakeLock screenWakeLock = null;
    private WakeLock wakeLock = null;
    private MediaPlayer ringtonePlayer = null;
    private EventListener<SystemWideEvent> globalEventListner = new EventListener<SystemWideEvent>() {
        @Override
        public void onEvent(final SystemWideEvent event) {
            post(new Runnable() {
                @Override
                public void run() {
                    eventManager.fire(event.getEvent());
                }
            });
        }
    };
    /**
     * Must equal GlobalOn for sipReady, and therefore SIP validity, to be true.
     */
    private LinphoneCore.GlobalState sipGlobalState = LinphoneCore.GlobalState.GlobalOff;
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            post(new Runnable() {
                @Override
                public void run() {
                    updateConnectionValidity();
                }
            });

        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The UUID is renewed before the event fires, so any listener reading
            // getGsmCallStateUuid during the event already sees the new value.
            lastGsmCallStateUid = UUID.randomUUID();
            OnCallsStateChanged onCallsStateChanged = new OnCallsStateChanged(PrepareCall.CallType.GSM, state, incomingNumber);
            SystemWideEvent.fire(globalEventManager, onCallsStateChanged);
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
        }
    };
    /**
     * When a connectivity broadcast reports an active connected network, the push registration is
     * refreshed and SIP info is refetched if the application says the profile needs fixing. Every
     * broadcast, including phone-state, Wi-Fi and SIM changes and a null intent, ends by
     * re-evaluating connection validity.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                updateGCMRegistration();
                                if (BeldenixApplication.shouldFixSipProfile(WorkerService.this)) {
                                    requestHandler.enqueuRequest(BeldenixRequestFactory.getSipInfo());
                                }
                            }
                        });
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    updateConnectionValidity();
                }
            });
        }
    };
    private LinphoneCoreListener linphoneLisnter = new LinphoneCoreListenerBase() {

        // Edge flag so OnCallsChangedEvent fires only when the call count crosses zero. For
        // example, going from 0 to 1 call fires true, 1 to 1 fires nothing, and 1 to 0 fires
        // false; callsChanged uses these transitions to hold or release the screen wake lock.
        boolean hasSipCalls = false;

        @Override
        public void authInfoRequested(LinphoneCore lc, String realm,
                                      String username, String Domain) {
            L.d("SIP AUTH");
        }

        // Fills quality, loss and delay into the OnCallComplete that StreamsRunning attached as
        // user data, and writes the running duration into the call-log row if one exists.
        @Override
        public void callStatsUpdated(LinphoneCore lc, LinphoneCall call,
                                     LinphoneCallStats stats) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            if (call.getUserData() instanceof OnCallComplete) {
                ((OnCallComplete) call.getUserData())
                        .setCurrentQuality(call.getCurrentQuality())
                        .setLoss(stats.getReceiverLossRate())
                        .setDelay(stats.getRoundTripDelay());
            }
            if (WorkerService.getCallState().hasCallLog()) {
                ContentValues cv = new ContentValues();
                cv.put(CallLog.Calls.DURATION, call.getCallLog().getCallDuration());
                updateCallLog(cv);
            }
            L.d("Current call Duration:%d Quality:%f Encryption: %s Codec: %s Local loss:%f Receiver loss:%f Sender loss:%f delay:%f",
                    call.getDuration(), call.getCurrentQuality(), params.getMediaEncryption().toString(),
                    params.getUsedAudioCodec().toString(), stats.getLocalLossRate(),
                    stats.getReceiverLossRate(), stats.getSenderLossRate(), stats.getRoundTripDelay());
        }

        @Override
        public void displayStatus(LinphoneCore lc, String message) {
            L.d("SIP DISPLAY " + message);
            updateCalls();
        }

        @Override
        public void globalState(final LinphoneCore lc, final LinphoneCore.GlobalState state,
                                final String message) {
            // A newly created core reports GlobalOn before initSIP has assigned it to sipCore, so
            // this check fails for it. The posted runnable therefore records the state itself
            // before running initSIP.
            if (lc == sipCore) {
                sipGlobalState = state;
            }
            if (state == LinphoneCore.GlobalState.GlobalOn) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        sipGlobalState = state;
                        initSIP(lc);
                    }
                });
            }
            L.d("SIP GLOBAL STATE " + state.toString());
            updateConnectionValidity();
        }

        @Override
        public void registrationState(LinphoneCore lc,
                                      LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
            L.d("SIP REGISTRATION STATE " + state.toString() + " " + message);
            // Only the final outcomes Ok and Failed change sipRegisered; progress and cleared
            // states leave the previous value in place.
            if (state == LinphoneCore.RegistrationState.RegistrationOk || state == LinphoneCore.RegistrationState.RegistrationFailed) {
                getCallState().sipRegisered = (state == LinphoneCore.RegistrationState.RegistrationOk);
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectionValidity();
                    }
                });
            }
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call,
                              LinphoneCall.State state, String message) {
            L.d("SIP CALL STATE " + message + " " + state.toString());
            if (lc.getCallsNb() > 0 && !hasSipCalls) {
                hasSipCalls = true;
                SystemWideEvent.fire(globalEventManager, new OnCallsChangedEvent(hasSipCalls));
            }
            if (lc.getCallsNb() == 0 && hasSipCalls) {
                hasSipCalls = false;
                SystemWideEvent.fire(globalEventManager, new OnCallsChangedEvent(hasSipCalls));
            }
            // On Connected the row is marked as not new and its type is set from the call
            // direction, which replaces the missed type written when an incoming call first
            // arrived.
            if (state == LinphoneCall.State.Connected) {
                if (WorkerService.getCallState().hasCallLog()) {
                    ContentValues cv = new ContentValues();
                    cv.put(CallLog.Calls.NEW, 0);
                    cv.put(CallLog.Calls.TYPE, call.getDirection() == CallDirection.Outgoing ?
                            CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
                    updateCallLog(cv);
                }
            }
            // A call result is reported on CallEnd, or on Error when a call-log row exists.
            // CallEnd sends the call-log status, while Error sends the callback's message.
            if (call != null && (state == LinphoneCall.State.CallEnd ||
                    (state == LinphoneCall.State.Error && WorkerService.getCallState().callLog != null))) {
                ReporterHelper.event(Category.Call, call.getDirection() == CallDirection.Incoming ?
                        Action.InboundResult : Action.OutboundResult, state == LinphoneCall.State.CallEnd ?
                        call.getCallLog().getStatus().toString() : message, Long.valueOf(call.getDuration()));
            }
            if (state == LinphoneCall.State.CallEnd && WorkerService.getCallState().hasCallLog()) {
                ContentValues cv = new ContentValues();
                LinphoneCallLog log = call != null && call.getCallLog() != null ? call.getCallLog() : null;
                // A call counts as valued only when its log status is Success and it lasted at
                // least 30 seconds, which adds 128 through successActionCount; a 29-second call
                // adds nothing.
                if (log != null && LinphoneCallLog.CallStatus.Success == log.getStatus() && log.getCallDuration() >= 30) {
                    statusBarActions.successActionCount(128);
                    L.d("Valued call");
                }
                cv.put(CallLog.Calls.DURATION, log == null ? 0 : log.getCallDuration());
                updateCallLog(cv);
                // Clearing the row reference stops later stats or state callbacks from rewriting a
                // finished entry.
                WorkerService.getCallState().callLog = null;
            }
            // An incoming call is first inserted as a new missed-call row with a placeholder
            // number, which is replaced by the remote user name when that is non-empty. The row is
            // inserted before the busy check, so a call declined because a GSM call is active
            // still leaves a missed entry, but callLog is not set for it.
            if (state == LinphoneCall.State.IncomingReceived) {
                Uri callUri = null;
                ContentValues cv = new ContentValues();
                cv.put(CallLog.Calls.NUMBER, "-1");
                cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
                cv.put(CallLog.Calls.DURATION, 0);
                cv.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                cv.put(CallLog.Calls.NEW, 1);
                cv.put(CallLog.Calls.CACHED_NAME, "");
                cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
                cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

                if (call.getRemoteAddress() != null) {
                    if (!Validator.isEmpty(call.getRemoteAddress().getDisplayName())) {
                        cv.put(CallLog.Calls.CACHED_NAME, call.getRemoteAddress().getDisplayName());
                    }
                    if (!Validator.isEmpty(call.getRemoteAddress().getUserName())) {
                        cv.put(CallLog.Calls.NUMBER, call.getRemoteAddress().getUserName());
                    }
                }
                try {
                    callUri = getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
                } catch (Exception ignored) {

                }
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    sipCore.declineCall(call, Reason.Busy);
                    return;
                }
                startRinging();
                WorkerService.getCallState().callLog = callUri;
                // callLog is assigned before this update so that updateCallLog accepts the values
                // and starts collecting them into lastCallLog for the eventual OnCallEnd.
                updateCallLog(cv);

                // setNumber starts a phonebook lookup when this is the first number, and the
                // lookup's result later fills the name into callState and the log row.
                setNumber(call.getRemoteAddress() != null ? call.getRemoteAddress().getUserName() : null);
                ReporterHelper.event(Category.Call, Action.Inbound, WorkerService.getCallState().getNumber());
            }

            // Once audio flows, the ringtone stops without releasing audio focus (isEnd false) and
            // the audio mode switches to in-communication.
            if ((state == LinphoneCall.State.OutgoingEarlyMedia || state == LinphoneCall.State.Connected)) {
                stopRinging(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (state == LinphoneCall.State.CallEnd && call != null && call.getUserData() instanceof OnCallComplete) {
                OnCallComplete event = (OnCallComplete) call.getUserData();
                event.setDuration(call.getDuration());
                SystemWideEvent.fire(globalEventManager, event);
            }
            // Each end-like state fires OnCallEnd with getLastCallLog, which hands out the
            // collected values once and clears them. For example, if CallEnd is followed by
            // CallReleased, only the first event carries the values and the second carries null.
            if (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error
                    || state == LinphoneCall.State.CallEnd) {
                stopRinging(true);
                SystemWideEvent.fire(globalEventManager, new OnCallEnd(WorkerService.getCallState().getLastCallLog()));
            }
            // When media starts, an OnCallComplete with direction, codec, SRTP or RTP mode and
            // server domain is stored as the call's user data. Stats updates enrich it and CallEnd
            // fires it.
            if (state == LinphoneCall.State.StreamsRunning) {
                if (call != null) {
                    LinphoneCallParams params = call.getCurrentParamsCopy();
                    if (params != null && params.getUsedAudioCodec() != null) {
                        OnCallComplete event = new OnCallComplete();
                        event.setDirection(call.getDirection() == CallDirection.Outgoing ? "OUTGOING" : "INCOMING")
                                .setCodec(params.getUsedAudioCodec().getMime())
                                .setRtpMode(params.getMediaEncryption() == LinphoneCore.MediaEncryption.SRTP ?
                                        "SRTP" : "RTP");
                        LinphoneAddress addr = call.getRemoteAddress();
                        if (addr != null) {
                            event.setServer(addr.getDomain());
                        }
                        call.setUserData(event);
                    }
                }
                callState.startStamp = System.currentTimeMillis();
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "incall");
                    L.d("SIP Wake lock");
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
            // The wake lock is released only when the core has no calls left; SCO is stopped if a
            // headset is connected, and the audio mode returns to normal.
            if (state == LinphoneCall.State.CallEnd) {
                if (wakeLock != null) {
                    if (lc.getCallsNb() == 0) {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                            L.d("SIP Wake unlock");
                            if (btConnected) {
                                audioManager.setBluetoothScoOn(false);
                                audioManager.stopBluetoothSco();
                            }
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                }
            }
            updateCalls();
        }
    };
    /**
     * A null key is ignored. A secure-SIP change refetches SIP info, an always-on change rebuilds
     * the core, a roaming change re-evaluates validity and a notification change redraws the tray.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsLisnter = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null) return;
            if (key.equals(getString(R.string.preference_secure_sip))) {
                requestHandler.enqueuRequest(BeldenixRequestFactory.getSipInfo());
            }
            if (key.equals(getString(R.string.preference_sip_always_on))) {
                updateSipCore(true);
            }
            if (key.equals(getString(R.string.preference_call_in_roaming))) {
                updateConnectionValidity();
            }
            if (key.equals(getString(R.string.preference_notifications))) {
                updateTrayIcon();
            }
        }
    };

    /**
     * SIP info is requested only when the cached account is invalid, so the push activation does
     * not refetch a valid profile.
     */
    void pushChannelsActivated(@Observes final OnPushChannelActivated event) {
        if ( ! GetSipInfo.cached(this).isValid() ) {
            requestHandler.enqueuRequest(BeldenixRequestFactory.getSipInfo());
        }
    }

    /**
     * The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on while any SIP call exists.
     * It relies on onCreate having created screenWakeLock.
     */
    void callsChanged(@Observes OnCallsChangedEvent event) {
        if (event.hasCalls()) {
            if (!screenWakeLock.isHeld()) screenWakeLock.acquire();
        } else {
            if (screenWakeLock.isHeld()) screenWakeLock.release();
        }
    }

    private void onStopRinging(@Observes OnStopRingingEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                stopRinging(false);
            }
        });
    }

    /**
     * Always runs as posted work. The player is stopped and released only if one exists, and only
     * then does isEnd release focus and restore normal mode. The vibrator is cancelled in every
     * case.
     */
    private void stopRinging(final boolean isEnd) {
        post(new Runnable() {
            @Override
            public void run() {
                if (ringtonePlayer != null) {
                    ringtonePlayer.stop();
                    ringtonePlayer.release();
                    ringtonePlayer = null;
                    if (isEnd) {
                        releaseAudioFocus();
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }
                vibrator.cancel();
            }
        });
    }

    /**
     * Does nothing if a player already exists. The looping ringtone plays only in normal ringer
     * mode, while vibration runs in both normal and vibrate modes. The pattern {1000, 1000} with
     * repeat index 0 means 1 s off then 1 s on, repeating until stopRinging cancels it.
     */
    private void startRinging() {
        post(() -> {
            if (ringtonePlayer == null) {
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                try {
                    int mode = audioManager.getRingerMode();
                    if (mode == AudioManager.RINGER_MODE_NORMAL) {
                        requestAudioFocus();
                        ringtonePlayer = new MediaPlayer();
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        ringtonePlayer.setDataSource(WorkerService.this, getResourceUri(WorkerService.this, R.raw.marimba));
                        ringtonePlayer.setLooping(true);
                        ringtonePlayer.prepare();
                        ringtonePlayer.start();
                    }
                    if (mode != AudioManager.RINGER_MODE_SILENT) {
                        vibrator.vibrate(new long[]{1000L, 1000L}, 0);
                    }
                } catch (IOException e) {
                    L.e("Cant open ringtone ", e);
                }
            }
        });
    }

    private void requestAudioFocus() {
        audioManager.requestAudioFocus(focusListner, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

    }

    private void releaseAudioFocus() {
        audioManager.abandonAudioFocus(focusListner);
    }

    /**
     * Below API 23 the flag stays true, so notification 10 is only cancelled. On newer systems
     * without a battery-optimisation exemption, it posts notification 10, whose tap opens the
     * system exemption request for this package.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkDozeWorkaround() {
        boolean ignore = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignore = powerManager.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName());
        }
        if (!ignore) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BeldenixApplication.BELDENIX_URGENT_CHANNEL);
            builder.setSmallIcon(android.R.drawable.stat_sys_warning);
            builder.setTicker(getString(R.string.doze_mode_restrictions));
            builder.setContentTitle(getString(R.string.doze_mode_restrictions_title));
            builder.setContentText(getString(R.string.doze_mode_restrictions));
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setUsesChronometer(false);
            builder.setShowWhen(false);
            builder.setAutoCancel(true);
            builder.setCategory(Notification.CATEGORY_ERROR);
            notificationManager.notify(10, builder.build());
        } else {
            notificationManager.cancel(10);
        }
    }

    /**
     * Configures a core that has just reached GlobalOn. It sets a single call limit, a 30 s
     * incoming timeout, random ports, ICE, the codec filter, no video, DTMF via SIP INFO, fixed
     * DNS servers without SRV, and disabled chat. It then rebuilds the account, assigns sipCore,
     * refreshes registration and starts the 20 ms iterate loop. Any exception is caught, which
     * leaves sipCore unassigned if it is thrown before that point.
     */
    private void initSIP(LinphoneCore lc) {
        checkDozeWorkaround();
        GetSipInfo.Account account = GetSipInfo.cached(this);
        try {
            lc.setRootCA(sipCAPath);
            lc.setUserAgent("Beldenix", ApplicationBuildVersion.getVersionName(this));
            lc.setCpuCount(Runtime.getRuntime().availableProcessors());
            lc.migrateToMultiTransport();
            lc.setRing(null);
            lc.setRemoteRingbackTone(ringbackPath);
            lc.setRingback(ringbackPath);
            lc.setContext(this);
            lc.setMaxCalls(1);
            lc.setIncomingTimeout(30);
            lc.setAdaptiveRateAlgorithm(LinphoneCore.AdaptiveRateAlgorithm.Simple);
            lc.enableAdaptiveRateControl(true);
            LinphoneCore.Transports transports = lc.getSignalingTransportPorts();
            transports.udp = LINPHONE_CORE_RANDOM_PORT;
            transports.tcp = LINPHONE_CORE_RANDOM_PORT;
            transports.tls = LINPHONE_CORE_RANDOM_PORT;
            lc.setSignalingTransportPorts(transports);
            lc.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseIce);
            List<PayloadType> audioCodec = new ArrayList<>();
            for (PayloadType codec : lc.getAudioCodecs()) {
                if (allowedCodecs.contains(codec.getMime().toLowerCase())) audioCodec.add(codec);
            }
            lc.setAudioCodecs(audioCodec.toArray(new PayloadType[audioCodec.size()]));
            lc.enableVideo(false, false);
            lc.enableKeepAlive(true);
            lc.enableEchoCancellation(true);
            lc.setUseRfc2833ForDtmfs(false);
            lc.setUseSipInfoForDtmfs(true);
            lc.setDnsServers(new String[]{"8.8.8.8", "8.8.4.4"});
            lc.enableDnsSrv(false);
            lc.disableChat(Reason.NotImplemented);
            lc.clearAuthInfos();
            lc.clearProxyConfigs();
            lc.enableSpeaker(false);
            // With a valid account, SRTP becomes mandatory when the account is secure; otherwise
            // media encryption is None. Without a valid account the core keeps no proxy or auth
            // entries and cannot register.
            if (account.isValid()) {
                lc.setMediaEncryption(account.isSecure() ? LinphoneCore.MediaEncryption.SRTP : LinphoneCore.MediaEncryption.None);
                lc.setMediaEncryptionMandatory(account.isSecure());
                // Placeholder proxy and auth entries, overwritten below with the account data
                LinphoneProxyConfig proxyCfg = lc.createProxyConfig("sip:user@voip.example", "sip:voip.example", "sip:voip.example", false);
                lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo("user", "secret", null, "voip.example"));
                lc.addProxyConfig(proxyCfg);
                LinphoneAddress proxy = LinphoneCoreFactory.instance().createLinphoneAddress(null);
                callState.secure = account.isSecure();
                // A secure account signals over TLS and any other account over TCP, using the
                // account's host and port.
                proxy.setTransport(account.isSecure() ? LinphoneAddress.TransportType.LinphoneTransportTls : LinphoneAddress.TransportType.LinphoneTransportTcp);
                proxy.setPort(account.port);
                proxy.setDomain(account.host);

                LinphoneAddress sipIdentity = LinphoneCoreFactory.instance().createLinphoneAddress(null);
                sipIdentity.setDisplayName(BeldenixOperation.getAccountLogin(this));
                sipIdentity.setDomain(account.host);
                sipIdentity.setUserName(account.fromuser);

                // Index 0 is the entry added just above, because clearAuthInfos and
                // clearProxyConfigs emptied both lists beforehand.
                LinphoneAuthInfo authInfo = lc.getAuthInfosList()[0];
                authInfo.setUsername(sipIdentity.getUserName());
                authInfo.setPassword(account.secret);
                authInfo.setDomain(account.host);

                LinphoneProxyConfig cfg = lc.getProxyConfigList()[0];
                cfg.edit();
                cfg.setIdentity(sipIdentity.asString());
                cfg.setProxy(proxy.asStringUriOnly());
                cfg.setRoute(proxy.asStringUriOnly());
                // Registration follows the always-on preference; when it is off, the proxy stays
                // configured but does not register. Registrations expire after 600 seconds.
                cfg.enableRegister(BeldenixApplication.getPreferenceValue(this, R.string.preference_sip_always_on, true));
                cfg.setExpires(600);
                cfg.done();

            }
            sipCore = lc;
            updateConnectionValidity();
            lc.refreshRegisters();
            // The iterate loop starts only after sipCore is assigned. The following 2 s sleep
            // blocks the calling thread before initSIP returns.
            sipScheduler.scheduleAtFixedRate(sipHandler, 0, 20, TimeUnit.MILLISECONDS);
            Thread.sleep(2000L);
            L.d("SIP set new config");
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Removing any pending run before posting keeps at most one callUpdater queued, and restarts
     * its one-second cycle from now.
     */
    private void updateCalls() {
        removeCallback(callUpdater);
        post(callUpdater);
    }

    /**
     * Receivers, observers, the preference listener and the screen wake lock are set up before the
     * session check, so they exist even when stopSelf is called; onDestroy undoes them. Without a
     * session, sipScheduler stays null and loggedIn stays false. Core creation and OnCreateEvent
     * are posted, while validity is evaluated at once.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();
        connectionValidity = new ConnectionValidity();
        requestHandler.addRequestListner(requestListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(INTENT_SIM_STATE_CHANGED);
        registerReceiver(receiver, filter);

        globalEventManager.registerObserver(SystemWideEvent.class, globalEventListner);

        // Bluetooth is tracked only when SCO is available off-call; otherwise btAdapter is null
        // and btConnected stays false, so no SCO routing is ever attempted.
        btAdapter = audioManager.isBluetoothScoAvailableOffCall() ? BluetoothAdapter.getDefaultAdapter() : null;
        if (btAdapter != null) {
            btConnected = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
        }
        SystemWideEvent.fire(globalEventManager, new OnBluetoothConnectionChanged(btConnected));
        filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(btChangeReceiver, filter);

        BeldenixApplication.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsLisnter);
        screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "activeCall");

        if (!BeldenixOperation.has2BSession(this)) {
            stopSelf();
            return;
        }
        sipScheduler = new ScheduledThreadPoolExecutor(1);

        loggedIn = true;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE |
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        pusherConnection.connect();
        post(new Runnable() {
            @Override
            public void run() {
                updateSipCore(true);
                eventManager.fire(new OnCreateEvent<Context>(WorkerService.this, null));
                missingCallNotification.onCallEnd(null);
            }
        });
        updateConnectionValidity();
    }

    /**
     * Tears down any current core inside the lock shared with sipHandler, clearing sipCore first
     * so other code sees null during destroy. Creating the core does not assign it: initSIP does
     * that after the GlobalOn callback. A creation failure stops the service.
     */
    private void updateSipCore(boolean enable) {
        if (sipScheduler != null) {
            sipScheduler.remove(sipHandler);
        }
        synchronized (this) {
            final LinphoneCore theCore = sipCore;
            if (theCore != null) {
                sipCore = null;
                theCore.terminateAllCalls();
                theCore.clearProxyConfigs();
                theCore.clearAuthInfos();
                theCore.setNetworkReachable(false);
                theCore.destroy();
            }
        }
        if (enable) {
            try {
                LinphoneCoreFactory.instance().setDebugMode(BeldenixApplication.DEBUG_MODE, "SIP");
                LinphoneCoreFactory.instance().createLinphoneCore(linphoneLisnter, this);
            } catch (LinphoneCoreException e) {
                L.e(e);
                stopSelf();
            }
        }
    }

    /**
     * Registers the Firebase token only with a session, available Play services, and a non-null
     * token that differs from the registered one. It also skips when a registration request is
     * already running, which avoids duplicate requests.
     */
    private void updateGCMRegistration() {
        if (!BeldenixOperation.has2BSession(this)) return;
        if (apiAvailability.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) return;
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null
                || token.equals(RegisterGCM.registeredtGcmId(this))
                || requestHandler.hasAnyRunningRequestOfType(RegisterGCM.OPCODE)) return;
        requestHandler.enqueuRequest(BeldenixRequestFactory.registerGCM(token));
    }

    /**
     * Reverses onCreate: it stops the scheduler, unregisters everything, destroys the core,
     * releases both wake locks, cancels tray notification 4 and forgets the current call-log row.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(btChangeReceiver);
        if (sipScheduler != null) {
            sipScheduler.remove(sipHandler);
            sipScheduler.shutdown();
            sipScheduler = null;
        }

        globalEventManager.unregisterObserver(SystemWideEvent.class, globalEventListner);
        BeldenixApplication.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsLisnter);
        unregisterReceiver(receiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        pusherConnection.disconnect();
        updateSipCore(false);
        stopRinging(true);
        eventManager.fire(new OnDestroyEvent<>(this));
        if (screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        requestHandler.removeRequestListner(requestListener);
        notificationManager.cancel(4);
        getCallState().callLog = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;
        try {
            L.d("Enter command " + (intent == null ? "" : intent.getAction()));
            result = super.onStartCommand(intent, flags, startId);
        } finally {
            L.d("Exit command");
        }
        return result;
    }

    /**
     * All intents are dropped until loggedIn is true. Every action other than the inactivity hint
     * restarts the inactivity timer. The branches are independent ifs, but each compares against a
     * different action string, so at most one runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!loggedIn) return;
        if (intent != null) {
            if (ACTION_INACTIVITY_HINT.equals(intent.getAction())) {
                statusBarActions.handleInactivityHint();
            } else if (intent.getAction() != null) {
                resetInactivityTimer(this);
            }
            // Opens the store page through the market scheme and falls back to the web address
            // when no activity can handle it.
            if (ACTION_RATE_APP.equals(intent.getAction())) {
                statusBarActions.closePanel();
                notificationManager.cancel(StatusBarActions.RATE_ID);
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                ReporterHelper.event(Category.Application, Action.Rate, "Rate");
            }

            // Here the package set on the incoming intent, not this app's package, selects the
            // store page.
            if (ACTION_PLAYSTORE_SEARCH.equals(intent.getAction())) {
                Uri uri = Uri.parse("market://details?id=" + intent.getPackage());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);

                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + intent.getPackage())));
                }
            }
            // Later resets the success-action count, while never only dismisses the prompt and
            // records the choice.
            if (ACTION_RATE_LATER.equals(intent.getAction())) {
                statusBarActions.closePanel();
                notificationManager.cancel(StatusBarActions.RATE_ID);
                GetUserData.resetSuccessActionCount(this);
                ReporterHelper.event(Category.Application, Action.Rate, "Later");
            }
            if (ACTION_RATE_NEVER.equals(intent.getAction())) {
                statusBarActions.closePanel();
                notificationManager.cancel(StatusBarActions.RATE_ID);
                ReporterHelper.event(Category.Application, Action.Rate, "No, thanks");
            }
            if (ACTION_TRACK_SMS.equals(intent.getAction())) {
                statusBarActions.successActionCount(1);
            }
            if (ACTION_UPDATE_GCM.equals(intent.getAction())) {
                updateGCMRegistration();
            }
            if (ACTION_UPDATE_SIP_PROFILE.equals(intent.getAction())) {
                updateSipCore(true);
            }
            // Any ongoing call is terminated before dialing, and callToNumber terminates all calls
            // again itself.
            if (ACTION_INITIATE_CALL.equals(intent.getAction())) {
                if (sipCore != null && sipCore.isIncall()) {
                    sipCore.terminateAllCalls();
                }
                callToNumber(intent.getStringExtra(NUMBER),
                        intent.getStringExtra(DISPLAY_NUMBER),
                        intent.getBooleanExtra(WRITE_CALL_LOG, true)
                );
            }
            if (ACTION_SEND_DTMF.equals(intent.getAction())) {
                if (sipCore != null && sipCore.isIncall()) {
                    sendDtmfSequence(intent.getStringExtra(NUMBER));
                }
            }
            // Marks the row as answered and sets its type from the last call's direction before
            // terminating. updateCalls runs even when there was no call, so the UI state is
            // refreshed anyway.
            if (ACTION_DROP_CALL.equals(intent.getAction())) {
                if (sipCore != null && sipCore.isIncall()) {
                    ContentValues cv = new ContentValues();
                    cv.put(CallLog.Calls.NEW, 0);
                    cv.put(CallLog.Calls.TYPE, callState.getLastCall().getDirection() == CallDirection.Outgoing ?
                            CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
                    updateCallLog(cv);
                    sipCore.terminateAllCalls();
                }
                updateCalls();
            }
            // Accepts the core's current call; if accepting throws, all calls are terminated
            // rather than left ringing.
            if (ACTION_ANSWER_CALL.equals(intent.getAction())) {
                if (sipCore != null && sipCore.isIncall()) {
                    try {
                        sipCore.acceptCall(sipCore.getCurrentCall());
                    } catch (LinphoneCoreException e) {
                        L.e(e);
                        sipCore.terminateAllCalls();
                    }
                }
                updateCalls();
            }
        }
    }

    /**
     * Each character is sent over SIP (initSIP selects SIP INFO) and played locally for 300 ms
     * before the local tone stops. A null sequence is ignored and an empty one sends nothing.
     */
    private void sendDtmfSequence(String sequence) {
        if (sequence != null) {
            for (int i = 0; i < sequence.length(); i++) {
                char digit = sequence.charAt(i);
                sipCore.sendDtmf(digit);
                sipCore.playDtmf(digit, 300);
                sipCore.stopDtmf();
            }
        }
    }

    BluetoothAdapter btAdapter = null;
    boolean btConnected = false;

    /**
     * Keeps btConnected in step with the headset profile and broadcasts each change; callToNumber
     * and the CallEnd handler read the flag to start or stop SCO.
     */
    BroadcastReceiver btChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                    int newstate = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    btConnected = newstate == BluetoothProfile.STATE_CONNECTED;
                    globalEventManager.fire(new OnBluetoothConnectionChanged(btConnected));
                }
            }
        }
    };

    /**
     * Requires a valid cached account and a live core, otherwise it does nothing. It optionally
     * inserts an outgoing log row and keeps its URI in callState, or null on failure. It dials
     * number@host with speaker and mute reset, routes audio to a connected headset, and adds a
     * device UUID header plus, when a digest is available, a token header.
     */
    private void callToNumber(String n, String humanNumberize, boolean writeCallLog) {
        try {
            GetSipInfo.Account acc = GetSipInfo.cached(this);
            if (acc.isValid() && sipCore != null) {
                if (writeCallLog) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put(CallLog.Calls.NUMBER, humanNumberize);
                        cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
                        cv.put(CallLog.Calls.DURATION, 0);
                        cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                        cv.put(CallLog.Calls.NEW, 1);
                        cv.put(CallLog.Calls.CACHED_NAME, "");
                        cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
                        cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
                        Uri callUri = getContentResolver().insert(
                                CallLog.Calls.CONTENT_URI, cv);
                        getCallState().callLog = callUri;
                    } catch (Exception e) {
                        getCallState().callLog = null;
                    }
                } else {
                    getCallState().callLog = null;
                }
                setNumber(humanNumberize);
                LinphoneAddress address = LinphoneCoreFactory.instance()
                        .createLinphoneAddress(n, acc.host, null);
                sipCore.terminateAllCalls();
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMicrophoneMute(false);
                if (btConnected) {
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                }
                LinphoneCallParams params = sipCore.createCallParams(null);
                boolean isCurrentSupportNumber = Validator.numbersOnly(getResources().getString(R.string.support_number)).equals(Validator.numbersOnly(n));
                String user_id = GetUserData.cached(this) != null ? GetUserData.getAccountUserId(this) : "";
                String device_uuid = BeldenixOperation.getBeldenixDeviceUUID(this);
                // The time value, XORed with a fixed constant, is written as 8 big-endian bytes;
                // unpadded URL-safe Base64 turns 8 bytes into 11 characters.
                long base = System.currentTimeMillis() ^ 0x25373243ef50f3d2L;
                ByteBuffer b = ByteBuffer.allocate(Long.BYTES);
                b.putLong(base);
                String ver = Base64.encodeToString(b.array(), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);
                // The signed string joins that prefix, the dialed number, the user id (empty
                // without cached user data), the device UUID and a fixed suffix with dots. The
                // header is the prefix followed by the 16-byte MD5 digest in 22 Base64 characters,
                // 33 characters in total.
                String tokenString = String.format("%s.%s.%s.%s.%s", ver, n, user_id, device_uuid, "Abc09");
                if (md5 != null) {
                    // The injected digest instance is shared, so it is reset before hashing to
                    // discard any earlier input.
                    md5.reset();
                    String token = ver + Base64.encodeToString(md5.digest(tokenString.getBytes()), Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING);
                    params.addCustomHeader("X-Beldenix-Token", token);
                }
                params.addCustomHeader("X-Beldenix-UUID", device_uuid);
                sipCore.inviteAddressWithParams(address, params);


                updateCalls();
                checkDozeWorkaround();
            }
        } catch (LinphoneCoreException e) {
            L.e(e);
        }
    }

    /**
     * Synchronized because it is called from broadcast, telephony, Linphone and posted paths. It
     * rebuilds the shared snapshot in place and fires OnConnectionValidityEvent only when hash
     * differs from its value at entry, though it always ends with updateCalls.
     */
    private synchronized void updateConnectionValidity() {
        int start = connectionValidity.hash();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        int connType = ConnectivityManager.TYPE_DUMMY;
        if (info != null && info.isConnected()) {
            connType = info.getType();
        }
        connectionValidity.isSipRegistered = getCallState().sipRegisered;
        connectionValidity.isRoaming = telephonyManager.isNetworkRoaming();
        connectionValidity.hasCallFeature = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY &&
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // Callback needs a registered phone, a ready SIM on a phone-capable device, and either no
        // roaming or the roaming preference.
        connectionValidity.isCallbackValid = CheckAccountRegisteredPhone.isRegistered(this) &&
                connectionValidity.hasCallFeature && (!connectionValidity.isRoaming || callbackInRoaming(this));
        connectionValidity.isCallThroughDtmfValid = CheckAccountRegisteredPhone.isRegistered(this) &&
                connectionValidity.hasCallFeature && (!connectionValidity.isRoaming || callthroughInRoaming(this));
        // Call-through is disabled
        connectionValidity.isCallThroughGprsValid = connectionValidity.isCallThroughDtmfValid;
        connectionValidity.isCallThroughDtmfValid = false;
        connectionValidity.isCallThroughGprsValid = false;
        // Ethernet, Wi-Fi and WiMAX count as Wi-Fi. Mobile is split by radio type: any type
        // numbered at or above UMTS counts as 3G, GPRS or unknown counts as GPRS, and EDGE counts
        // as EDGE. In all of these, SIP is valid only with a valid account and a core in GlobalOn.
        switch (connType) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                connectionValidity.networkType = ConnectionValidity.NetworkType.CONNECTION_WIFI;
                connectionValidity.isSipValid = GetSipInfo.cached(this).isValid() && sipReady();
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                int networkType = telephonyManager.getNetworkType();
                if (networkType >= TelephonyManager.NETWORK_TYPE_UMTS) {
                    connectionValidity.networkType = ConnectionValidity.NetworkType.CONNECTION_3G;
                    connectionValidity.isSipValid = GetSipInfo.cached(this).isValid() && sipReady();
                }
                if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    connectionValidity.networkType = ConnectionValidity.NetworkType.CONNECTION_GPRS;
                    connectionValidity.isSipValid = GetSipInfo.cached(this).isValid() && sipReady();
                }
                if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    connectionValidity.networkType = ConnectionValidity.NetworkType.CONNECTION_EDGE;
                    connectionValidity.isSipValid = GetSipInfo.cached(this).isValid() && sipReady();
                }
                break;
            // No connected network, or an unlisted type, disables SIP and callback regardless of
            // what the preceding lines computed.
            default:
                connectionValidity.networkType = ConnectionValidity.NetworkType.CONNECTION_NONE;
                connectionValidity.isSipValid = false;
                connectionValidity.isCallThroughGprsValid = connectionValidity.isSipValid;
                connectionValidity.isCallbackValid = false;
                break;
        }
        // Tells the core whether it may use the network, and mirrors that into callState for the
        // UI.
        if (sipCore != null) {
            sipCore.setNetworkReachable(connectionValidity.isSipValid);
            callState.networkReachable = connectionValidity.isSipValid;
        }
        if (connectionValidity.hash() != start) {
            SystemWideEvent.fire(globalEventManager, new OnConnectionValidityEvent(connectionValidity));
        }
        updateCalls();
    }

    private boolean sipReady() {
        return sipCore != null && sipGlobalState == LinphoneCore.GlobalState.GlobalOn;
    }

    // Schedules the inactivity hint 30 seconds from now
    public static void resetInactivityTimer(Context context) {
        // Runs only while the inactivity offer has not been shown and an account exists.
        // Cancelling before setting replaces any pending alarm, so each call pushes the deadline
        // forward. The RTC alarm type does not wake a sleeping device.
        if (context != null && GetUserData.getInactivityOfferShown(context) == 0 && GetUserData.hasAccount(context)) {
            PendingIntent hintIntent = PendingIntent.getService(context, 0,
                    new Intent(ACTION_INACTIVITY_HINT, null, context, WorkerService.class), 0);
            long triggerAt = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(hintIntent);
            alarmManager.set(AlarmManager.RTC, triggerAt, hintIntent);
        }
    }

    /**
     * A balance update redraws the tray with the ticker flag set, so a balance change can alert
     * the user.
     */
    protected void onBalanceUpdate(@Observes OnBalanceUpdateEvent event) {
        updateTrayIcon(true);
    }

    protected void onUpdateTrayIcon(@Observes OnUpdateTrayIcon event) {
        updateTrayIcon();
    }

    private void updateTrayIcon() {
        updateTrayIcon(false);
    }

    /**
     * Cancels notification 4 during an active call, or when notifications are turned off and there
     * are no missed numbers; missed numbers keep it visible even with the preference off.
     * Otherwise it builds the custom layout: each method label uses the on or off colour by
     * validity, and the balance is shown as, for example, "$1.20000" for 1.2.
     */
    private void updateTrayIcon(boolean updateTicker) {
        if (getCallState().isActive()
                || !BeldenixApplication.getPreferenceValue(this, R.string.preference_notifications, true) && !BeldenixOperation.hasMissingNumber(this)) {
            notificationManager.cancel(4);
        } else {
            GetBalance.Balance balance = GetBalance.cachedBalance(this);
            ColorStateList stateList = getResources().getColorStateList(R.color.notification_method_color_selector);
            int colorPrimary = getResources().getColor(R.color.color_primary);
            // The enabled-state colour from the selector marks a usable method and its default
            // colour an unusable one; both fall back to the primary colour.
            int colorOn = stateList == null ? colorPrimary : stateList.getColorForState(new int[]{android.R.attr.state_enabled}, colorPrimary);
            int colorOff = stateList == null ? colorPrimary : stateList.getColorForState(new int[]{}, colorPrimary);
            int priority = Notification.PRIORITY_DEFAULT;
            RemoteViews notificationContent = new RemoteViews(getPackageName(), R.layout.custom_notification);
            notificationContent.setImageViewResource(R.id.logo, R.drawable.beldenix_tray_icon);
            notificationContent.setTextColor(R.id.method_sip, connectionValidity.isValidCallType(PrepareCall.CallType.SIP) ? colorOn : colorOff);
            notificationContent.setTextColor(R.id.method_callback, connectionValidity.isValidCallType(PrepareCall.CallType.CALLBACK) ? colorOn : colorOff);
            notificationContent.setTextColor(R.id.method_callthrough, connectionValidity.isValidCallType(PrepareCall.CallType.DTMF) ||
                    connectionValidity.isValidCallType(PrepareCall.CallType.GPRS) ? colorOn : colorOff);
            notificationContent.setViewVisibility(R.id.method_callthrough, View.GONE);
            notificationContent.setTextViewText(R.id.balance, String.format("$%.5f", balance.getRoundedFullBalance()));
            notificationContent.setViewVisibility(R.id.balance_delta, balance.hasChanges() ? View.VISIBLE : View.GONE);
            notificationContent.setTextViewText(R.id.balance_delta, balance.getLatestDelta());
            notificationContent.setTextViewText(R.id.message, "");
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, BeldenixApplication.BELDENIX_MAIN_CHANNEL);
            Intent intent = new Intent(this, MainActivity.class);
            if (updateTicker) {
                priority = Notification.PRIORITY_MAX;
            }
            // Missed numbers switch to the missed-call icon with blinking lights, show the count,
            // raise priority to max and make the tap open the missing tab.
            if (BeldenixOperation.hasMissingNumber(this)) {
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_missed_call);
                mBuilder.setLights(colorPrimary, 500, 500);
                notificationContent.setViewVisibility(R.id.comments, View.VISIBLE);
                Integer missingNumbersCount = BeldenixOperation.getMissingNumber(this);
                String content = getResources().getString(R.string.has_missed_calls, missingNumbersCount);
                notificationContent.setTextViewText(R.id.comments, content);
                priority = Notification.PRIORITY_MAX;
                intent.putExtra("MISSING_TAB", true);
            } else {
                mBuilder.setSmallIcon(R.drawable.beldenix_notif);
                notificationContent.setViewVisibility(R.id.comments, View.GONE);
            }
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContent(notificationContent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(priority)
                    .setContentIntent(resultPendingIntent);
            // The ticker and message category are used only when the balance changed and the
            // caller asked for a ticker; otherwise the notification is filed as a status.
            if (balance.hasChanges() && updateTicker) {
                mBuilder.setOnlyAlertOnce(false).setCategory(Notification.CATEGORY_MESSAGE);
                mBuilder.setTicker(getString(R.string.charge, balance.getLatestDelta()));
            } else {
                mBuilder.setCategory(Notification.CATEGORY_STATUS);
            }
            notificationManager.notify(4, mBuilder.build());
        }
    }

    /**
     * Only a change between null and non-null matters here. For example, null to "123" clears the
     * name and starts a phonebook lookup, "123" to "456" keeps the old name and starts no lookup,
     * and "456" to null clears the name and formatted number.
     */
    private void setNumber(String newNumber) {
        if (callState.number != null && newNumber == null || callState.number == null && newNumber != null) {
            if (newNumber == null) {
                callState.name = null;
                callState.formatednumber = null;
            } else {
                callState.number = newNumber;
                callState.name = null;
                callState.formatednumber = null;
                requestHandler.enqueuRequest(BeldenixRequestFactory.findPhoneBookEntry(newNumber));
            }
        }
        callState.number = newNumber;
        if (newNumber == null) {
            callState.name = null;
            callState.formatednumber = null;
        }
    }

    /**
     * Every call-log write also restarts the inactivity timer.
     */
    private void updateCallLog(ContentValues values) {
        WorkerService.getCallState().updateCallLog(this, values);
        resetInactivityTimer(this);
    }

    private void logout() {
        requestHandler.cancelAllRequests();
        requestHandler.enqueuRequest(BeldenixRequestFactory.logout());
    }

    /**
     * Call snapshot shared with the UI. The volatile fields are written from listener and worker
     * threads, while the cached name and number are written by setNumber and the phonebook result.
     */
    public static class CallState {

        public volatile long duration;
        public String formatednumber;
        public Uri callLog = null;
        public volatile boolean secure;
        public volatile boolean networkReachable;
        public volatile boolean sipRegisered;
        volatile LinphoneCall lastCall;
        volatile PrepareCall.CallType callType = PrepareCall.CallType.SIP;
        boolean mute;
        boolean speaker;
        private ContentValues lastCallLog;
        public String name;
        private String number;
        private long startStamp;

        public LinphoneCall getLastCall() {
            return lastCall;
        }

        public boolean isSpeaker() {
            return speaker;
        }

        public boolean isMute() {
            return mute;
        }

        public PrepareCall.CallType getCallType() {
            return callType;
        }

        public boolean isActive() {
            return lastCall != null;
        }

        public String getNumber() {
            return number;
        }

        public long getStartStamp() {
            return startStamp;
        }

        public long getDuration() {
            return duration;
        }

        public boolean isRinging() {
            return lastCall != null &&
                    (lastCall.getState() == LinphoneCall.State.IncomingReceived
                            || lastCall.getState() == LinphoneCall.State.CallIncomingEarlyMedia);
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isNetworkReachable() {
            return networkReachable;
        }

        public String getName() {
            return name;
        }

        public String getFormatednumber() {
            return formatednumber;
        }

        public boolean hasCallLog() {
            return callLog != null;
        }

        /**
         * Values are merged into lastCallLog and written to the row only while a row URI is set;
         * null values are ignored. A failed update is passed to L.e and does not throw.
         */
        public synchronized void updateCallLog(Context context, ContentValues values) {
            if (hasCallLog() && values != null) {
                if (lastCallLog == null) {
                    lastCallLog = new ContentValues();
                }
                lastCallLog.putAll(values);
                try {
                    context.getContentResolver().update(callLog, values, null, null);
                } catch (Exception e) {
                    L.e(new Exception("Can't update call log at " + callLog, e));
                }
            }
        }

        /**
         * One-shot read: it returns the collected values and clears them, so a second call returns
         * null until new updates arrive.
         */
        public synchronized ContentValues getLastCallLog() {
            try {
                return lastCallLog;
            } finally {
                lastCallLog = null;
            }
        }
    }

    public static class ConnectionValidity {
        public boolean isSipValid = false;
        public boolean isSipRegistered = false;
        public boolean isCallbackValid = false;
        public boolean isCallThroughDtmfValid = false;
        public boolean isCallThroughGprsValid = false;
        public boolean isRoaming = false;
        public boolean hasCallFeature = false;
        public NetworkType networkType = NetworkType.CONNECTION_NONE;

        /**
         * Packs the network type ordinal (0 to 4) into the low bits and each flag into bits 4 to
         * 10. For example, Wi-Fi (4) with SIP valid (16) and registered (32) gives 52.
         */
        public int hash() {
            return networkType.ordinal() +
                    ((isSipValid ? 1 : 0) << 4) + ((isSipRegistered ? 1 : 0) << 5) + ((isCallbackValid ? 1 : 0) << 6) +
                    ((isCallThroughDtmfValid ? 1 : 0) << 7) + ((isCallThroughGprsValid ? 1 : 0) << 8) +
                    ((isRoaming ? 1 : 0) << 9) + ((hasCallFeature ? 1 : 0) << 10);
        }


        /**
         * AUTO is always allowed and GSM follows hasCallFeature. SIP additionally needs the shared
         * call state to report a successful registration. Any other type not matched above returns
         * false.
         */
        public boolean isValidCallType(PrepareCall.CallType callType) {
            if (callType == PrepareCall.CallType.DTMF && isCallThroughDtmfValid)
                return true;
            if (callType == PrepareCall.CallType.GPRS && isCallThroughGprsValid)
                return true;
            if (callType == PrepareCall.CallType.CALLBACK && isCallbackValid)
                return true;
            WorkerService.CallState cs = getCallState();
            if (callType == PrepareCall.CallType.SIP && isSipValid && cs != null && cs.sipRegisered)
                return true;
            if (callType == PrepareCall.CallType.AUTO)
                return true;
            if (callType == PrepareCall.CallType.GSM) {
                return hasCallFeature;
            }
            return false;
        }

        /**
         * True if the call type should be hidden from the user
         *
         * @param callType Type of call
         * @return true if field should be hidden for user
         */
        public boolean hideCallType(PrepareCall.CallType callType) {
            // SPECIAL is always hidden; on a device without a usable phone line, every type except
            // SIP is hidden.
            if (callType == PrepareCall.CallType.SPECIAL) return true;
            if (!hasCallFeature) {
                return callType != PrepareCall.CallType.SIP;
            }
            return false;
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * The ordinal values feed hash, so the snapshot hash depends on this declaration order.
         */
        public enum NetworkType {
            CONNECTION_NONE, CONNECTION_GPRS, CONNECTION_EDGE, CONNECTION_3G, CONNECTION_WIFI
        }
    }


}
