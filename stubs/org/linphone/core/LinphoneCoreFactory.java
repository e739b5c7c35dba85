// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
    private volatile LinphoneCore core;

    public static LinphoneCoreFactory instance() {
        return instance;
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    /** The new core reports GlobalOn to the listener before this returns. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) throws LinphoneCoreException {
        core = new LinphoneCore(listener);
        listener.globalState(core, LinphoneCore.GlobalState.GlobalOn, "Ready");
        return core;
    }

    /** The core created last, for tests (e.g. to make a call arrive with receiveCall). */
    public LinphoneCore getCore() {
        return core;
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        return new LinphoneAuthInfo(username, password, domain);
    }

    /** Takes "sip:user@domain" or null (an empty address). */
    public LinphoneAddress createLinphoneAddress(String address) {
        String s = address == null ? "" : address.replaceFirst("^sip:", "");
        int at = s.indexOf('@');
        return new LinphoneAddress(at < 0 ? null : s.substring(0, at), s.isEmpty() ? null : s.substring(at + 1), null);
    }

    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress(username, domain, displayName);
    }
}
