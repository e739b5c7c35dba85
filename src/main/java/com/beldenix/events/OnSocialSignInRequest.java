/*
 * Serializable event naming which of the four Type providers a social sign-in is requested for.
 */
package com.beldenix.events;

import java.io.Serializable;

public class OnSocialSignInRequest implements Serializable {

    private final Type type;

    public OnSocialSignInRequest(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        GOOGLE, TWITTER, LINKEDIN, FACEBOOK
    }

}
