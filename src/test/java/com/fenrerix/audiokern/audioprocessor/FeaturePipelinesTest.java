package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.audiokern.filter.FIRFilter;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.universal.Mapping;

import org.junit.Test;

import javax.sound.sampled.AudioFormat;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeaturePipelinesTest {

    private static AudioResource sine(final double amplitude, final double... frequencies) throws Exception {
        // A 2 s clip, which is 88200 frames at 44.1 kHz, the length passed to the pipelines below.
        return TestAudio.resource(TestAudio.wav(2, TestAudio.tones(amplitude, frequencies)), new AudioClip(0, 2000));
    }

    @Test
    public void pipelinesMeasureASine() throws Exception {
        final AudioResource sine = sine(0.5, 1000);
        // a sine crosses zero twice a period
        assertEquals(2 * 1000 / 44100f, TestAudio.run(TemporalFeaturePipelines.createZeroCrossingRatePipeline("zcr", 88200), sine), 0.001f);
        // The RMS of a sine is peak over root 2, about 0.354.
        assertEquals(0.5f / (float) Math.sqrt(2), TestAudio.run(TemporalFeaturePipelines.createAverageRootMeanSquarePipeline("rms", 2048, 88200), sine), 0.002f);
        // one value a window, the last window padded
        assertEquals(88200 / 2048 + 1, TestAudio.run(TemporalFeaturePipelines.createRootMeanSquarePipeline("all", 2048, 88200), sine).length);
        // 1-based index of the 1 kHz bin of a 2048-point FFT
        assertEquals(1000 / (44100f / 2048) + 1, TestAudio.run(SpectralFeaturePipelines.createAverageSpectralCentroidPipeline("centroid", 2048, 1024, 88200), sine), 0.5f);
        // Within one bin width, about 21.5 Hz.
        assertEquals(1000f, TestAudio.run(SpectralFeaturePipelines.createAverageSpectralRollOffPipeline("rolloff", 2048, 1024, 0.5f, 88200), sine), 44100f / 2048);
        final float noveltyOfSine = TestAudio.run(HighLevelFeaturePipelines.createAverageNoveltyPipeline("novelty", 4096, 2048,
                NoveltyProcessor.createCosineDistanceFunction(64, 464), 88200), sine);
        // A steady sine gives almost no novelty.
        assertEquals(0f, noveltyOfSine, 0.01f);
    }

    /** Runs the audio through mono, 2048-sample windows and an FFT into the given processor. */
    private static <O> O spectra(final com.fenrerix.jipes.SignalProcessor<LinearFrequencySpectrum, O> processor, final AudioResource audio) throws Exception {
        // The hop equals the window, so frames do not overlap.
        final SignalPipeline<AudioBuffer, O> pipeline = new SignalPipeline<AudioBuffer, O>(new Mono(), new SlidingWindow<AudioBuffer>(2048, 2048), new FFT(), processor);
        return TestAudio.run(pipeline, audio);
    }

    @Test
    public void frameProcessorsWork() throws Exception {
        final AudioResource sine = sine(0.5, 1000);
        final SpectralCentroidProcessor centroid = new SpectralCentroidProcessor();
        assertEquals(1000 / (44100f / 2048) + 1, spectra(centroid, sine).getValue(), 1f);
        // a steady tone hardly changes from frame to frame, a new tone does
        final float steadyFlux = spectra(new SpectralFluxProcessor<LinearFrequencySpectrum>(), sine);
        // Switches between 500 Hz and 2000 Hz every 2048 samples. That is aligned with the
        // windows, so each window holds one tone and neighbours differ.
        final AudioResource changing = TestAudio.resource(TestAudio.wav(2, i -> 0.5 * Math.sin(2 * Math.PI * (i / 2048 % 2 == 0 ? 500 : 2000) * i / 44100.0)), new AudioClip(0, 2000));
        assertTrue(steadyFlux < spectra(new SpectralFluxProcessor<LinearFrequencySpectrum>(), changing));
        // two tones a semitone apart are rougher than a fifth apart, and that than one tone
        final float semitone = spectra(new RoughnessProcessor(), sine(0.5, 1000, 1059.46));
        final float fifth = spectra(new RoughnessProcessor(), sine(0.5, 1000, 1500));
        assertTrue(spectra(new RoughnessProcessor(), sine) < fifth && fifth < semitone);
        // a zero-phase filter with a single unit tap gives back its input
        final BidirectionalFilterProcessor filter = new BidirectionalFilterProcessor();
        filter.setFilter(new FIRFilter(new double[]{1}));
        final List<AudioBuffer> filtered = filtered(filter, sine);
        // one frame out for every frame in
        assertEquals(88200 / 1024 + 1, filtered.size());
        // Frame 1 starts at sample 1024. Data is in 16-bit sample units, so the sine is scaled by
        // 32767, and the tolerance of 2 allows for rounding.
        final float[] first = filtered.get(1).getData();
        final float[] expected = new float[first.length];
        for (int i = 0; i < expected.length; i++) expected[i] = (float) (0.5 * 32767 * Math.sin(2 * Math.PI * 1000 * (1024 + i) / 44100.0));
        assertArrayEquals(expected, first, 2f);
    }

    @Test
    public void frameProcessorsStartAndEndCleanly() throws Exception {
        final AudioResource sine = sine(0.5, 1000);
        // each frame's roughness is sent on once, though getOutput flushes again
        final int[] sent = {0};
        final RoughnessProcessor roughness = new RoughnessProcessor();
        roughness.connectTo(new Mapping<Float, Float>(value -> { sent[0]++; return value; }));
        spectra(roughness, sine);
        assertEquals(88200 / 2048 + 1, sent[0]);
        // after reset, a filter with memory filters a stream as a new one does
        final BidirectionalFilterProcessor filter = new BidirectionalFilterProcessor();
        // Two taps make each output depend on the previous sample, so state carries over between
        // frames.
        filter.setFilter(new FIRFilter(new double[]{0.5, 0.5}));
        final List<AudioBuffer> first = filtered(filter, sine);
        filter.reset();
        // After reset the first frame must match exactly.
        assertArrayEquals(first.get(0).getData(), filtered(filter, sine).get(0).getData(), 0f);
        // bins wider than the quarter-octave bands
        final LinearFrequencySpectrum coarse = new LinearFrequencySpectrum(0, new float[64], null, new AudioFormat(44100, 16, 1, true, false));
        // Expects 4 bands from a spectrum of only 64 bins.
        assertEquals(4, ((MultiBandSpectrum) AudioSpectrumFunctions.createSpectralFlatnessFunction(-8, 4).map(coarse)).getData().length);
    }

    private static List<AudioBuffer> filtered(final BidirectionalFilterProcessor filter, final AudioResource audio) throws Exception {
        return TestAudio.run(new SignalPipeline<AudioBuffer, List<AudioBuffer>>(
                new Mono(), new SlidingWindow<AudioBuffer>(1024, 1024), filter, new ListCollector<AudioBuffer>()), audio);
    }
}
