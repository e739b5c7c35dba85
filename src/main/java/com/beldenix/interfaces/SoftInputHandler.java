/*
 * Declares one callback for applying a fragment's soft-input mode.
 */
package com.beldenix.interfaces;

public interface SoftInputHandler {

    void setFragmentSoftInputMode();
}
