// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
