/*
 * Runs a payment inside a WebView. On resume it requests a payment form from the server. It then
 * either renders the returned HTML or posts the returned request to its URL, and watches page
 * starts for the success and failure URLs it sent with that request. Reaching either URL stops
 * loading, shows a non-cancelable result dialog and reports an event, and confirming the dialog
 * pops the back stack. For invoice methods it also downloads the first link in the returned HTML
 * through DownloadManager, and offers the PDF in a share chooser when that download completes or
 * the page tries to open the same remote address. downloadReference ties the download, the
 * completion receiver and the URL override together.
 */
package com.beldenix.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.classic.R;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.datadroid.operation.BeldenixOperation;
import com.beldenix.datadroid.operation.GetPaymentUrlV2;
import com.beldenix.events.OnContextTargetedDialogResult;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.fragments.dialog.base.BeldenixAlertDialogFragment;
import com.beldenix.fragments.dialog.base.BeldenixDialogFragment;
import com.beldenix.logging.L;
import com.beldenix.logging.ReporterHelper;
import com.beldenix.util.Validator;
import com.google.inject.Inject;
import com.splunk.mint.Mint;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.client.methods.HttpPost;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.web_layout)
public class PaymentWebFragment extends BeldenixFragment {

    /**
     * Request codes of the result and error dialogs; onDialogResult uses them to choose between
     * leaving the whole payment flow and popping only this fragment.
     */
    private static final Integer PAYMENT_RESULT_OK = 2;
    private static final Integer PAYMENT_RESULT_FAIL = 3;
    /**
     * Passed with the payment URL request in onResume as the addresses the payment page returns
     * to; onPageStarted stops loading as soon as one appears.
     */
    public static final String URL_SUCCESS = "http://www.payments.example/payment-success.html";
    public static final String URL_FAILURE = "http://www.payments.example/payment-failure.html";
    private static final String PDF_MIME_TYPE = "application/pdf";

    @Inject DownloadManager mgr;
    @InjectView(R.id.webView) WebView webview;
    @InjectView(R.id.loading) LinearLayout loading;

    /**
     * Id of the invoice download enqueued by startDownloadService, -1 until one is enqueued; the
     * receiver and the URL override both filter by it.
     */
    long downloadReference = -1;

