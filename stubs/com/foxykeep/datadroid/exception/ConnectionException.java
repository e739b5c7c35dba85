// Stands in for the DataDroid request library (customised fork): a failed connection, with the
// HTTP status when the server answered.
package com.foxykeep.datadroid.exception;

public class ConnectionException extends Exception {

    private final int mStatusCode;

    public ConnectionException(Throwable cause) {
        super(cause);
        mStatusCode = -1;
    }

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
