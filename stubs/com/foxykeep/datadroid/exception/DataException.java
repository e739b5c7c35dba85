// Stands in for the DataDroid request library (customised fork): an answer that can't be used.
package com.foxykeep.datadroid.exception;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
