/*
 * Shows a remote chat page in a WebView, with the URL read from the Firebase Remote Config key
 * "chat_url". A loading overlay covers the view until loading settles. Both inner clients feed
 * page and progress events into showChat and showWait, which share the single showPage runnable.
 * Links with a scheme other than http are handed to other apps, to an app store, or to a browser
 * fallback URL. File uploads requested by the page go through a system chooser: the WebView
 * callback is held in uploadCallback until onActivityResult delivers the chosen file.
 */
package com.beldenix.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.beldenix.classic.R;
import com.beldenix.fragments.base.BeldenixFragment;
import com.beldenix.interfaces.SoftInputHandler;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.web_layout)
public class ChatFragment extends BeldenixFragment implements SoftInputHandler {

    /**
     * Request code passed to startActivityForResult for the file chooser, and matched again in
     * onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 1;
    @InjectView(R.id.webView)
    WebView webview;

    @InjectView(R.id.loading)
    LinearLayout loading;

    @InjectView(R.id.loadtext)
    TextView loadtext;

    @Inject
    FragmentManager fragmentManager;

    /**
     * Hides the overlay. showChat posts it with a one-second delay and showWait removes it, so the
     * overlay goes away only after a full second with no new page start or progress below 100.
     */
    Runnable showPage = new Runnable() {
        @Override
        public void run() {
            loading.setVisibility(View.GONE);
        }
    };

    /**
     * Callback for the file chooser that is open. It is set when the chooser opens and cleared
     * after the result is delivered, so each chooser gets one answer.
     */
    ValueCallback<Uri[]> uploadCallback = null;
    /**
     * Makes onCloseWindow pop the back stack at most once. It is reset in onResume.
     */
    private boolean closed = false;
    final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
        loadtext.setText(R.string.chat_is_loading);
        loading.setVisibility(View.VISIBLE);
        // The argument is the cache expiry in seconds, so values fetched within the last hour are
        // reused. The URL loads whether or not the fetch succeeded: on failure it uses the values
        // already active.
        remoteConfig.fetch(3600).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activateFetched();
                }
                webview.loadUrl(remoteConfig.getString("chat_url"));
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        setFragmentSoftInputMode();
        closed = false;
    }

    @Override
    public void onPause() {
        // Puts the window back to pan with the keyboard hidden when leaving. onResume switches it
        // to resize, so the page is laid out above the keyboard while the chat is visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onPause();
    }

    private void showChat() {
        showWait();
        webview.postDelayed(showPage, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Only cancels a pending hide. It never makes the overlay visible again; that happens once, in
     * onViewCreated.
     */
    private void showWait() {
        webview.removeCallbacks(showPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_SELECT_CODE) {
            // Starts as an empty array, so a cancelled chooser or a result with no data still
            // answers the WebView with "no file" rather than leaving the page waiting.
            Uri[] results = new Uri[0];
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (uploadCallback != null && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        results = new Uri[]{uri};
                    }
                }
            }
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(results);
                uploadCallback = null;
            }
        }
    }

    @Override
    public void setFragmentSoftInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showChat();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showWait();
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * Returning false lets the WebView load http and https URLs itself, along with URLs that
         * have no scheme. Every other scheme is handled here and returns true, so the WebView
         * never tries to load it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme != null && !scheme.startsWith("http")) {
                try {
                    Intent intent;
                    // For intent: links the explicit component and selector are cleared and the
                    // browsable category is added. Resolution then goes only to activities that
                    // accept browsable intents, not to a target named in the link.
                    if (url.startsWith("intent:")) {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                    // If nothing can handle the intent, the code looks for a package to offer
                    // instead. For a tg: link with no handler, packageName becomes the Telegram
                    // package and the store details page opens. If no store app exists, the web
                    // store URL is used.
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        context.startActivity(intent);
                    } else {
                        String packageName = intent.getPackage();
                        if (packageName == null) {
                            if (scheme.equals("tg")) {
                                packageName = "org.telegram.messenger";
                            }
                            if (scheme.equals("whatsapp")) {
                                packageName = "com.whatsapp";
                            }

                        }

                        if (packageName != null) {
                            try {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                context.startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                            }
                        } else {
                            // With no package known, the page may go to the link's
                            // browser_fallback_url, but only when that URL is http or https.
                            String fallback = intent.getStringExtra("browser_fallback_url");
                            String fallbackScheme = fallback != null ? Uri.parse(fallback).getScheme() : null;
                            if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                                view.loadUrl(fallback);
                            }
                        }
                    }
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            return false;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the callback will be answered later. The chooser is
            // opened in a posted runnable, and the callback is stored before the chooser starts.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadCallback = filePathCallback;
                        Intent intent;
                        intent = new Intent();
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        // Multiple selection is turned off, which matches onActivityResult reading
                        // only the single data URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        }
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_uploading)), FILE_SELECT_CODE);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress of 100 schedules the overlay hide; any lower value cancels a pending hide.
            if (newProgress >= 100) {
                showChat();
            } else {
                showWait();
            }
        }


        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            // Uses the closed flag so repeated close requests from the page pop the back stack
            // only once per resume.
            if (!closed) {
                fragmentManager.popBackStack();
                closed = true;
            }
        }
    }
}
