/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: splits interleaved buffers into one mono buffer per channel, each sent to the processors
 * connected to that channel.
 */
package com.fenrerix.jipes.audio;

import java.io.IOException;

public class InterleavedChannelSplit extends Split<AudioBuffer> {

    public InterleavedChannelSplit() {
    }

    @Override
    public void process(final AudioBuffer buffer) throws IOException {
        final int count = buffer.getAudioFormat().getChannels();
        final float[] data = buffer.getData();
        for (int c = 0; c < Math.min(count, outputs.size()); c++) {
            final float[] mono = new float[data.length / count];
            for (int i = 0; i < mono.length; i++) mono[i] = data[i * count + c];
            outputs.get(c).process(new RealAudioBuffer(buffer.getFrameNumber(), mono, Mono.withChannels(buffer.getAudioFormat(), 1)));
        }
    }
}
