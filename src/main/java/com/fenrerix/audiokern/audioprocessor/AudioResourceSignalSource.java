package com.fenrerix.audiokern.audioprocessor;

import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.jipes.SignalSource;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.RealAudioBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AudioResourceSignalSource guides an audio stream from an audiofile defined in audioResource through a signal processing
 * pipeline.
 * <p/>
 * Usage:
 * <pre>
 *   final AudioResourceSignalSource source = new AudioResourceSignalSource(resource, buffersizeInbytes);
 *   AudioBuffer buffer;
 *   do {
 *      buffer = source.read();
 *      // do something with the buffer
 *   } while (buffer != null);
 * </pre>
 */
public class AudioResourceSignalSource implements SignalSource<AudioBuffer> {
    private final static Logger logger = LoggerFactory.getLogger(AudioResourceSignalSource.class);

    private AudioResource audioResource;
    private InputStream inputStream;
    private final byte[] buffer;
    private long bytesToSkip;
    private boolean endOfStream;
    private RealAudioBuffer audioBuffer;
    private float[] samples;
    private long bytesRead;

    public AudioResourceSignalSource(final AudioResource audioResource) {
        this(audioResource, 16384);
    }

    /**
     * Create a new audio resource signal source.
     *
     * @param audioResource the audio source
     * @param bufferSize    the value to use as byte buffer size
     */
    public AudioResourceSignalSource(final AudioResource audioResource, final int bufferSize) {
        this.audioResource = audioResource;
        // The clip offset only seeds bytesRead, which sets the frame positions reported on
        // buffers. No bytes are skipped in the stream here.
        initClipOffset();
        this.buffer = new byte[bufferSize];
    }

    private void initClipOffset() {
        if (audioResource.getClipFromOriginal() != null
                && audioResource.getClipFromOriginal().getStartTime() > 0) {
            final float startTimeSeconds = (audioResource.getClipFromOriginal().getStartTime() / 1000f);
            final float sampleRate = audioResource.getAudioFormat().getSampleRate();
            final float framesToSkip = startTimeSeconds * sampleRate;
            // Frames are truncated before scaling to bytes, so the offset stays frame-aligned. For
            // example, a 1500 ms start at 44100 Hz with 4-byte frames gives 66150 frames, which is
            // 264600 bytes.
            this.bytesRead = (long) framesToSkip * audioResource.getAudioFormat().getFrameSize();
        }
    }

    public AudioResource getAudioResource() {
        return audioResource;
    }

    private int currentFrame() {
        return (int)(this.bytesRead / audioResource.getAudioFormat().getFrameSize());
    }

    /**
     * @return get the number of bytes to skip
     */
    public long getBytesToSkip() {
        return this.bytesToSkip;
    }

    /**
     * @return the number of samples (frames times channels) for the current audio resource.
     */
    public int getSampleLength() {
        final AudioFormat inputAF = audioResource.getAudioFormat();
        final long length = getAudioResource().getContentLength() - getBytesToSkip();
        // The division runs before the multiplication, so the byte length is truncated to whole
        // frames first. For example, 1001 bytes with 4-byte stereo frames gives 250 * 2 = 500
        // samples.
        return (int)(length / inputAF.getFrameSize()*inputAF.getChannels());
    }

    /**
     * A hint to skip a certain number of bytes at the beginning of the stream.
     * Sets the number of bytes to skip at the beginning of the stream.
     * There is no guarantee whether or when the bytes will actually be skipped.
     * Some implementations may wait until {@link #read()} is invoked.
     *
     * @param bytesToSkip number of bytes to skip
     */
    public void setBytesToSkip(final long bytesToSkip) {
        this.bytesToSkip = bytesToSkip;
    }

    /**
     * A hint to skip a certain number of audio frames at the beginning of the stream.
     * Sets the number of frames to skip at the beginning of the stream.
     * There is no guarantee whether or when the frames will actually be skipped.
     * Some implementations may wait until {@link #read()} is invoked.
     *
     * @param framesToSkip number of frames to skip
     */
    public void setFramesToSkip(final long framesToSkip) {
        final AudioFormat af = getProcessedAudioFormat();
        setBytesToSkip(framesToSkip * af.getFrameSize());
    }

    public AudioFormat getProcessedAudioFormat() {
        return audioResource.getAudioFormat();
    }

