/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: base of push processors that send each part of their input to the processors connected at
 * that part's index.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class Split<I> implements SignalProcessor<I, AudioBuffer> {

    protected final List<SignalProcessorSupport<AudioBuffer>> outputs = new ArrayList<SignalProcessorSupport<AudioBuffer>>();

    public <O2> SignalProcessor<AudioBuffer, O2> connectTo(final int index, final SignalProcessor<AudioBuffer, O2> processor) {
        while (outputs.size() <= index) outputs.add(new SignalProcessorSupport<AudioBuffer>());
        return outputs.get(index).connectTo(processor);
    }

    @Override
    public void flush() throws IOException {
        for (final SignalProcessorSupport<AudioBuffer> output : outputs) output.flush();
    }

    @Override
    public AudioBuffer getOutput() {
        return null;
    }

    @Override
    public Object getId() {
        return null;
    }

    @Override
    public <O2> SignalProcessor<AudioBuffer, O2> connectTo(final SignalProcessor<AudioBuffer, O2> processor) {
        return connectTo(0, processor);
    }

    @Override
    public <O2> SignalProcessor<AudioBuffer, O2> disconnectFrom(final SignalProcessor<AudioBuffer, O2> processor) {
        for (final SignalProcessorSupport<AudioBuffer> output : outputs) output.disconnectFrom(processor);
        return processor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SignalProcessor<AudioBuffer, ?>[] getConnectedProcessors() {
        final List<SignalProcessor<AudioBuffer, ?>> all = new ArrayList<SignalProcessor<AudioBuffer, ?>>();
        for (final SignalProcessorSupport<AudioBuffer> output : outputs) all.addAll(Arrays.asList(output.getConnectedProcessors()));
        return all.toArray(new SignalProcessor[0]);
    }
}
