/*
 * Computes an audio fingerprint from the first 20 seconds of sound by deriving one 32-bit value
 * per spectrum frame and packing the values into a byte array. The array holds an 8-byte header
 * followed by run-length data from TuneCortexFingerprintCompression. createPipeline returns a push
 * pipeline that ends in BinaryFingerPrint, while analyze pulls from a file through the same
 * processing stages, limited by timestamp instead of frame count. Both routes end in
 * buildFingerprint, and getVersion reads back the version byte it writes.
 */
package com.fenrerix.audiokern.fingerprint;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.lowlevel.LowLevelFeatureAnalyzer;
import com.fenrerix.jipes.AbstractSignalProcessor;
import com.fenrerix.jipes.SignalPipeline;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.SignalProcessorSupport;
import com.fenrerix.jipes.SignalPullProcessor;
import com.fenrerix.jipes.SignalSource;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.audio.AudioBufferFunctions;
import com.fenrerix.jipes.audio.AudioSignalSource;
import com.fenrerix.jipes.audio.Downsample;
import com.fenrerix.jipes.audio.FFT;
import com.fenrerix.jipes.audio.FrameNumberFilter;
import com.fenrerix.jipes.audio.Mono;
import com.fenrerix.jipes.audio.MultiBand;
import com.fenrerix.jipes.audio.MultiBandSpectrum;
import com.fenrerix.jipes.audio.SlidingWindow;
import com.fenrerix.jipes.math.Filters;
import com.fenrerix.jipes.math.WindowFunctions;
import com.fenrerix.jipes.universal.Mapping;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes a fingerprint by comparing the power differences of adjacent
 * logarithmic bands with those of the previous spectrum. Each comparison
 * yields one bit of a 32 bit value per spectrum.
 */
public class TuneCortexFingerprint extends LowLevelFeatureAnalyzer<byte[]> {
  private static final Logger logger = LoggerFactory.getLogger(TuneCortexFingerprint.class);

  private static final AudioFormat DOWNSAMPLED_FORMAT = new AudioFormat(44100, 16, 2, true, true);

  // 33 logarithmic bands between 200 and 2400 Hz
  private static final float[] logBands = MultiBandSpectrum.createLogarithmicBands(200.0f, 2400.0f, 33);

  public TuneCortexFingerprint() {
    // Matches the 20 * 44100 frame limit in createPipeline.
    setFirstXSecondsOfAudio(20);
  }

  public static int getVersion(final byte[] fingerprint) {
    int version = 0;
    // The version sits at index 4, right after the four ID bytes written by buildFingerprint, so
    // null or shorter arrays yield 0.
    if (fingerprint != null && fingerprint.length > 4) {
      version = fingerprint[4];
      if (logger.isDebugEnabled())
        logger.debug("Existing fingerprint version: " + version);
    }
    return version;
  }

  public SignalProcessor<AudioBuffer, byte[]> createPipeline() {
    // Downsampling 44100 Hz by 8 gives 5512.5 Hz, so each 4096-sample window spans about 0.74 s
    // and each 64-sample hop moves about 11.6 ms per spectrum.
    return new SignalPipeline(
        // convert to mono
        new Mono(),

        // use the first 20 seconds (at 44Khz)
        new FrameNumberFilter(0, 20 * 44100),

        // lowpas
        new Mapping(AudioBufferFunctions.createMapFunction(Filters.createButterworth4thOrderLowpass(8))),

        // downsample, so that we end up at 5512.5 Hz
        new Downsample(8),

        // sliding window of 4096 samples with a hop size of 64
        new SlidingWindow(4096, 64),

        // hann window
        new Mapping(AudioBufferFunctions.createMapFunction(new WindowFunctions.Hann(4096))),

        // fft
        new FFT(),

        // select multiple bands (see logBands)
        new MultiBand(logBands),

        // create an integer value from the comparison of adjacent multibands
        new TuneCortexProcessor(),

        // the fingerprint is returned as a byte array
        new BinaryFingerPrint()
    );
  }

  public String getName() {
    return "Fingerprint";
  }

  public String getPropertyName() {
    return "fingerprint";
  }

