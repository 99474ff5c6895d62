/*
 * Applies an FIR filter to float blocks, using a native filter created through JNI when the
 * library loaded and the JIPES Java filter otherwise. The constructor picks one backend for the
 * object's life, and map and reset dispatch on whether the native handle is nonzero. The native
 * state is freed by close or, if close is never called, by a Cleaner once the object becomes
 * unreachable.
 */
package com.fenrerix.audiokern.filters;

import com.fenrerix.jipes.math.StatefulMapFunction;

import java.lang.ref.Cleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FIR filter backed by a native implementation when available.
 * Falls back to the JIPES {@link com.fenrerix.jipes.math.Filters.FIRFilter} implementation otherwise.
 */
public class FIRFilter implements StatefulMapFunction<float[]>, AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FIRFilter.class);
    private static final Cleaner CLEANER = Cleaner.create();

    private final double[] coefficients;
    private final com.fenrerix.jipes.math.Filters.FIRFilter javaFilter;
    private final long nativeHandle;
    private final Cleaner.Cleanable cleanable;

    public FIRFilter(final double[] coefficients) {
        // Defensive copy kept for getCoefficients, which hands out a further copy so callers
        // cannot change the stored taps.
        this.coefficients = coefficients.clone();
        long handle = 0L;
        if (NativeFilterSupport.NATIVE_AVAILABLE) {
            try {
                handle = nativeFIRCreate(coefficients);
            } catch (final Exception | Error e) {
                LOG.warn("Failed to create native FIR filter, falling back to Java implementation: {}", e.toString());
            }
        }
        this.nativeHandle = handle;
        // Only one backend ever exists: javaFilter is null whenever there is a native handle, and
        // only then is a cleanup action registered.
        this.javaFilter = (handle == 0L) ? new com.fenrerix.jipes.math.Filters.FIRFilter(coefficients) : null;
        // The action holds the handle, not this, so registering it does not keep the filter
        // reachable.
        this.cleanable = (handle != 0L) ? CLEANER.register(this, new DestroyAction(handle)) : null;
    }

    @Override
    public float[] map(final float[] value) {
        if (nativeHandle != 0L) {
            return nativeFIRMap(nativeHandle, value);
        }
        return javaFilter.map(value);
    }

    @Override
    public void reset() {
        if (nativeHandle != 0L) {
            nativeFIRReset(nativeHandle);
        } else {
            javaFilter.reset();
        }
    }

    public double[] getCoefficients() {
        return coefficients.clone();
    }

    @Override
    public void close() {
        if (cleanable != null) {
            // Cleanable.clean runs the action at most once, so repeated close calls do nothing
            // more. With the Java backend close does nothing.
            cleanable.clean();
        }
    }

    private static native long nativeFIRCreate(double[] coefficients);

    private static native float[] nativeFIRMap(long handle, float[] value);

    private static native void nativeFIRReset(long handle);

    private static native void nativeFIRDestroy(long handle);

    private static final class DestroyAction implements Runnable {

        /**
         * The handle is zeroed after destroying, so a second run cannot free the same native
         * filter twice.
         */
        private long handle;

        DestroyAction(final long handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            if (handle != 0L) {
                nativeFIRDestroy(handle);
                handle = 0L;
            }
        }

    }

}
