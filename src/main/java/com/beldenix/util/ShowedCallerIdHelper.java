/*
 * Splits a prefixed number into a caller id and a destination. Strings without the prefix pass
 * through unchanged as the destination, and getCallerId returns null for them.
 */
package com.beldenix.util;

public class ShowedCallerIdHelper {

    private final static int PREFIX_LENGTH = CommonConstants.SHOWED_CALLERID_PREFIX.length();

    // Format: prefix, one digit with the caller id length, the caller id, then the destination
    public static String getCleanDestination(String showedCallerId) {

        if (showedCallerId != null && showedCallerId.startsWith(CommonConstants.SHOWED_CALLERID_PREFIX)) {

            // The single digit after the prefix is the caller id length, so ids of 0 to 9 digits
            // fit, and a non-digit there throws NumberFormatException. For example, the prefix
            // followed by "3555123456" gives caller id "555" and destination "123456".
            String numberLengthStr = showedCallerId.substring(PREFIX_LENGTH, PREFIX_LENGTH + 1);
            int numberLength = Integer.valueOf(numberLengthStr);

            // Skips the prefix, the length digit and the caller id.
            return showedCallerId.substring(PREFIX_LENGTH + numberLength + 1);

        } else {
            return showedCallerId;
        }
    }

    public static String getCallerId(String showedCallerId) {

        if (showedCallerId != null && showedCallerId.startsWith(CommonConstants.SHOWED_CALLERID_PREFIX)) {

            String numberLengthStr = showedCallerId.substring(PREFIX_LENGTH, PREFIX_LENGTH + 1);
            int numberLength = Integer.valueOf(numberLengthStr);
            // Takes the numberLength characters that follow the length digit.
            return showedCallerId.substring(PREFIX_LENGTH + 1, PREFIX_LENGTH + 1 + numberLength);

        } else {
            return null;
        }
    }
}
