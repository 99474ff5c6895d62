/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * loads a native library from java.library.path, or from the folder of the anchor class's jar.
 * Throws an Error (UnsatisfiedLinkError) when the library can't be found.
 */
package com.fenrerix.core;

import java.io.File;

public final class NativeLibraryLoader {

    private NativeLibraryLoader() {
    }

    public static void loadLibrary(final String name, final Class<?> anchor) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            final File folder = anchorFolder(anchor);
            final File library = folder == null ? null : new File(folder, System.mapLibraryName(name));
            if (library == null || !library.isFile()) throw e;
            System.load(library.getAbsolutePath());
        }
    }

    private static File anchorFolder(final Class<?> anchor) {
        try {
            final File location = new File(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParentFile() : location;
        } catch (Exception e) {
            return null;
        }
    }
}
