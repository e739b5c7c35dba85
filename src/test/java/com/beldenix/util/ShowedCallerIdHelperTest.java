/*
 * Checks how ShowedCallerIdHelper splits a dial string that begins with
 * CommonConstants.SHOWED_CALLERID_PREFIX into the caller id and the clean destination.
 */
package com.beldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShowedCallerIdHelperTest {

    @Test
    public void splitsCallerIdAndDestination() {
        String dial = CommonConstants.SHOWED_CALLERID_PREFIX + "3" + "101" + "15551234567";
        assertEquals("101", ShowedCallerIdHelper.getCallerId(dial));
        assertEquals("15551234567", ShowedCallerIdHelper.getCleanDestination(dial));
    }

    @Test
    public void plainNumberHasNoCallerId() {
        // Without the prefix there is no caller id, and the destination comes back unchanged.
        assertNull(ShowedCallerIdHelper.getCallerId("15551234567"));
        assertEquals("15551234567", ShowedCallerIdHelper.getCleanDestination("15551234567"));
    }
}
