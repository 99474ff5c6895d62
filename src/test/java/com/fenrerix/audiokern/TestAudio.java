package com.fenrerix.audiokern;

import com.fenrerix.audiokern.audioprocessor.AudioResourceSignalSource;
import com.fenrerix.audiokern.converter.JavaAudioFileConverter;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.IntToDoubleFunction;

/**
 * Makes test audio with javax.sound and drives analyses the way a caller does.
 */
public final class TestAudio {

    public static final float RATE = 44100f;

    private TestAudio() {
    }

    /** Writes a 16-bit stereo 44.1 kHz little-endian WAV whose sample i (in [-1,1]) the function gives. */
    public static File wav(final double seconds, final IntToDoubleFunction signal) throws IOException {
        final int frames = (int) (seconds * RATE);
        // 4 bytes per frame: 2 channels of 16 bits.
        final byte[] bytes = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Clamped before scaling so the short cast cannot wrap. For example, 1.2 becomes
            // 32767.
            final short s = (short) Math.round(Math.max(-1, Math.min(1, signal.applyAsDouble(i))) * 32767);
            for (int c = 0; c < 2; c++) {
                // Low byte first for little-endian. Both channels get the same sample.
                bytes[i * 4 + c * 2] = (byte) s;
                bytes[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        final File file = File.createTempFile("audiokern", ".wav");
        file.deleteOnExit();
        final AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
        // The length is given in frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** A sum of sines of the given frequencies. */
    public static IntToDoubleFunction tones(final double amplitude, final double... frequencies) {
        return i -> {
            double v = 0;
            for (final double f : frequencies) v += Math.sin(2 * Math.PI * f * i / RATE);
            // Dividing by the tone count keeps the peak within the amplitude. For example, two
            // tones at amplitude 0.5 peak at 0.5 at most.
            return amplitude * v / frequencies.length;
        };
    }

    /** Decodes the clip that the analyzer asks for, big-endian, as a caller does. */
    public static AudioResource resource(final File file, final AudioClip clip) throws Exception {
        // Converts to the format callers use: 44.1 kHz, 16-bit, stereo, signed and big-endian.
        return new JavaAudioFileConverter().convert(file, new AudioFormat(RATE, 16, 2, true, true), clip);
    }

    /** Pushes every buffer of the resource through the pipeline, flushes it and returns its output. */
    public static <O> O run(final SignalProcessor<AudioBuffer, O> pipeline, final AudioResource resource) throws IOException {
        final AudioResourceSignalSource source = new AudioResourceSignalSource(resource);
        AudioBuffer buffer;
        while ((buffer = source.read()) != null) pipeline.process(buffer);
        // Flush before getOutput so values still held by the processors reach the output.
        pipeline.flush();
        return pipeline.getOutput();
    }
}
