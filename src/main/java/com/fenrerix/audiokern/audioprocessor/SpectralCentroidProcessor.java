package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.FFTSupport;
import com.fenrerix.audiokern.math.Logarithm;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;

import java.io.IOException;

/**
 * <p>Calculates the spectral centroid of a mono power spectrum.</p>
 * <p>A "centroid" is the mean location of a region of "mass". Together with the centroid value, this implementation
 * also outputs the spread of the "mass" distribution around this center.</p>
 * <p>The spectral centroid is the mean of the power spectrum of the signal, weighted by the power spectrum values
 * themselves and by a {@link WeightFunction} of the bin index, power and frequency of each bin.</p>
 */
public class SpectralCentroidProcessor extends AbstractSignalProcessor<LinearFrequencySpectrum, SpectralCentroidProcessor.Centroid> {

    /**
     * Function used to construct a weighted mean.
     */
    public interface WeightFunction {
        double weight(final int i, final float p, final float f);
    }

    /**
     * Simple proportional factor: index + 1
     */
    public static final WeightFunction INDEX_PLUS_1 = new WeightFunction() {
        @Override
        public final double weight(final int i, final float p, final float f) {
            // One is added so that bin 0 still has a nonzero weight.
            return i + 1;
        }

        @Override
        public final String toString() {
            return "INDEX_PLUS_1";
        }
    };

    /**
     * Proportional in log2 of frequency kHz: log2(freq / 1000).
     */
    public static final WeightFunction LOG2_FREQ_DIV_1000 = new WeightFunction() {
        @Override
        public final double weight(final int i, final float p, final float f) {
            // Negative below 1 kHz and zero at 1 kHz. Weights can therefore cancel, and a centroid
            // can be negative: 500 Hz gives -1, 2 kHz gives 1.
            return Logarithm.log2(f / 1000f);
        }

        @Override
        public final String toString() {
            return "LOG2_FREQ_DIV_1000";
        }
    };

    public static final WeightFunction DEFAULT_WEIGHT_FUNCTION = INDEX_PLUS_1;

    private boolean collapseSub62_5Hz = false;
    private WeightFunction weightFunction = DEFAULT_WEIGHT_FUNCTION;

    /**
     * @return whether to collapse all bins up to 62.5Hz into one bin
     */
    public boolean isCollapseSub62_5Hz() {
        return collapseSub62_5Hz;
    }

    /**
     * @return the weight function used to calculate the spectral centroid
     */
    public WeightFunction getWeightFunction() {
        return weightFunction;
    }

    /**
     * Sets the weight function to use for calculating the spectral centroid.
     *
     * @param weightFunction weight function
     */
    public void setWeightFunction(WeightFunction weightFunction) {
        this.weightFunction = weightFunction;
    }

    /**
     * If all frequency bins up to 62.5Hz should be collapsed into one bin.
     *
     * @param collapseSub62_5Hz whether to collapse all bins up to 62.5Hz into one bin
     */
    public void setCollapseSub62_5Hz(boolean collapseSub62_5Hz) {
        this.collapseSub62_5Hz = collapseSub62_5Hz;
    }

    @Override
    protected Centroid processNext(LinearFrequencySpectrum powerSpectrum) throws IOException {
        // A null audio format passes this check, but processNext reads its sample rate further
        // down.
        if (powerSpectrum.getAudioFormat()!= null && powerSpectrum.getAudioFormat().getChannels() != 1) {
            throw new IOException("Source must be mono.");
        }

        // Index of the last bin at or below 62.5 Hz, truncated toward zero. With a bandwidth of
        // 10.77 Hz per bin (44100 Hz, 4096 samples) this gives 5, so bins 0 to 5 are collapsed.
        final int indexThreshold = (int)(62.5 / powerSpectrum.getBandwidth());
        // When collapsing is off, the same array from the spectrum is used unchanged; nothing
        // below writes to it.
        final float[] powers = collapseSubBass(powerSpectrum.getPowers(), indexThreshold);

        double sumOfWeightedValues = 0;
        double sumOfValues = 0;

        for (int i = 0; i < powers.length; i++) {
            final float value = powers[i];
            sumOfValues += value;
            // The frequency is read from the spectrum's audio format without a null check, even
            // though the mono test above allows a null format.
            final double weight = weightFunction.weight(i, value, binFrequency(powers, i, indexThreshold, powerSpectrum.getAudioFormat().getSampleRate()));
            sumOfWeightedValues += value * weight;
        }

        final double value;
        final double spread;
        // A silent frame has no mass, so both centroid and spread are NaN instead of a division by
        // zero.
        if (sumOfValues == 0) {
            value = Double.NaN;
            spread = Double.NaN;
        } else {
            value = sumOfWeightedValues / sumOfValues;

            // standard deviation between weighted centroid and data points
            double v = 0;
            // Second pass, needed because the spread is measured around the mean found by the
            // first pass. It uses the same weights, so the spread is in the weight function's
            // units (index or log2 kHz), not in Hz.
            for (int i = 0; i < powers.length; i++) {
                final float p = powers[i];
                final double f = weightFunction.weight(i, p, binFrequency(powers, i, indexThreshold, powerSpectrum.getAudioFormat().getSampleRate()));
                final double diff = f - value;
                v += p * (diff * diff);
            }
            // Power-weighted standard deviation: the square root of the sum of p * (w - mean)^2
            // divided by the sum of p.
            spread = Math.sqrt(v / sumOfValues);
        }

        return new Centroid((float)value, (float)spread);
    }

