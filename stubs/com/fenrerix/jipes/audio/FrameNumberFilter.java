/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: passes only the buffers whose frame number lies in [start, end); pulled, it
 * ends the stream at the first buffer at or past the end.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;

public class FrameNumberFilter<T extends AudioBuffer> extends AbstractSignalProcessor<T, T> {

    private final int start;
    private final int end;

    public FrameNumberFilter(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    protected T processNext(final T buffer) {
        final int frameNumber = buffer.getFrameNumber();
        return frameNumber >= start && frameNumber < end ? buffer : null;
    }

    @Override
    public T read() throws IOException {
        while (true) {
            final T buffer = getConnectedSource().read();
            if (buffer == null || buffer.getFrameNumber() >= end) return null;
            if (buffer.getFrameNumber() >= start) return lastOut = buffer;
        }
    }
}
