/*
 * Drives the app's notifications: the ongoing call notification, an inactivity "handout money"
 * hint and a rate-the-app hint. The call notification is rebuilt from WorkerService's current call
 * state on create and on every call-state change, and cancelled on destroy. The static fullScreen
 * intent is set by call-change events and cleared when the app enters app mode, and it decides
 * whether the call notification can launch full screen. The notification actions lead back to
 * WorkerService or MainActivity through pending intents.
 */
package com.beldenix.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.beldenix.BeldenixApplication;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.operation.GetUserData;
import com.beldenix.events.OnCallsChangedEvent;
import com.beldenix.events.OnCallsStateChanged;
import com.beldenix.logging.L;
import com.google.inject.Inject;

import org.linphone.core.LinphoneCall;

import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;

/**
 * Management of the Notification Tray
 */
public class StatusBarActions {
	// when the app is in app mode (inAppMode) fullScreen is cleared
	private static boolean inAppMode = false;
	/**
	 * Static, so every instance shares it; it stays set until setInAppMode(true) clears it or a
	 * later call-change event replaces it.
	 */
	private static PendingIntent fullScreen;

	@Inject
	Context context;

	@Inject
    NotificationManagerCompat notificationManager;

	@Inject
	KeyguardManager keyguardManager;

	/**
	 * Decoded in onCreate before the first updateNotification call, which uses icon as the large
	 * image.
	 */
	private Bitmap icon;
	private Bitmap playmarket;
	private Bitmap money;

    public static final int HANDOUT_ID = 20;
    public static final int RATE_ID = 22;

	public static void setInAppMode(boolean b) {
		StatusBarActions.inAppMode = b;
		if (b) fullScreen = null;
	}

	/**
	 * Shows or removes the ongoing call notification for the current call state.
	 */
	void updateNotification() {
		// The call notification always uses ID 1, which onDestroy cancels too. Answer and drop are
		// service intents with different actions, so request code 0 still yields two separate
		// pending intents.
		final WorkerService.CallState cs = WorkerService.getCallState();
        Intent intentBase = new Intent(context, MainActivity.class);
        Intent intentAnswer = new Intent(context, WorkerService.class);
        intentAnswer.setAction("ACTION_ANSWER_CALL");
        Intent intentCancel = new Intent(context, WorkerService.class);
        intentCancel.setAction("ACTION_DROP_CALL");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BeldenixApplication.BELDENIX_CALL_CHANNEL)
				.setOngoing(true)
				.setLargeIcon(icon)
				.setSmallIcon(R.drawable.beldenix_notif)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setTicker(context.getString(R.string.call))
				.setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(PendingIntent.getActivity(context, 0, intentBase, PendingIntent.FLAG_ONE_SHOT))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.addAction(R.drawable.call_icn_end, context.getString(R.string.cancel), PendingIntent.getService(context, 0, intentCancel, PendingIntent.FLAG_ONE_SHOT))
				.setGroup("Beldenix");

		if(fullScreen != null) builder.setFullScreenIntent(fullScreen, true);

