// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class CallDirection {
    public static final CallDirection Outgoing = new CallDirection("Outgoing");
    public static final CallDirection Incoming = new CallDirection("Incoming");
    private final String name;

    private CallDirection(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
