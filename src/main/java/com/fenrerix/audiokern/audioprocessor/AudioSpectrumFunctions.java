package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.audiokern.math.Logarithm;
import com.fenrerix.jipes.audio.AudioSpectrum;
import com.fenrerix.jipes.audio.LogFrequencySpectrum;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.math.AggregateFunction;
import com.fenrerix.jipes.math.MapFunction;

/**
 * AudioSpectrumFunctions.
 */
public class AudioSpectrumFunctions {

    /**
     * Returns a <code>MapFunction</code> that computes the spectral flatness (ratio of geometric to arithmetic
     * mean of the powers) for <code>bandCount</code> quarter-octave bands, starting at
     * 1000Hz * 2<sup>firstBandIndex / 4</sup>.
     *
     * @param firstBandIndex index of the first quarter-octave band relative to 1000Hz
     * @param bandCount number of bands
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createSpectralFlatnessFunction(final int firstBandIndex, final int bandCount) {

        // There are bandCount + 1 edges, one more than the number of bands. With firstBandIndex -8
        // and bandCount 24, the edges run from 250Hz to 250 * 2^6 = 16000Hz.
        final float[] bandEdges = new float[bandCount + 1];
        final float baseFrequency = 1000f * (float)Math.pow(2.0d, (double)firstBandIndex * 0.25d);
        for (int i = 0; i < bandCount + 1; i++) {
            // quarter-octave band edges starting at baseFrequency
            bandEdges[i] = (float)(baseFrequency * Math.pow(2.0d, i * 0.25d));
        }
        final float[] bandFrequencies = new float[bandCount];
        return new MapFunction<AudioSpectrum>() {
            public AudioSpectrum map(final AudioSpectrum spectrum) {
                final float[] powerSpectrum = spectrum.getPowers();
                final float[] frequencies = spectrum.getFrequencies();
                final float[] spectrum24band = new float[bandCount];
                // for each power value in the spectrum
                int start = -1;
                int band = -1;
                for (int i = 0; i < frequencies.length; i++) {
                    // determine the band
                    // 4 bands per octave, starting at baseFrequency
                    // frequencies below baseFrequency yield negative band indices and are skipped
                    final int index = (int)Math.floor(Logarithm.log2(frequencies[i] / baseFrequency) * 4d);
                    // A band ends where the computed index changes. The powers from start up to,
                    // but not including, i summarize the band just left. For example, with a base
                    // of 250Hz, 300Hz gives floor(log2(1.2) * 4) = floor(1.05) = 1.
                    if (band != index) {
                        // we have left a band (or the first time around)
                        if (start != -1 && band >= 0) { // we don't get the first or sub-frequency band...
                            final float geometricMean = Floats.geometricMean(powerSpectrum, start, i);
                            final float arithmeticMean = Floats.arithmeticMean(powerSpectrum, start, i);
                            // A zero arithmetic mean counts as perfectly flat (1), which avoids
                            // dividing by zero.
                            if (arithmeticMean != 0) {
                                spectrum24band[band] = geometricMean / arithmeticMean;
                            } else {
                                spectrum24band[band] = 1;
                            }
                        }
                        start = i;
                        band = index;
                    }
                    // The last band is only written once a bin beyond it is reached. A band that
                    // no bin falls into, or that is still open when the frequencies run out, stays
                    // 0.
                    // A wide bin spacing can step past bandCount without landing on it.
                    if (band >= bandCount) { // we filled all the bands
                        break;
                    }
                }
                return new MultiBandSpectrum(spectrum.getFrameNumber(), spectrum24band, bandFrequencies, spectrum.getAudioFormat(), bandEdges);
            }

            public String toString() {
                return "SPECTRAL_FLATNESS_SPECTRUM";
            }
        };
    }

    /**
     * Grouping (logarithmically spaced) of the power-spectrum by octave.
     *
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createGroupPowerSpectrumFunction() {
        return new MapFunction<AudioSpectrum>() {
            private float[] imaginaryData;

            public AudioSpectrum map(final AudioSpectrum spectrum) {
                final float[] frequencies = spectrum.getFrequencies();
                final float[] powerSpectrum = spectrum.getPowers();
                final float[] groupedPowerSpectrum = new float[powerSpectrum.length];
                final float[] groupedFrequencies = new float[powerSpectrum.length];
                int count = 0;
                // max starts at 4, the group size for 2000-4000Hz. This keeps the first bin above
                // 2000Hz from being treated as an octave change.
                int max = 4;
                int groupSize = 0;
                for (int i = 0; i < powerSpectrum.length; i++) {
                    final float frequency = frequencies[i];
                    if (frequency < 1000) {
                        // keep the frequencies below 1000Hz as they are...
                        groupedPowerSpectrum[count] = powerSpectrum[i];
                        groupedFrequencies[count] = frequency;
                        count++;
                    } else if (frequency < 2000) {
                        // group the octave between 1000Hz and 2000Hz in pairs
                        if (groupSize == 1) {
                            groupedPowerSpectrum[count] = (powerSpectrum[i] + powerSpectrum[i - 1]) / 2;
                            groupedFrequencies[count] = (frequency + frequencies[i - 1]) / 2;
                            count++;
                            groupSize = 0;
                        } else {
                            groupSize = 1;
                        }
                    } else {
                        // group size for this octave: a power of two that doubles with each octave above 1000Hz
                        final int base = (int)Math.pow(2, (int)Logarithm.log2(frequency / 1000) + 1);
                        // When the octave changes while the current group is less than half full,
                        // the collected bins are dropped and this bin starts a group of the new
                        // size. A group that is at least half full is completed with the old size,
                        // so it may straddle the octave boundary.
                        if (base != max && groupSize < max / 2) {
                            groupSize = 1;
                            max = base;
                        } else if (groupSize == max - 1) {
                            // we've reached the number of buckets in this group
                            // compute the average of the bucket's powers and frequencies
                            float sum = 0;
                            float freq = 0;
                            for (int j = 0; j < max; j++) {
                                sum += powerSpectrum[i - j];
                                freq += frequencies[i - j];
                            }
                            // The group holds the bins i - max + 1 through i. Their powers and
                            // frequencies are averaged with equal weight.
                            final float mean = sum / max;
                            freq /= max;
                            groupedPowerSpectrum[count] = mean;
                            groupedFrequencies[count] = freq;
                            count++;
                            groupSize = 0;
                            // The new octave's size only takes effect after a group is complete.
                            max = base;
                        } else {
                            groupSize++;
                        }
                    }
                }

                final float[] realGroupedPowerSpectrum = new float[count];
                final float[] realGroupedFrequencies = new float[count];

                System.arraycopy(groupedPowerSpectrum, 0, realGroupedPowerSpectrum, 0, count);
                System.arraycopy(groupedFrequencies, 0, realGroupedFrequencies, 0, count);

                // take the square root of each grouped power value
                for (int i = 0; i < count; i++) {
                    // The averaged powers become the real part of the result, next to an all-zero
                    // imaginary part.
                    realGroupedPowerSpectrum[i] = (float)Math.sqrt(realGroupedPowerSpectrum[i]);
                }
                // The zero imaginary array is kept in this function instance and reused while the
                // length stays the same. Every spectrum returned with that length shares it. It is
                // never written here, so it stays zero only as long as no consumer writes to it.
                if (this.imaginaryData == null || this.imaginaryData.length != realGroupedPowerSpectrum.length) {
                    this.imaginaryData = new float[realGroupedPowerSpectrum.length];
                }
                return new LogFrequencySpectrum(spectrum.getFrameNumber(), realGroupedPowerSpectrum, this.imaginaryData, spectrum.getAudioFormat(), 0f, realGroupedFrequencies);
            }

            public String toString() {
                return "GROUP_POWER_SPECTRUM";
            }
        };
    }

    /**
     * Searches for the frequency with highest power value.
     */
    public static AggregateFunction<AudioSpectrum, Float> STRONGEST_PARTIAL = new AggregateFunction<AudioSpectrum, Float>() {

        public Float aggregate(final AudioSpectrum spectrum) {
            int index = -1;
            final float[] magnitudes = spectrum.getPowers();
            // Starting below zero lets the first non-negative power win. Ties keep the lowest bin.
            // For an empty spectrum, index stays -1 when passed to getFrequency.
            float max = -1;
            for (int i = 0; i < magnitudes.length; i++) {
                final float magnitude = magnitudes[i];
                if (magnitude > max) {
                    max = magnitude;
                    index = i;
                }
            }
            return spectrum.getFrequency(index);
        }

        public String toString() {
            return "STRONGEST_PARTIAL";
        }

    };