		if (cs.isActive()) {
			// Titles are set in this order: incoming, outgoing, then conversation. Once the call
			// has a positive start stamp, "conversation" replaces either earlier title, and only
			// an incoming call gets the answer action.
			if (cs.getLastCall().getState() == LinphoneCall.State.IncomingReceived)
				builder.setContentTitle(context.getString(R.string.incoming_call_title))
                        .addAction(R.drawable.call_icn, context.getString(R.string.menu_answer), PendingIntent.getService(context, 0, intentAnswer, PendingIntent.FLAG_ONE_SHOT));

			if (cs.getLastCall().getState() == LinphoneCall.State.OutgoingEarlyMedia ||
                    cs.getLastCall().getState() == LinphoneCall.State.OutgoingInit ||
                    cs.getLastCall().getState() == LinphoneCall.State.OutgoingProgress ||
                    cs.getLastCall().getState() == LinphoneCall.State.OutgoingRinging)
                builder.setContentTitle(context.getString(R.string.outgoing_call_title));

            // With a start stamp, the chronometer counts up from that moment; without one, no time
            // is shown at all.
            if (cs.getStartStamp() > 0) builder
                        .setWhen(cs.getStartStamp())
                        .setShowWhen(true)
                        .setUsesChronometer(true)
                        .setContentTitle(context.getString(R.string.conversation));
            else builder.setShowWhen(false);
            builder.setContentText(cs.getNumber());

            // Inside WorkerService the notification is posted through startForeground, tying it to
            // the service's foreground state, and stopForeground(true) below removes it. Other
            // contexts use plain notify and cancel with the same ID.
            if(context instanceof WorkerService) ((WorkerService) context).startForeground(1, builder.build());
            else notificationManager.notify(1, builder.build());
		} else {
            if (context instanceof WorkerService) ((WorkerService) context).stopForeground(true);
            else notificationManager.cancel(1);
        }
	}

	/** Shows the handout money notification */
	public void handleInactivityHint() {
		L.d("Inactivity hint");
        GetUserData.setInactivityOfferShown(context, 1);
		Intent intent = new Intent("HANDOUT_MONEY", null, context, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
		// and NO_HISTORY keeps it off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notificationManager.notify(HANDOUT_ID, new NotificationCompat.Builder(context, BeldenixApplication.BELDENIX_MAIN_CHANNEL)
				.setDefaults(Notification.DEFAULT_ALL)
				.setLargeIcon(money)
				.setSmallIcon(R.drawable.beldenix_icn)
				.setTicker(context.getString(R.string.handout_money))
				.setContentTitle(context.getString(R.string.handout_money))
				.setContentText(context.getString(R.string.handout_money_get))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
				.setUsesChronometer(false)
				.setShowWhen(false)
				.setAutoCancel(true)
				.build());
	}

	/** Shows the rate notification when count is 0 or the success action count reaches 2 */
	public void successActionCount(int count) {
		// A count of 0 shows the hint at once without touching the stored count. Otherwise the
		// call passing 0 must return below 2 and the call passing count must return at least 2.
		// For example, 1 then 3 shows the hint; if the first call already returns 2,
		// short-circuiting skips the second call and nothing is shown.
		if (count == 0 || (GetUserData.alterSuccessActionCount(context, 0) < 2 && GetUserData.alterSuccessActionCount(context, count) >= 2)) {
			L.d("Rate hint");
            // The content intent and the three buttons target WorkerService with their own
            // actions, which keeps their pending intents distinct; the content intent and the yes
            // button share one action and so one pending intent.
            notificationManager.notify(RATE_ID, new NotificationCompat.Builder(context, BeldenixApplication.BELDENIX_MAIN_CHANNEL)
					.setDefaults(Notification.DEFAULT_ALL)
					.setLargeIcon(playmarket)
					.setSmallIcon(R.drawable.beldenix_icn)
					.setTicker(context.getString(R.string.like_beldenix))
					.setContentTitle(context.getString(R.string.like_beldenix))
					.setContentText(context.getString(R.string.rate_five_stars))
					.setContentIntent(PendingIntent.getService(context, 0, new Intent("ACTION_RATE_APP", null, context, WorkerService.class), PendingIntent.FLAG_UPDATE_CURRENT))
					.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setUsesChronometer(false)
					.setShowWhen(false)
					.setAutoCancel(true)
					.addAction(0, context.getString(R.string.yes), PendingIntent.getService(context, 0, new Intent("ACTION_RATE_APP", null, context, WorkerService.class), PendingIntent.FLAG_UPDATE_CURRENT))
					.addAction(0, context.getString(R.string.later), PendingIntent.getService(context, 0, new Intent("ACTION_RATE_LATERP", null, context, WorkerService.class), PendingIntent.FLAG_UPDATE_CURRENT))
					.addAction(0, context.getString(R.string.no_thanks), PendingIntent.getService(context, 0, new Intent("ACTION_RATE_NEVER", null, context, WorkerService.class), PendingIntent.FLAG_UPDATE_CURRENT))
					.build());
		}
	}

	void onCreate(@Observes OnCreateEvent onCreateEvent) {
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.beldenix_tray_icon);
		playmarket = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_store);
        money = BitmapFactory.decodeResource(context.getResources(), R.drawable.money);

		updateNotification();
	}

	void callsStateChanged(@Observes OnCallsStateChanged onCallsStateChanged) {
		updateNotification();
	}

	/**
	 * called on an OnCallsChangedEvent
	 * prepares a full screen intent to the MainActivity when there are calls and the app is
	 * not in app mode or the keyguard is locked
	 */
	void callsChanged(@Observes OnCallsChangedEvent event) {
		// The keyguard check still gives a locked screen the full-screen intent in app mode, and
		// FLAG_ONE_SHOT lets the pending intent be used only once.
		if (event.hasCalls() && (!inAppMode || keyguardManager.inKeyguardRestrictedInputMode()))
            fullScreen = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}

	/** removes the call notification */
    void onDestroy(@Observes OnDestroyEvent event) {
        notificationManager.cancel(1);
    }

    public void closePanel() {
        // ACTION_CLOSE_SYSTEM_DIALOGS is the platform broadcast that collapses the notification
        // shade and other system dialogs.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialog);
    }
}
