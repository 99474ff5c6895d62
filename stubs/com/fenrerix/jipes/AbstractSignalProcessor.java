/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: base of processors that work both pushed and pulled, turning one input into
 * at most one output with {@link #processNext(Object)}.
 */
package com.fenrerix.jipes;

import java.io.IOException;

public abstract class AbstractSignalProcessor<I, O> implements SignalProcessor<I, O>, SignalPullProcessor<I, O> {

    protected SignalProcessorSupport<O> signalProcessorSupport = new SignalProcessorSupport<O>();
    protected O lastOut;
    private SignalSource<I> connectedSource;
    private Object id;

    public AbstractSignalProcessor() {
    }

    public AbstractSignalProcessor(final Object id) {
        this.id = id;
    }

    @Override
    public Object getId() {
        return id;
    }

    public void setId(final Object id) {
        this.id = id;
    }

    /** @return the output for this input, or null if there is none (yet) */
    protected abstract O processNext(I input) throws IOException;

    @Override
    public void process(final I input) throws IOException {
        final O out = processNext(input);
        if (out != null) {
            lastOut = out;
            signalProcessorSupport.process(out);
        }
    }

    @Override
    public void flush() throws IOException {
        signalProcessorSupport.flush();
    }

    @Override
    public O getOutput() throws IOException {
        return lastOut;
    }

    @Override
    public O read() throws IOException {
        while (true) {
            final I in = connectedSource.read();
            if (in == null) return null;
            final O out = processNext(in);
            if (out != null) {
                lastOut = out;
                return out;
            }
        }
    }

    @Override
    public void reset() {
        lastOut = null;
        if (connectedSource != null) connectedSource.reset();
    }

    @Override
    public SignalSource<I> getConnectedSource() {
        return connectedSource;
    }

    @Override
    public void connectTo(final SignalSource<I> source) {
        this.connectedSource = source;
    }

    @Override
    public <O2> SignalPullProcessor<O2, I> connectTo(final SignalPullProcessor<O2, I> processor) {
        this.connectedSource = processor;
        return processor;
    }

    @Override
    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        return signalProcessorSupport.connectTo(processor);
    }

    @Override
    public <O2> SignalProcessor<O, O2> disconnectFrom(final SignalProcessor<O, O2> processor) {
        return signalProcessorSupport.disconnectFrom(processor);
    }

    @Override
    public SignalProcessor<O, ?>[] getConnectedProcessors() {
        return signalProcessorSupport.getConnectedProcessors();
    }
}
