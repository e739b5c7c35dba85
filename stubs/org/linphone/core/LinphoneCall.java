// Stand-in for the Linphone SIP engine (3.x API): no audio or network. Durations follow the
// phone's clock (SystemClock.elapsedRealtime), so a host can let call time pass.
package org.linphone.core;

import android.os.SystemClock;

public class LinphoneCall {
    private final CallDirection direction;
    private final LinphoneAddress remoteAddress;
    private final LinphoneCallParams params;
    private final LinphoneCallLog callLog = new LinphoneCallLog(this);
    volatile State state;
    volatile LinphoneCallLog.CallStatus status;
    volatile boolean ended;
    private long connectedAt;
    private long endedAt;
    private Object userData;

    LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress, LinphoneCallParams params) {
        this.direction = direction;
        state = direction == CallDirection.Incoming ? State.IncomingReceived : State.OutgoingInit;
        this.remoteAddress = remoteAddress;
        this.params = params;
        status = direction == CallDirection.Incoming ? LinphoneCallLog.CallStatus.Missed : LinphoneCallLog.CallStatus.Aborted;
    }

    synchronized void connected() {
        if (ended) return;
        connectedAt = SystemClock.elapsedRealtime();
        status = LinphoneCallLog.CallStatus.Success;
    }

    synchronized void end() {
        ended = true;
        endedAt = SystemClock.elapsedRealtime();
        if (connectedAt == 0 && direction == CallDirection.Incoming) status = LinphoneCallLog.CallStatus.Declined;
    }

    /** Whole seconds since the call was connected (until it ended); 0 before that. */
    public synchronized int getDuration() {
        if (connectedAt == 0) return 0;
        return (int) (((ended ? endedAt : SystemClock.elapsedRealtime()) - connectedAt) / 1000);
    }

    public State getState() {
        return state;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * This returns the same object each time, not a fresh copy as the engine does.
     */
    public LinphoneCallParams getCurrentParamsCopy() {
        return params;
    }

    public LinphoneCallLog getCallLog() {
        return callLog;
    }

    /** No audio, so nothing lowers the quality. */
    public float getCurrentQuality() {
        return 5;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public static class State {
        public static final State IncomingReceived = new State("IncomingReceived");
        public static final State OutgoingInit = new State("OutgoingInit");
        public static final State OutgoingProgress = new State("OutgoingProgress");
        public static final State OutgoingRinging = new State("OutgoingRinging");
        public static final State OutgoingEarlyMedia = new State("OutgoingEarlyMedia");
        public static final State Connected = new State("Connected");
        public static final State StreamsRunning = new State("StreamsRunning");
        public static final State Error = new State("Error");
        public static final State CallEnd = new State("CallEnd");
        public static final State CallIncomingEarlyMedia = new State("CallIncomingEarlyMedia");
        public static final State CallReleased = new State("CallReleased");
        private final String name;

        private State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
