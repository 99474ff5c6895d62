/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: hands a processor's output on to every processor connected to it.
 */
package com.fenrerix.jipes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignalProcessorSupport<O> {

    private final List<SignalProcessor<O, ?>> processors = new CopyOnWriteArrayList<SignalProcessor<O, ?>>();

    public <O2> SignalProcessor<O, O2> connectTo(final SignalProcessor<O, O2> processor) {
        processors.add(processor);
        return processor;
    }

    public <O2> SignalProcessor<O, O2> disconnectFrom(final SignalProcessor<O, O2> processor) {
        processors.remove(processor);
        return processor;
    }

    @SuppressWarnings("unchecked")
    public SignalProcessor<O, ?>[] getConnectedProcessors() {
        return processors.toArray(new SignalProcessor[0]);
    }

    public void process(final O output) throws IOException {
        for (final SignalProcessor<O, ?> processor : processors) {
            processor.process(output);
        }
    }

    public void flush() throws IOException {
        for (final SignalProcessor<O, ?> processor : processors) {
            processor.flush();
        }
    }
}
