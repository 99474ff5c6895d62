package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.math.Floats;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.audio.LogFrequencySpectrum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements an estimation of the chromatic deviation from concert pitch.
 * Concert pitch is usually 440Hz, but diverse orchestras use different pitches.
 * To calculate the deviation, the energy of each phase bin is summed up and the
 * unit vectors of the bins in the complex plane, weighted by that energy, are
 * averaged, since averaging the phase angles directly would have problems across
 * the wrap-around.
 */
public class ConcertPitch implements SignalProcessor<LogFrequencySpectrum, LogFrequencySpectrum> {

    private static final Logger logger = LoggerFactory.getLogger(ConcertPitch.class);

    /**
     * The minimum reliability (0..1.0) necessary for a concert pitch estimate
     */
    public final static float DEFAULT_MIN_RELIABILITY = 0.05f;

    private SignalProcessorSupport<LogFrequencySpectrum> support = new SignalProcessorSupport<LogFrequencySpectrum>();
    private Object id;
    private float[] magnitudeSum;
    private List<LogFrequencySpectrum> spectra = new ArrayList<LogFrequencySpectrum>();
    private byte centDeviation;
    private float phase;
    private float reliability;
    private float minReliability = DEFAULT_MIN_RELIABILITY;

    public ConcertPitch(final Object id) {
        this.id = id;
    }

    public ConcertPitch() {
        this(null);
    }

    /**
     * Minimum reliability a magnitude bin set has to have in order for the processor to
     * decide on one single concert pitch value. Default is <code>DEFAULT_MIN_RELIABILITY</code>. If
     * this value is higher, {@link #getCentDeviation()} will return <code>null</code>,
     * signifying that no reliable estimate has been achieved.
     *
     * @return minimum reliability value
     */
    public float getMinReliability() {
        return minReliability;
    }

    /**
     * Set the minimum reliability necessary for a concert pitch estimate. If
     * this value is higher than the calculated reliability,
     * {@link #getCentDeviation()} will return <code>null</code>,
     * signifying that no reliable estimate has been achieved.
     *
     * @param minReliability minimum reliability value
     */
    public void setMinReliability(final float minReliability) {
        this.minReliability = minReliability;
    }

    /**
     * Returns the calculated reliability, i.e. the relative vector length after averaging.
     *
     * @return reliability (0-1)
     */
    public float getReliability() {
        return reliability;
    }

    public <O2> SignalProcessor<LogFrequencySpectrum, O2> connectTo(final SignalProcessor<LogFrequencySpectrum, O2> processor) {
        return support.connectTo(processor);
    }

