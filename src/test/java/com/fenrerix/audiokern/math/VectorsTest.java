package com.fenrerix.audiokern.math;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VectorsTest {

    @Test
    public void equalVectorsHashAlike() {
        // == finds 0 and -0 equal, so the hash must too
        assertEquals(new Vector3D(0f, 1f, 2f), new Vector3D(-0f, 1f, 2f));
        // Equal objects must hash alike for hash sets and maps.
        assertEquals(new Vector3D(0f, 1f, 2f).hashCode(), new Vector3D(-0f, 1f, 2f).hashCode());
    }
}
