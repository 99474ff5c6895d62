/*
 * Applies an IIR filter, given numerator and denominator coefficients, to float blocks through a
 * JNI native filter when available and the JIPES Java filter otherwise. The backend is chosen once
 * in the constructor, and map and reset delegate to it according to whether the native handle is
 * nonzero. Native state is released by close, or by a Cleaner after the object becomes
 * unreachable, whichever happens first.
 */
package com.fenrerix.audiokern.filters;

import com.fenrerix.jipes.math.StatefulMapFunction;

import java.lang.ref.Cleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IIR filter backed by a native implementation when available.
 * Falls back to the JIPES {@link com.fenrerix.jipes.math.Filters.IIRFilter} implementation otherwise.
 */
public class IIRFilter implements StatefulMapFunction<float[]>, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(IIRFilter.class);
    private static final Cleaner CLEANER = Cleaner.create();

    private final double[] numerator;
    private final double[] denominator;
    private final com.fenrerix.jipes.math.Filters.IIRFilter javaFilter;
    private final long nativeHandle;
    private final Cleaner.Cleanable cleanable;

    public IIRFilter(final double[] numerator, final double[] denominator) {
        this.numerator = numerator.clone();
        this.denominator = denominator.clone();
        // Zero means no native filter. It stays zero if the library is absent or creation throws,
        // Error included, and that selects the Java fallback.
        long handle = 0L;
        if (NativeFilterSupport.NATIVE_AVAILABLE) {
            try {
                handle = nativeIIRCreate(numerator, denominator);
            } catch (final Exception | Error e) {
                LOG.warn("Failed to create native IIR filter, falling back to Java implementation: {}", e.toString());
            }
        }
        this.nativeHandle = handle;
        // Exactly one of javaFilter and cleanable is non-null, since both follow the same handle
        // test.
        this.javaFilter = (handle == 0L) ? new com.fenrerix.jipes.math.Filters.IIRFilter(numerator, denominator) : null;
        // A DestroyAction that captures just the handle lets the Cleaner run it once this filter
        // is unreachable.
        this.cleanable = (handle != 0L) ? CLEANER.register(this, new DestroyAction(handle)) : null;
    }

    @Override
    public float[] map(final float[] value) {
        if (nativeHandle != 0L) {
            return nativeIIRMap(nativeHandle, value);
        }
        return javaFilter.map(value);
    }

    @Override
    public void reset() {
        if (nativeHandle != 0L) {
            nativeIIRReset(nativeHandle);
        } else {
            javaFilter.reset();
        }
    }

    @Override
    public void close() {
        if (cleanable != null) {
            // clean is idempotent, so close may be called repeatedly; the Java backend has nothing
            // to release.
            cleanable.clean();
        }
    }

    private static native long nativeIIRCreate(double[] numerator, double[] denominator);

    private static native float[] nativeIIRMap(long handle, float[] value);

    private static native void nativeIIRReset(long handle);

    private static native void nativeIIRDestroy(long handle);

    private static final class DestroyAction implements Runnable {

        private long handle;

        DestroyAction(final long handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            if (handle != 0L) {
                nativeIIRDestroy(handle);
                // Clearing the field stops a repeated run from destroying the handle twice.
                handle = 0L;
            }
        }

    }

}
