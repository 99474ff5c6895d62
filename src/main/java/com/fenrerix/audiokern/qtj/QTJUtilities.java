/*
 * Translates between javax.sound.sampled audio formats and QuickTime for Java objects, and reads
 * QuickTime movie files. It maps Java encodings and target file suffixes to packed four-character
 * QuickTime codes and builds a SoundDescription from an AudioFormat. The per-movie getters all
 * read the first track through getSoundDescription, which disposes every native object it does not
 * return. getUserData and getMetaData call QuickTime4Java.init(), open the file through QTFile,
 * OpenMovieFile and Movie, and copy each user-data entry into a map keyed by its four-character
 * type. Off the Mac, files with long names are read from a temporary copy, and every native object
 * and copy is released in finally blocks.
 */
package com.fenrerix.audiokern.qtj;

import com.fenrerix.audiokern.QuickTime4Java;
import com.fenrerix.audiokern.qt.QTUtilities;
import com.fenrerix.core.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.UserData;
import quicktime.util.QTHandle;

/**
 * Only static members, and no mutable state is changed after class initialisation, so the methods
 * can be called without creating an instance.
 */
public class QTJUtilities {

    private final static Logger LOG = LoggerFactory.getLogger(QTJUtilities.class);
    /**
     * The os.name property is read and lowercased once, when the class loads; isMac only returns
     * this cached flag.
     */
    private final static boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * Each code packs four characters into one int with the first character in the top byte, as
     * built by toFourCharCode.
     */
    private final static int ALAC_FORMAT = toFourCharCode("alac");
    private final static int MP4A_FORMAT = toFourCharCode("mp4a");
    private final static int SOWT_FORMAT = toFourCharCode("sowt");
    private final static int TWOS_FORMAT = toFourCharCode("twos");
    /**
     * Returned by getAudioFormatEncoding when track 1 has no sound description.
     */
    private final static AudioFormat.Encoding UNKNOWN_ENCODING = new AudioFormat.Encoding("Unknown");
    /**
     * Keys are packed four-character codes. 'sowt' and 'twos' both map to signed PCM because they
     * differ only in byte order, as the 16-bit branch of getAudioEncoding shows.
     */
    private static Map<Integer, AudioFormat.Encoding> ENCODINGS_BY_FORMAT_ID = new HashMap<Integer, AudioFormat.Encoding>();
    static {
        // 'ms\0U'
        ENCODINGS_BY_FORMAT_ID.put(1836253269, new AudioFormat.Encoding("MPEG-1, Layer 3"));
        ENCODINGS_BY_FORMAT_ID.put(ALAC_FORMAT, new AudioFormat.Encoding("Apple Lossless"));
        ENCODINGS_BY_FORMAT_ID.put(MP4A_FORMAT, new AudioFormat.Encoding("MPEG4 AAC"));
        ENCODINGS_BY_FORMAT_ID.put(SOWT_FORMAT, AudioFormat.Encoding.PCM_SIGNED);
        ENCODINGS_BY_FORMAT_ID.put(TWOS_FORMAT, AudioFormat.Encoding.PCM_SIGNED);
    }

    /**
     * Returns true, if the name of the operating system contains "mac".
     *
     * @return true or false
     */
    public static boolean isMac() {
        return IS_MAC;
    }

    /**
     * Converts milliseconds to units of the given time scale; the cast truncates toward zero. For
     * example, 1500 ms at scale 600 gives 1.5 * 600 = 900. Results beyond the int range saturate
     * at Integer.MAX_VALUE or MIN_VALUE.
     */
    public static int toQuickTimeTime(final int milliseconds, final int timeScale) {
        return (int) ((milliseconds/1000.0)*timeScale);
    }

    /**
     * Inverse of toQuickTimeTime, so 900 at scale 600 gives 1500 ms. A time scale of 0 divides by
     * zero in double arithmetic: a positive time gives Integer.MAX_VALUE, a negative one gives
     * MIN_VALUE, and a zero time gives NaN and so 0.
     */
    public static int toMilliseconds(final int qtTime, final int timeScale) {
        return (int) ((qtTime*1000.0)/timeScale);
    }

    /**
     * Same formula for long times. Values above 2^53 lose precision when promoted to double before
     * the multiplication.
     */
    public static int toMilliseconds(final long qtTime, final int timeScale) {
        return (int) ((qtTime*1000.0)/timeScale);
    }

