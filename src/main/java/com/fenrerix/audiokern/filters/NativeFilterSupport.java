/*
 * Loads the audiokern native library once, at class initialization, and records in
 * NATIVE_AVAILABLE whether it succeeded; both filters check this flag before creating native
 * state.
 */
package com.fenrerix.audiokern.filters;

import com.fenrerix.core.NativeLibraryLoader;

final class NativeFilterSupport {

    static final boolean NATIVE_AVAILABLE;

    static {
        boolean available = false;
        try {
            NativeLibraryLoader.loadLibrary("audiokern", NativeFilterSupport.class);
            available = true;
        } catch (final Error ignored) {
            // Native library not available
        }
        NATIVE_AVAILABLE = available;
    }

    private NativeFilterSupport() {}

}