    public void process(final LogFrequencySpectrum input) throws IOException {
        final int octaveBinSize = Math.round(input.getBinsPerSemitone());
        // Sized by the first input only and summed over every call without reset, so all inputs
        // must round to the same bins per semitone.
        if (magnitudeSum == null) magnitudeSum = new float[octaveBinSize];
        final float[] magnitudes = input.getMagnitudes();
        // maximum number of octaves covered by the spectrum
        final int maxOctaves = (int)Math.round(magnitudes.length*0.62/octaveBinSize);
        // add up all octaves...
        for (int c = 0; c<(maxOctaves*octaveBinSize+1)/octaveBinSize; c++) {
            // Outer bound example: 120 magnitudes with octaveBinSize 3 give maxOctaves round(24.8)
            // = 25, and (25*3+1)/3 = 25 passes. Only with octaveBinSize 1 does the +1 add a pass.
            for (int i=0; i<octaveBinSize; i++) {
                // Bin i of each group lands in slot (i+(octaveBinSize-1)/2) mod octaveBinSize;
                // with 3 bins, bins 0, 1 and 2 go to slots 1, 2 and 0. Dividing by the spectrum
                // length keeps spectra of different lengths on one scale.
                magnitudeSum[(i+(octaveBinSize-1)/2)%octaveBinSize]+=(magnitudes[c*octaveBinSize+i]/magnitudes.length);
            }
        }
        // average phase of magnitudeSum...
        final double d = 2*Math.PI/magnitudeSum.length;
        // atan2 yields -π..π, so centDeviation below falls within -50..50 cents and fits a byte,
        // and phase falls within -0.5..0.5.
        double realSum=0;
        double imagSum=0;
        for (int i=0; i<magnitudeSum.length; i++) {
            // Slot values weight unit vectors at angle i*d, read with the same (length-1)/2 offset
            // used when summing.
            realSum+=Math.cos(i*d)*magnitudeSum[(i+(magnitudeSum.length-1)/2)%magnitudeSum.length];
            imagSum+=Math.sin(i*d)*magnitudeSum[(i+(magnitudeSum.length-1)/2)%magnitudeSum.length];
        }
        // the average phase now can be calculated via atan2
        final double averagePhase = Math.atan2(imagSum, realSum);
        // phase in radians to cents (a full turn equals 100 cents)
        centDeviation = (byte)Math.round((averagePhase*1200.0)/75.39822368615503);
        // the phase is used to resync the spectra; we have to go from radians to a fraction 0-1
        phase = (float)(averagePhase/(2*Math.PI));
        // relative vector length of the magnitude sum normalized to its maximum
        final float[] normalizedMagnitudeSum = new float[magnitudeSum.length];
        // If every accumulated magnitude is zero, this is 0 and the division yields NaN.
        // Reliability then becomes NaN, which getCentDeviation treats as too low.
        final float maxConcertPitchMagnitude = Floats.max(magnitudeSum);
        for(int i=0; i<normalizedMagnitudeSum.length; i++) {
            normalizedMagnitudeSum[i] = magnitudeSum[i]/maxConcertPitchMagnitude;
        }
        final double d2 = 2*Math.PI/normalizedMagnitudeSum.length;
        double realSum2=0;
        double imagSum2=0;
        for (int i=0; i<normalizedMagnitudeSum.length; i++) {
            realSum2+=Math.cos(i*d2)*normalizedMagnitudeSum[(i+(normalizedMagnitudeSum.length-1)/2)%normalizedMagnitudeSum.length];
            imagSum2+=Math.sin(i*d2)*normalizedMagnitudeSum[(i+(normalizedMagnitudeSum.length-1)/2)%normalizedMagnitudeSum.length];
        }
        // This is the length of the weighted vector sum after the peak slot is scaled to 1. Energy
        // spread evenly around the circle gives nearly 0; energy in a single slot gives 1.
        reliability = (float)(Math.sqrt(realSum2*realSum2+imagSum2*imagSum2));
        // Kept until flush, because phase is only final after the last input has been summed.
        spectra.add(new LogFrequencySpectrum(input));
    }

    /**
     * This actually performs the resynchronization of all spectra read so far and
     * passes it on to the target of this SignalProcessor.
     *
     * @throws IOException
     */
    public void flush() throws IOException {
        if (spectra.isEmpty()) return;
        for (LogFrequencySpectrum spectrum : spectra) {
            // Uses phase and reliability from all input so far. The test is strict here, but
            // getCentDeviation rejects only values below minReliability, so at exact equality a
            // deviation is reported while the spectra pass unshifted.
            if (reliability > minReliability) {
                support.process(spectrum.derive(phase));
            } else {
                support.process(spectrum);
            }
        }
        spectra.clear();
        support.flush();
    }

    /**
     * Returns the deviation from concert pitch in cents.
     * <p>
     * <strong>Note:</strong> if the current reliability ({@link #getReliability()}) is below
     * <code>minReliability</code> (see {@link #getMinReliability()}) <code>null</code> is returned!
     *
     * @return deviation from standard concert pitch or null
     * @see #getMinReliability()
     */
    public Byte getCentDeviation() {
        if (!(reliability >= minReliability)) {
            if (logger.isDebugEnabled())
                logger.debug("Cent deviation reliability too low (<"+minReliability+"): "+reliability);
            return null;
        }
        return centDeviation;
    }

    @Override
    public LogFrequencySpectrum getOutput() throws IOException {
        // Results reach connected processors only; this never returns a value.
        return null;
    }

    public Object getId() {
        return id;
    }

    public <O2> SignalProcessor<LogFrequencySpectrum, O2> disconnectFrom(final SignalProcessor<LogFrequencySpectrum, O2> processor) {
        return support.disconnectFrom(processor);
    }

    public SignalProcessor<LogFrequencySpectrum, ?>[] getConnectedProcessors() {
        return support.getConnectedProcessors();
    }
}