    /**
     * Create a {@link SoundDescription} for the given format.
     *
     * @param format format
     * @return SoundDescription
     * @throws QTException thrown, if quicktime fails
     * @throws UnsupportedAudioFileException fails, if (typically) java and quicktime disagree about formats
     */
    public static SoundDescription newSoundDescription(final AudioFormat format) throws QTException, UnsupportedAudioFileException {
        // The encoding is mapped first, so an unsupported format throws before any native
        // SoundDescription is created.
        final int quickTimeAudioType = getAudioEncoding(format);
        final SoundDescription soundDescription = new SoundDescription(quickTimeAudioType);
        soundDescription.setDataFormat(quickTimeAudioType);
        // Channels, sample size and rate are copied unchanged, so AudioFormat.NOT_SPECIFIED (-1)
        // values reach QuickTime as they are.
        soundDescription.setNumberOfChannels(format.getChannels());
        soundDescription.setSampleSize(format.getSampleSizeInBits());
        soundDescription.setSampleRate(format.getSampleRate());
        return soundDescription;
    }

    /**
     * Returns the four-character code as an int; every branch either assigns a code or throws, so
     * the initial 0 is never returned. For example, CD audio (16-bit, signed, little-endian)
     * yields 'sowt'.
     */
    public static int getAudioEncoding(final AudioFormat format) throws UnsupportedAudioFileException {
        final AudioFormat.Encoding javaEncoding = format.getEncoding();
        int quickTimeAudioType = 0;
        if (AudioFormat.Encoding.PCM_UNSIGNED.equals(javaEncoding)) {
            // 'NONE'
            quickTimeAudioType = 1313820229;
        } else if (AudioFormat.Encoding.PCM_SIGNED.equals(javaEncoding)) {
            // Only 8- and 16-bit signed PCM are mapped; 8-bit ignores endianness and is two's
            // complement like 'twos' ('raw ' is offset binary), any other size is rejected.
            if (format.getSampleSizeInBits() == 16) {
                if (format.isBigEndian()) {
                    // 'twos'
                    quickTimeAudioType = 1953984371;
                } else {
                    // 'sowt'
                    quickTimeAudioType = 1936684916;
                }
            } else if (format.getSampleSizeInBits() == 8) {
                // 'twos'
                quickTimeAudioType = 1953984371;
            } else
                throw new UnsupportedAudioFileException("Failed to map audio format to QuickTime: "+ format);
        } else if (AudioFormat.Encoding.ULAW.equals(javaEncoding)) {
            // 'ulaw'
            quickTimeAudioType = 1970037111;
        } else if (AudioFormat.Encoding.ALAW.equals(javaEncoding)) {
            // 'alaw'
            quickTimeAudioType = 1634492791;
        } else
            throw new UnsupportedAudioFileException("Failed to map audio format to QuickTime: "+ format);

        return quickTimeAudioType;
    }

    /**
     * Chooses the type from the text after the last dot of the whole path, compared
     * case-insensitively with the AudioFileFormat.Type extensions. So "song.WAV" gives 'WAVE',
     * while "/a.b/song" gives the suffix "b/song" and throws.
     */
    public static int getAudioFileType(final File audioFile) throws UnsupportedAudioFileException {
        int typeID = 0;
        final String fileName = audioFile.toString();
        final int suffixIndex = fileName.lastIndexOf('.');
        if (suffixIndex != -1) {
            final String suffix = fileName.substring(suffixIndex + 1).toLowerCase();
            if (AudioFileFormat.Type.WAVE.getExtension().equals(suffix)) {
                // 'WAVE'
                typeID = 1463899717;
            } else if (AudioFileFormat.Type.AIFC.getExtension().equals(suffix)) {
                // 'AIFC'
                typeID = 1095321155;
            } else if (AudioFileFormat.Type.AIFF.getExtension().equals(suffix)) {
                // 'AIFF'
                typeID = 1095321158;
            } else
                throw new UnsupportedAudioFileException("Unknown target audio file type: " + fileName);
        } else
            throw new UnsupportedAudioFileException("Unknown target audio file type: " + fileName);
        return typeID;
    }

    /**
     * Each of these getters queries track 1 afresh through getSoundDescription. A result of 0
     * means no sound description was found.
     */
    public static int getPacketSize(Movie movie) throws QTException {
        final SoundDescription soundDescription = getSoundDescription(movie);
        return soundDescription != null ? soundDescription.getPacketSize() : 0;
    }