    /**
     * Computes the spectral centroid as the power-weighted mean of the (1-based) bin indices.
     * If there is no power at all, the middle bin index is returned; for an empty spectrum, <code>NaN</code>.
     */
    public static AggregateFunction<AudioSpectrum, Float> SPECTRAL_CENTROID = new AggregateFunction<AudioSpectrum, Float>() {

        public Float aggregate(final AudioSpectrum spectrum) {
            final float[] powerSpectrum = spectrum.getPowers();
            double count = 0;
            double weightedFrequency = 0;
            for (int i = 0; i < powerSpectrum.length; i++) {
                final double power = powerSpectrum[i];
                count += power;
                // Bins are weighted 1-based. For powers {0, 2, 0, 2}, the centroid is (2*2 + 2*4)
                // / 4 = 3.
                weightedFrequency += power * (i + 1);
            }
            final double result;
            // An empty spectrum has no meaningful centroid, so NaN is returned rather than a bin
            // index.
            if (count == 0 && powerSpectrum.length == 0) {
                result = Double.NaN;
            } else {
                if (count == 0) {
                    // assume a uniform distribution if no energy is present
                    result = (powerSpectrum.length + 1d) / 2d;
                } else {
                    result = weightedFrequency / count;
                }
            }
            return (float)result;
        }

        public String toString() {
            return "SPECTRAL_CENTROID";
        }

    };

