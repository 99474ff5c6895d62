/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: turns a sequence of band spectra into one time series per band: every length
 * spectra, band i receives a buffer of its length values, at the rate the spectra came in.
 * At the end, a partial series is sent zero-padded.
 */
package com.fenrerix.jipes.audio;

import java.io.IOException;

public class BandSplit extends Split<AudioSpectrum> {

    private final int length;
    private float[][] series;
    private int count;
    private int emitted;
    private int previousFrame = -1;
    private float frameRate;
    private AudioSpectrum last;

    public BandSplit(final int length) {
        this.length = length;
    }

    @Override
    public void process(final AudioSpectrum spectrum) throws IOException {
        final float[] data = spectrum.getData();
        if (series == null) series = new float[data.length][length];
        if (previousFrame >= 0 && frameRate == 0 && spectrum.getFrameNumber() > previousFrame) {
            frameRate = spectrum.getAudioFormat().getSampleRate() / (spectrum.getFrameNumber() - previousFrame);
        }
        previousFrame = spectrum.getFrameNumber();
        last = spectrum;
        for (int i = 0; i < series.length; i++) series[i][count] = data[i];
        if (++count == length) emit();
    }

    private void emit() throws IOException {
        final float rate = frameRate == 0 ? last.getAudioFormat().getSampleRate() : frameRate;
        for (int i = 0; i < Math.min(series.length, outputs.size()); i++) {
            outputs.get(i).process(new RealAudioBuffer(emitted * length, series[i].clone(),
                    Mono.withSampleRate(Mono.withChannels(last.getAudioFormat(), 1), rate)));
            java.util.Arrays.fill(series[i], 0);
        }
        emitted++;
        count = 0;
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) emit();
        super.flush();
    }
}
