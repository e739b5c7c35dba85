/*
 * Serializable, data-less event; its type alone is the message.
 */
package com.beldenix.events;

import java.io.Serializable;

public class OnUpdateTrayIcon implements Serializable {

    public OnUpdateTrayIcon() {

    }

}
