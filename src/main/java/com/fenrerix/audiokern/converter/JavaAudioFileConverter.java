/*
 * Converts audio files with Java Sound into signed 16-bit 44.1 kHz stereo PCM, either written to
 * disk as a WAVE file or wrapped unread in an AudioResource. Every path opens the source through
 * openConvertibleStream, which checks the target format, forwards read progress to the registered
 * listeners and normalises the decoded stream with toPcm16Stereo44100; AudioSystem then converts
 * that stream to the requested target format. File output goes through writeClip, which skips to
 * the clip start, caps the length at the clip stop and passes the stream to writeWave. writeWave
 * writes the header with zeroed sizes and patches them once the data length is known. The
 * converter hands itself to each progress stream as its Operation, so the cancel state set here is
 * reachable from there.
 */
package com.fenrerix.audiokern.converter;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudioFileConverter;
import com.fenrerix.audiokern.AudioResource;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.core.Operation;
import com.fenrerix.core.ProgressInputStream;
import com.fenrerix.core.ProgressListener;

import java.io.BufferedInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An audio file conversion implementation using Java's builtin conversion support.</p>
 */
public class JavaAudioFileConverter implements AudioFileConverter, Operation {
    private static final Logger logger = LoggerFactory.getLogger(JavaAudioFileConverter.class);

    /**
     * Receives the progress fractions forwarded by every stream opened in openConvertibleStream;
     * being a set, adding the same listener twice registers it once.
     */
    private Set<ProgressListener> listeners;

    // cancel support
    private boolean cancelled;

    public JavaAudioFileConverter() {
        listeners = new HashSet<ProgressListener>();
    }

    public String getName() {
        return "Java Audio File Conversion";
    }

