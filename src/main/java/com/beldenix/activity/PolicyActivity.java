/*
 * Shows the bundled policy page in a zoomable WebView with JavaScript enabled. Every link the page
 * tries to follow is handed to another app instead of loading in place.
 */
package com.beldenix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldenix.classic.R;

public class PolicyActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webview = findViewById(R.id.webview);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setJavaScriptEnabled(true);
		// Overview mode with a wide viewport fits the page width to the screen when it loads.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mailto links are matched after trimming and lowercasing and sent to
				// ACTION_SENDTO, with the whole address lowercased. Any other URL opens with
				// ACTION_VIEW. Returning true stops the WebView from navigating itself.
				if (url != null && url.trim().toLowerCase().startsWith("mailto:")) {
					String adress = url.trim().toLowerCase();
					Intent email = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(adress));
					startActivity(email);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				return true;
			}
		});

		webview.setWebChromeClient(new WebChromeClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setScrollbarFadingEnabled(false);
		// The android_res path loads from the app's resources, here res/raw/policy.htm.
		webview.loadUrl("file:///android_res/raw/policy.htm");
	}
}
