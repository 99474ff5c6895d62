/*
 * Turns a stream of audio buffers into a completion fraction from 0 to 1, measured against a
 * sample total fixed at construction. Each buffer adds its data length to a running count. The
 * resulting fraction goes to the registered listeners only when it changes, and is always handed
 * on to connected processors through the shared support object. Flushing reports 1 to listeners
 * and then flushes the connected chain.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.core.ProgressListener;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.audio.AudioBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PumpProgressAdapter implements SignalProcessor<AudioBuffer, Float> {

    private SignalProcessorSupport<Float> processorSupport;
    private List<ProgressListener> listeners;
    /**
     * Running count of data values seen; nothing resets it, so one instance tracks a single pass.
     */
    private float samplesProcessed;
    private float lastProgress;
    private int sampleLength;

    public PumpProgressAdapter(int sampleLength) {
        this.listeners = new ArrayList<ProgressListener>();
        this.processorSupport = new SignalProcessorSupport<Float>();
        // Starts at -1 so that the first real value, even 0, counts as a change; getOutput returns
        // -1 until then.
        this.lastProgress = -1;
        this.sampleLength = sampleLength;
    }

    public PumpProgressAdapter(AudioResourceSignalSource source) {
        this(source.getSampleLength());
    }

    public void addProgressListener(final ProgressListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    protected void fireProgress(final float progress) {
        // Skipping repeats means listeners never hear the same value twice in a row, such as 1
        // from process and again from flush.
        if (progress != lastProgress) {
            lastProgress = progress;
            for (int i = 0, listenersSize = listeners.size(); i < listenersSize; i++) {
                listeners.get(i).progress(progress);
            }
        }
    }

    // Delegate SignalProcessor methods to ProcessorSupport

    @Override
    public <O2> SignalProcessor<Float, O2> connectTo(final SignalProcessor<Float, O2> target) {
        return processorSupport.connectTo(target);
    }

    @Override
    public void process(AudioBuffer input) throws IOException {
        // A zero total would divide by zero, so buffers are then neither counted, reported nor
        // forwarded.
        if (sampleLength != 0) {
            samplesProcessed += input.getData().length;
            // With a total of 1000 and 256-value buffers, successive calls give 0.256, 0.512,
            // 0.768 and 1.0, and any further buffers stay clamped at 1.
            float progress = Math.min(samplesProcessed / sampleLength, 1);
            fireProgress(progress);
            processorSupport.process(progress);
        }
    }

    @Override
    public void flush() throws IOException {
        // Tells listeners the run is done, and flushes the connected processors.
        fireProgress(1);
        processorSupport.flush();
    }

    @Override
    public Float getOutput() throws IOException {
        return lastProgress;
    }

    @Override
    public Object getId() {
        return null;
    }

    @Override
    public <O2> SignalProcessor<Float, O2> disconnectFrom(final SignalProcessor<Float, O2> target) {
        return processorSupport.disconnectFrom(target);
    }

    @Override
    public SignalProcessor<Float, ?>[] getConnectedProcessors() {
        return processorSupport.getConnectedProcessors();
    }

}
