package com.fenrerix.audiokern.spectrum;

import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.audiokern.math.Floats;

import org.junit.Test;

import javax.sound.sampled.AudioFileFormat;
import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SpectrumTest {

    @Test
    public void spectrumAnalyzerFindsTheBandOfATone() throws Exception {
        final File file = TestAudio.wav(20, TestAudio.tones(0.5, 1000));
        final SpectrumAnalyzer analyzer = new SpectrumAnalyzer();
        final AudioFileFormat format = AudiokernSystem.getAudioFileFormat(file);
        // Only the clip the analyzer asks for is read, which need not be the whole 20 s.
        final Spectrum spectrum = TestAudio.run(analyzer.createPipeline(format), TestAudio.resource(file, analyzer.getRequiredClip(format)));
        final float[] bands = spectrum.getData();
        assertEquals(24, bands.length);
        // 1 kHz lies in the band from 920 to 1080 Hz
        assertEquals(99, bands[8], 1);
        // Bands 2 and 20 lie far from 1 kHz and must stay near zero.
        assertTrue(bands[2] < 10 && bands[20] < 10);
        // The data string has to round-trip to an equal Spectrum.
        assertEquals(spectrum, new Spectrum(spectrum.toDataString()));
    }

    @Test
    public void principalComponentsFollowTheMainDirection() {
        // two columns that move together among three of independent noise
        final Random random = new Random(1);
        final float[][] matrix = new float[200][];
        for (int i = 0; i < matrix.length; i++) {
            final float t = i / 10f;
            // Column 3 is exactly -2 times column 2, so together they add one direction of
            // variance and one of none.
            matrix[i] = new float[]{(float) random.nextGaussian(), (float) random.nextGaussian(), t, -2 * t, (float) random.nextGaussian()};
        }
        final float[][] components = new PrincipalComponentsAnalysis().compute(matrix);
        // One row per input row, with three components per row.
        assertEquals(200, components.length);
        assertEquals(3, components[0].length);
        // the first component is the common direction of the first two columns
        final float[] first = new float[components.length];
        final float[] t = new float[components.length];
        for (int i = 0; i < components.length; i++) {
            first[i] = components[i][0];
            t[i] = matrix[i][2];
        }
        // A component's sign is arbitrary, so only the size of the correlation counts.
        final boolean found = Math.abs(Floats.correlation(first, t)) > 0.99;
        assertTrue(found);
        // each component's sum of squares is its eigenvalue: about 2, then two of the three noise
        // directions at about 1, never the direction of no variance at all
        final double[] eigenvalues = new double[3];
        for (final float[] row : components) {
            for (int c = 0; c < 3; c++) eigenvalues[c] += row[c] * row[c];
        }
        assertEquals(2, eigenvalues[0], 0.1);
        assertTrue(eigenvalues[1] > 0.7 && eigenvalues[2] > 0.7);
        // Components come in order of falling eigenvalue.
        assertTrue(eigenvalues[0] >= eigenvalues[1] && eigenvalues[1] >= eigenvalues[2]);
    }
}
