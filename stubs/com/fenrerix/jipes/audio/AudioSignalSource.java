/*
 * Stand-in for the maker's signal-processing library (com.fenrerix.jipes), which is not in this
 * tree: reads PCM from an AudioInputStream as buffers of 1024 frames of interleaved
 * float samples, divided by 2^(bits-1) when normalizing.
 */
package com.fenrerix.jipes.audio;

import com.fenrerix.jipes.SignalSource;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import java.io.Closeable;
import java.io.IOException;

public class AudioSignalSource implements SignalSource<AudioBuffer>, Closeable {

    private static final int FRAMES = 1024;
    private final AudioInputStream in;
    private boolean normalize = true;
    private int frameNumber;

    public AudioSignalSource(final AudioInputStream in) {
        this.in = in;
    }

    public void setNormalize(final boolean normalize) {
        this.normalize = normalize;
    }

    @Override
    public AudioBuffer read() throws IOException {
        final AudioFormat format = in.getFormat();
        final int frameSize = format.getFrameSize();
        final byte[] bytes = new byte[FRAMES * frameSize];
        int length = 0;
        for (int n; length < bytes.length && (n = in.read(bytes, length, bytes.length - length)) > 0; ) length += n;
        final int frames = length / frameSize;
        if (frames == 0) return null;
        final int bytesPerSample = frameSize / format.getChannels();
        final boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
        final float scale = normalize ? (float) Math.pow(2, format.getSampleSizeInBits() - 1) : 1f;
        final float[] samples = new float[frames * format.getChannels()];
        for (int s = 0; s < samples.length; s++) {
            long value = 0;
            for (int b = 0; b < bytesPerSample; b++) {
                final int index = s * bytesPerSample + (format.isBigEndian() ? b : bytesPerSample - 1 - b);
                value = (value << 8) | (bytes[index] & 0xFF);
            }
            final int bits = bytesPerSample * 8;
            if (signed) value = (value << (64 - bits)) >> (64 - bits);
            else value -= 1L << (bits - 1);
            samples[s] = value / scale;
        }
        final RealAudioBuffer buffer = new RealAudioBuffer(frameNumber, samples, format);
        frameNumber += frames;
        return buffer;
    }

    @Override
    public void reset() {
        try {
            in.reset();
            frameNumber = 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
