/*
 * Maps audio files and four-character codes to Java Sound types. getAudioFileFormatType picks an
 * AudioFileFormat.Type from a file name's extension. getAudioFormatEncoding turns an int code
 * built by fourCharCode into an AudioFormat.Encoding through the encodingsByCode table, which
 * grows as new codes are seen. isTemporaryCopyRequired decides from path and name lengths whether
 * a file should be copied before use, and QT_LOCK is a shared monitor that QTAudioFileReader holds
 * around its native call.
 */
package com.fenrerix.audiokern.qt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QTUtilities {

    private static final Logger logger = LoggerFactory.getLogger(QTUtilities.class);

    /**
     * Types for extensions Java Sound has no constant for; getAudioFileFormatType hands out these
     * same shared instances rather than building new ones.
     */
    private static final AudioFileFormat.Type m4aType = new AudioFileFormat.Type("AAC", "m4a");
    private static final AudioFileFormat.Type m4pType = new AudioFileFormat.Type("AAC", "m4p");
    private static final AudioFileFormat.Type mp3Type = new AudioFileFormat.Type("MP3", "mp3");
    private static final AudioFileFormat.Type mp4Type = new AudioFileFormat.Type("MP4", "mp4");
    private static final AudioFileFormat.Type m4vType = new AudioFileFormat.Type("MPEG-4 Video", "m4v");

    private static final int alacCode = fourCharCode("alac");
    private static final int mp4aCode = fourCharCode("mp4a");

    /**
     * These codes are public so QTAudioFileFormat can test for them when deriving a frame rate;
     * both map to PCM_SIGNED below, with byte order carried separately by the bigEndian flag that
     * QTAudioFormat receives.
     */
    public final static int WAVE_LITTLE_ENDIAN = fourCharCode("sowt");
    public final static int WAVE_BIG_ENDIAN = fourCharCode("twos");

    public final static int kULawCompression = fourCharCode("ulaw"); /* u-law        */
    public final static int kALawCompression = fourCharCode("alaw"); /* A-law        */

    /**
     * QTAudioFileReader synchronizes on this object, so only one thread at a time runs its native
     * format lookup.
     */
    public static final Object QT_LOCK = new Object();

    /**
     * Seeded in the static block and extended by getAudioFormatEncoding; being static, it is
     * shared by every caller.
     */
    private static Map<Integer, AudioFormat.Encoding> encodingsByCode;

    static {
        // Static initializers run in textual order, so the code fields above are already computed
        // when this block uses them as keys.
        encodingsByCode = new HashMap<Integer, AudioFormat.Encoding>();
        encodingsByCode.put(1836253269 /* 'm', 's', 0x0055 */, new AudioFormat.Encoding("MPEG-1, Layer 3"));
        encodingsByCode.put(alacCode, new AudioFormat.Encoding("Apple Lossless"));
        encodingsByCode.put(mp4aCode, new AudioFormat.Encoding("MPEG4 AAC"));
        encodingsByCode.put(WAVE_LITTLE_ENDIAN, AudioFormat.Encoding.PCM_SIGNED);
        encodingsByCode.put(WAVE_BIG_ENDIAN, AudioFormat.Encoding.PCM_SIGNED);
        encodingsByCode.put(kALawCompression, AudioFormat.Encoding.ALAW);
        encodingsByCode.put(kULawCompression, AudioFormat.Encoding.ULAW);
    }

    private QTUtilities() {
    }

    /**
     * Returns the AudioFileFormat.Type for the given File. Based on the suffix,
     * not it's contents!
     * @param file a file
     * @return the type
     * @throws UnsupportedAudioFileException unsupported
     */
    public static AudioFileFormat.Type getAudioFileFormatType(final File file) throws UnsupportedAudioFileException {
        AudioFileFormat.Type type;
        // The last dot in the whole path string is used, and the suffix is lower-cased, so
        // "Song.MP3" matches the mp3 type.
        final int pos = file.toString().lastIndexOf('.');
        if (pos != -1) {
            final String extension = file.toString().substring(pos + 1).toLowerCase();
            if (m4aType.getExtension().equals(extension)) {
                type = m4aType;
            } else if (m4pType.getExtension().equals(extension)) {
                type = m4pType;
            } else if (m4vType.getExtension().equals(extension)) {
                type = m4vType;
            } else if (mp3Type.getExtension().equals(extension)) {
                type = mp3Type;
            } else if (AudioFileFormat.Type.WAVE.getExtension().equals(extension)) {
                type = AudioFileFormat.Type.WAVE;
            } else if (AudioFileFormat.Type.AIFF.getExtension().equals(extension)) {
                type = AudioFileFormat.Type.AIFF;
            } else if (AudioFileFormat.Type.AIFC.getExtension().equals(extension)) {
                type = AudioFileFormat.Type.AIFC;
            } else if (mp4Type.getExtension().equals(extension)) {
                type = mp4Type;
            } else {
                logger.warn("Unusual file extension: " + extension + " for file " + file);
                // Unknown suffixes are not rejected: a new type is built with the upper-cased
                // suffix as its name, so "flac" gives a type named "FLAC" with extension "flac".
                type = new AudioFileFormat.Type(extension.toUpperCase(), extension);
            }
        } else {
            // A path with no dot at all cannot be typed, so the caller gets an
            // UnsupportedAudioFileException.
            throw new UnsupportedAudioFileException("Unknown target audio file type: " + file);
        }
        return type;
    }

    public static AudioFormat.Encoding getAudioFormatEncoding(final int code) {
        // Known codes come back as the same Encoding instance on every call.
        AudioFormat.Encoding encoding = encodingsByCode.get(code);
        if (encoding == null) {
            // not found, create anew
            // Unknown codes are turned back into their four characters, high byte first, so
            // 0x616C6163 becomes "alac"; the result is cached for later calls.
            encoding = new AudioFormat.Encoding(new String(new char[]{
                    (char)(code >>> 24),
                    (char)((code >> 16) & 0xFF),
                    (char)((code >> 8) & 0xFF),
                    (char)(code & 0xFF)
            }));
            if (logger.isDebugEnabled()) logger.debug("Added encoding: " + code + " -> " + encoding);
            encodingsByCode.put(code, encoding);
        }
        return encoding;
    }

    private static int fourCharCode(final String code) {
        // Packs the first four chars into one int with the first char in the high byte, so "twos"
        // becomes 0x74776F73. A string shorter than four chars throws
        // StringIndexOutOfBoundsException, and each char must fit in one byte.
        return code.charAt(0) << 24 |
               code.charAt(1) << 16 |
               code.charAt(2) << 8  |
               code.charAt(3);
    }

    /**
     * Unless the filename or path is extremely long, there is no need to
     * create a temp file.
     * @param file a file
     * @return true or false
     * @throws IOException in case we can't perform the canonical path thingie
     */
    public static boolean isTemporaryCopyRequired(final File file) throws IOException {
        // True when the canonical path exceeds 250 chars or the bare name exceeds 63. For example,
        // a 70-char name in a short folder needs a copy, but a 40-char name in a 100-char path
        // does not. getCanonicalPath may throw IOException, which reaches the caller.
        if (file.getCanonicalPath().length() > 250 || file.getName().length() > 63) {
            return true;
        }
        return false;
    }
}
