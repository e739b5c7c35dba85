/*
 * Data-less event; receiving it is the whole message.
 */
package com.beldenix.events;

public class OnNewPhoneBookLocale {

    public OnNewPhoneBookLocale() {
    }

}
