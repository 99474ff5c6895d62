/*
 * Writes 2 s of silence, a 3 s 440 Hz tone and 2 s of silence. At thresholds 20 and 0, checks that
 * the detector's clip starts near 2000 ms and stops near 5000 ms.
 */
package com.fenrerix.audiokern.silence;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.TestAudio;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class SilenceDetectorTest {

    @Test
    public void findsTheToneBetweenSilences() throws Exception {
        // 2 s silence, 3 s tone, 2 s silence
        final File file = TestAudio.wav(7, i -> i >= 2 * TestAudio.RATE && i < 5 * TestAudio.RATE
                ? 0.5 * Math.sin(2 * Math.PI * 440 * i / TestAudio.RATE) : 0);
        // Reused for both thresholds; each pass builds a new pipeline from it.
        final SilenceDetector detector = new SilenceDetector();
        // at the default threshold 0 too, where only digital silence is silent
        for (final int threshold : new int[]{20, 0}) {
            detector.setSilenceThreshold(threshold);
            // Dividing the frame length by 44.1 turns frames into ms at 44100 frames a second: 7 ×
            // 44100 = 308700 frames give 7000 ms, the whole file.
            final AudioClip clip = TestAudio.run(detector.createPipeline(),
                    TestAudio.resource(file, new AudioClip(0, (int) (AudiokernSystem.getAudioFileFormat(file).getFrameLength() / 44.1))));
            // within one buffer (about 100 ms)
            assertEquals(2000, clip.getStartTime(), 150);
            assertEquals(5000, clip.getStopTime(), 150);
        }
    }
}
