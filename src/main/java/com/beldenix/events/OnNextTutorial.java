/*
 * Tutorial event whose restart flag is false when the no-argument constructor is used.
 */
package com.beldenix.events;

public class OnNextTutorial {

    boolean restart;

    public OnNextTutorial() {
        restart = false;
    }

    public OnNextTutorial(boolean restart) {
        this.restart = restart;
    }

    public boolean isRestart() {
        return restart;
    }

}
