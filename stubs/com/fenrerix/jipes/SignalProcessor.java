/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a processor that items are pushed into; it pushes its results on to the
 * processors connected to it.
 */
package com.fenrerix.jipes;

import java.io.IOException;

public interface SignalProcessor<I, O> {

    void process(I input) throws IOException;

    /** Emits what is still buffered, then flushes the connected processors. */
    void flush() throws IOException;

    O getOutput() throws IOException;

    Object getId();

    /** @return the argument */
    <O2> SignalProcessor<O, O2> connectTo(SignalProcessor<O, O2> processor);

    /** @return the argument */
    <O2> SignalProcessor<O, O2> disconnectFrom(SignalProcessor<O, O2> processor);

    SignalProcessor<O, ?>[] getConnectedProcessors();
}
