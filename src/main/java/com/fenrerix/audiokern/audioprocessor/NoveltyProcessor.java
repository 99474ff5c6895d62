package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.RealAudioBuffer;
import com.fenrerix.jipes.math.DistanceFunction;

import java.io.IOException;
import java.util.Arrays;

/**
 * Computes the novelty curve of a sequence of spectra: value i is the distance of spectrum i to
 * spectrum i-1 (0 for the first). The whole curve is emitted as one buffer on flush.
 */
public class NoveltyProcessor extends AbstractSignalProcessor<AudioBuffer, AudioBuffer> {

    private final DistanceFunction<AudioBuffer> distanceFunction;
    private final boolean normalize;
    private AudioBuffer previous;
    private AudioBuffer first;
    /**
     * Grows by doubling from 256 values as spectra arrive. The array is kept across flushes.
     */
    private float[] novelty = new float[256];
    private int length;

    /**
     * @param id               id
     * @param distanceFunction distance between two spectra
     * @param normalize        whether the curve is divided by its maximum
     */
    public NoveltyProcessor(final String id, final DistanceFunction<AudioBuffer> distanceFunction, final boolean normalize) {
        super(id);
        this.distanceFunction = distanceFunction;
        this.normalize = normalize;
    }

    /**
     * Cosine distance (1 - cosine similarity) of two magnitude spectra, each cut at maxBin and
     * summed into the given number of bands of equal width.
     *
     * @param bands  number of bands
     * @param maxBin first bin that is left out
     * @return distance function
     */
    public static DistanceFunction<float[]> createCosineDistanceFunction(final int bands, final int maxBin) {
        return (a, b) -> {
            final float[] bandsA = toBands(a, bands, maxBin);
            final float[] bandsB = toBands(b, bands, maxBin);
            double ab = 0, aa = 0, bb = 0;
            for (int i = 0; i < bands; i++) {
                ab += bandsA[i] * bandsB[i];
                aa += bandsA[i] * bandsA[i];
                bb += bandsB[i] * bandsB[i];
            }
            // Both bands all zero gives distance 0; exactly one all zero gives 1. This also avoids
            // dividing by zero.
            return aa == 0 || bb == 0 ? (aa == bb ? 0f : 1f) : (float) (1 - ab / Math.sqrt(aa * bb));
        };
    }

    private static float[] toBands(final float[] magnitudes, final int bands, final int maxBin) {
        final float[] result = new float[bands];
        // A maxBin beyond the spectrum is clamped to its length. If bins is 0, all bands stay 0.
        final int bins = Math.min(maxBin, magnitudes.length);
        for (int i = 0; i < bins; i++) {
            // Maps bin i to band i * bands / bins, computed in long so the product can't overflow.
            // For example, with 512 bins and 8 bands, bins 0–63 fall in band 0. The index stays
            // below bands because i < bins.
            result[(int) ((long) i * bands / bins)] += magnitudes[i];
        }
        return result;
    }

    @Override
    protected AudioBuffer processNext(final AudioBuffer spectrum) throws IOException {
        final AudioBuffer current;
        try {
            // previous and first are kept past this call, so the processor holds its own copies.
            current = spectrum.clone();
        } catch (CloneNotSupportedException e) {
            throw new IOException(e);
        }
        if (length == novelty.length) novelty = Arrays.copyOf(novelty, length * 2);
        // The first spectrum has nothing to compare with and gets 0.
        novelty[length++] = previous == null ? 0f : distanceFunction.distance(previous, current);
        if (first == null) first = current;
        previous = current;
        // Nothing is emitted per spectrum; the whole curve comes out only on flush.
        return null;
    }

    @Override
    public void flush() throws IOException {
        // With no spectra since the last flush, nothing is emitted, but downstream is still
        // flushed.
        if (length > 0) {
            final float[] curve = Arrays.copyOf(novelty, length);
            if (normalize) {
                float max = 0;
                for (final float v : curve) max = Math.max(max, v);
                // If the maximum is not positive, the curve is left unscaled.
                for (int i = 0; max > 0 && i < curve.length; i++) curve[i] /= max;
            }
            // The curve takes the frame number and format of the first spectrum of the sequence.
            lastOut = new RealAudioBuffer(first.getFrameNumber(), curve, first.getAudioFormat());
            signalProcessorSupport.process(lastOut);
            // Clearing the state makes the next flush start a new curve.
            length = 0;
            previous = null;
            first = null;
        }
        super.flush();
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the collected curve without emitting it.
        length = 0;
        previous = null;
        first = null;
    }
}
