/*
 * Serializable event carrying a boxed connected flag; because it is a Boolean, it may be null.
 */
package com.beldenix.events;

import java.io.Serializable;

public class OnBluetoothConnectionChanged implements Serializable {

    private final Boolean connected;

    public Boolean getConnected() {
        return connected;
    }

    public OnBluetoothConnectionChanged(Boolean connected) {
        this.connected = connected;
    }

}
