// Stands in for the DataDroid request library (customised fork): an operation's own error, handed
// to the listeners in the result Bundle.
package com.foxykeep.datadroid.exception;

public class CustomRequestException extends Exception {

    public CustomRequestException() {
    }

    public CustomRequestException(String message) {
        super(message);
    }
}
