/*
 * Parses a sample M4A resource into an atom tree and reads the title and artist text from the data
 * kids of its metadata atoms. The root is closed at the end.
 */
package com.fenrerix.audiokern.mp4;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AtomTest {

    @Test
    public void readsTheMetadataAtomsOfAnM4aFile() throws Exception {
        // new File takes the resource URI, which works only while the resource is a plain file,
        // not an entry in a jar.
        final Atom root = new Atom(new File(AtomTest.class.getResource("/metadata/sample.m4a").toURI()));
        try {
            assertNotNull(root.getFirstDescendent("meta"));
            // the (c) of the iTunes names is one byte, 0xA9
            final DataAtom title = (DataAtom) root.getFirstDescendent("\u00a9nam").getFirstKid("data");
            assertEquals("Sine", title.getDataAsString());
            assertEquals("Tester", ((DataAtom) root.getFirstDescendent("\u00a9ART").getFirstKid("data")).getDataAsString());
        } finally {
            // Closed in finally, so the file is released even when an assertion fails.
            root.close();
        }
    }
}