    /**
     * Computes the spectral spread, i.e. the power-weighted standard deviation of the (1-based) bin indices
     * around the spectral centroid.
     */
    public static AggregateFunction<AudioSpectrum, Float> SPECTRAL_SPREAD = new AggregateFunction<AudioSpectrum, Float>() {

        public Float aggregate(final AudioSpectrum spectrum) {
            final float[] powerSpectrum = spectrum.getPowers();
            double count = 0;
            double weightedFrequency = 0;
            for (int i = 0; i < powerSpectrum.length; i++) {
                final double power = powerSpectrum[i];
                count += power;
                weightedFrequency += power * (i + 1);
            }

            final double result;
            if (count == 0 && powerSpectrum.length == 0) {
                result = Double.NaN;
            } else if (count == 0) {
                // assume a uniform distribution if no energy is present
                final double centroid = (powerSpectrum.length + 1d) / 2d;
                double sum = 0;
                for (int i = 0; i < powerSpectrum.length; i++) {
                    final double offset = i + 1 - centroid;
                    sum += offset * offset;
                }
                result = Math.sqrt(sum / powerSpectrum.length);
            } else {
                final double centroid = weightedFrequency / count;
                double sum = 0;
                for (int i = 0; i < powerSpectrum.length; i++) {
                    final float magnitude = powerSpectrum[i];
                    final double offset = i + 1 - centroid;
                    sum += magnitude * offset * offset;
                }

                // The variance is normalized by total power, matching the weights used for the
                // centroid.
                result = Math.sqrt(sum / count);
            }
            return (float)result;
        }

        public String toString() {
            return "SPECTRAL_SPREAD";
        }

    };

    /**
     * Folds a {@link LogFrequencySpectrum} into 12 values by summing up every 12th bin.
     * The frequencies of the first 12 bins are used as the resulting frequencies.
     */
    public static MapFunction<LogFrequencySpectrum> PITCH_TO_CHROMA = new PitchToChroma();

    /**
     * Implements the frequency below which a certain percentage of the accumulated
     * magnitudes of the {@link AudioSpectrum} are located.
     *
     * @param percentThreshold a number between 0 and 1
     * @return AggregateFunction
     */
    public static AggregateFunction<AudioSpectrum, Float> createRollOffFunction(final float percentThreshold) {
        return new RollOffFunction(percentThreshold);
    }

    /**
     * Implements the bin below which a certain percentage of the accumulated
     * magnitudes of the {@link AudioSpectrum} are located.
     *
     * @param percentThreshold a number between 0 and 1
     * @return AggregateFunction
     */
    public static AggregateFunction<AudioSpectrum, Integer> createRollOffBinFunction(final float percentThreshold) {
        return new RollOffBinFunction(percentThreshold);
    }