    /**
     * Returns an array that is indexThreshold entries shorter. Bin 0 holds the summed power of
     * original bins 0 to indexThreshold, and later bins are shifted down by indexThreshold.
     */
    private float[] collapseSubBass(final float[] powers, final int indexThreshold) {
        final float[] shorterPowers;

        if (collapseSub62_5Hz) {
            // Requires indexThreshold < powers.length, otherwise the size is zero or negative.
            shorterPowers = new float[powers.length - indexThreshold];

            // sum up all energy in bins 0 to indexThreshold into bin 0
            for (int i = 0; i <= indexThreshold; i++) {
                shorterPowers[0] += powers[i];
            }
            // copy rest of powers
            System.arraycopy(powers, indexThreshold + 1, shorterPowers, 1, powers.length - indexThreshold - 1);
        } else {
            shorterPowers = powers;
        }

        return shorterPowers;
    }

    /**
     * Maps an index in the possibly shortened array back to a frequency in Hz. The index is a
     * double but is always truncated to int.
     */
    private float binFrequency(final float[] shorterPowers, final double i, final int indexThreshold, final float sampleRate) {
        if (collapseSub62_5Hz) {
            if ((int) i == 0) {
                // center of the collapsed 0-62.5Hz band
                return 31.25f;
            } else {
                // shift back to the original bin index, in a transform of the original length
                return (float) FFTSupport.indexToFrequency((shorterPowers.length + indexThreshold) << 1, sampleRate, (int) i + indexThreshold);
            }
        }
        return (float) FFTSupport.indexToFrequency(shorterPowers.length << 1, sampleRate, (int)i);
    }

    /**
     * POJO containing the simple data structure used to pass the results from {@link SpectralCentroidProcessor#processNext(com.fenrerix.jipes.audio.LinearFrequencySpectrum)}.
     */
    public static class Centroid {
        private float value;
        private float spread;

        public Centroid(float value, float spread) {
            this.value = value;
            this.spread = spread;
        }

        public float getValue() {
            return value;
        }

        public float getSpread() {
            return spread;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Centroid centroid = (Centroid) o;

            if (Float.compare(centroid.spread, spread) != 0) return false;
            return Float.compare(centroid.value, value) == 0;

        }

        @Override
        public int hashCode() {
            // Checks +0.0f so that -0.0f and 0.0f hash alike. This differs from equals, which uses
            // Float.compare and tells them apart.
            int result = (value != +0.0f ? Float.floatToIntBits(value) : 0);
            result = 31 * result + (spread != +0.0f ? Float.floatToIntBits(spread) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Centroid{" +
                "value=" + value +
                ", spread=" + spread +
                '}';
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SpectralCentroidProcessor that = (SpectralCentroidProcessor) o;

        if (collapseSub62_5Hz != that.collapseSub62_5Hz) return false;
        // Weight functions are compared with their own equals. The two built-in constants are
        // anonymous classes, so only the same instance matches.
        return !(weightFunction != null ? !weightFunction.equals(that.weightFunction) : that.weightFunction != null);

    }

    @Override
    public int hashCode() {
        int result = (collapseSub62_5Hz ? 1 : 0);
        result = 31 * result + (weightFunction != null ? weightFunction.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SpectralCentroidProcessor{" +
            "collapseSub62_5Hz=" + collapseSub62_5Hz +
            ", weightFunction=" + weightFunction +
            '}';
    }
}
