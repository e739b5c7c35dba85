/*
 * Holds a helper that renders a throwable's stack trace as a string, and an observer that shows
 * ErrorHandlerDialogFragment whenever an OnRequestPendingErrors event arrives.
 */
package com.beldenix.service;

import android.content.Context;

import com.beldenix.BeldenixApplication;
import com.beldenix.events.OnRequestPendingErrors;
import com.beldenix.fragments.dialog.ErrorHandlerDialogFragment;
import com.beldenix.logging.L;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import roboguice.event.EventThread;
import roboguice.event.Observes;

/**
 * Shows the error handler dialog when requests have pending errors
 */
public class RequestErrorRetryCancelHandler {
    @Inject
    Context context;

    /**
     * Returns an empty string for null; otherwise prints the trace into a StringWriter and returns
     * its contents, which are captured before the finally block closes both writers, and a failure
     * while closing is only logged.
     */
    public static String getStringFromStackTrace(Throwable e) {
        if (null == e) return "";
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            e.printStackTrace(printWriter);
            return writer.getBuffer().toString();
        } finally {
            try {
                writer.close();
                printWriter.close();
            } catch (IOException ioe) {
                L.e(ioe);
            }
        }
    }

    /**
     * Shows the ErrorHandlerDialogFragment
     * @param event the OnRequestPendingErrors SystemWideEvent
     */
    private void handleErrors(@Observes(EventThread.UI) OnRequestPendingErrors event) {
        // The observer is delivered on the UI thread because showing a fragment has to happen
        // there.
        BeldenixApplication.showTargetedFragment(context, ErrorHandlerDialogFragment.class);
    }
}
