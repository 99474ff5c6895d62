/*
 * Drives a PumpProgressAdapter by hand from the same source it was built on. Each buffer read from
 * the source goes through process, and listeners receive the fraction consumed so far, rising to 1
 * at the end. A downstream Mapping that records its own flush shows that flush is passed on to the
 * next processor.
 */
package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.universal.Mapping;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PumpProgressAdapterTest {

    @Test
    public void reportsRisingFractionsUpToOne() throws Exception {
        final AudioResourceSignalSource source = new AudioResourceSignalSource(
                TestAudio.resource(TestAudio.wav(2, TestAudio.tones(0.5, 440)), new AudioClip(0, 2000)));
        final PumpProgressAdapter adapter = new PumpProgressAdapter(source);
        final List<Float> fractions = new ArrayList<Float>();
        // Records every reported fraction in order.
        adapter.addProgressListener(fractions::add);
        final boolean[] flushed = {false};
        adapter.connectTo(new Mapping<Float, Float>(fraction -> fraction) {
            @Override
            public void flush() throws IOException {
                flushed[0] = true;
                super.flush();
            }
        });
        AudioBuffer buffer;
        while ((buffer = source.read()) != null) adapter.process(buffer);
        adapter.flush();
        // Two seconds of audio arrive in enough buffers to give more than five reports.
        assertTrue(fractions.size() > 5);
        for (int i = 1; i < fractions.size(); i++) assertTrue(fractions.get(i) > fractions.get(i - 1));
        assertEquals(1f, fractions.get(fractions.size() - 1), 0f);
        // The output is the last fraction reported.
        assertEquals(1f, adapter.getOutput(), 0f);
        // the processors after the adapter are flushed with it
        assertTrue(flushed[0]);
    }
}
