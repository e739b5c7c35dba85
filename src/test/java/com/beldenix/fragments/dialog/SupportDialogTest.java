/*
 * Drives the support dialog of a signed-in main screen under Robolectric: each test signs in,
 * opens the dialog from the drawer and clicks one of its two buttons. The chat button is checked
 * against the URL put into the Firebase Remote Config defaults before sign-in. The email button is
 * checked against the chooser intent it starts. A fresh Host is built before every test and
 * stopped after it, and all waiting goes through its runUntil, whose label names the awaited
 * state.
 */
package com.beldenix.fragments.dialog;

import static com.beldenix.UserOnMainScreen.signIn;
import static com.beldenix.UserOnMainScreen.tapDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.beldenix.Host;
import com.beldenix.activity.MainActivity;
import com.beldenix.classic.R;
import com.beldenix.fragments.ChatFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Waits until the fragment's view exists, not just until the fragment is added, because
     * callers click views found in it right after; the second stream then returns the first such
     * fragment, which the wait has made sure is present.
     */
    private BeldenixSupportFragment openSupport(MainActivity activity) throws Exception {
        tapDrawer(activity, activity.getString(R.string.support));
        host.runUntil("the support dialog", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BeldenixSupportFragment && f.getView() != null));
        return (BeldenixSupportFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BeldenixSupportFragment).findFirst().get();
    }

    @Test
    public void chatOpensTheRemoteConfiguredChatPage() throws Exception {
        String chat = host.server.baseUrl() + "/chat";
        // The default is set before sign-in; the test then expects the chat WebView to load
        // exactly this URL on the Host's server.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("chat_url", chat));
        MainActivity activity = signIn(host);
        BeldenixSupportFragment support = openSupport(activity);

        support.getView().findViewById(R.id.btn1).performClick();
        host.runUntil("the chat screen", () -> Host.screen(activity) instanceof ChatFragment && Host.screen(activity).getView() != null);
        WebView page = Host.screen(activity).getView().findViewById(R.id.webView);
        host.runUntil("the chat page", () -> chat.equals(shadowOf(page).getLastLoadedUrl()));
        // The chat click is also expected to close the dialog, which shows as a null dialog on the
        // fragment.
        assertNull(support.getDialog());
    }

    @Test
    public void emailOpensAMailToSupport() throws Exception {
        MainActivity activity = signIn(host);
        BeldenixSupportFragment support = openSupport(activity);
        assertEquals(activity.getString(R.string.email), ((android.widget.Button) support.getView().findViewById(R.id.btn2)).getText().toString());

        support.getView().findViewById(R.id.btn2).performClick();
        // The click is expected to start a chooser rather than the mail intent itself, so the mail
        // intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.beldenix_support_email), mail.getDataString());
        assertEquals(activity.getString(R.string.beldenixSupport), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
