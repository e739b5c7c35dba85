package com.beldenix.datadroid.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.beldenix.datadroid.BeldenixRequestFactory;
import com.beldenix.util.Validator;

import java.util.Locale;

public class ReadyAccount extends BeldenixOperation {

    public static int OPCODE;


    /**
     * Requires cached user data, otherwise throws BeldenixAuthException. Sends the device language
     * only when it is non-empty, differs from the stored setting and the network is up. Always
     * returns null.
     */
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException,
            CustomRequestException {

        if (GetUserData.cached(context) == null) {
            throw new BeldenixAuthException();
        }

        String lang_settings = Locale.getDefault().getLanguage();
        if (!Validator.isEmpty(lang_settings) && !lang_settings.equals(GetUserData.getLangSetting(context)) && hasNetworkConnection(context)) {
            executeEnclosed(context, BeldenixRequestFactory.setLang(lang_settings));
        }

        return null;
    }

}
