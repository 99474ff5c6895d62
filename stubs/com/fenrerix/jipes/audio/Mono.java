/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: averages the interleaved channels of a buffer into one channel.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import javax.sound.sampled.AudioFormat;

public class Mono extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    public Mono() {
    }

    @Override
    protected AudioBuffer processNext(final AudioBuffer buffer) {
        final AudioFormat format = buffer.getAudioFormat();
        final int channels = format.getChannels();
        if (channels == 1) return buffer;
        final float[] data = buffer.getData();
        final float[] mono = new float[data.length / channels];
        for (int i = 0; i < mono.length; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) sum += data[i * channels + c];
            mono[i] = sum / channels;
        }
        return new RealAudioBuffer(buffer.getFrameNumber(), mono, withChannels(format, 1));
    }

    static AudioFormat withChannels(final AudioFormat format, final int channels) {
        return new AudioFormat(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(), channels,
                format.getFrameSize() / format.getChannels() * channels, format.getFrameRate(), format.isBigEndian());
    }

    static AudioFormat withSampleRate(final AudioFormat format, final float sampleRate) {
        return new AudioFormat(format.getEncoding(), sampleRate, format.getSampleSizeInBits(), format.getChannels(),
                format.getFrameSize(), sampleRate, format.isBigEndian());
    }
}
