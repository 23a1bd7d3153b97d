package com.dalnorix.evs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * parseIntFromMd5 picks a user's part of the cache domain ids (UserPrivateDataProvider).
 */
public class StringUtilsTest {

    @Test
    public void theSameUserAlwaysGetsTheSamePart() {
        // MD5("user-1") = d6d77053...; its first 7 hex digits are the part.
        assertEquals(0xd6d7705, StringUtils.parseIntFromMd5("user-1"));
        assertEquals(StringUtils.parseIntFromMd5("user-1"), StringUtils.parseIntFromMd5("user-1"));
        assertNotEquals(StringUtils.parseIntFromMd5("user-1"), StringUtils.parseIntFromMd5("user-2"));
    }

    @Test
    public void noUserIsPartZero() {
        assertEquals(0, StringUtils.parseIntFromMd5(null));
        assertEquals(0, StringUtils.parseIntFromMd5(""));
    }

    @Test
    public void aPartStaysBelowTheGapBetweenDomainBases() {
        for (String user : new String[]{"a", "user-1", "13800000000", "\u7528\u6237"}) {
            // The domain bases 0x10000002, 0x20000002, 0x50000002 are 0x10000000 or more apart.
            int part = StringUtils.parseIntFromMd5(user);
            assertTrue(part >= 0 && part < 0x10000000);
        }
    }
}