    public static int getChannels(Movie movie) throws QTException {
        final SoundDescription soundDescription = getSoundDescription(movie);
        return soundDescription != null ? soundDescription.getNumberOfChannels() : 0;
    }

    public static int getSampleSize(Movie movie) throws QTException {
        final SoundDescription soundDescription = getSoundDescription(movie);
        return soundDescription != null ? soundDescription.getSampleSize() : 0;
    }

    public static float getSampleRate(Movie movie) throws QTException {
        final SoundDescription soundDescription = getSoundDescription(movie);
        return soundDescription != null ? soundDescription.getSampleRate() : 0;
    }

    public static AudioFormat.Encoding getAudioFormatEncoding(Movie movie) throws QTException {
        final SoundDescription soundDescription = getSoundDescription(movie);
        // The QuickTime data-format code is turned into a Java encoding by QTUtilities.
        return soundDescription != null ? QTUtilities.getAudioFormatEncoding(soundDescription.getDataFormat()) : UNKNOWN_ENCODING;
    }

    /**
     * Reads sample descriptions 1..count of the first track's media; both indices are 1-based. If
     * the media has no sound description, null is returned and the callers fall back to 0 or
     * UNKNOWN_ENCODING. The track and media are disposed in finally even when a call throws, but
     * the returned description is left undisposed for the caller.
     */
    private static SoundDescription getSoundDescription(Movie movie) throws QTException {
        Track track = null;
        Media media = null;
        SoundDescription soundDescription = null;
        try {
            track = movie.getTrack(1);
            media = track.getMedia();
            final int count = media.getSampleDescriptionCount();
            // the last sound description wins, all others are disposed
            for (int i=1; i<=count; i++) {
                final SampleDescription desc = media.getSampleDescription(i);
                if (desc instanceof SoundDescription) {
                    // The previously kept description is disposed before it is replaced, so at
                    // most one description is still alive when the loop ends.
                    if (soundDescription != null) soundDescription.disposeQTObject();
                    soundDescription = (SoundDescription) desc;
                } else desc.disposeQTObject();
            }
        } finally {
            if (track != null) track.disposeQTObject();
            if (media != null) media.disposeQTObject();
        }
        return soundDescription;
    }

    /**
     * Packs the first four characters big-endian, so "twos" becomes 't'<<24 | 'w'<<16 | 'o'<<8 |
     * 's'. A shorter string throws StringIndexOutOfBoundsException, and a char above 0xFF would
     * spill into the neighbouring byte.
     */
    private static int toFourCharCode(final String s) {
        return s.charAt(0) << 24 | s.charAt(1) << 16 | s.charAt(2) << 8 | s.charAt(3);
    }

    /**
     * Reads the user data of the given file. On a file-not-found error the file is read again from a temporary copy.
     *
     * @param file sound file
     * @return map containing cover art and other metadata, if it exists
     * @throws java.io.IOException thrown if quicktime fails
     */
    public static Map<String, Object> getUserData(File file) throws IOException {
        // Starts with doCopy false, so a file-not-found error from QuickTime can still trigger one
        // retry on a temporary copy.
        return readUserData(file, false);
    }

