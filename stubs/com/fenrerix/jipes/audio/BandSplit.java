/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: turns a sequence of band spectra into one time series per band: every length
 * spectra, band i receives a buffer of its length values, at the rate the spectra came in.
 * At the end, a partial series is sent zero-padded.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BandSplit implements SignalProcessor<AudioSpectrum, AudioBuffer> {

    private final int length;
    private final List<SignalProcessorSupport<AudioBuffer>> bands = new ArrayList<SignalProcessorSupport<AudioBuffer>>();
    private float[][] series;
    private int count;
    private int emitted;
    private int firstFrame = -1;
    private int previousFrame = -1;
    private float frameRate;
    private AudioSpectrum last;

    public BandSplit(final int length) {
        this.length = length;
    }

    public <O2> SignalProcessor<AudioBuffer, O2> connectTo(final int band, final SignalProcessor<AudioBuffer, O2> processor) {
        while (bands.size() <= band) bands.add(new SignalProcessorSupport<AudioBuffer>());
        return bands.get(band).connectTo(processor);
    }

    @Override
    public void process(final AudioSpectrum spectrum) throws IOException {
        final float[] data = spectrum.getData();
        if (series == null) series = new float[data.length][length];
        if (firstFrame < 0) firstFrame = spectrum.getFrameNumber();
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
        for (int i = 0; i < Math.min(series.length, bands.size()); i++) {
            bands.get(i).process(new RealAudioBuffer(emitted * length, series[i].clone(),
                    Mono.withSampleRate(Mono.withChannels(last.getAudioFormat(), 1), rate)));
            java.util.Arrays.fill(series[i], 0);
        }
        emitted++;
        count = 0;
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) emit();
        for (final SignalProcessorSupport<AudioBuffer> band : bands) band.flush();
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
        for (final SignalProcessorSupport<AudioBuffer> band : bands) band.disconnectFrom(processor);
        return processor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SignalProcessor<AudioBuffer, ?>[] getConnectedProcessors() {
        final List<SignalProcessor<AudioBuffer, ?>> all = new ArrayList<SignalProcessor<AudioBuffer, ?>>();
        for (final SignalProcessorSupport<AudioBuffer> band : bands) all.addAll(java.util.Arrays.asList(band.getConnectedProcessors()));
        return all.toArray(new SignalProcessor[0]);
    }
}
