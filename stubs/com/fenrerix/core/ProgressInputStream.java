/*
 * Stand-in for the maker's core library (com.fenrerix.core), which is not in this tree:
 * an input stream that reports the fraction of its length read so far, and stops with an
 * IOException once its operation is cancelled.
 */
package com.fenrerix.core;

import java.io.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressInputStream extends FilterInputStream {

    private final long length;
    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();
    private Operation operation;
    private long read;

    public ProgressInputStream(final File file) throws FileNotFoundException {
        this(new BufferedInputStream(new FileInputStream(file)), file.length());
    }

    public ProgressInputStream(final InputStream in, final long length) {
        super(in);
        this.length = length;
    }

    public void setOperation(final Operation operation) {
        this.operation = operation;
    }

    public void addProgressListener(final ProgressListener listener) {
        listeners.add(listener);
    }

    @Override
    public int read() throws IOException {
        checkCancelled();
        final int b = super.read();
        if (b >= 0) count(1);
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        checkCancelled();
        final int n = super.read(b, off, len);
        if (n > 0) count(n);
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        checkCancelled();
        final long skipped = super.skip(n);
        if (skipped > 0) count(skipped);
        return skipped;
    }

    private void checkCancelled() throws IOException {
        if (operation != null && operation.isCancelled()) {
            throw new IOException("Operation " + operation.getName() + " was cancelled.");
        }
    }

    private void count(final long n) {
        read += n;
        if (length > 0) {
            final float fraction = Math.min(1f, read / (float) length);
            for (final ProgressListener listener : listeners) {
                listener.progress(fraction);
            }
        }
    }
}
