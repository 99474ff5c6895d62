/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a source of items that a pull chain reads.
 */
package com.fenrerix.jipes;

import java.io.IOException;

public interface SignalSource<O> {

    /** @return the next item, or null at the end of the stream */
    O read() throws IOException;

    void reset();
}
