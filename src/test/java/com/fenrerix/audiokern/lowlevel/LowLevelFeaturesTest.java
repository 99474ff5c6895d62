package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.SongPropertyAnalyzer;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertTrue;

public class LowLevelFeaturesTest {

    /**
     * Null, NaN and infinite values fail here, not later in the comparison.
     */
    private static float analyze(final SongPropertyAnalyzer<Float> analyzer, final File file) throws Exception {
        final Float value = TestAudio.run(analyzer.createPipeline(),
                TestAudio.resource(file, analyzer.getRequiredClip(AudiokernSystem.getAudioFileFormat(file))));
        assertTrue(analyzer.getName() + " gave " + value, value != null && Float.isFinite(value));
        return value;
    }

    /** Asserts that the analyzer gives the second file a higher value than the first. */
    private static void assertRises(final SongPropertyAnalyzer<Float> analyzer, final File low, final File high) throws Exception {
        final float a = analyze(analyzer, low);
        final float b = analyze(analyzer, high);
        // Strictly higher: equal values fail.
        assertTrue(analyzer.getName() + ": " + a + " < " + b, a < b);
    }

    @Test
    public void featuresMoveTheRightWay() throws Exception {
        // Seeded, so pitches and noise are the same on every run.
        final Random random = new Random(1);
        // a steady, soft, low tone and a loud, bright, changing signal: noise bursts between
        // tones of random pitch, 4 times a second
        final double[] pitches = random.doubles(40, 500, 4000).toArray();
        final File steady = TestAudio.wav(10, TestAudio.tones(0.2, 220));
        final File lively = TestAudio.wav(10, i -> {
            // 11025 samples per beat, 4 beats a second.
            final int beat = (int) (i / 11025);
            // Even beats are uniform noise in [-0.8, 0.8), odd beats a tone of that beat's pitch.
            return beat % 2 == 0 ? 0.8 * (random.nextDouble() * 2 - 1)
                    : 0.8 * Math.sin(2 * Math.PI * pitches[beat] * i / TestAudio.RATE);
        });
        assertRises(new RMSMean(), steady, lively);
        assertRises(new RMSStandardDeviation(), steady, lively);
        assertRises(new SpectralCentroidMean(), steady, lively);
        assertRises(new SpectralSpreadMean(), steady, lively);
        assertRises(new SpectralFluxMean(), steady, lively);
        assertRises(new SpectralVariabilityMean(), steady, lively);
        assertRises(new SpectralNoveltyMean(), steady, lively);
        assertRises(new RelativeSpectralEntropyMean(), steady, lively);
        assertRises(new SpectralFluctuationPeak(), steady, lively);
        // digital silence before the tone, as on most CD tracks, leaves the flux finite
        analyze(new SpectralFluxMean(), TestAudio.wav(5, i -> i < TestAudio.RATE ? 0 : 0.5 * Math.sin(2 * Math.PI * 440 * i / TestAudio.RATE)));
    }
}
