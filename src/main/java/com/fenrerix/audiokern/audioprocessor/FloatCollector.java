/*
 * Gathers single Float values into one float array. In push mode, process appends to a list, and
 * flush turns that list into the array, sends it downstream once and then flushes the rest of the
 * chain. getOutput hands that array out a single time. In pull mode, read drains the connected
 * source until it returns null.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.jipes.AbstractSignalProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FloatCollector extends AbstractSignalProcessor<Float, float[]> {

    private List<Float> values;
    private float[] result;
    private boolean flushed;

    public FloatCollector() {
        values = new ArrayList<Float>();
    }

    public FloatCollector(Object id) {
        this();
        setId(id);
    }

    /**
     * Cannot use default implementation with buffering.
     *
     * @param input - ignored
     * @throws RuntimeException always
     */
    @Override
    protected float[] processNext(final Float input) throws IOException {
        throw new RuntimeException("This method is not used by the implementation");
    }

    @Override
    public void reset() {
        super.reset();
        values = new ArrayList<Float>();
        result = null;
        flushed = false;
    }

    @Override
    public void process(final Float value) throws IOException {
        // A null value is stored here, but toFloatArray then throws a NullPointerException when it
        // unboxes it.
        values.add(value);
        flushed = false;
    }

    @Override
    public void flush() throws IOException {
        // The flag stops a second flush, such as the one getOutput triggers, from sending the same
        // array again. Any new process call clears it.
        if (flushed) return;
        this.result = toFloatArray(values);
        this.values = new ArrayList<Float>();
        signalProcessorSupport.process(result);
        flushed = true;
        super.flush();
    }

    @Override
    public float[] getOutput() throws IOException {
        flush();
        final float[] output = this.result;
        // Clearing the result means a second getOutput without new input returns null, because
        // flush then returns early.
        this.result = null;
        return output;
    }

    @Override
    public float[] read() throws IOException {
        if (values.isEmpty()) {
            Float value = getConnectedSource().read();
            while (value != null) {
                values.add(value);
                value = getConnectedSource().read();
            }
        }
        if (values.isEmpty()) return null;
        return toFloatArray(values);
    }

    private static float[] toFloatArray(final List<Float> values) {
        final float[] array = new float[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }
}
