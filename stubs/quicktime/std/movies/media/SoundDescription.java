/*
 * Stand-in for Apple's QuickTime for Java, a host these machines lack: the format of sound samples. The data format is a four-char code: 'twos'
 * (signed, big-endian, also 8 bit), 'sowt' (signed, little-endian), 'raw ' and 'NONE' (unsigned,
 * offset binary), 'ulaw', 'alaw'.
 */
package quicktime.std.movies.media;

import javax.sound.sampled.AudioFormat;

public class SoundDescription extends SampleDescription {

    private static final int TWOS = code("twos");
    private static final int SOWT = code("sowt");
    private static final int RAW = code("raw ");
    private static final int NONE = code("NONE");
    private static final int ULAW = code("ulaw");
    private static final int ALAW = code("alaw");

    private int dataFormat;
    private int numberOfChannels;
    private int sampleSize;
    private float sampleRate;

    public SoundDescription(final int format) {
        this.dataFormat = format;
    }

    private static int code(final String fourChars) {
        return fourChars.charAt(0) << 24 | fourChars.charAt(1) << 16 | fourChars.charAt(2) << 8 | fourChars.charAt(3);
    }

    /** @return the description of samples in the given (javax.sound) format */
    public static SoundDescription of(final AudioFormat format) {
        final AudioFormat.Encoding encoding = format.getEncoding();
        final int code;
        if (AudioFormat.Encoding.ULAW.equals(encoding)) code = ULAW;
        else if (AudioFormat.Encoding.ALAW.equals(encoding)) code = ALAW;
        else if (AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) code = NONE;
        else if (format.getSampleSizeInBits() == 8) code = TWOS;
        else code = format.isBigEndian() ? TWOS : SOWT;
        final SoundDescription description = new SoundDescription(code);
        description.setNumberOfChannels(format.getChannels());
        description.setSampleSize(format.getSampleSizeInBits());
        description.setSampleRate(format.getSampleRate());
        return description;
    }

    /** @return the javax.sound format of these samples */
    public AudioFormat toAudioFormat() {
        final AudioFormat.Encoding encoding;
        if (dataFormat == ULAW) encoding = AudioFormat.Encoding.ULAW;
        else if (dataFormat == ALAW) encoding = AudioFormat.Encoding.ALAW;
        else if (dataFormat == NONE || dataFormat == RAW) encoding = AudioFormat.Encoding.PCM_UNSIGNED;
        else encoding = AudioFormat.Encoding.PCM_SIGNED;
        return new AudioFormat(encoding, sampleRate, sampleSize, numberOfChannels, getPacketSize(), sampleRate, dataFormat == TWOS);
    }

    public int getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(final int dataFormat) {
        this.dataFormat = dataFormat;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(final int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(final int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(final float sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** @return bytes per frame */
    public int getPacketSize() {
        return numberOfChannels * ((sampleSize + 7) / 8);
    }
}