  /**
   * Analyze the given file and return an int list as the result of the analysis.
   *
   * @param file audio file
   * @return low level features
   * @throws IOException                  when a problem occurs reading the audio file
   * @throws UnsupportedAudioFileException when either file format or data format is unsupported.
   */
  public List<Integer> analyze(final File file) throws IOException, UnsupportedAudioFileException {
    // The stop time of this clip later bounds how many buffers are read.
    final AudioClip requiredClip = getRequiredClip(AudiokernSystem.getAudioFileFormat(file));

    AudioInputStream audioInputStream = null;
    AudioSignalSource source = null;
    try {
      audioInputStream = AudioSystem.getAudioInputStream(file);
      AudioFormat audioFormat = audioInputStream.getFormat();

      // always prepare signed data
      if (!AudioFormat.Encoding.PCM_SIGNED.equals(audioFormat.getEncoding()))
        audioInputStream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, audioInputStream);

      // always pretend 44.1 khz
      audioFormat = audioInputStream.getFormat();
      // Rewrites only the sample and frame rate, keeping encoding, sample size, channels and frame
      // size.
      if (audioFormat.getSampleRate() != 44100) {
        audioInputStream = AudioSystem.getAudioInputStream(new AudioFormat(audioFormat.getEncoding(),
            44100, audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), audioFormat.getFrameSize(),
            44100, audioFormat.isBigEndian(), audioFormat.properties()), audioInputStream);
      }

      // always prepare 16 bit data
      audioFormat = audioInputStream.getFormat();
      // Frame size becomes two bytes per channel to match 16-bit samples.
      if (audioFormat.getSampleSizeInBits() != 16)
        audioInputStream = AudioSystem.getAudioInputStream(new AudioFormat(audioFormat.getEncoding(),
            audioFormat.getSampleRate(), 16, audioFormat.getChannels(), 2*audioFormat.getChannels(),
            audioFormat.getFrameRate(), audioFormat.isBigEndian(), audioFormat.properties()), audioInputStream);

      // always prepare stereo data
      audioFormat = audioInputStream.getFormat();
      // Frame size 4 relies on the 16-bit step above having already run: two channels of two bytes
      // each.
      if (audioFormat.getChannels() != 2)
        audioInputStream = AudioSystem.getAudioInputStream(new AudioFormat(audioFormat.getEncoding(),
            audioFormat.getSampleRate(), audioFormat.getSampleSizeInBits(), 2, 4,
            audioFormat.getFrameRate(), audioFormat.isBigEndian(), audioFormat.properties()), audioInputStream);

      source = new AudioSignalSource(audioInputStream);
      source.setNormalize(false);
      // Ends the stream at the first buffer whose timestamp reaches the clip's stop time; this
      // replaces the frame-number limit used in createPipeline.
      final TimestampLimitedSignalSource timestampLimitedSignalSource = new TimestampLimitedSignalSource(source, requiredClip.getStopTime());

      final TuneCortexProcessor tuneCortexProcessor = new TuneCortexProcessor();
      // Stages are linked in the reverse of createPipeline's order, from this processor back to
      // the source it finally pulls from.
      tuneCortexProcessor.connectTo((SignalPullProcessor) new MultiBand(logBands)).connectTo(new FFT()).
          connectTo(new Mapping(AudioBufferFunctions.createMapFunction(new WindowFunctions.Hann(4096)))).
          connectTo(new SlidingWindow(4096, 64)).connectTo(new Downsample(8)).
          connectTo(new Mapping(AudioBufferFunctions.createMapFunction(Filters.createButterworth4thOrderLowpass(8)))).
          connectTo(new Mono()).connectTo(timestampLimitedSignalSource);

