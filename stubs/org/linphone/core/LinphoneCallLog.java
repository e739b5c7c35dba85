// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneCallLog {
    private final LinphoneCall call;

    LinphoneCallLog(LinphoneCall call) {
        this.call = call;
    }

    /**
     * Counts live during the call; the engine sets the log's duration when the call ends.
     */
    public int getCallDuration() {
        return call.getDuration();
    }

    public CallStatus getStatus() {
        return call.status;
    }

    public static class CallStatus {
        public static final CallStatus Success = new CallStatus("Success");
        public static final CallStatus Aborted = new CallStatus("Aborted");
        public static final CallStatus Missed = new CallStatus("Missed");
        public static final CallStatus Declined = new CallStatus("Declined");
        private final String name;

        private CallStatus(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
