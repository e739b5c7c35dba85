// Stand-in for the Linphone SIP engine (3.x API): no audio or network, so no losses or delay.
package org.linphone.core;

public class LinphoneCallStats {
    public float getReceiverLossRate() {
        return 0;
    }

    public float getSenderLossRate() {
        return 0;
    }

    public float getLocalLossRate() {
        return 0;
    }

    public float getRoundTripDelay() {
        return 0;
    }
}
