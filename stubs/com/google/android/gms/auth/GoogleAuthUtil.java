// Stand-in for Google Play services (the real client needs the Google Play services app): sign-in token.
// The token is "stub-oauth." + the account name (UTF-8, Base64 URL-safe, no padding, no wrap), the form
// the server replacement accepts.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return "stub-oauth." + Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
