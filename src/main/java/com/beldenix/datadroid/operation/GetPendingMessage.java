/*
 * Handles pushed internal messages: each new, unexpired message is written into the device SMS
 * inbox as coming from "Beldenix", announced with a notification and a global OnNewInternalMessage
 * event, and broadcast as a result carrying its text and id. onPushData parses the payload and
 * filters by id and expiry, then calls placeIncomingFakeSMS. That method inserts the row and, for
 * unread messages, counts the unread Beldenix inbox rows to number the notification built by
 * placeNotification. Execute cannot be called directly and always throws.
 */
package com.beldenix.datadroid.operation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.BeldenixApplication;
import com.beldenix.classic.R;
import com.beldenix.events.OnNewInternalMessage;
import com.beldenix.events.SystemWideEvent;
import com.beldenix.logging.L;
import com.google.inject.Inject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Named;

import roboguice.event.EventManager;

public class GetPendingMessage extends BeldenixOperation {
    public static final String URL_TELECOMAX_METHOD = "getPendingMessage";
    public static int OPCODE;
    public static final String TEXT = "text";
    public static final String ID = "id";
    /**
     * Static, so the highest id seen is shared by all instances for the process lifetime; because
     * it starts at 0, ids of 0 or less are never shown.
     */
    static long lastmsgid = 0;
    @Inject @Named("GlobalEventManager")
    private EventManager globalEventManager;
    @Inject
    NotificationManager mNotificationManager;
    /**
     * Every notification uses this one id, so a new message replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFY_ICON_ID = 5;
    
    public Notification placeNotification(Context context, String messageText, int icon, int messageCount, long ts, Intent intent) {
        if (messageText == null || messageText.length() == 0) return null;
        
        if (ts == 0) ts = System.currentTimeMillis();
        // An icon of 0 falls back to the platform email icon.
        int icn = icon == 0 ? android.R.drawable.sym_action_email : icon;
        
        PendingIntent pintent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
        
        // The number badge is set only for a count above 1; a count of 0 or 1 shows none.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context.getApplicationContext(), BeldenixApplication.BELDENIX_MAIN_CHANNEL)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(0xffff0000, 200, 200)
                .setOnlyAlertOnce(false)
                .setNumber(messageCount > 1 ? messageCount : 0)
                .setContentTitle("Beldenix")
                .setContentText(messageText)
                .setTicker(messageText)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pintent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                        R.drawable.beldenix_tray_icon))
                .setSmallIcon(icn);
        final Notification notification = b.build();
        mNotificationManager.notify(NOTIFY_ICON_ID, notification);
        return null;
    }
    
    /**
     * Writes the message into the SMS inbox as sent by "Beldenix". Only unread messages also post a
     * notification and fire OnNewInternalMessage.
     */
    public void placeIncomingFakeSMS(Context context, long ts, Message msg, Boolean read) {
        if (msg == null || TextUtils.isEmpty(msg.text)) return;
        
        final Calendar cal = Calendar.getInstance();
        if (ts == 0) ts = cal.getTimeInMillis();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, "Beldenix");
        values.put(Telephony.Sms.DATE, ts);
        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.READ, read ? 1 : 0); // 1 - "read", 0 - "not read".
        // Rows are always marked seen; only the read flag varies.
        values.put(Telephony.Sms.SEEN, 1); // 1 - "seen", 0 - "not seen"
        values.put(Telephony.Sms.BODY, msg.text);
        final ContentResolver ar = context.getContentResolver();
        try {
            final Uri thread = Uri.parse("content://sms");
            final Uri result = ar.insert(thread, values);
            if (!read) {
                // The uri returned by insert points at the new row, whose thread_id lets the
                // notification open that conversation.
                Cursor c = ar.query(result,
                        new String[] { "_id", "thread_id" }, null, null, null);
                Intent intent = null;
                int count = 0;
                // The count covers every unread Beldenix inbox row, the new one included: two
                // earlier unread messages plus this one give 3.
                if (c.moveToFirst()) {
                    final int threadId = c.getInt(1);
                    c.close();
                    // count unread messages from the same sender
                    c = ar.query(Uri.parse("content://sms/inbox"),
                            new String[] { "_id" }, "address='Beldenix' and read=0", null, null);
                    while (c.moveToNext()) count++;
                    c.close();
                    c.close();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms-sms/conversations/" + threadId));
                } else {
                    // If the new row cannot be read back, the notification gets an empty intent
                    // and a count of 0.
                    c.close();
                    intent = new Intent();
                }
                placeNotification(context.getApplicationContext(), msg.text, android.R.drawable.sym_action_email,
                        count, ts, intent
                );
                SystemWideEvent.fire(globalEventManager, new OnNewInternalMessage(result, msg));
            }
        } catch (Exception x) {
            // Any failure, such as a refused provider write, is logged and swallowed; the steps
            // after it, including the notification and the event, are skipped.
            L.e(x);
        }
    }
    public static class Message {
        long id;
        String text, status, date_create, user_id, date_expire;
        public String getText() { return text; }
    }
    class Response extends GenericService2Response {
        Message info;
    }
    @Override
    protected void onPushData(Context context, String rawData) {
        Response r = jsonMarshaller().fromJson(rawData, Response.class);
        if (r != null && r.info != null) { 
            Calendar cal = Calendar.getInstance();
            Message info = r.info;
            // Duplicate or older ids are dropped; the id is recorded before the expiry check, so
            // an expired message still uses up its id.
            if (info.id <= lastmsgid)
                return;
            lastmsgid = info.id;
            
            Date now = cal.getTime();
            // Defaults apply when parsing fails: created is now and expiry is one hour later. If
            // date_create parses but date_expire does not, the parsed creation time is kept with
            // the default expiry.
            cal.add(Calendar.HOUR, 1);
            Date created = now;
            Date exp = cal.getTime();
            try {
                Date d = beldenixDateFormat.parse(info.date_create);
                created = d;
                d = beldenixDateFormat.parse(info.date_expire);
                exp = d;
            } catch (ParseException e) {
                L.e(e);
            }
            // An expiry equal to or earlier than now drops the message.
            if (!exp.after(now)) return;
            
            cal.setTime(created);
            
            // Passing false makes the message unread, so the notification and the event fire.
            placeIncomingFakeSMS(context, created.getTime(), info, false);
            
            Bundle data = new Bundle();
            data.putString(TEXT, info.text);
            data.putLong(ID, info.id);
            broadcastResult(new Request(OPCODE), data);
        }
    }
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
        // Messages arrive only through onPushData.
        throw new DataException("Push only method");
    }
}
