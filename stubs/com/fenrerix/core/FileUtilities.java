/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * file helpers.
 */
package com.fenrerix.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * Copies the file to a short-named temporary file that keeps its extension, because callers
     * derive the file type from it. The caller deletes the copy.
     */
    public static File createTemporaryCopy(final File file) throws IOException {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        final String extension = dot == -1 ? "" : name.substring(dot);
        final File copy = File.createTempFile("copy", extension);
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }
}
