// Stand-in for the Linphone SIP engine (3.x API): no audio or network. Registrations and call
// states are queued and reported to the listener one per iterate(); receiveCall makes a call arrive.
// An ending call stays listed until its CallEnd is reported; streams running bring one stats report.
package org.linphone.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    private final LinphoneCoreListener listener;
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private volatile PayloadType[] audioCodecs = {new PayloadType("opus"), new PayloadType("speex"), new PayloadType("PCMU"), new PayloadType("PCMA")};
    private volatile Transports transports = new Transports();
    private volatile MediaEncryption mediaEncryption = MediaEncryption.None;
    private volatile boolean micMuted;
    private volatile boolean speakerEnabled;
    private final StringBuffer dtmfSent = new StringBuffer();

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    /** Reports the next queued event, if any. */
    public void iterate() {
        Runnable event = events.poll();
        if (event != null) event.run();
    }

    /** For tests: a call from remoteUser arrives (IncomingReceived on the next iterate). */
    public LinphoneCall receiveCall(String remoteUser) {
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddress(remoteUser, null, null), createCallParams(null));
        calls.add(call);
        report(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    public LinphoneCall inviteAddressWithParams(LinphoneAddress address, LinphoneCallParams params) throws LinphoneCoreException {
        // The call runs straight to StreamsRunning, as if answered at once; the engine reports
        // each state only as the remote side gets there.
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, address, params);
        calls.add(call);
        report(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        report(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
        report(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        report(call, LinphoneCall.State.Connected, "Connected");
        report(call, LinphoneCall.State.StreamsRunning, "Streams running");
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.ended || call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        report(call, LinphoneCall.State.Connected, "Connected");
        report(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /**
     * reason is ignored; the engine sends it to the caller with the decline.
     */
    public void declineCall(LinphoneCall call, Reason reason) {
        end(call);
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls) {
            end(call);
        }
    }

    private void end(LinphoneCall call) {
        if (call.ended || !calls.contains(call)) return;
        call.end();
        report(call, LinphoneCall.State.CallEnd, "Call ended");
        report(call, LinphoneCall.State.CallReleased, "Call released");
    }

    private void report(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        events.add(() -> {
            // states still queued for a call that has ended are dropped
            if (call.ended && state != LinphoneCall.State.CallEnd && state != LinphoneCall.State.CallReleased) return;
            call.state = state;
            if (state == LinphoneCall.State.Connected) call.connected();
            // as in the engine, an ended call leaves the list just before its CallEnd is reported
            if (state == LinphoneCall.State.CallEnd) calls.remove(call);
            listener.callState(this, call, state, message);
            // the engine reports a call's statistics while its streams run; here once, when they start
            if (state == LinphoneCall.State.StreamsRunning) listener.callStatsUpdated(this, call, new LinphoneCallStats());
        });
    }

    public LinphoneCall getCurrentCall() {
        // This is the first call listed, even an incoming one still ringing; the engine has no
        // current call until one is placed or answered.
        for (LinphoneCall call : calls) {
            return call;
        }
        return null;
    }

    public int getCallsNb() {
        return calls.size();
    }

    public boolean isIncall() {
        // This counts ringing calls too; the engine's isIncall follows its current call.
        return !calls.isEmpty();
    }

    /**
     * call is ignored; the engine starts from that call's current params when one is given.
     */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        PayloadType[] codecs = audioCodecs;
        return new LinphoneCallParams(mediaEncryption, codecs.length > 0 ? codecs[0] : null);
    }

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        proxyConfigs.add(cfg);
        register(cfg);
    }

    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            register(cfg);
        }
    }

    private void register(final LinphoneProxyConfig cfg) {
        // Every enabled config gets RegistrationOk each time; the engine can also report progress
        // or failure.
        if (cfg.registerEnabled) {
            events.add(() -> listener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful"));
        }
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void clearProxyConfigs() {
        // Configs are dropped with no report; the engine unregisters them first.
        proxyConfigs.clear();
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    public void clearAuthInfos() {
        authInfos.clear();
    }

    public PayloadType[] getAudioCodecs() {
        return audioCodecs;
    }

    public void setAudioCodecs(PayloadType[] codecs) {
        audioCodecs = codecs;
    }

    public Transports getSignalingTransportPorts() {
        return transports;
    }

    public void setSignalingTransportPorts(Transports transports) {
        this.transports = transports;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public void sendDtmf(char digit) {
        // Digits are recorded even with no call; the engine sends DTMF only within a call.
        dtmfSent.append(digit);
    }

    /** For tests: the DTMF digits sent so far, as the remote side would hear them. */
    public String getDtmfSent() {
        return dtmfSent.toString();
    }

    /** Drops whatever is still queued. */
    public void destroy() {
        // Calls stay listed and get no CallEnd; the engine ends them on destroy.
        events.clear();
    }

    // Settings with no effect here: no audio, media or network.
    public void setRootCA(String path) {
    }

    public void setUserAgent(String name, String version) {
    }

    public void setCpuCount(int count) {
    }

    public void migrateToMultiTransport() {
    }

    public void setRing(String path) {
    }

    public void setRemoteRingbackTone(String path) {
    }

    public void setRingback(String path) {
    }

    public void setContext(Object context) {
    }

    public void setMaxCalls(int max) {
    }

    public void setIncomingTimeout(int seconds) {
    }

    public void setAdaptiveRateAlgorithm(AdaptiveRateAlgorithm algorithm) {
    }

    public void enableAdaptiveRateControl(boolean enable) {
    }

    public void setFirewallPolicy(FirewallPolicy policy) {
    }

    public void enableVideo(boolean capture, boolean display) {
    }

    public void enableKeepAlive(boolean enable) {
    }

    public void enableEchoCancellation(boolean enable) {
    }

    public void setUseRfc2833ForDtmfs(boolean use) {
    }

    public void setUseSipInfoForDtmfs(boolean use) {
    }

    public void setDnsServers(String[] servers) {
    }

    public void enableDnsSrv(boolean enable) {
    }

    public void disableChat(Reason reason) {
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {
    }

    public void setNetworkReachable(boolean reachable) {
    }

    public void playDtmf(char digit, int durationMs) {
    }

    public void stopDtmf() {
    }

    public static class Transports {
        public int udp;
        public int tcp;
        public int tls;
    }

    public static class GlobalState {
        public static final GlobalState GlobalOff = new GlobalState("GlobalOff");
        public static final GlobalState GlobalOn = new GlobalState("GlobalOn");
        private final String name;

        private GlobalState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class RegistrationState {
        public static final RegistrationState RegistrationOk = new RegistrationState("RegistrationOk");
        public static final RegistrationState RegistrationFailed = new RegistrationState("RegistrationFailed");
        private final String name;

        private RegistrationState(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class MediaEncryption {
        public static final MediaEncryption None = new MediaEncryption("None");
        public static final MediaEncryption SRTP = new MediaEncryption("SRTP");
        private final String name;

        private MediaEncryption(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class AdaptiveRateAlgorithm {
        public static final AdaptiveRateAlgorithm Simple = new AdaptiveRateAlgorithm("Simple");
        private final String name;

        private AdaptiveRateAlgorithm(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class FirewallPolicy {
        public static final FirewallPolicy UseIce = new FirewallPolicy("UseIce");
        private final String name;

        private FirewallPolicy(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
