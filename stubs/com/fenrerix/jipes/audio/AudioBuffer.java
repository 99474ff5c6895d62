/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a block of audio data, in the time or frequency domain.
 */
package com.fenrerix.jipes.audio;

import javax.sound.sampled.AudioFormat;

public interface AudioBuffer extends Cloneable {

    /** @return index of the first sample frame, in the buffer's own sample rate */
    int getFrameNumber();

    /** @return start of the buffer in ms */
    long getTimestamp();

    AudioFormat getAudioFormat();

    int getNumberOfSamples();

    /** @return the real part */
    float[] getData();

    float[] getRealData();

    float[] getImaginaryData();

    float[] getMagnitudes();

    float[] getPowers();

    /** @return a buffer of the same kind and metadata holding other data */
    AudioBuffer derive(float[] real, float[] imaginary);

    AudioBuffer clone() throws CloneNotSupportedException;
}
