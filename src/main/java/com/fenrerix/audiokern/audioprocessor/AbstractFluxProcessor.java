/*
 * Turns a stream of mono audio buffers into one float per buffer: the distance between each buffer
 * and the one before it, as computed by a pluggable FluxCalculator. In pull mode, read() primes a
 * stored copy of the first buffer from the connected source and then returns the flux of the next
 * one. In push mode, process() stores the first buffer without output and forwards the flux of
 * each later buffer. Both paths share previousBuffer, which processNext replaces with a clone
 * after each computation, and reset() and flush() clear it so that the next input starts a fresh
 * pair.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.math.DistanceFunction;
import com.fenrerix.jipes.math.DistanceFunctions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractFluxProcessor processes an audio buffer which produces a flux value.
 * Flux is defined as the rate of change between the previous and the current buffer.
 * <p/>
 * The flux is computed by a {@link AbstractFluxProcessor.FluxCalculator}.
 */
public class AbstractFluxProcessor<T extends AudioBuffer> extends AbstractSignalProcessor<T, Float> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFluxProcessor.class);

    /**
     * Copy of the last buffer seen; null means there is no reference yet, so the next buffer only
     * primes it. A copy is kept because a source can hand out the same buffer object again with
     * new samples, as AudioResourceSignalSource does.
     */
    private T previousBuffer;
    private FluxCalculator<T> fluxCalculator;

    /**
     * Constructor intended for subclasses.
     */
    protected AbstractFluxProcessor() {
    }

    protected AbstractFluxProcessor(final FluxCalculator<T> fluxCalculator) {
        setFluxCalculator(fluxCalculator);
    }

    public FluxCalculator<T> getFluxCalculator() {
        return fluxCalculator;
    }

    /**
     * Sets the flux calculator to use.
     *
     * @param fluxCalculator a FluxCalculator
     */
    public void setFluxCalculator(final FluxCalculator<T> fluxCalculator) {
        // Rejecting null lets processNext call the calculator unchecked; the no-argument
        // constructor still leaves it null until this setter is called.
        if (fluxCalculator == null) throw new IllegalArgumentException("FluxCalculator must not be null");
        this.fluxCalculator = fluxCalculator;
    }

    @Override
    public void reset() {
        super.reset();
        previousBuffer = null;
    }

    /**
     * Processes a mono buffer.
     *
     * @param newBuffer the newBuffer
     * @return flux
     */
    @Override
    protected Float processNext(final T newBuffer) throws IOException {
        // A buffer without a format is accepted; only a known channel count other than 1 is
        // rejected.
        if (newBuffer.getAudioFormat() != null && newBuffer.getAudioFormat().getChannels() != 1)
            throw new IOException("Source must be mono.");
        // Flux is taken before previousBuffer is overwritten, so the calculator gets the earlier
        // buffer as oldBuffer.
        final float flux = fluxCalculator.flux(this.previousBuffer, newBuffer);
        try {
            // If cloning fails, the error is logged and the older buffer stays as the reference.
            this.previousBuffer = (T) newBuffer.clone();
        } catch (CloneNotSupportedException ignored) {
            logger.error(ignored.toString(), ignored);
        }
        return flux;
    }

    @Override
    public Float read() throws IOException {
        // The first read consumes two source buffers, one to prime and one to compare, so a source
        // of 3 buffers yields 2 flux values and then null.
        if (this.previousBuffer == null) {
            final T next = getConnectedSource().read();
            if (next != null) {
                try {
                    this.previousBuffer = (T)next.clone();
                } catch (CloneNotSupportedException ignore) {
                    logger.error(ignore.toString(), ignore);
                }
            }
        }
        // The source was empty from the start.
        if (this.previousBuffer == null) return null;
        final T next = getConnectedSource().read();
        if (next != null) {
            return processNext(next);
        } else {
            return null;
        }
    }

    @Override
    public void process(final T newBuffer) throws IOException {
        // The first pushed buffer produces no output and leaves lastOut unchanged.
        if (this.previousBuffer == null) {
            try {
                this.previousBuffer = (T)newBuffer.clone();
            } catch (CloneNotSupportedException ignore) {
                logger.error(ignore.toString(), ignore);
            }
        } else {
            this.lastOut = processNext(newBuffer);
            signalProcessorSupport.process(lastOut);
        }
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        // Cleared after the superclass flush so that input arriving after a flush is not compared
        // with data from before it.
        this.previousBuffer = null;
    }

    /**
     * Calculates flux from the provided audio buffer data.
     */
    public final static FluxCalculator<AudioBuffer> EUCLIDEAN_DATA_FLUX_CALCULATOR = new AbstractFluxCalculator<AudioBuffer>(DistanceFunctions.EUCLIDEAN_DISTANCE) {
        public final float flux(final AudioBuffer bufA, final AudioBuffer bufB) {
            // Compares the raw sample arrays; for example, [0,3] against [4,0] gives 5.
            return distanceFunction.distance(bufA.getData(), bufB.getData());
        }

        public final String toString() {
            return "EUCLIDEAN_DATA_FLUX_CALCULATOR";
        }
    };

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AbstractFluxProcessor that = (AbstractFluxProcessor) o;

        // Equality depends only on the calculator, not on the stored buffer.
        if (fluxCalculator != null ? !fluxCalculator.equals(that.fluxCalculator) : that.fluxCalculator != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        if (fluxCalculator != null) return fluxCalculator.hashCode();
        return 0;
    }

    @Override
    public String toString() {
        return "AbstractFluxProcessor{" +
                "fluxCalculator=" + fluxCalculator +
                '}';
    }

    public interface FluxCalculator<T extends AudioBuffer> {
        public float flux(final T oldBuffer, final T newBuffer);
    }

    /**
     * Calculators built on a float-array DistanceFunction; two are equal when they have the same
     * class and equal distance functions.
     */
    protected static abstract class AbstractFluxCalculator<T extends AudioBuffer> implements FluxCalculator<T> {
        protected final DistanceFunction<float[]> distanceFunction;

        public AbstractFluxCalculator(final DistanceFunction<float[]> distanceFunction) {
            this.distanceFunction = distanceFunction;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AbstractFluxCalculator that = (AbstractFluxCalculator) o;

            if (distanceFunction != null ? !distanceFunction.equals(that.distanceFunction) : that.distanceFunction != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return distanceFunction != null ? distanceFunction.hashCode() : 0;
        }
    }

}
