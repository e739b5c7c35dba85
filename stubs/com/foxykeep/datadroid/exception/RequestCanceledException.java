// Stands in for the DataDroid request library (customised fork): the request was cancelled (its
// thread interrupted); the listeners get onCancelRequest.
package com.foxykeep.datadroid.exception;

public class RequestCanceledException extends RuntimeException {
}
