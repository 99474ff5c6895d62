/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a chain of processors that acts as one: input goes to the first, output and
 * id come from the last.
 */
package com.fenrerix.jipes;

import java.io.IOException;

public class SignalPipeline<I, O> implements SignalProcessor<I, O> {

    private final SignalProcessor<I, ?> first;
    private final SignalProcessor<?, O> last;

    @SuppressWarnings("unchecked")
    public SignalPipeline(final SignalProcessor... processors) {
        for (int i = 1; i < processors.length; i++) {
            processors[i - 1].connectTo(processors[i]);
        }
        this.first = processors[0];
        this.last = processors[processors.length - 1];
    }

    /**
     * @param connect whether to connect first to last; false if the processors in between are
     *                already connected
     */
    @SuppressWarnings("unchecked")
    public SignalPipeline(final SignalProcessor<I, ?> first, final SignalProcessor<?, O> last, final boolean connect) {
        this.first = first;
        this.last = last;
        if (connect) ((SignalProcessor) first).connectTo(last);
    }

    /** @return the first processor reached from the head whose id equals the given one, or null */
    public SignalProcessor getProcessorWithId(final Object id) {
        return find(first, id);
    }

    private static SignalProcessor find(final SignalProcessor<?, ?> processor, final Object id) {
        if (id.equals(processor.getId())) return processor;
        for (final SignalProcessor<?, ?> next : processor.getConnectedProcessors()) {
            final SignalProcessor found = find(next, id);
            if (found != null) return found;
        }
        return null;
    }

    public <O2> SignalPipeline<I, O2> joinWith(final SignalProcessor<O, O2> processor) {
        last.connectTo(processor);
        return new SignalPipeline<I, O2>(first, processor, false);
    }

    @Override
    public void process(final I input) throws IOException {
        first.process(input);
    }

    @Override
    public void flush() throws IOException {
        first.flush();
    }

    @Override
    public O getOutput() throws IOException {
        return last.getOutput();
    }

    @Override
    public Object getId() {
        return last.getId();
    }

    @Override
    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        return last.connectTo(processor);
    }

    @Override
    public <O2> SignalProcessor<O, O2> disconnectFrom(final SignalProcessor<O, O2> processor) {
        return last.disconnectFrom(processor);
    }

    @Override
    public SignalProcessor<O, ?>[] getConnectedProcessors() {
        return last.getConnectedProcessors();
    }
}
