// Stand-in for the Linphone SIP engine (3.x API): no audio or network.
package org.linphone.core;

public class LinphoneAuthInfo {
    private String username;
    private String password;
    private String domain;

    LinphoneAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
