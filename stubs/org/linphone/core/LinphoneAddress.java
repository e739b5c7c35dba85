// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneAddress {
    private String userName;
    private String domain;
    private String displayName;
    private int port;
    private TransportType transport;

    LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /**
     * Parts are joined as given, without escaping; the engine escapes characters not allowed in a
     * SIP URI.
     */
    public String asStringUriOnly() {
        return "sip:" + (userName == null ? "" : userName + "@") + (domain == null ? "" : domain)
                + (port > 0 ? ":" + port : "") + (transport == null ? "" : ";transport=" + transport);
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    public static class TransportType {
        public static final TransportType LinphoneTransportTcp = new TransportType("tcp");
        public static final TransportType LinphoneTransportTls = new TransportType("tls");
        private final String name;

        private TransportType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
