/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: data and metadata shared by all buffers. Magnitudes and powers are taken over
 * the first {@link #getNumberOfValues()} entries.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

abstract class AbstractAudioBuffer implements AudioBuffer {

    protected int frameNumber;
    protected float[] realData;
    protected float[] imaginaryData;
    protected AudioFormat audioFormat;

    AbstractAudioBuffer(final int frameNumber, final float[] real, final float[] imaginary, final AudioFormat audioFormat) {
        this.frameNumber = frameNumber;
        this.realData = real;
        this.imaginaryData = imaginary;
        this.audioFormat = audioFormat;
    }

    /** @return how many entries magnitudes and powers have */
    int getNumberOfValues() {
        return realData.length;
    }

    @Override
    public int getFrameNumber() {
        return frameNumber;
    }

    @Override
    public long getTimestamp() {
        return (long) (frameNumber * 1000L / audioFormat.getSampleRate());
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public int getNumberOfSamples() {
        return realData.length;
    }

    @Override
    public float[] getData() {
        return realData;
    }

    @Override
    public float[] getRealData() {
        return realData;
    }

    @Override
    public float[] getImaginaryData() {
        return imaginaryData;
    }

    @Override
    public float[] getMagnitudes() {
        final float[] powers = getPowers();
        for (int i = 0; i < powers.length; i++) powers[i] = (float) Math.sqrt(powers[i]);
        return powers;
    }

    @Override
    public float[] getPowers() {
        final float[] powers = new float[getNumberOfValues()];
        for (int i = 0; i < powers.length; i++) {
            final float re = realData[i];
            final float im = imaginaryData == null ? 0 : imaginaryData[i];
            powers[i] = re * re + im * im;
        }
        return powers;
    }

    @Override
    public AbstractAudioBuffer clone() throws CloneNotSupportedException {
        final AbstractAudioBuffer clone = (AbstractAudioBuffer) super.clone();
        clone.realData = realData.clone();
        if (imaginaryData != null) clone.imaginaryData = imaginaryData.clone();
        return clone;
    }

    /** @return the imaginary part for a spectrum: zeros where none is given */
    static float[] orZeros(final float[] imaginary, final float[] real) {
        return imaginary == null ? new float[real.length] : imaginary;
    }
}