    /**
     * Creates an <code>AggregateFunction</code> that computes the ratio of the magnitudes in the spectrum that are
     * at or above the bin of a given <code>cutoffFrequency</code>.
     *
     * @param cutoffFrequency the cutoff frequency in Hz.
     * @return AggregateFunction
     */
    public static AggregateFunction<AudioSpectrum, Float> createBrightnessFunction(final float cutoffFrequency) {
        return new BrightnessFunction(cutoffFrequency);
    }

    /**
     * Removes all frequencies from the bin of <code>cutoffFrequency</code> upwards, everything
     * below is kept as is.
     *
     * @param cutoffFrequency cutoff frequency in Hz
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createLowPassFilter(final float cutoffFrequency) {
        return new MapFunction<AudioSpectrum>() {
            public AudioSpectrum map(final AudioSpectrum spectrum) {
                // Bins [0, bin) are copied and the rest stay zero, so the length is unchanged.
                // System.arraycopy throws if bin is negative or larger than the array.
                final int bin = spectrum.getBin(cutoffFrequency);
                final float[] real;
                if (spectrum.getRealData() != null) {
                    real = new float[spectrum.getRealData().length];
                    System.arraycopy(spectrum.getRealData(), 0, real, 0, bin);
                } else {
                    real = null;
                }
                final float[] imaginary;
                if (spectrum.getImaginaryData() != null) {
                    imaginary = new float[spectrum.getImaginaryData().length];
                    System.arraycopy(spectrum.getImaginaryData(), 0, imaginary, 0, bin);
                } else {
                    imaginary = null;
                }
                return spectrum.derive(real, imaginary);
            }
        };
    }

    /**
     * Removes all bins from <code>cutoffBin</code> upwards, everything
     * below is kept as is.
     *
     * @param cutoffBin the cutoff frequency bin
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createLowPassFilter(final int cutoffBin) {
        return new MapFunction<AudioSpectrum>() {
            public AudioSpectrum map(final AudioSpectrum spectrum) {
                final float[] real;
                if (spectrum.getRealData() != null) {
                    real = new float[spectrum.getRealData().length];
                    // cutoffBin has to lie between 0 and the data length, or System.arraycopy
                    // throws.
                    System.arraycopy(spectrum.getRealData(), 0, real, 0, cutoffBin);
                } else {
                    real = null;
                }
                final float[] imaginary;
                if (spectrum.getImaginaryData() != null) {
                    imaginary = new float[spectrum.getImaginaryData().length];
                    System.arraycopy(spectrum.getImaginaryData(), 0, imaginary, 0, cutoffBin);
                } else {
                    imaginary = null;
                }
                return spectrum.derive(real, imaginary);
            }
        };
    }


    /**
     * Removes all frequencies below the bin of <code>cutoffFrequency</code>, everything from
     * that bin upwards is kept as is.
     *
     * @param cutoffFrequency cutoff frequency in Hz
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createHighPassFilter(final float cutoffFrequency) {
        return new MapFunction<AudioSpectrum>() {
            public AudioSpectrum map(final AudioSpectrum spectrum) {
                final int bin = spectrum.getBin(cutoffFrequency);
                final float[] real;
                if (spectrum.getRealData() != null) {
                    real = new float[spectrum.getRealData().length];
                    // Bins [bin, length) are copied and the lower bins stay zero. The same
                    // arraycopy range rule applies to bin.
                    System.arraycopy(spectrum.getRealData(), bin, real, bin, spectrum.getRealData().length - bin);
                } else {
                    real = null;
                }
                final float[] imaginary;
                if (spectrum.getImaginaryData() != null) {
                    imaginary = new float[spectrum.getImaginaryData().length];
                    System.arraycopy(spectrum.getImaginaryData(), bin, imaginary, bin, spectrum.getImaginaryData().length - bin);
                } else {
                    imaginary = null;
                }
                return spectrum.derive(real, imaginary);
            }
        };
    }

    /**
     * Removes all bins below <code>cutoffBin</code>, everything equal
     * or above is kept as is.
     *
     * @param cutoffBin the cutoff bin
     * @return MapFunction
     */
    public static MapFunction<AudioSpectrum> createHighPassFilter(final int cutoffBin) {
        return new MapFunction<AudioSpectrum>() {
            public AudioSpectrum map(final AudioSpectrum spectrum) {
                final float[] real;
                if (spectrum.getRealData() != null) {
                    real = new float[spectrum.getRealData().length];
                    // cutoffBin has to lie between 0 and the data length, or System.arraycopy
                    // throws.
                    System.arraycopy(spectrum.getRealData(), cutoffBin, real, cutoffBin, spectrum.getRealData().length - cutoffBin);
                } else {
                    real = null;
                }
                final float[] imaginary;
                if (spectrum.getImaginaryData() != null) {
                    imaginary = new float[spectrum.getImaginaryData().length];
                    System.arraycopy(spectrum.getImaginaryData(), cutoffBin, imaginary, cutoffBin, spectrum.getImaginaryData().length - cutoffBin);
                } else {
                    imaginary = null;
                }
                return spectrum.derive(real, imaginary);
            }
        };
    }