    /**
     * When doCopy is true, the file is always read from a temporary copy; this is the retry path
     * that readUserData takes on error -43.
     */
    private static Map<String, Object> readUserData(final File file, final boolean doCopy) throws IOException {
        boolean tempCopy = false;
        File sourceFile = file;
        final Map<String, Object> userDataMap = new HashMap<String, Object>();
        if (LOG.isDebugEnabled()) LOG.debug("getUserData(" + file + ")");
        // && binds tighter than ||, so this reads as (!isMac() && name longer than 63) || doCopy.
        // A 70-character name on Windows copies the file, while on the Mac only a retry copies it.
        if (!isMac() && file.getName().length() > 63 || doCopy) {
            // quicktime fails on very long file names, so a temporary copy is read instead
            if (LOG.isDebugEnabled()) LOG.debug("File name too long for QuickTime. Creating copy for : " + file);
            tempCopy = true;
            // The copy is deleted in the finally block below, whether reading succeeds or fails.
            sourceFile = FileUtilities.createTemporaryCopy(file);
        }
        OpenMovieFile openMovieFile = null;
        Movie movie = null;
        try {
            // make sure quicktime is initialized
            QuickTime4Java.init();
            final QTFile qtfile = new QTFile(sourceFile);
            openMovieFile = OpenMovieFile.asRead(qtfile);
            movie = Movie.fromFile(openMovieFile);
            UserData userData = movie.getUserData();
            // getNextType(0) yields the first type and each later call the next one; a result of 0
            // ends the walk.
            for (int type = userData.getNextType(0); type != 0; type = userData.getNextType(type)) {
                for (int count = userData.countType(type), i=1; i<=count; i++) {
                    // Several entries of one type share the same key, so each later index
                    // overwrites the earlier one and only the last entry of each type survives in
                    // the map.
                    final String typeString = QTJUtilities.toTypeString(type);
                    if (LOG.isDebugEnabled()) LOG.debug("TypeString: " + typeString);
                    final Object value;
                    // types starting with 0xA9 hold text, all others raw bytes
                    if (type >>> 24 == 0xA9) {
                        value = userData.getTextAsString(type, i, 0);
                        userDataMap.put(typeString, value);
                        if (LOG.isDebugEnabled()) LOG.debug("Adding " + typeString + " - " + value);
                    } else {
                        final QTHandle qtHandle = userData.getData(type, i);
                        value = qtHandle.getBytes();
                        userDataMap.put(typeString, value);
                        if (LOG.isDebugEnabled()) LOG.debug("Adding " + typeString + " - " + ((byte[])value).length + "bytes");
                        // new String uses the platform default charset; this conversion affects
                        // only the debug log, not the map.
                        if (LOG.isDebugEnabled()) LOG.debug(new String((byte[])value));
                    }
                }
            }
        } catch (QTIOException qe) {
            // -43: file not found
            if (qe.errorCode() == -43 && tempCopy) {
                // At this point the temporary copy itself was not found, so the error is reported
                // rather than retried again.
                throw new FileNotFoundException(qe.getFilePath());
            } else if (qe.errorCode() == -43 && !tempCopy) {
                if (LOG.isDebugEnabled()) LOG.debug("Do over with temp copy.");
                // Retries once with a forced copy. This call's finally still disposes its own
                // objects, and the nested call has tempCopy true, so a second -43 throws instead
                // of recursing further.
                return readUserData(file, true);
            } else {
                // Other QuickTime I/O errors become IOException, keeping the QuickTime exception
                // as the cause.
                throw (IOException)new IOException(qe.toString()).initCause(qe);
            }
        } catch (QTException qe) {
            // This branch reports the caller's file name rather than a path taken from the
            // exception.
            if (qe.errorCode() == -43 && tempCopy) {
                throw new FileNotFoundException(file.toString());
            } else if (qe.errorCode() == -43 && !tempCopy) {
                if (LOG.isDebugEnabled()) LOG.debug("Do over with temp copy.");
                return readUserData(file, true);
            } else {
                throw (IOException)new IOException(qe.toString()).initCause(qe);
            }
        } finally {
            // The movie is disposed before the OpenMovieFile it was read from. Disposal errors are
            // logged instead of thrown, so they never replace an exception already in flight.
            if (movie != null) {
                try {
                    movie.disposeQTObject();
                } catch (QTException e) {
                    LOG.error(e.toString(), e);
                }
            }
            if (openMovieFile != null) {
                try {
                    openMovieFile.disposeQTObject();
                } catch (QTException e) {
                    LOG.error(e.toString(), e);
                }
            }
            if (tempCopy)
                sourceFile.delete();
        }
        return userDataMap;
    }

