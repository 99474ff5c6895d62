package com.fenrerix.audiokern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Decoded PCM audio held in memory: the part of an original file described by
 * {@link #getClipFromOriginal()}, at most as many frames as its AudioFileFormat gives.
 */
public class AudioResource {

    /**
     * Holds no bytes and has a frame length of 0. Its format matches the decoding format used in
     * AnalyzeFile.
     */
    public static final AudioResource EMPTY_AUDIORESOURCE = new AudioResource(new byte[0], AudioClip.EMPTY_CLIP,
            new AudioFileFormat(AudioFileFormat.Type.WAVE, new AudioFormat(44100, 16, 2, true, true), 0));

    private final byte[] data;
    private final AudioClip clipFromOriginal;
    private final AudioFileFormat audioFileFormat;

    /**
     * Reads the stream up to the frame length of the given file format (or to its end) and closes it.
     *
     * @param stream           decoded PCM
     * @param clipFromOriginal the part of the original file the stream holds, or null for all of it
     * @param audioFileFormat  format and frame length
     * @throws IOException if the stream can't be read
     */
    public AudioResource(final AudioInputStream stream, final AudioClip clipFromOriginal, final AudioFileFormat audioFileFormat) throws IOException {
        this(read(stream, audioFileFormat), clipFromOriginal, audioFileFormat);
    }

    private AudioResource(final byte[] data, final AudioClip clipFromOriginal, final AudioFileFormat audioFileFormat) {
        this.data = data;
        this.clipFromOriginal = clipFromOriginal;
        this.audioFileFormat = audioFileFormat;
    }

    /**
     * The stream is closed by try-with-resources, also when reading fails.
     */
    private static byte[] read(final AudioInputStream stream, final AudioFileFormat audioFileFormat) throws IOException {
        try (InputStream in = stream) {
            final int frameLength = audioFileFormat.getFrameLength();
            // With an unknown frame length, the whole stream is read.
            if (frameLength == javax.sound.sampled.AudioSystem.NOT_SPECIFIED) return in.readAllBytes();
            final int length = frameLength * audioFileFormat.getFormat().getFrameSize();
            final byte[] bytes = in.readNBytes(length);
            // A stream shorter than announced is cut to whole frames, e.g. frame size 4 and 1003
            // bytes read gives 1000.
            return bytes.length == length ? bytes : Arrays.copyOf(bytes, bytes.length - bytes.length % audioFileFormat.getFormat().getFrameSize());
        }
    }

    public AudioFileFormat getAudioFileFormat() {
        return audioFileFormat;
    }

    public AudioFormat getAudioFormat() {
        return audioFileFormat.getFormat();
    }

    public AudioClip getClipFromOriginal() {
        return clipFromOriginal;
    }

    /** @return length of the PCM data in bytes */
    public long getContentLength() {
        return data.length;
    }

    /** @return a new buffer over the PCM data, positioned at its start */
    public ByteBuffer getByteBuffer() {
        // The buffer is read-only, so callers can't change the shared data. Each call has its own
        // position.
        return ByteBuffer.wrap(data).asReadOnlyBuffer();
    }

    /** @return a new stream of the PCM data */
    public InputStream openInputStream() throws IOException, UnsupportedAudioFileException {
        // Every call starts a new stream at the first byte.
        return new ByteArrayInputStream(data);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AudioResource that = (AudioResource) o;
        // Formats are compared with matches, not equals. The file type and frame length take no
        // part in equality.
        return Arrays.equals(data, that.data) && java.util.Objects.equals(clipFromOriginal, that.clipFromOriginal)
                && getAudioFormat().matches(that.getAudioFormat());
    }

    @Override
    public int hashCode() {
        // Hashes only the data. This fits equals, because equal resources always have equal data.
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "AudioResource{clipFromOriginal=" + clipFromOriginal + ", format=" + getAudioFormat() + ", bytes=" + data.length + '}';
    }
}