      final List<Integer> result = new ArrayList<Integer>();
      Integer value;
      // A null from read ends the loop; unlike BinaryFingerPrint, this keeps leading zero values.
      while ((value = tuneCortexProcessor.read()) != null) {
        result.add(value);
      }
      return result;
    } finally {
      // If the source was never created, only the raw stream is closed. Close errors are logged
      // rather than thrown, so they do not replace the result or an earlier exception.
      if (source instanceof Closeable) {
        try {
          ((Closeable) source).close();
        } catch (IOException e) {
          logger.error(e.toString(), e);
        }
      } else if (audioInputStream != null) {
        try {
          audioInputStream.close();
        } catch (IOException e) {
          logger.error(e.toString(), e);
        }
      }
    }
  }

  public byte[] createFingerprint(final File file) throws IOException, UnsupportedAudioFileException {
    final List<Integer> values = analyze(file);
    final byte[] fingerprint = buildFingerprint(values);
    // buildFingerprint returns an empty array when analyze found no values, and this case is
    // reported here.
    if (fingerprint == null || fingerprint.length == 0)
      logger.error("Fingerprint is empty. Silence? File=" + file);
    return fingerprint;
  }

  /**
   * Layout: four ID bytes, version 2 at index 4, three zero bytes, then runs compressed to at most
   * 1016 bytes, so a fingerprint never exceeds 8 + 1016 = 1024 bytes.
   */
  private static byte[] buildFingerprint(final List<Integer> values) {
    if (values != null && !values.isEmpty()) {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(bos);
      try {
        // writeBytes keeps only the low byte of each character, one byte per letter.
        dos.writeBytes("TCFP"); // Fingerprint ID: TuneCortexCompressedFingerPrint
        dos.write((byte)2); // Version
        dos.write((byte)0); // Reserve
        dos.write((byte)0); // Reserve
        dos.write((byte)0); // Reserve
        final byte[] compressed = TuneCortexFingerprintCompression.compress(toIntArray(values), 1016);
        if (logger.isDebugEnabled())
          logger.debug("Created fingerprint of (compressed) length: " + compressed.length);
        dos.write(compressed);
        dos.close();
      } catch (IOException e) {
        // On a write failure the bytes written so far are still returned.
        logger.error(e.toString(), e);
      }
      return bos.toByteArray();
    } else {
      return new byte[0];
    }
  }

  private static int[] toIntArray(final List<Integer> values) {
    int result[] = new int[values.size()];
    int i = 0;
    for (Integer val : values)
      result[i++] = val;
    return result;
  }

  /**
   * Collects values at the end of createPipeline and builds the byte fingerprint on flush;
   * getOutput returns null until then. It is an inner class so getId can report the enclosing
   * analyzer's property name.
   */
  private class BinaryFingerPrint implements SignalProcessor<Integer, byte[]> {

    private SignalProcessorSupport<byte[]> support;
    private byte[] fingerprint;
    private List<Integer> values;

    private BinaryFingerPrint() {
      this.support = new SignalProcessorSupport<byte[]>();
      this.values = new ArrayList<Integer>();
    }

    public byte[] getOutput() throws IOException {
      return fingerprint;
    }

    public void process(final Integer input) throws IOException {
      // leading zero values are skipped
      if (input != null) {
        // Once the first nonzero value has been kept, later zeros are kept too, so only a leading
        // run of zeros is dropped.
        if (input != 0 || !values.isEmpty()) {
          values.add(input);
        }
      }
    }

    public void flush() throws IOException {
      // The fingerprint is built only once; a later flush does not rebuild it, even if more values
      // arrived.
      if (fingerprint == null) {
        fingerprint = buildFingerprint(values);
        if (fingerprint == null || fingerprint.length == 0)
          logger.error("Fingerprint is empty. Silence?");
      }
    }

    public Object getId() {
      return TuneCortexFingerprint.this.getPropertyName();  
    }

    public <O2> SignalProcessor<byte[], O2> connectTo(final SignalProcessor<byte[], O2> signalProcessor) {
      return support.connectTo(signalProcessor);
    }

    public <O2> SignalProcessor<byte[], O2> disconnectFrom(final SignalProcessor<byte[], O2> signalProcessor) {
      return support.disconnectFrom(signalProcessor);
    }

    public SignalProcessor<byte[], ?>[] getConnectedProcessors() {
      return support.getConnectedProcessors();
    }

  }

  /**
   * Creates one integer for each multiband spectrum by comparing the power differences
   * of adjacent bands with those of the previous spectrum.
   */
  private static class TuneCortexProcessor extends AbstractSignalProcessor<MultiBandSpectrum, Integer> {

    /**
     * Starts as 33 zeros, so the bits of the first spectrum only show whether each band is
     * stronger than the next.
     */
    private float[] previousPowers;

    private TuneCortexProcessor() {
      previousPowers = new float[32+1];
    }

    protected Integer processNext(final MultiBandSpectrum thisPowers) throws IOException {
      Integer lastInt = null;
      // A null spectrum yields null and leaves previousPowers unchanged.
      if (thisPowers != null) {
        lastInt = 0;
        final float[] powers = thisPowers.getPowers();
        // Bit i compares the step between bands i and i+1 now with the same step one frame
        // earlier. For example, powers 5, 3 after 4, 1 give 2 - 3 = -1, so bit 0 stays clear.
        // Reads powers[0] through powers[32], so a spectrum needs at least 33 bands.
        for (int i = 0; i < 32; i++) {
          final float thisDiff = powers[i] - powers[i+1];
          final float previousDiff = previousPowers[i] - previousPowers[i+1];
          final float diff = thisDiff - previousDiff;
          lastInt = lastInt | ((diff > 0 ? 1 : 0) << i);
        }
        // Kept by reference, not copied.
        previousPowers = powers;
        lastOut = lastInt;
      }
      return lastInt;
    }
  }

  /**
   * Wraps an audio source and reports end of stream once a buffer's timestamp reaches stopTime,
   * measured in the same units as buffer timestamps.
   */
  private static class TimestampLimitedSignalSource implements SignalSource<AudioBuffer>{

    private final AudioSignalSource source;
    private final long stopTime;

    public TimestampLimitedSignalSource(final AudioSignalSource source, final long stopTime) {
      this.source = source;
      this.stopTime = stopTime;
    }

    public void reset() {
      source.reset();
    }

    public AudioBuffer read() throws IOException {
      final AudioBuffer buffer = source.read();
      // The buffer at or past stopTime is dropped rather than returned.
      if (buffer != null && buffer.getTimestamp() < stopTime)
        return buffer;
      else
        return null;
    }
  }

}
