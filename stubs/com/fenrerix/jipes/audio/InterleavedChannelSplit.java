/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: splits interleaved buffers into one mono buffer per channel, each sent to
 * the processors connected to that channel.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InterleavedChannelSplit implements SignalProcessor<AudioBuffer, AudioBuffer> {

    private final List<SignalProcessorSupport<AudioBuffer>> channels = new ArrayList<SignalProcessorSupport<AudioBuffer>>();

    public InterleavedChannelSplit() {
    }

    public <O2> SignalProcessor<AudioBuffer, O2> connectTo(final int channel, final SignalProcessor<AudioBuffer, O2> processor) {
        while (channels.size() <= channel) channels.add(new SignalProcessorSupport<AudioBuffer>());
        return channels.get(channel).connectTo(processor);
    }

    @Override
    public void process(final AudioBuffer buffer) throws IOException {
        final int count = buffer.getAudioFormat().getChannels();
        final float[] data = buffer.getData();
        for (int c = 0; c < Math.min(count, channels.size()); c++) {
            final float[] mono = new float[data.length / count];
            for (int i = 0; i < mono.length; i++) mono[i] = data[i * count + c];
            channels.get(c).process(new RealAudioBuffer(buffer.getFrameNumber(), mono, Mono.withChannels(buffer.getAudioFormat(), 1)));
        }
    }

    @Override
    public void flush() throws IOException {
        for (final SignalProcessorSupport<AudioBuffer> channel : channels) channel.flush();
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
        for (final SignalProcessorSupport<AudioBuffer> channel : channels) channel.disconnectFrom(processor);
        return processor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SignalProcessor<AudioBuffer, ?>[] getConnectedProcessors() {
        final List<SignalProcessor<AudioBuffer, ?>> all = new ArrayList<SignalProcessor<AudioBuffer, ?>>();
        for (final SignalProcessorSupport<AudioBuffer> channel : channels) all.addAll(java.util.Arrays.asList(channel.getConnectedProcessors()));
        return all.toArray(new SignalProcessor[0]);
    }
}
