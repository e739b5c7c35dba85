/*
 * Fetches the current user's identity from the remote whoAmI method and exposes the role names
 * from the cached response. With the WITHOUT_ROLES flag in the request, the call passes "no" and
 * its result is not cached. Otherwise it passes "yes" and caches the response, which cachedRoles
 * and hasRole read later.
 */
package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.logging.L;

import java.util.HashMap;
import java.util.Set;

public class WhoAmI extends BeldenixOperation {
	public static final String URL_TELECOMAX_METHOD = "whoAmI"; 
	public static int OPCODE;
	
	public class Response extends GenericService2Response {
		HashMap<String, String> roles;
	}

	public static String WITHOUT_ROLES = "WITHOUT_ROLES";
	
	public static final String USER_ROLE_OWN_CALLER_IDS = "own-caller-ids";
	
	/**
	 * Only the keys of the roles map count as role names; null means there is no cached response
	 * or no roles field.
	 */
	public static Set<String> cachedRoles(Context context) { 
		Response response = getCachedResponse(context, Response.class);
		if (response!=null && response.roles!=null) {
			return response.roles.keySet();
		}
		return null;
	}

	public static boolean hasRole(Context context, String role) { 
		Set<String> cachedRoles = cachedRoles(context);
		// With nothing cached, every role check is false.
		if (cachedRoles==null) return false;
		return cachedRoles.contains(role);
	}

	
	@Override
	public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException, CustomRequestException {
		L.d("%s start", URL_TELECOMAX_METHOD);
		if (request.contains(WITHOUT_ROLES)) {
			requestBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,"no");
		} else {
			requestAndCacheBeldenixCABAPI(context, Response.class, URL_TELECOMAX_METHOD,"yes");
		}
		L.d("%s result", URL_TELECOMAX_METHOD);

		return null;
	}
	
}
