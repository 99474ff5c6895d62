/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: base of the processors that can only be pushed (a pull chain has no place for them).
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;

import java.io.IOException;

abstract class PushProcessor<I, O> implements SignalProcessor<I, O> {

    private final SignalProcessorSupport<O> support = new SignalProcessorSupport<O>();
    private O lastOut;
    private final Object id;

    PushProcessor(final Object id) {
        this.id = id;
    }

    /** Keeps the output and hands it on. */
    protected void emit(final O output) throws IOException {
        lastOut = output;
        support.process(output);
    }

    @Override
    public void flush() throws IOException {
        support.flush();
    }

    @Override
    public O getOutput() {
        return lastOut;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        return support.connectTo(processor);
    }

    @Override
    public <O2> SignalProcessor<O, O2> disconnectFrom(final SignalProcessor<O, O2> processor) {
        return support.disconnectFrom(processor);
    }

    @Override
    public SignalProcessor<O, ?>[] getConnectedProcessors() {
        return support.getConnectedProcessors();
    }
}
