/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a push processor with several upstreams; every numberOfInputs inputs it emits
 * their aggregate. What follows is flushed once all upstreams have flushed.
 */
package com.fenrerix.jipes.universal;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.math.AggregateFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Join<T> implements SignalProcessor<T, T> {

    private final SignalProcessorSupport<T> support = new SignalProcessorSupport<T>();
    private final int numberOfInputs;
    private final AggregateFunction<List<T>, T> function;
    private final Object id;
    private final List<T> inputs = new ArrayList<T>();
    private T lastOut;
    private int flushes;

    public Join(final int numberOfInputs, final AggregateFunction<List<T>, T> function) {
        this(numberOfInputs, function, null);
    }

    public Join(final int numberOfInputs, final AggregateFunction<List<T>, T> function, final Object id) {
        this.numberOfInputs = numberOfInputs;
        this.function = function;
        this.id = id;
    }

    @Override
    public void process(final T input) throws IOException {
        inputs.add(input);
        if (inputs.size() == numberOfInputs) {
            lastOut = function.aggregate(new ArrayList<T>(inputs));
            inputs.clear();
            support.process(lastOut);
        }
    }

    @Override
    public void flush() throws IOException {
        // each upstream flushes once; only the last of them flushes what follows
        if (++flushes % numberOfInputs == 0) support.flush();
    }

    @Override
    public T getOutput() {
        return lastOut;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public <O2> SignalProcessor<T, O2> connectTo(final SignalProcessor<T, O2> processor) {
        return support.connectTo(processor);
    }

    @Override
    public <O2> SignalProcessor<T, O2> disconnectFrom(final SignalProcessor<T, O2> processor) {
        return support.disconnectFrom(processor);
    }

    @Override
    public SignalProcessor<T, ?>[] getConnectedProcessors() {
        return support.getConnectedProcessors();
    }
}
