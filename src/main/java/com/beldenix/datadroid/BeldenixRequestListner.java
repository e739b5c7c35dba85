/*
 * No-op implementation of every RequestManager.RequestListener callback, so a subclass or
 * anonymous listener overrides only the callbacks it needs.
 */
package com.beldenix.datadroid;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

public class BeldenixRequestListner implements RequestManager.RequestListener {
    @Override
    public void onNewRequest(Request request) {

    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {

    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {

    }

    @Override
    public void onRequestDataError(Request request) {

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

    }

    @Override
    public void onCancelRequest(Request request) {

    }
}
