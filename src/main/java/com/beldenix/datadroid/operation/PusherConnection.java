/*
 * Keeps one Pusher websocket subscribed to a private per-device channel and turns its events into
 * queued requests. connect needs a stored channel id; without one it only enqueues a channel-name
 * request and returns, so it has to be called again once that id exists. Channel authorization
 * goes through MyAuthorizer, which asks the backend via AddPusherChannel for a token. On
 * authentication failure or a missing token the shared pusherService field is disconnected and
 * nulled so a later connect starts fresh. Each "cabapi_methods" event payload is flattened into a
 * Bundle of strings and enqueued as an incoming push message.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.network.NetworkConnection;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.BeldenixRequestHandler;
import com.beldenix.events.OnPushChannelActivated;
import com.beldenix.logging.L;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.inject.Inject;

import roboguice.event.EventManager;

public class PusherConnection {

    private static final String PUSHER_APP_KEY = "YOUR_PUSHER_APP_KEY";
    public final static Object PUSH_PROVIDER_PUSHER = "pusher-privat";

    @Inject
    private EventManager eventManager;

    @Inject
    Context context;

    @Inject
    BeldenixRequestHandler requestHandler;

    AddPusherChannel pusherWrapper = new AddPusherChannel();

    /**
     * OR-ing with 0x100 forces two hex digits per byte: 0x0A becomes "10a", and substring(1, 3)
     * keeps "0a". Returns null when MD5 is unavailable.
     */
    public String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            L.e(e);
        }
        return null;
    }

    /**
     * Null means not connected; every disconnect path resets it so connect builds a new client.
     */
    private Pusher pusherService;

    public void disconnect() {
        if (pusherService != null) {
            pusherService.disconnect();
            pusherService = null;
        }
    }

    public void connect() {

        if (pusherService == null) {
            String pusherId = pusherWrapper.getPusherId();
            if (pusherId == null) {
                requestHandler.enqueuCollapsedRequest(BeldenixRequestFactory.getPusherChannelName());
                return;
            }

            // The property must be in host:port form; the port part is parsed as the secure
            // websocket port.
            String[] pusherHost = System.getProperty("beldenix.pusher.host", "ws.pusherapp.com:443").split(":");
            PusherOptions pusherOptions = new PusherOptions()
                    .setEncrypted(true)
                    .setHost(pusherHost[0]).setWssPort(Integer.parseInt(pusherHost[1]))
                    .setAuthorizer(new MyAuthorizer());

            pusherService = new Pusher(PUSHER_APP_KEY, pusherOptions);
            // Subscription is registered before connect so it is authorized as soon as the socket
            // is up.
            pusherService.subscribePrivate(pusherWrapper.getPusherId(), new PrivateChannelEventListener() {
                @Override
                public void onAuthenticationFailure(String s, Exception e) {
                    L.e(s, e);
                    if (pusherService != null) {
                        pusherService.disconnect();
                        pusherService = null;
                    }

                }

                @Override
                public void onSubscriptionSucceeded(String s) {
                    L.d(s);
                    eventManager.fire(new OnPushChannelActivated());
                }

                @Override
                public void onEvent(String s, String s1, String s2) {
                    // Primitive values are stored as their string form and nested values as JSON
                    // text, e.g. {"id":5,"x":{"a":1}} yields id="5" and x="{\"a\":1}".
                    JsonElement el =  new JsonParser().parse(s2);
                    Bundle b = new Bundle();
                    for (Map.Entry<String,JsonElement> e : el.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        b.putString(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }

                    requestHandler.enqueuRequest(BeldenixRequestFactory.incomingPushMessage(b));
                }
            }, "cabapi_methods");

            pusherService.connect();
        }
    }

    class AddPusherChannel extends BeldenixOperation {


        private static final String UTF8 = "UTF-8";

        /**
         * Shared between addChannel and Response.prepareConnection: it must be set before the
         * request is made so the POST body carries the channel name and socket id.
         */
        String postdata;

        String getPusherId() {
            return getPusherChannelId(context);
        }

        String addChannel(String channel_name, String socket_id) {
            try {
                 postdata = "&channel_name="+URLEncoder.encode(channel_name, UTF8)+
                        "&socket_id="+URLEncoder.encode(socket_id, UTF8);
            } catch (UnsupportedEncodingException e) {
                L.e(e);
            }

            try {
                // Any failure is logged and yields null, which makes the authorizer drop the
                // connection.
                Response r = requestBeldenixCABAPI(
                        context, new Response(),
                        "addPushChannel", PUSH_PROVIDER_PUSHER, getPusherId(), getBeldenixDeviceUUID(context));
                return r.auth;
            }
            catch(Exception i) {
                L.e(i);
            }

            return null;
        }

        public class Response extends BeldenixOperation.GenericService2Response {
            String auth;

            @Override
            protected void prepareConnection(NetworkConnection connection) {
               connection.setPostObject(postdata, NetworkConnection.Method.POST);
            }

        }
    }

    class MyAuthorizer extends HttpAuthorizer {
        public MyAuthorizer() {
            super("https://api.voip.example/cabapi/amfphp/json.php?/");
        }

        @Override
        public String authorize(String channelName, String socketId) throws AuthorizationFailureException {
            String auth = pusherWrapper.addChannel(channelName, socketId);
            // Token is wrapped in the object form Pusher expects from an authorizer.
            if (auth != null)
                return "{auth:\"" + auth + "\"}";
            else {
                if (pusherService != null) {
                    pusherService.disconnect();
                    pusherService = null;
                }
                return null;
            }
        }
    }
}