    // -------------------------------------------------------------------------
    // P R I V A T E   C L A S S E S
    // -------------------------------------------------------------------------

    private static class RollOffFunction implements AggregateFunction<AudioSpectrum, Float> {

        private RollOffBinFunction binFunction;

        private RollOffFunction(final float percentThreshold) {
            this.binFunction = new RollOffBinFunction(percentThreshold);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final RollOffFunction that = (RollOffFunction)o;

            if (!binFunction.equals(that.binFunction)) return false;

            return true;
        }

        public int hashCode() {
            return binFunction.hashCode();
        }

        public String toString() {
            return "RollOffFunction{" +
                    "percentThreshold=" + binFunction.getPercentThreshold() +
                    '}';
        }

        public Float aggregate(final AudioSpectrum spectrum) {
            // Equality, hashing and the threshold are all delegated to the bin function, so both
            // kinds of roll-off agree on the same spectrum.
            return spectrum.getFrequency(binFunction.computeRollOffBin(spectrum));
        }

    }

    private static class RollOffBinFunction implements AggregateFunction<AudioSpectrum, Integer> {
        private float percentThreshold;

        private RollOffBinFunction(final float percentThreshold) {
            // The range check is inclusive. NaN passes it, because every comparison with NaN is
            // false.
            if (percentThreshold < 0f || percentThreshold > 1f) throw new IllegalArgumentException();
            this.percentThreshold = percentThreshold;
        }

        public Integer computeRollOffBin(final AudioSpectrum spectrum) {
            final float[] magnitudes = spectrum.getMagnitudes();
            // The result is the first bin whose running sum strictly exceeds p. For magnitudes {1,
            // 2, 3, 4} and 0.5, p is 5, the running sums are 1, 3, 6, and the result is bin 2.
            final float p = Floats.sum(magnitudes) * percentThreshold;
            float count = 0;
            for (int i = 0; i < magnitudes.length; i++) {
                count += magnitudes[i];
                if (count > p) {
                    return i;
                }
            }
            // This is reached when no bin pushes the sum above p: all-zero magnitudes, a NaN
            // threshold, or a threshold of 1 when the float sums come out equal. The result is
            // then bin 0, not the last bin.
            return 0;
        }

        public float getPercentThreshold() {
            return percentThreshold;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RollOffBinFunction that = (RollOffBinFunction)o;

            if (Float.compare(that.percentThreshold, percentThreshold) != 0) return false;

            return true;
        }

        public int hashCode() {
            // Both zeros hash to 0. equals uses Float.compare, which tells -0.0 from 0.0 and
            // treats NaN as equal to itself, so equal instances still hash alike.
            return (percentThreshold != +0.0f ? Float.floatToIntBits(percentThreshold) : 0);
        }

        public String toString() {
            return "RollOffBinFunction{" +
                    "percentThreshold=" + percentThreshold +
                    '}';
        }

        public Integer aggregate(final AudioSpectrum spectrum) {
            return computeRollOffBin(spectrum);
        }

    }

    private static class BrightnessFunction implements AggregateFunction<AudioSpectrum, Float> {

        private float cutoffFrequency;