    /**
     * Reads the user data of the given file without retrying on a temporary copy.
     *
     * @param file sound file
     * @return map containing cover art and other metadata, if it exists
     * @throws java.io.IOException thrown if quicktime fails
     */
    public static Map<String, Object> getMetaData(File file) throws IOException {
        // Same reading as readUserData, but with no doCopy flag and no retry, so error -43 always
        // ends in FileNotFoundException.
        boolean tempCopy = false;
        File sourceFile = file;
        final Map<String, Object> userDataMap = new HashMap<String, Object>();
        if (LOG.isDebugEnabled()) LOG.debug("getUserData(" + file + ")");
        if (!isMac() && file.getName().length() > 63) {
            // quicktime fails on very long file names, so a temporary copy is read instead
            if (LOG.isDebugEnabled()) LOG.debug("File name too long for QuickTime. Creating copy for : " + file);
            tempCopy = true;
            sourceFile = FileUtilities.createTemporaryCopy(file);
        }
        OpenMovieFile openMovieFile = null;
        Movie movie = null;
        try {
            QuickTime4Java.init();
            final QTFile qtfile = new QTFile(sourceFile);
            openMovieFile = OpenMovieFile.asRead(qtfile);
            movie = Movie.fromFile(openMovieFile);
            UserData userData = movie.getUserData();
            // The same loop as in readUserData: it stops when getNextType returns 0.
            for (int type = userData.getNextType(0); type != 0; type = userData.getNextType(type)) {
                for (int count = userData.countType(type), i = 1; i <= count; i++) {
                    final Object value;
                    final String typeString = QTJUtilities.toTypeString(type);
                    if (LOG.isDebugEnabled()) LOG.debug("TypeString: " + typeString);
                    // The branches are in the reverse order from readUserData but store the same
                    // values: raw bytes for other types, text for types whose top byte is 0xA9.
                    if (type >>> 24 != 0xA9) {
                        final QTHandle qtHandle = userData.getData(type, i);
                        value = qtHandle.getBytes();
                        userDataMap.put(typeString, value);
                        if (LOG.isDebugEnabled()) LOG.debug("Adding " + typeString + " - " + ((byte[]) value).length + "bytes");
                        if (LOG.isDebugEnabled()) LOG.debug(new String((byte[])value));
                    } else {
                        value = userData.getTextAsString(type, i, 0);
                        userDataMap.put(typeString, value);
                        if (LOG.isDebugEnabled()) LOG.debug("Adding " + typeString + " - " + value);
                    }
                }
            }
        } catch (QTIOException qe) {
            // -43: file not found
            if (qe.errorCode() == -43)
                throw new FileNotFoundException(qe.getFilePath());
            else
                throw (IOException)(new IOException(qe.toString())).initCause(qe);
        }
        catch (QTException qe) {
            // The file-not-found message uses the caller's file even when a temporary copy was
            // being read.
            if (qe.errorCode() == -43)
                throw new FileNotFoundException(file.toString());
            else
                throw (IOException)(new IOException(qe.toString())).initCause(qe);
        }
        finally {
            if (movie != null)
                try {
                    movie.disposeQTObject();
                } catch (QTException qtException) {
                    LOG.error(qtException.toString(), qtException);
                }
            if (openMovieFile != null)
                try {
                    openMovieFile.disposeQTObject();
                } catch (QTException qtException) {
                    LOG.error(qtException.toString(), qtException);
                }
            // This copy exists only for long names off the Mac, and it is removed on both success
            // and failure.
            if (tempCopy)
                sourceFile.delete();
        }
        return userDataMap;
    }

    /**
     * Determines, if a DataRef can be created for the given file.
     *
     * @param file {@link java.io.File} to check
     * @return true, if passed dataRef is legal, false otherwise
     */
    public static boolean isLegalDataRef(final File file) {
        // Legal means that the DataRef constructor accepts the URL built by toURL. The DataRef is
        // disposed in finally before true reaches the caller, and a disposal failure is only
        // logged.
        try {
            final DataRef dataRef = new DataRef(QTJUtilities.toURL(file));
            try {
                return true;
            } finally {
                try {
                    dataRef.disposeQTObject();
                } catch (final QTException e) {
                    LOG.error(e.toString(), e);
                }
            }
        } catch (RuntimeException re) {
            LOG.error("Failed to create DataRef from "+ file, re);
            return false;
        } catch (final MalformedURLException e) {
            LOG.error("Failed to convert "+ file + " to URL.", e);
            return false;
        } catch (final QTException e) {
            LOG.error("Failed to create DataRef from "+ file, e);
            return false;
        }
    }

    /**
     * Converts a file object to a url string that quicktime recognizes.
     * Quicktime expects the following format:
     * <code>file:///opt/mp3/Chapter 61 - SixDegrees 48KHz.wav</code>
     * with 3 slashes.
     *
     * @param file file
     * @return url string readable by quicktime
     * @throws MalformedURLException if file is bogus
     */
    public static String toURL(final File file) throws MalformedURLException {
        return file.toURL().toString().replace("file:/", "file:///");
    }

    private static String toTypeString(int type) {
        // Reverses toFourCharCode, one char per byte. The top byte uses >>> so 0xA9 becomes char
        // 0xA9 rather than a sign-extended value.
        return new String(new char[] { (char)(type >>> 24), (char)((type >> 16) & 0xff), (char) ((type >> 8) & 0xff), (char)(type & 0xff)});
    }


}
