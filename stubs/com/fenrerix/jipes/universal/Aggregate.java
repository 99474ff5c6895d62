/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a push processor that aggregates each input to one value.
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.math.AggregateFunction;

import java.io.IOException;

public class Aggregate<I, O> implements SignalProcessor<I, O> {

    private final SignalProcessorSupport<O> support = new SignalProcessorSupport<O>();
    private final AggregateFunction<I, O> function;
    private final Object id;
    private O lastOut;

    public Aggregate(final AggregateFunction<I, O> function) {
        this(function, null);
    }

    public Aggregate(final AggregateFunction<I, O> function, final Object id) {
        this.function = function;
        this.id = id;
    }

    @Override
    public void process(final I input) throws IOException {
        lastOut = function.aggregate(input);
        support.process(lastOut);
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
