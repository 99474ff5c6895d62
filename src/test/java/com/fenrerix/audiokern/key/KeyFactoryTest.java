/*
 * Checks both key code notations and TKEY parsing against known keys, and the reverse getters for
 * C major.
 */
package com.fenrerix.audiokern.key;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyFactoryTest {

    @Test
    public void parsesKeyCodesAndTkey() {
        assertEquals(MajorKey.C_MAJOR, KeyFactory.parseKeyCode("8B"));
        // Both notations give the same MajorKey constant, and the getters below turn it back into
        // each string.
        assertEquals(MajorKey.C_MAJOR, KeyFactory.parseKeyCode("1d"));
        // the numbers wrap around the circle of fifths, below 1 too
        assertEquals(KeyFactory.parseKeyCode("12d"), KeyFactory.parseKeyCode("0d"));
        assertEquals(MinorKey.A_MINOR, KeyFactory.parseKeyCode("8A"));
        // A#m is spelled with a sharp, yet it gives the enharmonic constant B_FLAT_MINOR.
        assertEquals(MinorKey.B_FLAT_MINOR, KeyFactory.parseTKEY("A#m"));
        assertEquals("8B", MajorKey.C_MAJOR.getKeyCode());
        assertEquals("1d", MajorKey.C_MAJOR.getOpenKeyCode());
    }
}
