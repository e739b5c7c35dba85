/*
 * Holds two numeric string prefixes shared by number-handling code; the private constructor blocks
 * instantiation.
 */
package com.beldenix.util;

public final class CommonConstants {

    public static final String SKYPE_PREFIX = "213231231";
    public static final String SHOWED_CALLERID_PREFIX = "213231237";

    private CommonConstants() {
    }
}
