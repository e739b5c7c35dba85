/*
 * Fetches the user's roles from the remote "getCurrentRoles" method. It returns a Bundle with one
 * entry per role name, each set to true. The role values in the map are ignored, so callers test
 * only whether a key is present, for example with getBoolean(role, false).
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

/**
 * Method retrieves current roles from telecomax
 */
public class GetCurrentRoles extends BeldenixOperation {

    public static int OPCODE;

    public static final String URL_TELECOMAX_METHOD = "getCurrentRoles";

    @Override
    public Bundle execute(Context ctx, Request request) throws ConnectionException, DataException, CustomRequestException {

        L.d("%s start", URL_TELECOMAX_METHOD);

        Response res = requestBeldenixCABAPI(ctx,
                                                Response.class,
                                                URL_TELECOMAX_METHOD);

        L.d("%s result", URL_TELECOMAX_METHOD);

        Bundle bundle = new Bundle();

        // If the parsed response carries a null roles map, the result is an empty Bundle.
        if (res.roles != null) {
            for (String key : res.roles.keySet()) {
                bundle.putBoolean(key, true);
            }
        }
        return bundle;
    }

    public static class Response extends GenericService2Response {
        HashMap<String, String> roles = new HashMap<>();
    }

}