        private BrightnessFunction(final float cutoffFrequency) {
            // Zero is accepted, and the whole spectrum then counts as bright.
            if (cutoffFrequency < 0) throw new IllegalArgumentException("Cutoff frequency must be positive: " + cutoffFrequency);
            this.cutoffFrequency = cutoffFrequency;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BrightnessFunction that = (BrightnessFunction)o;

            if (Float.compare(that.cutoffFrequency, cutoffFrequency) != 0) return false;

            return true;
        }

        public int hashCode() {
            return (cutoffFrequency != +0.0f ? Float.floatToIntBits(cutoffFrequency) : 0);
        }

        public String toString() {
            return "BrightnessFunction{" +
                    "cutoffFrequency=" + cutoffFrequency +
                    '}';
        }

        public Float aggregate(final AudioSpectrum audioSpectrum) {
            // The Nyquist limit is only known from the spectrum's audio format, so it is checked
            // on each call rather than in the constructor.
            if (cutoffFrequency > audioSpectrum.getAudioFormat().getSampleRate() / 2f) {
                throw new IllegalArgumentException("Cutoff frequency must not be higher than Nyquist frequency (" + audioSpectrum.getAudioFormat().getSampleRate() / 2f + "Hz).");
            }
            final float[] sq = audioSpectrum.getMagnitudes();
            final float energy = Floats.sum(sq);
            // A silent spectrum yields 0 instead of the NaN that 0 / 0 would give.
            if (energy == 0) return 0f;
            final int cutoff = audioSpectrum.getBin(cutoffFrequency);
            float below = 0;
            for (int i=0; i < cutoff; i++) {
                below += sq[i];
            }
            // This is the share of magnitude at or above the cutoff bin. For {1, 1, 2} with cutoff
            // bin 1, it is (4 - 1) / 4 = 0.75.
            final float brightness = (energy - below) / energy;
            return brightness;
        }

    }

    private static class PitchToChroma implements MapFunction<LogFrequencySpectrum> {

        public LogFrequencySpectrum map(final LogFrequencySpectrum spectrum) {
            final float[] real = spectrum.getRealData();
            final float[] im = spectrum.getImaginaryData();
            final float[] f = spectrum.getFrequencies();
            final float[] chromaReal = new float[12];
            final float[] chromaIm = new float[12];
            // sum up...
            int max = 12 * (real.length / 12);
            for (int i = 0; i < max; i++) {
                chromaReal[i % 12] += real[i];
                chromaIm[i % 12] += im[i];
            }
            final float[] chromaFreq = new float[12];
            // The spectrum needs at least 12 frequencies, or System.arraycopy throws.
            System.arraycopy(f, 0, chromaFreq, 0, 12); // copy frequencies
            return new LogFrequencySpectrum(spectrum.getFrameNumber(), chromaReal, chromaIm, spectrum.getAudioFormat(), spectrum.getQ(), chromaFreq);
        }
    }

    /**
     * Downsamples a {@code LogFrequencySpectrum} to one bin per semitone by keeping only every
     * binsPerSemitone-th bin, starting at the given offset.
     */
    public static class LogFrequencySpectrumToPitchDownsampling implements MapFunction<LogFrequencySpectrum> {
        private final int offset;

        public LogFrequencySpectrumToPitchDownsampling() {
            this(0);
        }

        public LogFrequencySpectrumToPitchDownsampling(final int offset) {
            this.offset = offset;
        }

        public LogFrequencySpectrum map(final LogFrequencySpectrum in) {
            // A rounded value of 0 makes the integer divisions below throw ArithmeticException.
            final int stepsPerSemitone = Math.round(in.getBinsPerSemitone());
            final float[] real = in.getRealData();
            final float[] im = in.getImaginaryData();
            final float[] f = in.getFrequencies();

            // The output lengths round down, so trailing bins that do not fill a semitone are
            // dropped.
            final float[] outReal = new float[real.length / stepsPerSemitone];
            final float[] outIm = new float[im.length / stepsPerSemitone];
            final float[] outF = new float[f.length / stepsPerSemitone];

            for (int i = 0; i < outReal.length; i++) {
                // k stays in range for offsets from 0 to stepsPerSemitone - 1. Larger offsets can
                // run past the end. With 3 bins per semitone, 36 bins and offset 1, the picked
                // bins are 1, 4, ..., 34.
                final int k = i * stepsPerSemitone + offset;
                outReal[i] = real[k];
                outIm[i] = im[k];
                outF[i] = f[k];
            }
            return new LogFrequencySpectrum(in.getFrameNumber(), outReal, outIm, in.getAudioFormat(), in.getQ(), outF);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LogFrequencySpectrumToPitchDownsampling that = (LogFrequencySpectrumToPitchDownsampling)o;

            if (offset != that.offset) return false;

            return true;
        }

