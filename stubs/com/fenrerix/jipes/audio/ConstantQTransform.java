/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: a constant-Q transform: binsPerOctave bins from the lowest frequency up, bin k
 * at min*2^(k/binsPerOctave), each holding the frame's complex DFT at that frequency.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

public class ConstantQTransform extends AbstractSignalProcessor<AudioBuffer, LogFrequencySpectrum> {

    private final float[] frequencies;
    private final float q;
    private float[][] cos;
    private float[][] sin;
    private float kernelSampleRate;

    public ConstantQTransform(final float minFrequency, final float maxFrequency, final int binsPerOctave) {
        final int bins = (int) Math.ceil(binsPerOctave * Math.log(maxFrequency / minFrequency) / Math.log(2));
        frequencies = new float[bins];
        for (int k = 0; k < bins; k++) frequencies[k] = (float) (minFrequency * Math.pow(2, k / (double) binsPerOctave));
        q = (float) (1 / (Math.pow(2, 1.0 / binsPerOctave) - 1));
    }

    @Override
    protected LogFrequencySpectrum processNext(final AudioBuffer buffer) {
        final float[] data = buffer.getData();
        final float sampleRate = buffer.getAudioFormat().getSampleRate();
        if (cos == null || cos[0].length != data.length || kernelSampleRate != sampleRate) createKernel(data.length, sampleRate);
        final float[] re = new float[frequencies.length];
        final float[] im = new float[frequencies.length];
        for (int k = 0; k < frequencies.length; k++) {
            double r = 0;
            double i = 0;
            for (int n = 0; n < data.length; n++) {
                r += data[n] * cos[k][n];
                i -= data[n] * sin[k][n];
            }
            re[k] = (float) (r / data.length);
            im[k] = (float) (i / data.length);
        }
        return new LogFrequencySpectrum(buffer.getFrameNumber(), re, im, buffer.getAudioFormat(), q, frequencies);
    }

    private void createKernel(final int length, final float sampleRate) {
        cos = new float[frequencies.length][length];
        sin = new float[frequencies.length][length];
        for (int k = 0; k < frequencies.length; k++) {
            final double w = 2 * Math.PI * frequencies[k] / sampleRate;
            for (int n = 0; n < length; n++) {
                cos[k][n] = (float) Math.cos(w * n);
                sin[k][n] = (float) Math.sin(w * n);
            }
        }
        kernelSampleRate = sampleRate;
    }
}
