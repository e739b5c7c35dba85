// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class Reason {
    public static final Reason Busy = new Reason("Busy");
    public static final Reason NotImplemented = new Reason("NotImplemented");
    private final String name;

    private Reason(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
