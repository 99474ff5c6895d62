package com.fenrerix.audiokern.quicktime;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;

/**
 * Static helpers that map between Java Sound formats and QuickTime codes and read the sound
 * description of a movie's first track.
 */
public class QuickTimeUtilities {
    
    /**
     * Both AAC types share the name "AAC" and differ only in extension, so getAudioFileFormatType
     * tells them apart by extension alone.
     */
    public final static AudioFileFormat.Type AAC = new AudioFileFormat.Type("AAC", "m4a");
    public final static AudioFileFormat.Type PAAC = new AudioFileFormat.Type("AAC", "m4p");
    public final static AudioFileFormat.Type MP3 = new AudioFileFormat.Type("MP3", "mp3");
    public final static AudioFileFormat.Type MPEG4VIDEO = new AudioFileFormat.Type("MPEG-4 Video", "m4v");

    /**
     * Converts milliseconds to QuickTime time.
     * @param milliseconds
     * @param timeScale
     * @return quicktime time
     */
    public static int toQuickTimeTime(int milliseconds, int timeScale) {
        // Truncates toward zero, e.g. 1500 ms at time scale 600 gives 900 units; products beyond
        // the int range are clamped by the cast.
        return (int) ((double) milliseconds / 1000.0 * (double) timeScale);
    }

    /**
     * Converts QuickTime time to milliseconds.
     * @param time
     * @param timeScale
     * @return time in milliseconds
     */
    public static int toMilliseconds(int time, int timeScale) {
        // Truncates toward zero, e.g. 900 units at time scale 600 gives 1500 ms; a zero time scale
        // gives infinity, which the cast clamps to Integer.MAX_VALUE.
        return (int) ((double) time * 1000.0 / (double) timeScale);
    }

    /**
     * Builds a QuickTime sound description with channels, sample size and rate taken from the
     * format; formats getAudioEncoding rejects throw before anything is built.
     */
    public static SoundDescription newSoundDescription(AudioFormat format) throws QTException, UnsupportedAudioFileException {
        int encoding = getAudioEncoding(format);
        SoundDescription sd = new SoundDescription(encoding);
        // The same code is passed to the constructor and set again as the data format.
        sd.setDataFormat(encoding);
        sd.setNumberOfChannels(format.getChannels());
        sd.setSampleSize(format.getSampleSizeInBits());
        sd.setSampleRate(format.getSampleRate());
        return sd;
    }

