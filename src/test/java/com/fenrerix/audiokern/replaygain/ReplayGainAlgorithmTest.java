package com.fenrerix.audiokern.replaygain;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.TestAudio;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

import org.junit.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class ReplayGainAlgorithmTest {

    /** Collects id -> output of every processor reached from the head, each once. */
    private static void collect(final SignalProcessor<?, ?> processor, final Map<Object, Object> results) throws IOException {
        // Processors without an id are skipped. An id reached on two paths keeps the output seen
        // first.
        if (processor.getId() != null && !results.containsKey(processor.getId())) results.put(processor.getId(), processor.getOutput());
        for (final SignalProcessor<?, ?> next : processor.getConnectedProcessors()) collect(next, results);
    }

    private static ReplayGain replayGain(final double amplitude) throws Exception {
        final SignalProcessor<AudioBuffer, AudioBuffer> pipeline = new ReplayGainAlgorithm().createPipeline(null);
        // A 3 s, 1 kHz tone, read over its whole length.
        TestAudio.run(pipeline, TestAudio.resource(TestAudio.wav(3, TestAudio.tones(amplitude, 1000)), new AudioClip(0, 3000)));
        final Map<Object, Object> results = new HashMap<Object, Object>();
        collect(pipeline, results);
        return ReplayGainAlgorithm.extractReplayGain(results, 16);
    }

    @Test
    public void computesGainAndPeakOfASine() throws Exception {
        // The quiet tone has half the amplitude of the loud one.
        final ReplayGain quiet = replayGain(0.25);
        final ReplayGain loud = replayGain(0.5);
        // mean square of a sine of amplitude 0.5 is 0.125, i.e. -9.03 dB, less the 8.31 dB that the
        // equal loudness filter takes off at 1 kHz; the reference level is -25.53 dB
        assertEquals(-25.53f - (-9.03f - 8.31f), loud.getDecibelChange(), 0.2f);
        // twice the amplitude needs 6 dB less gain
        assertEquals(6.02f, quiet.getDecibelChange() - loud.getDecibelChange(), 0.1f);
        // An amplitude of 0.5 at 16 bits peaks at 0.5 × 32768 = 16384.
        assertEquals(16384, loud.getPeak(), 2);
        assertEquals(16, loud.getBitsPerSample());
        final String json = loud.toJSONString();
        // The ReplayGain constructor takes the JSON text without its first and last character.
        assertEquals(loud, new ReplayGain(json.substring(1, json.length() - 1)));
    }
}
