/*
 * Serializable event carrying a balance as a double, set once in the constructor.
 */
package com.beldenix.events;

import java.io.Serializable;

public class OnBalanceUpdateEvent implements Serializable {

    private final double balance;

    public OnBalanceUpdateEvent(double balance) {
        this.balance = balance;
    }

    public double getBalance() {
        return balance;
    }

}