        public int hashCode() {
            return offset;
        }

        public String toString() {
            return "LogFrequencySpectrumToPitchDownsampling{" +
                    "offset=" + offset +
                    '}';
        }
    }

    /**
     * A background spectrum removal filter.  Subtracts a Hamming-weighted local mean from the magnitudes and,
     * if <code>normalize</code> is set, divides the positive remainder by the local standard deviation.
     */
    public static class BackgroundSpectrumRemoval implements MapFunction<LogFrequencySpectrum> {

        private boolean normalize = true;
        private float[] kernel;
        private int windowSemitones;

        public BackgroundSpectrumRemoval(final boolean normalize, final int semitones) {
            this.normalize = normalize;
            this.windowSemitones = semitones;
        }

        public BackgroundSpectrumRemoval(final boolean normalize) {
            this(normalize, 4);
        }

        public BackgroundSpectrumRemoval() {
            this(true);
        }

        public LogFrequencySpectrum map(final LogFrequencySpectrum in) {
            // The kernel is built once, from the bins per semitone of the first spectrum mapped,
            // and is reused for every later spectrum. With 3 bins per semitone and 4 semitones, it
            // has 13 taps.
            if (kernel == null) {
                final int size = Math.round(in.getBinsPerSemitone()) * windowSemitones + 1;
                final float[] kernel = new float[size];
                float sum = 0;
                final int length = kernel.length;
                for (int i = 0; i < length; i++) {
                    // These are symmetric Hamming weights, with equal values at i and length - 1 -
                    // i.
                    final float hamming = (float)(0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (length - 1.0)));
                    kernel[i] = hamming;
                    sum += hamming;
                }
                for (int i = 0; i < length; i++) {
                    // Normalizing the weights to sum 1 makes the convolution a weighted local mean
                    // rather than a scaled sum.
                    kernel[i] = kernel[i] / sum;
                }
                this.kernel = kernel;
            }
            final float[] inMag = in.getMagnitudes();

            final float[] means = convolveWithPadding(inMag, kernel);
            final float[] out = new float[inMag.length];

            if (normalize) {
                final float[] temp = new float[inMag.length];
                final float[] vars;

                for (int i = 0; i < temp.length; i++) {
                    final float d = inMag[i] - means[i];
                    temp[i] = d * d;
                }

                // Smoothing the squared deviations with the same kernel gives a local variance
                // around each local mean.
                vars = convolveWithPadding(temp, kernel);

                // norm...
                for (int i = 0; i < means.length; i++) {
                    // Bins with zero local variance stay 0, which avoids dividing by zero.
                    if (vars[i] > 0) {
                        final float diff = inMag[i] - means[i];
                        if (diff > 0) out[i] = diff / (float)Math.sqrt(vars[i]);
                        else out[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < means.length; i++) {
                    final float diff = inMag[i] - means[i];
                    if (diff > 0) out[i] = diff;
                    else out[i] = 0;
                }
            }

            // The result carries the filtered magnitudes as its real part and an all-zero
            // imaginary part.
            return in.derive(out, new float[out.length]);
        }

        // valid convolution, padded at both ends with the first and last result value
        private static float[] convolveWithPadding(final float[] in, final float[] kernel) {
            final float[] conv = Floats.convolveValid(in, kernel);
            final float[] out = new float[in.length];
            // With a valid result of in.length - kernel.length + 1 values and an odd kernel, the
            // centered copy plus kernel.length / 2 pads on each side fill the output exactly. For
            // example, 100 bins and 13 taps give 88 values and 6 pads per side.
            System.arraycopy(conv, 0, out, kernel.length / 2, conv.length);
            for (int i = 0; i < kernel.length / 2; i++) {
                out[i] = conv[0];
                out[i + conv.length + (kernel.length / 2)] = conv[conv.length - 1];
            }
            return out;
        }
    }

}
