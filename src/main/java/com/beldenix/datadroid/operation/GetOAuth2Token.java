/*
 * Replaces the stored OAuth2 token with a freshly issued one for the account login and returns it
 * under TOKEN. The old token is cleared first, then a new one is requested for the email and
 * profile scopes. Failures are mapped to app exceptions for consent needed, credentials needed or
 * a network error.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GetOAuth2Token extends BeldenixOperation {

  public static int OPCODE;

  public static final String TOKEN = "token";

  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {

    String originalToken = getOAuth2Token(context);
    String token = null;

    try { // callable only from non-UI threads
      // Clearing first makes getToken issue a new token instead of returning the cached one.
      GoogleAuthUtil.clearToken(context, originalToken);
      String accountName = getAccountLogin(context);
      token = GoogleAuthUtil.getToken(context, accountName,  "oauth2: https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile");
    } catch (UserRecoverableAuthException e) {
      // The recoverable exception carries an Intent for the user to grant access; the stored token
      // is dropped and that Intent is passed on.
      setOAuth2Token(context, null);
      throw new OAuthRequirePermissionsException(e.getIntent());
    } catch (GoogleAuthException e) {
      // Other auth failures clear both token and account email, so the user has to pick
      // credentials again.
      setOAuth2Token(context, null);
      setAccountEmail(context, null);
      throw new RequireCredentialsException();
    } catch (IOException e) {
      // consider this as network error
      throw new ConnectionException(e);
    } catch (Exception e) {
      // Any other failure clears only the token and asks for credentials.
      setOAuth2Token(context, null);
      throw new RequireCredentialsException();
    }

    Bundle b = new Bundle();
    b.putString(TOKEN, token);

    // Stored only after getToken succeeded; every failure path above throws before this point.
    setOAuth2Token(context, token);

    return b;
  }

}