    /**
     * Both accessors of the flag are synchronized, so a cancel from another thread is seen by the
     * thread that reads it.
     */
    public synchronized void cancel() {
        cancelled = true;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public boolean canBeCancelled() {
        return true;
    }

    /**
     * Returns the clip that was actually written rather than the requested one, so callers learn
     * the true length when the source ends before the clip stop.
     */
    public AudioClip convert(File source, File target, AudioFormat targetFormat, AudioClip clip) throws IOException, UnsupportedAudioFileException {

        checkReadable(source);
        final int bytes = writeClip(source, target, targetFormat, clip);

        // The clip actually copied: from its start for as long as the data written lasts, which
        // ends early if the source does.
        final int start = clip != null && clip.getStartTime() > 0 ? clip.getStartTime() : 0;
        // Integer division on whole frames; for example 176400 bytes of 4-byte frames at 44100
        // frames per second give 44100 frames and 44100 * 1000 / 44100 = 1000 ms, added to the
        // start.
        final AudioClip result = new AudioClip(start, start + (int) (bytes / targetFormat.getFrameSize() * 1000L / (long) targetFormat.getFrameRate()));

        if (logger.isDebugEnabled()) logger.debug("Result AudioClip: " + result);
        return result;
    }

    /**
     * Converts an audio file into an AudioResource. Only PCM signed 16Bit/44.1kHz/stereo target formats are supported.
     *
     * @param source file
     * @param targetFormat format
     * @param clip clip
     * @return audio resource
     * @throws IOException in case of IO errors
     * @throws UnsupportedAudioFileException if clip could not be loaded
     */
    public AudioResource convert(File source, AudioFormat targetFormat, AudioClip clip) throws IOException, UnsupportedAudioFileException {
        checkReadable(source);
        // The source's file format is read only for its "duration" property, which is needed when
        // the clip gives no stop time.
        AudioFileFormat sourceFormat = AudiokernSystem.getAudioFileFormat(source);
        AudioInputStream inputStream = openConvertibleStream(source, targetFormat);
        AudioInputStream targetStream = null;
        if (AudioFormat.Encoding.PCM_SIGNED.equals(targetFormat.getEncoding())) {
            if (logger.isDebugEnabled()) logger.debug("Converting " + source + " to AudioResource. AudioClip: " + clip + ", TargetAudioFormat: " + targetFormat);
            try {
                // AudioSystem signals an impossible conversion with IllegalArgumentException,
                // which is rethrown as the checked exception this method declares.
                targetStream = AudioSystem.getAudioInputStream(targetFormat, inputStream);
            } catch (IllegalArgumentException e) {
                UnsupportedAudioFileException uafe = new UnsupportedAudioFileException("Conversion to " + targetFormat + " not supported.");
                uafe.initCause(e);
                throw uafe;
            }
            if (clip != null && clip.getStartTime() > 0) {
                // skip data if we got a start time
                final long numberOfBytesToSkip = (long)(clip.getStartTime() * targetFormat.getFrameRate() * targetFormat.getFrameSize() / 1000);
                if (logger.isDebugEnabled()) logger.debug("Skipping "+numberOfBytesToSkip+"bytes  ("+clip.getStartTime()+"ms)");
                skipBytes(numberOfBytesToSkip, targetStream, targetFormat.getFrameSize());
            }
            int lengthInMilliseconds;
            // A start or stop of -1 marks an open clip, so the length comes from the source
            // duration, which is given in microseconds and divided by 1000 to get milliseconds.
            if (clip == null || clip.getStartTime() == -1 || clip.getStopTime() == -1) {
                final Long durationInMicroseconds = (Long)sourceFormat.properties().get("duration");
                if (durationInMicroseconds == null) throw new UnsupportedAudioFileException("Failed to determine duration of " + source);
                lengthInMilliseconds = (int)(durationInMicroseconds / 1000);
            } else {
                lengthInMilliseconds = clip.getStopTime() - clip.getStartTime();
            }
            if (logger.isDebugEnabled()) logger.debug("Target length in ms: " + lengthInMilliseconds);
            // Frames per millisecond times the length; 44100 / 1000 = 44.1, so 2000 ms gives 88200
            // frames.
            final int targetFrameLength = (int)(targetFormat.getFrameRate() / 1000 * lengthInMilliseconds);
            if (logger.isDebugEnabled()) logger.debug("Target framelength: " + targetFrameLength);
            // The stream is handed over unread, and the declared frame length comes from the
            // calculation above, not from the stream itself.
            return new AudioResource(targetStream, clip, new AudioFileFormat(AudioFileFormat.Type.WAVE, targetFormat, targetFrameLength));
        }
        throw new UnsupportedAudioFileException("Target AudioFormat.Encoding " + targetFormat + " is not supported.");
    }

    private static void skipBytes(final long numberOfBytesToSkip, final InputStream inputStream, final int frameSize) throws IOException {
        // The buffer holds whole frames, 64 KiB for 4-byte frames; it is only scratch space for
        // discarded data.
        final byte[] buffer = new byte[frameSize * 16 * 1024];
        long totalBytesSkipped = 0;
        while (totalBytesSkipped < numberOfBytesToSkip) {
            // Reads instead of calling skip, so the converted data really passes through the
            // conversion chain; each read asks for no more than the bytes still to be skipped.
            final int bytesSkipped = inputStream.read(buffer, 0, (int)Math.min(buffer.length, numberOfBytesToSkip - totalBytesSkipped));
            // A read of zero bytes simply loops again, while end of stream before the target count
            // throws an EOFException.
            if (bytesSkipped > 0) totalBytesSkipped += bytesSkipped;
            else if (bytesSkipped == -1) throw new EOFException("Reached end of file while trying to skip " + numberOfBytesToSkip + " bytes.");
        }
        if (logger.isDebugEnabled()) logger.debug("Skipped " + numberOfBytesToSkip + " bytes.");
    }

    /**
     * Tries to convert the supplied <code>source</code> file into the supplied <code>targetFormat</code> and write it
     * to <code>target</code> as PCM wave.
     *
     * @param source source audio file
     * @param target pcm wave
     * @param targetFormat target format
     * @throws java.io.IOException if source or target cannot be accessed
     * @throws javax.sound.sampled.UnsupportedAudioFileException if source cannot be converted
     */
    public void convert(final File source, final File target, final AudioFormat targetFormat) throws IOException, UnsupportedAudioFileException {
        writeClip(source, target, targetFormat, null);
    }

    /**
     * Writes the clip of the source (all of it if the clip is null or open-ended) to the target.
     *
     * @return number of data bytes written
     */
    private int writeClip(final File source, final File target, final AudioFormat targetFormat, final AudioClip clip) throws IOException, UnsupportedAudioFileException {
        // Types are matched by filename extension only, in the order AudioSystem lists them; a
        // target without a known extension fails before the source is opened.
        AudioFileFormat.Type fileType = null;
        // determine file type by looking at the filename
        final String targetFilename = target.toString().toLowerCase();
        for (AudioFileFormat.Type type : AudioSystem.getAudioFileTypes()) {
            if (targetFilename.endsWith("." + type.getExtension())) {
                fileType = type;
                break;
            }
        }
        if (fileType == null) throw new UnsupportedAudioFileException("Failed to determine AudioFileFormat.Type of " + target);
        AudioInputStream targetStream = null;
        final AudioInputStream sourceStream = openConvertibleStream(source, targetFormat);
        try {
            targetStream = AudioSystem.getAudioInputStream(targetFormat, sourceStream);
        } catch (IllegalArgumentException e) {
            // The converted stream was never created, so the source stream must be closed here or
            // its file would stay open.
            sourceStream.close();
            logger.error(e.toString(), e);
            UnsupportedAudioFileException uafe = new UnsupportedAudioFileException("Conversion to " + targetFormat + " not supported.");
            uafe.initCause(e);
            throw uafe;
        }
        try {
            if (clip != null && clip.getStartTime() > 0) {
                // Frames are computed first and then multiplied by the frame size, so the skip
                // always ends on a frame boundary; 500 ms gives 22050 frames, which is 88200
                // bytes.
                skipBytes((long) (clip.getStartTime() * targetFormat.getFrameRate() / 1000) * targetFormat.getFrameSize(), targetStream, targetFormat.getFrameSize());
            }
            // A stop time is applied only if it lies after the effective start, so a clip with
            // only a start time copies through to the end of the source.
            if (clip != null && clip.getStopTime() > Math.max(0, clip.getStartTime())) {
                // For a start of 1000 ms and a stop of 3000 ms this gives 2000 * 44100 / 1000 =
                // 88200 frames; wrapping the stream with that frame length makes reads end there.
                final long frames = (long) ((clip.getStopTime() - Math.max(0, clip.getStartTime())) * targetFormat.getFrameRate() / 1000);
                targetStream = new AudioInputStream(targetStream, targetFormat, frames);
            }
            return writeWave(targetStream, target, targetFormat);
        } finally {
            // Closing the converted stream closes the source stream and file below it.
            targetStream.close();
        }
    }

    /**
     * Opens the given file and converts its stream to a PCM signed stereo 44.1kHz 16Bit stream.

     * @param inputFile the source file
     */
    private AudioInputStream openConvertibleStream(final File inputFile, final AudioFormat targetFormat) throws UnsupportedAudioFileException, IOException {
        if (AudioFormat.Encoding.PCM_SIGNED.equals(targetFormat.getEncoding())) {
            // Only a PCM target of 44.1 kHz, two channels and 16 bits is accepted, because
            // toPcm16Stereo44100 produces exactly that intermediate format.
            if (targetFormat.getSampleRate() != 44100.0f) {
                throw new UnsupportedAudioFileException("Conversion not supported: " + targetFormat);
            }
            if (targetFormat.getChannels() != 2) {
                throw new UnsupportedAudioFileException("Conversion not supported: " + targetFormat);
            }
            if (targetFormat.getSampleSizeInBits() != 16) {
                throw new UnsupportedAudioFileException("Conversion not supported: " + targetFormat);
            }
            try {
                AudioInputStream sourceStream = null;
                ProgressInputStream in = null;
                try {
                    in = new ProgressInputStream(inputFile);
                    // Passing the converter as the stream's Operation links reading to this
                    // converter's cancel state.
                    in.setOperation(this);
                    // Fans the single stream's progress out to whichever listeners are registered
                    // when progress is reported, not when the stream was opened.
                    in.addProgressListener(new ProgressListener() {
                        public void progress(float fractionCompleted) {
                            for (ProgressListener listener : listeners)
                                listener.progress(fractionCompleted);
                        }
                    });
                    // AudioSystem needs mark and reset support to probe a raw stream, which the
                    // BufferedInputStream supplies.
                    sourceStream = AudioSystem.getAudioInputStream(new BufferedInputStream(in, 512));
                } catch (UnsupportedAudioFileException e) {
                    // fall back to opening the file directly, after closing the first stream
                    if (in != null) in.close();
                    // The fallback reads the file without the progress stream, so no progress is
                    // reported for this path.
                    sourceStream = AudioSystem.getAudioInputStream(inputFile);
                }
                return toPcm16Stereo44100(sourceStream);
            } catch (Exception e) {
                // Any failure, including I/O errors while opening, is reported as an unsupported
                // conversion with the original exception as its cause.
                UnsupportedAudioFileException uafe = new UnsupportedAudioFileException("Conversion not supported.");
                uafe.initCause(e);
                throw uafe;
            }
        }
        else {
            throw new UnsupportedAudioFileException("Conversion not supported: " + targetFormat);
        }
    }

    /**
     * Each step converts only when the current format differs, and each later step builds on the
     * format produced by the one before: first the encoding, then the sample rate, then the sample
     * size, then the channel count.
     */
    private static AudioInputStream toPcm16Stereo44100(AudioInputStream sourceStream) {
        AudioInputStream targetStream = sourceStream;
        AudioFormat format = sourceStream.getFormat();

        if(!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            // PCM required
            targetStream = AudioSystem.getAudioInputStream(
                    AudioFormat.Encoding.PCM_SIGNED,
                    targetStream);
            format = targetStream.getFormat();
        }

        // The frame rate is set to 44100 together with the sample rate, since PCM has one frame
        // per sample instant.
        if(format.getSampleRate() != 44100) {
            // 44.1kHz required
            targetStream = AudioSystem.getAudioInputStream(
                    new AudioFormat(
                            format.getEncoding(),
                            44100,
                            format.getSampleSizeInBits(),
                            format.getChannels(),
                            format.getFrameSize(),
                            44100,
                            format.isBigEndian(),
                            format.properties()),
                    targetStream);
            format = targetStream.getFormat();
        }

        // A frame holds one 2-byte sample per channel, so the frame size is 2 * channels.
        if(format.getSampleSizeInBits() != 16) {
            // 16Bit required
            targetStream = AudioSystem.getAudioInputStream(
                    new AudioFormat(
                            format.getEncoding(),
                            format.getSampleRate(),
                            16,
                            format.getChannels(),
                            2 * format.getChannels(),
                            format.getFrameRate(),
                            format.isBigEndian(),
                            format.properties()),
                    targetStream);
            format = targetStream.getFormat();
        }

        // Sixteen-bit stereo frames are 4 bytes, which is why the frame size is fixed here.
        if(format.getChannels() != 2) {
            // stereo required
            targetStream = AudioSystem.getAudioInputStream(
                    new AudioFormat(
                            format.getEncoding(),
                            format.getSampleRate(),
                            format.getSampleSizeInBits(),
                            2,
                            4,
                            format.getFrameRate(),
                            format.isBigEndian(),
                            format.properties()),
                    targetStream);
        }
        return targetStream;
    }

    /**
     * Writes a 44-byte canonical PCM WAVE header, then all of the stream's bytes, and returns how
     * many data bytes were written.
     */
    private int writeWave(AudioInputStream targetStream, File target, AudioFormat targetFormat) throws IOException {
        DataOutputStream dataOut = null;
        RandomAccessFile randomAccessFile = null;
        try {
            dataOut = new DataOutputStream(new FileOutputStream(target));
            // write Wave Header
            dataOut.write('R');
            dataOut.write('I');
            dataOut.write('F');
            dataOut.write('F');
            // The size fields are written as zeros first and patched after the data, since the
            // length is only known once the stream ends.
            dataOut.write(new byte[4]); // length of remaining file
            dataOut.write('W');
            dataOut.write('A');
            dataOut.write('V');
            dataOut.write('E');
            // format chunk
            dataOut.write('f');
            dataOut.write('m');
            dataOut.write('t');
            dataOut.write(' ');
            // Header fields are little-endian, so each multi-byte number is written low byte
            // first, followed by zero bytes.
            dataOut.write(16); // length of chunk
            dataOut.write(  0);
            dataOut.write(  0);
            dataOut.write(  0);
            dataOut.write(  1); // indicates PCM
            dataOut.write(  0);
            // The channel count fills a 2-byte field as a low byte followed by a zero byte; the
            // same pattern is used for the block align and bits-per-sample fields below.
            dataOut.write(targetFormat.getChannels()); // channels
            dataOut.write(  0);
            writeLittleEndianInt(dataOut, (int)targetFormat.getSampleRate()); // frames per second
            // Byte rate is rate * channels * bytes per sample; for 44100 Hz stereo 16-bit, 44100 *
            // 2 * 2 = 176400.
            writeLittleEndianInt(dataOut, (int)targetFormat.getSampleRate() * targetFormat.getChannels() * (targetFormat.getSampleSizeInBits() / 8)); // byterate
            // Block align is the size of one frame in bytes, 2 * 2 = 4 for stereo 16-bit.
            dataOut.write(targetFormat.getChannels() * (targetFormat.getSampleSizeInBits() / 8)); // blockalign
            dataOut.write(0);
            dataOut.write(targetFormat.getSampleSizeInBits()); // bits per sample
            dataOut.write(0);
            // data chunk
            dataOut.write('d');
            dataOut.write('a');
            dataOut.write('t');
            dataOut.write('a');
            dataOut.write(new byte[4]); // length of data

            final byte[] buffer = new byte[16*1024];
            int len;
            int dataLength = 0;
            // Copies until read returns -1; a read of zero bytes adds nothing and continues.
            while((len = targetStream.read(buffer)) >= 0) {
                dataOut.write(buffer, 0, len);
                dataLength += len;
            }

            // The stream is closed before the file is reopened, so all buffered bytes are on disk
            // and target.length() reflects the final size; nulling it keeps the finally block from
            // closing it again.
            dataOut.close();
            dataOut = null;

            // repair length information in header
            randomAccessFile = new RandomAccessFile(target, "rw");
            randomAccessFile.seek(4);
            // The RIFF size counts everything after its own field; for 176400 data bytes the file
            // is 176444 bytes and the field holds 176436.
            writeLittleEndianInt(randomAccessFile, (int)(target.length() - 8));
            // Offset 40 follows the 36 header bytes and the "data" tag.
            randomAccessFile.seek(40); // position of data length info
            writeLittleEndianInt(randomAccessFile, dataLength);
            return dataLength;
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                }
                catch (IOException ioe) {
                    logger.error(ioe.toString(), ioe);
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                }
                catch (IOException ioe) {
                    logger.error(ioe.toString(), ioe);
                }
            }
        }
    }

    /**
     * Writes the four bytes lowest first; 44100 (0xAC44) becomes 0x44, 0xAC, 0x00, 0x00.
     */
    private static void writeLittleEndianInt(DataOutput dataOut, int intValue) throws IOException {
        dataOut.write(intValue & 0xff);
        dataOut.write((intValue >>> 8) & 0xff);
        dataOut.write((intValue >>> 16) & 0xff);
        dataOut.write((intValue >>> 24));
    }

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Drops every listener, so later progress goes nowhere until a listener is added again.
     */
    public void removeProgressListeners() {
        listeners.clear();
    }

    /**
     * Gives a FileNotFoundException or a plain IOException before any Java Sound call can fail
     * with a less specific error.
     */
    private static void checkReadable(final File file) throws IOException, UnsupportedAudioFileException {
        // make sure we have a readable file before handing it to the sound classes
        if (!file.exists()) throw new FileNotFoundException(file.toString());
        if (!file.canRead()) throw new IOException("Cannot read source " + file);
    }

}