    /**
     * Reset the signalprocessor.
     */
    public void reset() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error(e.toString(), e);
            }
        }
        inputStream = null;
        endOfStream = false;
        bytesRead = 0;
        // Re-applying the clip offset restores the initial frame position that was set in the
        // constructor.
        initClipOffset();
    }

    /**
     * Read an audio buffer. Returns null if end of stream has been reached.
     *
     * @return an audio buffer or null
     * @throws IOException if there is an error reading data
     */
    @Override
    public AudioBuffer read() throws IOException {
        if (this.inputStream == null) {
            try {
                this.inputStream = audioResource.openInputStream();
                // skip bytes if required
                if (this.bytesToSkip != 0) {
                    // The skip loop reads and discards bytes rather than calling skip(), so
                    // skipping goes through the same read path. A read returning 0 simply retries
                    // the loop.
                    final byte[] skipBuffer = new byte[16384 * getProcessedAudioFormat().getFrameSize()];
                    long bytesSkipped = 0;
                    while (bytesSkipped < this.bytesToSkip) {
                        final int lastBytesSkipped;
                        if ((lastBytesSkipped = this.inputStream.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, this.bytesToSkip - bytesSkipped))) > 0) {
                            bytesSkipped += lastBytesSkipped;
                        } else if (lastBytesSkipped == -1) {
                            throw new EOFException("Reached end of file while trying to skip " + this.bytesToSkip + " bytes.");
                        }
                    }
                    // Skipped bytes count toward bytesRead so that frame positions stay absolute.
                    this.bytesRead += this.bytesToSkip;
                }
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(e);
            }
        } else if (this.endOfStream) {
            return null;
        }
        final int bytesRead = inputStream.read(buffer);
        // The stream is closed here, and the endOfStream flag keeps later calls returning null
        // until reset().
        if (bytesRead <= 0) {
            inputStream.close();
            this.endOfStream = true;
            return null;
        }
        // A short final read is copied into an exactly sized array so that decoding covers only
        // valid bytes. This also makes the sample array shrink for that buffer.
        if (bytesRead != buffer.length) {
            final byte[] shorterBuffer = new byte[bytesRead];
            System.arraycopy(buffer, 0, shorterBuffer, 0, bytesRead);
            return decodeSamples(shorterBuffer, audioResource.getAudioFormat());
        }
        return decodeSamples(buffer, audioResource.getAudioFormat());
    }

    private AudioBuffer decodeSamples(final byte[] buffer, final AudioFormat inputAf) {
        // Any bytes beyond a whole sample are ignored. For example, 8-bit audio gives 1 byte per
        // sample.
        final int bytesPerSample = inputAf.getSampleSizeInBits() / 8;
        final int sampleCount = buffer.length / bytesPerSample;
        if (this.samples == null || this.samples.length != sampleCount) this.samples = new float[sampleCount];
        final boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(inputAf.getEncoding());
        final boolean bigEndian = inputAf.isBigEndian();
        for (int i = 0; i < sampleCount; i++) {
            final int ofs = i * bytesPerSample;
            int value = 0;
            for (int b = 0; b < bytesPerSample; b++) {
                // Bytes are assembled in the format's byte order: big-endian puts the most
                // significant byte first, little-endian last.
                value += ((int) buffer[ofs + b] & 0xff) << (8 * (bigEndian ? bytesPerSample - b - 1 : b));
            }
            if (signed) {
                switch (bytesPerSample) {
                    case 1:
                        // Narrowing the value back to byte or short sign-extends it. For example,
                        // 0xFFFE as a short is -2. For 4-byte samples the int already carries the
                        // sign.
                        value = (byte) value;
                        break;
                    case 2:
                        value = (short) value;
                        break;
                    case 4:
                        break;
                    default:
                        logger.warn(bytesPerSample + " bytes per channel may not have been parsed correctly.");
                        break;
                }
            }
            // Samples keep their integer scale and are not normalised to the range -1 to 1.
            this.samples[i] = value;
        }
        // A single buffer object is reused for every read, so its contents change on the next
        // call. Callers must clone it if they keep it.
        if (this.audioBuffer == null) {
            // The output format is declared as 32-bit with the input's rate, channels, signedness
            // and byte order, to match the float sample values.
            this.audioBuffer = new RealAudioBuffer(currentFrame(), this.samples, new AudioFormat(inputAf.getSampleRate(), 32, inputAf.getChannels(), AudioFormat.Encoding.PCM_SIGNED.equals(inputAf.getEncoding()), inputAf.isBigEndian()));
        } else {
            // currentFrame() is read before bytesRead advances, so the buffer carries the frame
            // index of its first sample.
            this.audioBuffer.reuse(currentFrame(), samples, this.audioBuffer.getAudioFormat());
        }
        this.bytesRead += buffer.length;
        return this.audioBuffer;
    }

    @Override
    protected void finalize() throws Throwable {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error(e.toString(), e);
            }
        }
        super.finalize();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AudioResourceSignalSource that = (AudioResourceSignalSource) o;

        // Equality uses only the resource and the skip offset. Stream position and decoding state
        // are ignored.
        if (bytesToSkip != that.bytesToSkip) return false;
        if (audioResource != null ? !audioResource.equals(that.audioResource) : that.audioResource != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = audioResource != null ? audioResource.hashCode() : 0;
        result = 31 * result + (int) (bytesToSkip ^ (bytesToSkip >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "AudioResourceSignalSource{" +
                "audioResource=" + audioResource +
                ", bytesToSkip=" + bytesToSkip +
                '}';
    }
}