    /**
     * Converts the AudioFormat to a format as regarded by QuickTime.
     * The best QuickTime has to offer from AudioFormat.
     * @param format audio format
     * @return QuickTime format (nearest match)
     * @throws UnsupportedAudioFileException if the format is really not convertable (e.g. 32 bit)
     */
    public static int getAudioEncoding(AudioFormat format) throws UnsupportedAudioFileException {
        // Every branch either assigns a code or throws, so zero is never returned.
        int enc = 0;
        final AudioFormat.Encoding encoding = format.getEncoding();
        // the values are QuickTime four-character format codes
        if (AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) {
            enc = 1313820229;
        } else if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding)) {
            // Signed PCM maps only for 8 and 16 bits; 16 bits picks its code by byte order, and 8
            // bits ignores byte order and is two's complement ('twos', not offset-binary 'raw ').
            if (format.getSampleSizeInBits() == 16) {
                if (format.isBigEndian()) {
                    enc = 1953984371;
                } else {
                    enc = 1936684916;
                }
            } else if (format.getSampleSizeInBits() == 8) {
                enc = 1953984371;
            } else throw new UnsupportedAudioFileException("Failed to map audio format to QuickTime: " + format);
        } else if (AudioFormat.Encoding.ULAW.equals(encoding)) {
            enc = 1970037111;
        } else if (AudioFormat.Encoding.ALAW.equals(encoding)) {
            enc = 1634492791;
        } else throw new UnsupportedAudioFileException("Failed to map audio format to QuickTime: " + format);
        return enc;
    }

    /**
     * Converts the extension of the target file to a file type as regarded by QuickTime.
     * The best QuickTime has to offer from Extension.
     * @param target
     * @return QuickTime format type
     * @throws UnsupportedAudioFileException if the format is really not convertable
     */
    public static int getAudioFileType(File target) throws UnsupportedAudioFileException {
        // The extension is taken after the last dot of the whole path and compared in lower case,
        // so "A.WAV" matches "wav"; a path with no dot is rejected.
        String t = target.toString();
        int index = t.lastIndexOf('.');
        if (index == -1) throw new UnsupportedAudioFileException("Unknown target audio file type: " + t);
        String extension = t.substring(index + 1).toLowerCase();
        int type = 0;
        // the values are QuickTime four-character file type codes
        if (AudioFileFormat.Type.WAVE.getExtension().equals(extension)) {
            type = 1463899717;
        } else if (AudioFileFormat.Type.AIFC.getExtension().equals(extension)) {
            type = 1095321155;
        } else if (AudioFileFormat.Type.AIFF.getExtension().equals(extension)) {
            type = 1095321158;
        } else throw new UnsupportedAudioFileException("Unknown target audio file type: " + t);
        return type;
    }

    /**
     * Converts the target path to a valid AudioFileFormat.Type.
     * The best file format QuickTime has to offer from Extension.
     * @param target
     * @return audio file format
     * @throws UnsupportedAudioFileException
     */
    public static AudioFileFormat.Type getAudioFileFormatType(File target) throws UnsupportedAudioFileException {
        // Same extension rule as getAudioFileType, but maps onto the compressed types declared
        // above.
        int index = target.toString().lastIndexOf('.');
        if (index == -1) throw new UnsupportedAudioFileException("Unknown target audio file type: " + target);
        String extension = target.toString().substring(index + 1).toLowerCase();
        AudioFileFormat.Type type;
        if (AAC.getExtension().equals(extension)) {
            type = AAC;
        } else if (PAAC.getExtension().equals(extension)) {
            type = PAAC;
        } else if (MPEG4VIDEO.getExtension().equals(extension)) {
            type = MPEG4VIDEO;
        } else if (MP3.getExtension().equals(extension)) {
            type = MP3;
        } else throw new UnsupportedAudioFileException("Unknown target audio file type: " + target);
        return type;
    }

    public static AudioFormat.Encoding getAudioFormatEncoding(Movie movie) throws UnsupportedAudioFileException {
        return null;
    }

    /**
     * Reads from track 1 and sample description 1 only; the cast fails with ClassCastException if
     * that track is not sound.
     */
    public static int getPacketSize(Movie movie) throws QTException {
        Track track = null;
        Media media = null;
        SoundDescription soundDescription = null;
        try {
            track = movie.getTrack(1);
            media = track.getMedia();
            soundDescription = (SoundDescription) media.getSampleDescription(1);
            return soundDescription.getPacketSize();
        } finally {
            // Disposal runs even after a failed lookup, freeing whatever was obtained so far.
            if (track != null) track.disposeQTObject();
            if (media != null) media.disposeQTObject();
            if (soundDescription != null) soundDescription.disposeQTObject();
        }
    }

    public static int getChannels(Movie movie) throws QTException {
        Track track = null;
        Media media = null;
        SoundDescription soundDescription = null;
        try {
            track = movie.getTrack(1);
            media = track.getMedia();
            soundDescription = (SoundDescription) media.getSampleDescription(1);
            return soundDescription.getNumberOfChannels();
        } finally {
            if (track != null) track.disposeQTObject();
            if (media != null) media.disposeQTObject();
            if (soundDescription != null) soundDescription.disposeQTObject();
        }
    }

    public static int getSampleSize(Movie movie) throws QTException {
        Track track = null;
        Media media = null;
        SoundDescription soundDescription = null;
        try {
            track = movie.getTrack(1);
            media = track.getMedia();
            soundDescription = (SoundDescription) media.getSampleDescription(1);
            return soundDescription.getSampleSize();
        } finally {
            if (track != null) track.disposeQTObject();
            if (media != null) media.disposeQTObject();
            if (soundDescription != null) soundDescription.disposeQTObject();
        }
    }

    public static float getSampleRate(Movie movie) throws QTException {
        Track track = null;
        Media media = null;
        SoundDescription soundDescription = null;
        try {
            track = movie.getTrack(1);
            media = track.getMedia();
            soundDescription = (SoundDescription) media.getSampleDescription(1);
            return soundDescription.getSampleRate();
        } finally {
            if (track != null) track.disposeQTObject();
            if (media != null) media.disposeQTObject();
            if (soundDescription != null) soundDescription.disposeQTObject();
        }
    }
}
