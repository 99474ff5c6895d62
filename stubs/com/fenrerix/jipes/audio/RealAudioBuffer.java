/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a buffer of samples in the time domain, interleaved when it has several
 * channels. It keeps the array it is given.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

public class RealAudioBuffer extends AbstractAudioBuffer {

    public RealAudioBuffer(final int frameNumber, final float[] data, final AudioFormat audioFormat) {
        super(frameNumber, data, null, audioFormat);
    }

    public void reuse(final int frameNumber, final float[] data, final AudioFormat audioFormat) {
        this.frameNumber = frameNumber;
        this.realData = data;
        this.audioFormat = audioFormat;
    }

    @Override
    public RealAudioBuffer derive(final float[] real, final float[] imaginary) {
        return new RealAudioBuffer(frameNumber, real, audioFormat);
    }

    @Override
    public RealAudioBuffer clone() throws CloneNotSupportedException {
        return (RealAudioBuffer) super.clone();
    }
}
