package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.Mauch2010Transform;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.SignalSource;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.LinearFrequencySpectrum;

import java.io.IOException;

/**
 * Computes the tuning of an audio track.
 * <p/>
 * The result is the deviation in cents, between -50 and +50.
 */
public class TuningProcessor extends AbstractSignalProcessor<LinearFrequencySpectrum, Byte> {

    public static final TuningAlgorithm MAUCH_2010 = new Mauch2010Tuning();
    public static final TuningAlgorithm SIMPLE_ENERGY = new SimpleEnergyTuning();
    private int fractionsPerSemitone = 100;
    /**
     * Length must always equal fractionsPerSemitone; the setter and reset() reallocate it
     * together.
     */
    private float[] accumulator = new float[fractionsPerSemitone];
    private TuningAlgorithm algorithm = MAUCH_2010;
    private boolean needsInit = true;

    public TuningAlgorithm getTuningAlgorithm() {
        return algorithm;
    }

    public void setTuningAlgorithm(final TuningAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public int getFractionsPerSemitone() {
        return fractionsPerSemitone;
    }

    public void setFractionsPerSemitone(final int fractionsPerSemitone) {
        this.fractionsPerSemitone = fractionsPerSemitone;
        // Discards accumulated energy, but the algorithm is only reinitialized after reset() sets
        // needsInit.
        this.accumulator = new float[fractionsPerSemitone];
    }

    /**
     * Resets the processor. If a source is connected, it will be reset too.
     */
    @Override
    public void reset() {
        if (getConnectedSource() != null) getConnectedSource().reset();
        this.accumulator = new float[fractionsPerSemitone];
        this.needsInit = true;
    }

    /**
     * Actually not used by this implementation.
     *
     * @param source spectrum
     * @return never returns
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected final Byte processNext(final LinearFrequencySpectrum source) throws IOException {
        // Both process() and read() feed the algorithm directly and bypass this method.
        throw new RuntimeException("This method is not used by the implementation");
    }

    public void process(final LinearFrequencySpectrum audioBuffer) throws IOException {
        // Init is deferred to the first spectrum because the algorithms need its sample rate,
        // sample count and bin layout.
        if (needsInit) {
            algorithm.init(audioBuffer, this);
            needsInit = false;
        }
        algorithm.process(audioBuffer, accumulator);
        // Recomputed from the whole accumulator, so lastOut reflects all input seen so far, not
        // just this buffer.
        lastOut = computeTuning(accumulator);
    }

    @Override
    public void flush() throws IOException {
        lastOut = computeTuning(accumulator);
        super.flush();
    }

    @Override
    public Byte read() throws IOException {
        final SignalSource connectedSource = getConnectedSource();
        LinearFrequencySpectrum in;
        // Pull mode: drains the source until it returns null and yields one value for the whole
        // stream. With no input the accumulator is all zero and the result is 0.
        while ((in = (LinearFrequencySpectrum) connectedSource.read()) != null) {
            if (needsInit) {
                algorithm.init(in, this);
                needsInit = false;
            }
            algorithm.process(in, accumulator);
        }
        return computeTuning(accumulator);
    }

    /**
     * Shifts an index by half a semitone's worth of fractions.
     */
    private int shiftIndex(final int i) {
        // With 100 fractions this adds 49, e.g. 0 -> 49. Where no modulo follows, the shifted
        // value must still fall inside 0..99.
        return i + (fractionsPerSemitone - 1) / 2;
    }

    /**
     * Computes the deviation from the accumulated bins by placing them around the unit circle
     * and taking the angle of their weighted sum.
     *
     * @param bins accumulated energy per semitone fraction
     * @return deviation in cents, between -50 and +50
     */
    private byte computeTuning(final float[] bins) {
        final int numBins = bins.length;
        // Each bin becomes one angle step on the circle; 100 bins give 3.6 degrees per step.
        final double val = 2.0 * Math.PI / numBins;
        double rvsum = 0f;
        double ivsum = 0f;
        for (int i = 0; i < numBins; i++) {
            final double ang = val * i;
            // Reading through shiftIndex cancels the shift applied when accumulating, so energy
            // for fraction or deviation d lands at angle d * val, modulo the circle.
            rvsum += Math.cos(ang) * bins[shiftIndex(i) % numBins];
            ivsum += Math.sin(ang) * bins[shiftIndex(i) % numBins];
        }
        final double phi = Math.atan2(ivsum, rvsum);
        // A full turn maps to one semitone of 100 cents, e.g. phi = pi/2 gives 25. phi lies in
        // (-pi, pi], so the result stays within -50..+50 and fits in a byte.
        final byte cents = (byte) Math.round(1200.0 * phi / (2 * Math.PI * 12));
        return cents;
    }

    /**
     * A TuningAlgorithm operates in two stages.
     */
    public interface TuningAlgorithm {
        void init(final AudioBuffer audioBuffer, final TuningProcessor processor);

        void process(AudioBuffer audioBuffer, float[] bins);
    }
    
    private static class Mauch2010Tuning implements TuningAlgorithm {

        private Mauch2010Transform transform;
        private TuningProcessor processor;

        /**
         * Gets called once in the beginning.
         *
         * @param audioBuffer first spectrum
         * @param processor owning processor
         */
        public void init(final AudioBuffer audioBuffer, final TuningProcessor processor) {
            this.processor = processor;
            this.transform = new Mauch2010Transform(processor.getFractionsPerSemitone(), audioBuffer.getAudioFormat().getSampleRate(), audioBuffer.getNumberOfSamples());
        }

        /**
         * The actual process method - this is called for every audioBuffer.
         *
         * @param audioBuffer FFT data.
         * @param bins to accumulate subtone information
         */
        public void process(final AudioBuffer audioBuffer, final float[] bins) {
            final int binsPerOctave = processor.getFractionsPerSemitone();
            final float[] magnitudes = audioBuffer.getMagnitudes();
            final float[] cqt = transform.fourierToConstantQTransform(magnitudes, new float[magnitudes.length])[0];
            // Whole groups of binsPerOctave bins covering about 62% of the transform, e.g. length
            // 1000 and 100 bins give 601. The +1 vanishes in the integer division of the loop
            // bound, leaving 6 groups.
            final int limit = ((int)Math.round((double)cqt.length * 0.62 / (double)binsPerOctave)) * binsPerOctave + 1;
            for (int i = 0; i < limit / binsPerOctave; i++) {
                for (int j = 0; j < binsPerOctave; j++) {      // add up energy
                    // Dividing by the sample count keeps buffer length from changing the scale of
                    // the energy.
                    bins[processor.shiftIndex(j) % binsPerOctave] += cqt[i * binsPerOctave + j] / audioBuffer.getNumberOfSamples();
                }
            }
        }

    }

    private static class SimpleEnergyTuning implements TuningAlgorithm {

        private TuningProcessor processor;
        private int[] deviations;
        private int start;

        /**
         * Gets called once in the beginning.
         *
         * @param audioBuffer first spectrum
         * @param processor owning processor
         */
        public void init(final AudioBuffer audioBuffer, final TuningProcessor processor) {
            this.processor = processor;
            // Computed once from the first spectrum, so all later spectra must share its bin
            // layout.
            deviations = ((LinearFrequencySpectrum) audioBuffer).getDeviationInSemitoneFractions(processor.getFractionsPerSemitone());
            final LinearFrequencySpectrum spectrum = (LinearFrequencySpectrum) audioBuffer;
            // First frequency at which one semitone fraction is at least one bandwidth wide, f =
            // bandwidth / (2^(1/(12 * n)) - 1). Lower bins cannot resolve fractions and are
            // skipped.
            start = spectrum.getBin((float) (spectrum.getBandwidth() / (Math.pow(2.0, 1.0 / (12.0 * (double) this.processor.getFractionsPerSemitone())) - 1.0)));
        }

        /**
         * The actual process method - this is called for every audioBuffer.
         *
         * @param audioBuffer FFT data.
         * @param bins to accumulate subtone information
         */
        public void process(final AudioBuffer audioBuffer, final float[] bins) {
            final float[] magnitudes = audioBuffer.getMagnitudes();
            for (int i = start; i < magnitudes.length; i++) {
                bins[processor.shiftIndex(deviations[i])] += magnitudes[i] / audioBuffer.getNumberOfSamples();
            }
        }

    }

}
