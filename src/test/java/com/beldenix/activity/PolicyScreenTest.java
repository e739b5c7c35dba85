/*
 * A Robolectric test of the policy page that opens from the drawer footer. Tapping the footer must
 * start PolicyActivity, which loads the raw policy resource into its WebView. The test then reads
 * the same resource and passes each href to the page's WebViewClient. Every link must be taken
 * away from the WebView and open as an outside activity.
 */
package com.beldenix.activity;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawerFooter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.beldenix.Host;
import com.beldenix.classic.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyScreenTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void drawerFooterShowsThePolicyWhoseLinksLeaveTheApp() throws Exception {
        MainActivity main = signIn(host);
        tapDrawerFooter(main);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is turned into a real activity here, since Robolectric only records
        // it.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        WebView page = policy.findViewById(R.id.webview);
        assertEquals("file:///android_res/raw/policy.htm", shadowOf(page).getLastLoadedUrl());

        String html;
        // The links are read from the same raw resource the page loads, so the checks follow the
        // page's content.
        try (InputStream in = policy.getResources().openRawResource(R.raw.policy)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        int count = 0;
        while (links.find()) {
            String link = links.group(1);
            // true means the WebView does not load the link itself; the client starts an activity
            // for it instead, which the next line collects.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            // mailto links must open as ACTION_SENDTO and all other links as ACTION_VIEW, with the
            // link as the intent data.
            assertEquals(link.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
            count++;
        }
        // Keeps the test from passing when no href is found at all.
        assertTrue(count > 0);
    }
}
