/*
 * Estimates roughness for each spectrum frame from the pairwise dissonance of that frame's
 * spectral peaks. Each incoming spectrum is reduced to contrast peaks, using a threshold scaled by
 * the magnitude range seen over all frames so far, and then buffered. On flush, or when pulled
 * through read, each buffered frame is pruned with the latest threshold and its peaks are summed
 * pairwise with the selected Roughness formula, giving one value per frame. Frames are held until
 * one of those points, and the magnitude range persists across flushes until reset.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.audiokern.math.Peaks;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoughnessProcessor extends AbstractSignalProcessor<LinearFrequencySpectrum, Float> {

    /**
     * Running extremes over every frame since construction or reset; flush leaves them in place.
     */
    private float maxMagnitude = Float.NEGATIVE_INFINITY;
    private float minMagnitude = Float.POSITIVE_INFINITY;


    static public interface Roughness {
        public float roughness(float freq1, float freq2, float mag1, float mag2);
    }

    public static final Roughness SETHARES_ROUGHNESS = new Roughness() {
        public final float roughness(final float freq1, final float freq2, final float mag1, final float mag2) {
            return (float)(mag1 * mag2 * plompLeveltDissonance(freq1, freq2));
        }

        public final String toString() {
            return "SETHARES_ROUGHNESS";
        }
    };
    /**
     * Scales the pair's dissonance by a damped joint amplitude and by how equal the two magnitudes
     * are; for equal magnitudes the second factor is exactly 1.
     */
    public static final Roughness VASSILAKIS_ROUGHNESS = new Roughness() {
        public final float roughness(final float freq1, final float freq2, final float mag1, final float mag2) {
            final double dissonance = plompLeveltDissonance(freq1, freq2);
            final double amplitude = 0.5 * Math.pow(mag1*mag2, 0.1);
            final double varianceInAmplitude = Math.pow(2 * Math.min(mag1, mag2) / (mag1 + mag2), 3.11);
            return (float)(amplitude*varianceInAmplitude*dissonance);
        }

        public final String toString() {
            return "VASSILAKIS_ROUGHNESS";
        }
    };
    public static final Roughness DEFAULT_ROUGHNESS = SETHARES_ROUGHNESS;
    private Roughness roughness = DEFAULT_ROUGHNESS;

    private float contrastPeakThreshold = 0.01f;
    /**
     * Absolute threshold derived in computeFramePeaks, e.g. a ratio of 0.01 over a magnitude range
     * of 0 to 2 gives 0.02.
     */
    private float peakContrastThreshold;

    private ArrayList<FramePeaks> framePeaksList = new ArrayList<FramePeaks>();
    private Iterator<FramePeaks> framePeaksIterator;
    /**
     * Holds only the most recently computed frame's value, which getOutput returns.
     */
    private float totalRoughness;

    public RoughnessProcessor() {
    }

    public float getContrastPeakThreshold() {
        return contrastPeakThreshold;
    }

    public void setContrastPeakThreshold(float contrastPeakThreshold) {
        this.contrastPeakThreshold = contrastPeakThreshold;
    }

    public Roughness getRoughness() {
        return roughness;
    }

    public void setRoughness(final Roughness roughness) {
        if (roughness == null) throw new NullPointerException();
        this.roughness = roughness;
    }

    public void reset() {
        super.reset();
        maxMagnitude = Float.NEGATIVE_INFINITY;
        minMagnitude = Float.POSITIVE_INFINITY;
        peakContrastThreshold = 0;
        framePeaksList = new ArrayList<FramePeaks>();
        framePeaksIterator = null;
    }

    /**
     * process and read are overridden and never call this, so calling it directly throws.
     */
    @Override
    protected Float processNext(LinearFrequencySpectrum input) throws IOException {
        throw new RuntimeException("This method is not used by the implementation");
    }

    @Override
    public void process(LinearFrequencySpectrum input) throws IOException {
        final FramePeaks framePeaks = computeFramePeaks(input);
        framePeaksList.add(framePeaks);
    }

    @Override
    public void flush() throws IOException {
        for (FramePeaks peaks : framePeaksList) {
            // The threshold now reflects the range of every buffered frame, so earlier frames are
            // pruned using the magnitudes of later ones.
            peaks.removeWeakPeaks(peakContrastThreshold);
            totalRoughness = peaks.computeRoughness(roughness);
            signalProcessorSupport.process(totalRoughness);
        }
        // Emitted frames are dropped, so a second flush (getOutput) does not send them again.
        framePeaksList.clear();
        super.flush();
    }

    @Override
    public Float getOutput() throws IOException {
        flush();
        return totalRoughness;
    }

    /**
     * Pull mode: the first call drains the whole source and prunes every frame, then each call
     * returns one frame's roughness in arrival order.
     */
    public Float read() throws IOException {
        if (framePeaksList.isEmpty()) {
            LinearFrequencySpectrum spectrum = getConnectedSource().read();
            while (spectrum != null) {
                final FramePeaks framePeaks = computeFramePeaks(spectrum);
                framePeaksList.add(framePeaks);
                spectrum = getConnectedSource().read();
            }
            for (FramePeaks peaks : framePeaksList) {
                peaks.removeWeakPeaks(peakContrastThreshold);
            }
            framePeaksIterator = framePeaksList.iterator();
        }
        if (framePeaksIterator != null && framePeaksIterator.hasNext()) {
            final FramePeaks framePeaks = framePeaksIterator.next();
            final float totalRoughness = framePeaks.computeRoughness(roughness);
            return totalRoughness;
        }
        // Once exhausted it returns null and clears the buffer, so a later call drains the source
        // again.
        framePeaksList.clear();
        framePeaksIterator = null;
        return null;
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RoughnessProcessor that = (RoughnessProcessor) o;

        if (Float.compare(that.contrastPeakThreshold, contrastPeakThreshold) != 0) return false;
        if (roughness != null ? !roughness.equals(that.roughness) : that.roughness != null) return false;

        return true;
    }

    public int hashCode() {
        int result = roughness != null ? roughness.hashCode() : 0;
        result = 31 * result + (contrastPeakThreshold != +0.0f ? Float.floatToIntBits(contrastPeakThreshold) : 0);
        return result;
    }

    public String toString() {
        return "RoughnessProcessor{" +
                "roughness=" + roughness +
                ", contrastPeakThreshold=" + contrastPeakThreshold +
                '}';
    }

    private FramePeaks computeFramePeaks(final LinearFrequencySpectrum input) {
        final float[] magnitudes = input.getMagnitudes();
        final float min = Floats.min(magnitudes);
        maxMagnitude = Math.max(Floats.max(magnitudes), maxMagnitude);
        minMagnitude = Math.min(min, minMagnitude);
        peakContrastThreshold = contrastPeakThreshold * (maxMagnitude - minMagnitude);
        // The peak picker gets 0 and half the magnitude array's length as its bounds, e.g. 0 and
        // 512 for 1024 bins.
        final Peaks.ContrastPeak[] peaks = Peaks.createAbsoluteContrastPeakPicker(peakContrastThreshold).findPeaks(magnitudes, 0, magnitudes.length / 2);
        final FramePeaks framePeaks = new FramePeaks();
        for (Peaks.ContrastPeak peak : peaks) {
            // The magnitude is read from the spectrum at the peak index, and the frequency comes
            // from the spectrum's own bin-to-frequency mapping.
            framePeaks.addPeak(new ContrastPeakFrequency(magnitudes[peak.getIndex()], input.getFrequency(peak.getIndex()), peak.getContrast()));
        }
        return framePeaks;
    }

    /**
     * formula used in plomp-levelt's textbook dissonance curve.
     */
    public static double plompLeveltDissonance(final float freq1, final float freq2) {
        final double b1 = 3.51; // slope of the increased curve
        final double b2 = 5.75; // slope of the decreased curve
        final double offset = 18.96;
        final double slope = 0.0207;
        // Worked example for 440 Hz and 460 Hz: a = 0.24 / (0.0207 * 440 + 18.96) ≈ 0.00855, and
        // with a 20 Hz gap the result is exp(-0.600) - exp(-0.983) ≈ 0.549 - 0.374 ≈ 0.175.
        final double a = .24 / ((slope * Math.min(freq1, freq2)) + offset);
        final float freqDiff = Math.abs(freq2 - freq1);
        // Equal frequencies give exp(0) - exp(0) = 0, so a peak paired with itself contributes
        // nothing under either shipped formula.
        return Math.exp((a * -b1) * freqDiff) - Math.exp((a * -b2) * freqDiff);
    }

    private static class ContrastPeakFrequency {

        private float magnitude;
        private float frequency;
        private float contrast;

        private ContrastPeakFrequency(final float magnitude, final float frequency, final float contrast) {
            this.magnitude = magnitude;
            this.frequency = frequency;
            this.contrast = contrast;
        }

        public final float getMagnitude() {
            return magnitude;
        }

        public final float getFrequency() {
            return frequency;
        }

        public final float getContrast() {
            return contrast;
        }
    }

    private class FramePeaks {

        private List<ContrastPeakFrequency> peaks;

        private FramePeaks() {
            peaks = new ArrayList<ContrastPeakFrequency>();
        }

        public final void addPeak(final ContrastPeakFrequency peak) {
            peaks.add(peak);
        }

        public final void removeWeakPeaks(final float peakContrastThreshold) {
            final Iterator<ContrastPeakFrequency> peakIterator = peaks.iterator();
            while (peakIterator.hasNext()) {
                final ContrastPeakFrequency peak = peakIterator.next();
                // Peaks whose contrast is exactly at the threshold are kept.
                if (peak.getContrast() < peakContrastThreshold) {
                    peakIterator.remove();
                }
            }
        }

        public final float computeRoughness(final Roughness roughness) {
            float totalRoughness = 0;
            for (int i = 0; i < peaks.size(); i++) {
                final ContrastPeakFrequency peak1 = peaks.get(i);
                // Starting j at i counts each unordered pair once plus each self-pair, so three
                // peaks make six calls to the formula.
                for (int j = i; j < peaks.size(); j++) {
                    final ContrastPeakFrequency peak2 = peaks.get(j);
                    totalRoughness += roughness.roughness(peak1.getFrequency(), peak2.getFrequency(), peak1.getMagnitude(), peak2.getMagnitude());
                }
            }
            return totalRoughness;
        }

    }

}
