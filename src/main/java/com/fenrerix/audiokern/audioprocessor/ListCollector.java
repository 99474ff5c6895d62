/*
 * Collects items of any type into a list. It either pushes one copy downstream on flush or gathers
 * everything from the connected source on read.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListCollector<E> extends AbstractSignalProcessor<E, List<E>> {

    private List<E> items;
    private List<E> output;
    private boolean flushed;

    public ListCollector() {
        items = new ArrayList<E>();
    }

    /**
     * Cannot use default implementation with buffering.
     *
     * @param input - ignored
     * @throws RuntimeException always
     */
    @Override
    protected List<E> processNext(final E input) throws IOException {
        throw new RuntimeException("This method is not used by the implementation");
    }

    @Override
    public void reset() {
        super.reset();
        items = new ArrayList<E>();
        output = null;
        flushed = false;
    }

    @Override
    public void process(final E item) throws IOException {
        items.add(item);
        flushed = false;
    }

    @Override
    public void flush() throws IOException {
        // The flag stops repeated flushes from re-sending the same list, and process clears it.
        // The copy handed on is separate from items, which then restarts empty.
        if (flushed) return;
        this.output = new ArrayList<E>(items);
        this.items = new ArrayList<E>();
        signalProcessorSupport.process(output);
        flushed = true;
        super.flush();
    }

    @Override
    public List<E> getOutput() throws IOException {
        // Because output is cleared here, a repeated call without new items returns null.
        flush();
        final List<E> output = this.output;
        this.output = null;
        return output;
    }

    @Override
    public List<E> read() throws IOException {
        // read returns the live items list rather than a copy and does not clear it, so a later
        // read gives back that same list without reading the source again.
        if (items.isEmpty()) {
            E next = getConnectedSource().read();
            while (next != null) {
                items.add(next);
                next = getConnectedSource().read();
            }
        }
        if (items.isEmpty()) return null;
        return items;
    }
}
