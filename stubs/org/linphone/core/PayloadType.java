// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class PayloadType {
    private final String mime;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }

    @Override
    public String toString() {
        return mime;
    }
}
