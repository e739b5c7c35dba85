package com.beldenix.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestManager;
import com.beldenix.datadroid.operation.GetPaymentUrlV2;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import roboguice.RoboGuice;

import static org.robolectric.Shadows.shadowOf;

/** A user's steps on the refill and payment screens, for the payment tests. */
final class PaymentSteps {
    private final Host host;
    private final MainActivity activity;
    /** The JSON form the app got from GetPaymentUrlV2, i.e. what its WebView was sent to post. */
    String paymentForm;

    PaymentSteps(Host host, MainActivity activity) {
        this.host = host;
        this.activity = activity;
        RoboGuice.getInjector(activity).getInstance(BeldenixRequestManager.class).addGlobalRequestListener(new RequestManager.RequestListener() {
            @Override
            public void onRequestFinished(Request request, Bundle resultData) {
                if (request.isOfType(GetPaymentUrlV2.OPCODE)) {
                    paymentForm = resultData.getString(GetPaymentUrlV2.RESULT);
                }
            }

            @Override
            public void onRequestConnectionError(Request request, int statusCode) {
            }

            @Override
            public void onRequestDataError(Request request) {
            }

            @Override
            public void onRequestCustomError(Request request, Bundle resultData) {
            }

            @Override
            public void onCancelRequest(Request request) {
            }

            @Override
            public void onNewRequest(Request request) {
            }
        });
    }

    /** Taps Refill in the drawer and waits for the methods the server lists. */
    PaymentFragment openRefill(int methods) throws Exception {
        activity.findViewById(R.id.charge).performClick();
        host.runUntil("the refill screen", () -> Host.screen(activity) instanceof PaymentFragment);
        RecyclerView list = methodList();
        host.runUntil("the payment methods", () -> list.getChildCount() == methods);
        return (PaymentFragment) Host.screen(activity);
    }

    RecyclerView methodList() {
        return Host.screen(activity).getView().findViewById(R.id.list);
    }

    /** Enters the amount and taps the payment method with that description. */
    void pay(String amount, String method) throws Exception {
        ((EditText) Host.screen(activity).getView().findViewById(R.id.amount)).setText(amount);
        RecyclerView list = methodList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.payment_name)).getText().toString().equals(method)) {
                row.performClick();
                host.step();
                return;
            }
        }
        throw new AssertionError("no payment method " + method);
    }

    /** Waits for the payment page's form to reach the WebView. */
    WebView paymentPage() throws Exception {
        host.runUntil("the payment page", () -> Host.screen(activity) instanceof PaymentWebFragment && paymentForm != null);
        host.step();
        return Host.screen(activity).getView().findViewById(R.id.webView);
    }

    /**
     * The page's user presses a button of the server's test payment page (the form the app posted, plus the
     * button's "action"); the page's redirect is then shown to the WebView as a WebView would: first
     * shouldOverrideUrlLoading, then onPageStarted unless the app took the URL over.
     */
    void pressOnPage(WebView web, String action) throws Exception {
        JsonObject form = JsonParser.parseString(paymentForm).getAsJsonObject().getAsJsonObject("form");
        StringBuilder body = new StringBuilder("action=" + action);
        for (Map.Entry<String, com.google.gson.JsonElement> field : form.getAsJsonObject("Fields").entrySet()) {
            body.append('&').append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue().getAsString(), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(form.get("FormAction").getAsString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() != 303) {
            throw new AssertionError("the test payment page answered " + post.getResponseCode());
        }
        String location = post.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, location)) {
            client.onPageStarted(web, location, null);
        }
        host.step();
    }

    /** Fetches a URL as a browser or the download manager would. */
    static byte[] fetch(String url) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = get.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /** The alert dialog on screen, or null. */
    BeldenixAlertDialogFragment dialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BeldenixAlertDialogFragment && f.getView() != null) {
                return (BeldenixAlertDialogFragment) f;
            }
        }
        return null;
    }

    /** Waits for an alert dialog and returns its title. */
    String dialogTitle() throws Exception {
        host.runUntil("a dialog", () -> dialog() != null);
        return ((TextView) dialog().getView().findViewById(R.id.dlg_title)).getText().toString();
    }

    /** Taps the dialog's positive button. */
    void ok() throws Exception {
        dialog().getView().findViewById(R.id.btn3).performClick();
        host.runUntil("the dialog to close", () -> dialog() == null);
    }
}