    /**
     * Registered in onResume and removed in onPause, so it only hears completions while the
     * fragment is resumed; broadcasts for other downloads fail the id comparison and are ignored.
     */
    BroadcastReceiver downloadCompletion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(downloadReference == reference) {
                sendInvoce();
            }
        }
    };

    /**
     * Intercepts navigation to the invoice's remote address and turns the success and failure URLs
     * into result dialogs.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            // Compares the URL being opened with the remote URI of this fragment's download, so
            // tapping the invoice link in the rendered page shares the downloaded file instead of
            // navigating to it.
            Cursor cursor = mgr.query(new DownloadManager.Query().setFilterById(downloadReference));
            Uri remote = null, local = null;
            try {
            if(cursor.moveToFirst()) {
                remote = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                String localString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if(localString != null) local = Uri.parse(localString);
                if(remote.equals(Uri.parse(url))) {
                    // Before the download finishes there is no local URI, so nothing is shared,
                    // but navigation is still blocked because ret is set.
                    if(local != null) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType(PDF_MIME_TYPE);
                        share.putExtra(Intent.EXTRA_STREAM, local);
                        // Request code 1 is checked in onActivityResult, where an OK result leaves
                        // the payment flow.
                        startActivityForResult(Intent.createChooser(share, getString(R.string.share_invoice)), 1);
                    }
                    ret = true;
                }

            }
            } finally {
                cursor.close();
            }
            if(ret || super.shouldOverrideUrlLoading(view, url))
                return true;
            else
                return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Writes the loaded page's HTML to the JavaScript console with a MAGIC prefix;
            // onConsoleMessage returns true for that prefix, marking those messages handled.
            view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // contains rather than equals, so an outcome URL is recognized even with query
            // parameters appended.
            if(url.contains(URL_SUCCESS)) {
                webview.stopLoading();
                showResultDialog(R.string.payment_is_successfull, true);
                // Reports the outcome with the method and amount from the arguments; the long cast
                // truncates the amount, e.g. 12.75 becomes 12.
                Bundle args = getArguments();
                ReporterHelper.event(
                        ReporterHelper.Category.Balance,
                        ReporterHelper.Action.SuccessBalance,
                        args.getString("requestMethod"),
                        (long) args.getDouble("summ"));
            } else if(url.contains(URL_FAILURE)) {
                webview.stopLoading();
                showResultDialog(R.string.payment_failed, false);
                Bundle args = getArguments();
                ReporterHelper.event(
                        ReporterHelper.Category.Balance,
                        ReporterHelper.Action.FailBalance,
                        args.getString("requestMethod"),
                        (long) args.getDouble("summ"));
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    }

    /**
     * Called by the completion receiver; reads the finished download's local URI and offers it
     * through the same share chooser as the URL override, under request code 1.
     */
    private void sendInvoce() {
        Cursor cursor = mgr.query(new DownloadManager.Query().setFilterById(downloadReference));
        if(cursor.moveToFirst()) {
            Uri local = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(PDF_MIME_TYPE);
            share.putExtra(Intent.EXTRA_STREAM, local);
            startActivityForResult(Intent.createChooser(share, getString(R.string.share_invoice)), 1);
        }
        cursor.close();
    }

    /**
     * Pops everything up to and including the PaymentFragment entry, leaving the whole payment
     * flow.
     */
    void backOnOk() {
        getFragmentManager().popBackStack(PaymentFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops only this fragment's own entry, returning to the screen that opened it.
     */
    void backOnErr() {
        getFragmentManager().popBackStack(PaymentWebFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Only positive answers carrying one of the two payment codes act; results from other dialogs
     * fall through both checks.
     */
    public void onDialogResult(@Observes OnContextTargetedDialogResult dialogResult) {
        if (dialogResult.is(BeldenixDialogFragment.DialogResult.POSITIVE, PAYMENT_RESULT_OK)) {
            backOnOk();
        } else if (dialogResult.is(BeldenixDialogFragment.DialogResult.POSITIVE, PAYMENT_RESULT_FAIL)) {
            backOnErr();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            backOnOk();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregisterReceiver in onPause.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getContext().registerReceiver(downloadCompletion, intentFilter);

        int [] opcodes = {GetPaymentUrlV2.OPCODE};
        boolean isProcessed = requestHandler.hasAnyRunningRequestOfType(opcodes);
        // A new payment request is sent only when the WebView has no page and none is already
        // running, so coming back from the share chooser or another screen does not restart the
        // payment.
        if(Validator.isEmpty(webview.getUrl()) && !isProcessed) {
            Bundle args = getArguments();
            requestHandler.enqueuRequest(BeldenixRequestFactory.getPaymentUrlV2(
                    args.getString("requestMethod"),
                    args.getDouble("summ"),
                    URL_SUCCESS,
                    URL_FAILURE));
            isProcessed = true;
        }
        // The spinner stays visible while a request is pending; onRequestFinished hides it.
        loading.setVisibility(isProcessed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(downloadCompletion);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        super.onRequestFinished(request, resultData);

        int [] opcodes = {GetPaymentUrlV2.OPCODE};
        if(request.isOfType(opcodes)) {
            loading.setVisibility(View.GONE);
            GetPaymentUrlV2.Response response = BeldenixOperation.fromJson(
                    resultData.getString("RESULT"),
                    GetPaymentUrlV2.Response.class, true);
            // A missing response or form becomes an error dialog with PAYMENT_RESULT_FAIL, so
            // confirming it pops this fragment.
            if(response == null || response.form == null) {
                onError(new IllegalStateException());
            } else if(response.form.UserContent != null) {
                webview.loadDataWithBaseURL("fake://not/needed",
                        response.form.UserContent, "text/html", "utf-8", "");

                // Only request methods starting with "invo" trigger the invoice download.
                if(getArguments().getString("requestMethod").startsWith("invo")) {
                    // Take the first link in the returned page as the invoice address
                    String hrefString = null;
                    // Double-quoted hrefs are tried before single-quoted ones, and only the first
                    // match of a pattern counts; the captured link is percent-decoded, e.g. a%20b
                    // becomes "a b".
                    for(Pattern htmlRegExPattern : hrefPatterns) {
                        Matcher hrefMatcher = htmlRegExPattern.matcher(response.form.UserContent);
                        if(hrefMatcher.find()) {
                            hrefString = Uri.decode(hrefMatcher.group(1));
                            break;
                        }
                    }
                    // Without a link, no download starts and downloadReference keeps its previous
                    // value.
                    if(hrefString != null) {
                        startDownloadService(hrefString, response.form.payId);
                    }
                }
            } else {
                // Without inline HTML, the form carries an HTTP request, which loadUrl posts into
                // the WebView.
                loadUrl(response.form.getPostRequest());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // JavaScript must be on for the console dump in onPageFinished to run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        WebChromeClient client = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return consoleMessage.message().startsWith("MAGIC");
            }
        };
        webview.setWebChromeClient(client);
        WebViewClient webClient = new MyWebViewClient();
        webview.setWebViewClient(webClient);
    }

    /**
     * Non-cancelable, so the positive button is the only way out; onDialogResult maps its request
     * code to the matching back-stack pop.
     */
    private void showResultDialog(int title, boolean ok) {
        new BeldenixAlertDialogFragment
                .Builder(getContext())
                .setRequestCode(ok ? PAYMENT_RESULT_OK : PAYMENT_RESULT_FAIL)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveText(R.string.ok)
                .show();
    }

    private void loadUrl(HttpRequest request) {
        // Treats the request as an HttpPost, reads its entity into a buffer sized by available(),
        // and posts those bytes as the body to the request's URI.
        HttpPost post = (HttpPost) request;
        byte [] bytes;
        try {
            bytes = new byte[post.getEntity().getContent().available()];
            post.getEntity().getContent().read(bytes);
            String url = post.getURI().toString();
            webview.postUrl(url, bytes);
        } catch(IllegalStateException e) {
            L.e(e);
            onError(e);
        } catch(IOException e) {
            L.e(e);
            onError(e);
        }
    }

    /**
     * Logs the exception to Mint and shows a non-cancelable error dialog under
     * PAYMENT_RESULT_FAIL, so its OK acts like a failed payment.
     */
    private void onError(Exception e) {
        Mint.logException(e);
        new BeldenixAlertDialogFragment
                .Builder(getContext())
                .setRequestCode(PAYMENT_RESULT_FAIL)
                .setCancelable(false)
                .setTitle(R.string.error_string)
                .setMessage(e.getLocalizedMessage())
                .setPositiveText(R.string.ok)
                .show();
    }

    /**
     * Capture group 1 holds the link text between the quotes, excluding the quotes themselves.
     */
    Pattern[] hrefPatterns = {
            Pattern.compile("href\\s*=\\s*\"([^\"]*)\""),
            Pattern.compile("href\\s*=\\s*'([^']*)'"),
    };

    /**
     * Saves the invoice as invoice-<payId>.pdf in the public Downloads folder and stores the
     * enqueue id for the receiver and URL override. The DownloadManager.Request constructor throws
     * IllegalArgumentException for a link that is not http or https; that exception is only
     * logged, and no download starts.
     */
    private void startDownloadService(String id, Integer payId) {
        DownloadManager.Request request = null;

        Bundle args = getArguments();
        try {
            request = new DownloadManager.Request(Uri.parse(id))
                    .setVisibleInDownloadsUi(true)
                    .setMimeType(PDF_MIME_TYPE)
                    .setTitle(String.format("Beldenix invoice #%d", payId))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, String.format("invoice-%d.pdf", payId))
                    .setDescription(args.getString("requestTitle"));
            downloadReference = mgr.enqueue(request);
        } catch(IllegalArgumentException e) {
            L.e(e);
        }
    }
}
