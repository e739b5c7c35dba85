// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneProxyConfig {
    private String identity;
    private String proxy;
    private String route;
    boolean registerEnabled;
    private int expires;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = registerEnabled;
    }

    public void edit() {
    }

    public void done() {
    }

    /**
     * Unlike Linphone, which rejects a malformed identity with LinphoneCoreException, this stub
     * stores any string.
     */
    public void setIdentity(String identity) throws LinphoneCoreException {
        this.identity = identity;
    }

    public void setProxy(String proxy) throws LinphoneCoreException {
        this.proxy = proxy;
    }

    public void setRoute(String route) throws LinphoneCoreException {
        this.route = route;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }
}
