/*
 * Presents a WAV file through the AudioMetaData API while reading almost nothing from the file
 * itself. Only the name, modification date, duration, bit rate and sample rate are derived from
 * the file, and each is recomputed on every call. Duration and sample rate come through Java
 * Sound, and their read failures are logged and turned into sentinel values. Every other getter
 * returns a fixed null, zero, false or fresh empty container, and nearly every setter throws
 * UnsupportedOperationException; setITunNORM, setTuneCortexID and setUniqueTextFrame are the
 * exceptions and silently do nothing. setFile is the only method here that assigns the file, and
 * the file-based getters reach it through getFile() or getAudioFile().
 */
package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioId;
import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudiokernSystem;
import com.fenrerix.audiokern.key.Key;
import com.fenrerix.audiokern.mood.Mood;
import com.fenrerix.audiokern.replaygain.ReplayGain;
import com.fenrerix.audiokern.spectrum.Spectrum;
import com.fenrerix.audiokern.timesignature.TimeSignature;
import com.fenrerix.core.lang.TermFrequency;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.tag.TagField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two conventions hold across the class: reads of tag data return a default, never stored state,
 * and writes throw with a message that names this class in full. So a set followed by a get never
 * round-trips a value, and callers must treat WAV metadata as read-only.
 */
public class WAVMetaData extends AudioMetaData {

    /**
     * Used only by getTotalTime and getSampleRate, to record the exception with its stack trace
     * before the method falls back to a sentinel.
     */
    private static final Logger logger = LoggerFactory.getLogger(WAVMetaData.class);

    /**
     * Stores the reference without opening, parsing or checking the file. The declared
     * UnsupportedAudioFileException and IOException are never raised by this body, so an
     * unreadable file surfaces only later, when a getter reads it.
     */
    public void setFile(File file) throws UnsupportedAudioFileException, IOException {
        this.file = file;
    }

    /**
     * Appends nothing, whatever tag is passed, so the caller's builder comes back exactly as it
     * went in.
     */
    public void dump(final TagField tag, final StringBuilder result) {

    }

    /**
     * Always null; the paired setITunNORM discards its argument, so setting and then getting still
     * yields null.
     */
    protected ITunNORM getITunNORM() {
        return null;
    }

    /**
     * This value differs from the "WAV" returned by getKind, so code comparing against one must
     * use the matching method.
     */
    public String getSpecification() {
        return "WAVE";
    }

    public String getSpecificationVersion() {
        return null;
    }

    /**
     * Always null, and setTuneCortexID ignores its argument instead of throwing, so callers
     * writing an ID see neither an error nor an effect.
     */
    public Long getTuneCortexID() {
        return null;
    }

    /**
     * Returns null for any id, including ones previously passed to setUniqueTextFrame, which
     * stores nothing.
     */
    protected String getUniqueTextFrame(final String id) {
        return null;
    }

    protected void setITunNORM(final ITunNORM iTunNORM) {
        // NOP
    }

    public void setTuneCortexID(final Long tuneCortexID) {
        // NOP
    }

    protected void setUniqueTextFrame(final String id, final String value) {
        // NOP
    }

    /**
     * Throws even though getAlbumIds answers with an empty set, so callers must not assume that
     * being able to read IDs means they can add them.
     */
    public boolean addAlbumId(final AudioId audioId) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getName() {
        // Takes the name up to, but not including, the last dot. For "take1.final.wav" this gives
        // "take1.final"; a name without a dot is returned whole.
        final String name = getFile().getName();
        // A name whose only dot is its first character, such as ".wav", has lastIndexOf 0 and so
        // becomes the empty string. If getFile() returns null, getName() raises
        // NullPointerException here.
        return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
    }

    /**
     * The name is always derived from the file name, so it cannot be overridden here.
     */
    public void setName(final String name) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Text tag getters from here on return null rather than an empty string, so callers must
     * null-check; each paired setter throws.
     */
    public String getArtist() {
        return null;
    }

    public void setArtist(final String artist) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getAlbumArtist() {
        return null;
    }

    public void setAlbumArtist(final String albumArtist) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getComposer() {
        return null;
    }

    public void setComposer(final String composer) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getAlbum() {
        return null;
    }

    public void setAlbum(final String album) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getGrouping() {
        return null;
    }

    public void setGrouping(final String grouping) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getGenre() {
        return null;
    }

    public void setGenre(final String genre) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Fixed label for the container, independent of the file's contents.
     */
    public String getKind() {
        return "WAV";
    }

    public void setKind(final String kind) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Yields the length in milliseconds, or -1 when the format reader gives no duration or the
     * file cannot be read.
     */
    public int getTotalTime() {
        try {
            // Reopens and parses the file on every call; nothing is cached, so repeated calls
            // repeat the I/O.
            final AudioFileFormat audioFileFormat = AudiokernSystem.getAudioFileFormat(getFile());
            // Java Sound's standard "duration" property is a Long in microseconds, and readers may
            // leave it out, which is why null is checked before unboxing.
            final Long duration = (Long)audioFileFormat.properties().get("duration");
            if (duration == null) return -1;
            // Integer division drops sub-millisecond parts: 183,456,789 microseconds becomes
            // 183456 milliseconds.
            return (int) (duration/1000);
        } catch (UnsupportedAudioFileException e) {
            logger.error(e.toString(), e);
        } catch (IOException e) {
            logger.error(e.toString(), e);
        }
        return -1;
    }

    /**
     * Counts and indexes such as track, disc and year default to 0, while times below default to
     * -1.
     */
    public int getTrackCount() {
        return 0;
    }

    /**
     * -1 here and in getStopTime, getStart and getFinish stands apart from the 0 used for counts;
     * callers must test each against its own sentinel.
     */
    public int getStartTime() {
        return -1;
    }

    public void setStartTime(final int startTime) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getStopTime() {
        return -1;
    }

    public void setStopTime(final int stopTime) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public float getStart() {
        return -1;
    }

    public void setStart(final float startS) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public float getFinish() {
        return -1;
    }

    public void setFinish(final float finishS) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public void setTrackCount(final int trackCount) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getTrackNumber() {
        return 0;
    }

    public void setTrackNumber(final int trackNumber) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getDiscNumber() {
        return 0;
    }

    public void setDiscNumber(final int discNumber) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getDiscCount() {
        return 0;
    }

    public void setDiscCount(final int discCount) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getYear() {
        return 0;
    }

    public void setYear(final int year) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * File.lastModified returns 0L for a missing file or an I/O error, so such a file reports a
     * Date at the epoch rather than null.
     */
    public Date getDateModified() {
        return new Date(getFile().lastModified());
    }

    /**
     * Null, not the modification date, since nothing records when the file was added.
     */
    public Date getDateAdded() {
        return null;
    }

    /**
     * Reads through getAudioFile() rather than Java Sound, catches nothing, and narrows the
     * header's number to int with the cast.
     */
    public int getBitRate() {
        return (int) getAudioFile().getAudioHeader().getBitRateAsNumber();
    }

    /**
     * Reopens the file via AudioSystem directly, not via AudiokernSystem as getTotalTime does, so
     * the two readers may resolve formats differently.
     */
    public int getSampleRate() {
        try {
            // The float rate is truncated toward zero: 44100.0 becomes 44100 and 22050.5 becomes
            // 22050. Java Sound's NOT_SPECIFIED, -1.0, passes through as -1.
            return (int) AudioSystem.getAudioFileFormat(getFile()).getFormat().getSampleRate();
        } catch (UnsupportedAudioFileException e) {
            logger.error(e.toString(), e);
        } catch (IOException e) {
            logger.error(e.toString(), e);
        }
        return 0;
    }

    /**
     * Returns 0 while setVolumeAdjustment throws, so no adjustment can ever be recorded for this
     * file.
     */
    public int getVolumeAdjustment() {
        return 0;
    }

    public void setVolumeAdjustment(final int volumeAdjustmentInDB) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Both replay gain getters return null; their setters throw.
     */
    public ReplayGain getTrackReplayGain() {
        return null;
    }

    public void setTrackReplayGain(final ReplayGain replayGain) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public ReplayGain getAlbumReplayGain() {
        return null;
    }

    public void setAlbumReplayGain(final ReplayGain replayGain) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getComments() {
        return null;
    }

    public void setComments(final String comments) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getPlayCount() {
        return 0;
    }

    public void setPlayCount(final int playCount) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Play date is 0 as a long but null as a Date in getPlayDateUTC, so each form has its own
     * empty value.
     */
    public long getPlayDate() {
        return 0;
    }

    public void setPlayDate(final long playDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Date getPlayDateUTC() {
        return null;
    }

    public void setPlayDateUTC(final Date playDateUTC) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getSkipCount() {
        return 0;
    }

    public void setSkipCount(final int skipCount) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Date getSkipDate() {
        return null;
    }

    public void setSkipDate(final Date skipDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Date getReleaseDate() {
        return null;
    }

    public void setReleaseDate(final Date releaseDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Kept in step with getImage returning null and getImages returning a zero-length array.
     */
    public int getArtworkCount() {
        return 0;
    }

    public Image getImage() {
        return null;
    }

    /**
     * A new zero-length array on each call, whose length matches getArtworkCount.
     */
    public Image[] getImages() {
        return new Image[0];
    }

    public int getRating() {
        return 0;
    }

    public void setRating(final int rating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getAlbumRating() {
        return 0;
    }

    public void setAlbumRating(final int albumRating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Both rating-computed flags are false, matching the fixed 0 ratings above.
     */
    public boolean isRatingComputed() {
        return false;
    }

    public boolean isAlbumRatingComputed() {
        return false;
    }

    public String getShow() {
        return null;
    }

    public void setShow(final String show) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getSeason() {
        return 0;
    }

    public void setSeason(final int season) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getEpisode() {
        return null;
    }

    public void setEpisode(final String episode) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public int getEpisodeOrder() {
        return 0;
    }

    public void setEpisodeOrder(final int episodeOrder) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public boolean isCompilation() {
        return false;
    }

    public void setCompilation(final boolean compilation) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Unlike most getters here, this one throws instead of returning a default, as do
     * getNumericPersistentID and getPlayFrequency; callers must avoid or catch these.
     */
    public String getPersistentID() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Long getNumericPersistentID() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Throws, and this class declares no matching getter.
     */
    public void setTrackType(final String trackType) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public boolean isUnplayed() {
        return false;
    }

    public void setUnplayed(final boolean unplayed) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Location cannot be changed here; the file is given only through setFile.
     */
    public void setLocation(final String location) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public boolean isPartOfGaplessAlbum() {
        return false;
    }

    public void setPartOfGaplessAlbum(final boolean partOfGaplessAlbum) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortArtist() {
        return null;
    }

    public void setSortArtist(final String sortArtist) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortAlbum() {
        return null;
    }

    public void setSortAlbum(final String sortAlbum) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortName() {
        return null;
    }

    public void setSortName(final String sortName) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortAlbumArtist() {
        return null;
    }

    public void setSortAlbumArtist(String sortAlbumArtist) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortComposer() {
        return null;
    }

    public void setSortComposer(String sortComposer) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getSortShow() {
        return null;
    }

    public void setSortShow(String sortShow) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getContentRating() {
        return null;
    }

    public void setContentRating(String contentRating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public boolean isPurchased() {
        return false;
    }

    /**
     * Throws even though getPlayCount returns 0 without error.
     */
    public double getPlayFrequency() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Tempo reads as 0 rather than null because the return type is a primitive float.
     */
    public float getBeatsPerMinute() {
        return 0;
    }

    public void setBeatsPerMinute(float beatsPerMinute) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * A new mutable HashSet on each call, so anything a caller adds to it is lost; setTags throws.
     */
    public Set<String> getTags() {
        return new HashSet<String>();
    }

    public void setTags(Set<String> tags) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Key getKey() {
        return null;
    }

    public void setKey(Key key) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getKeyAlgorithm() {
        return null;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Spectrum getSpectrum() {
        return null;
    }

    public void setSpectrum(Spectrum spectrum) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Color getColor() {
        return null;
    }

    public void setColor(Color color) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getBeatsPerMinuteAlgorithm() {
        return null;
    }

    public void setBeatsPerMinuteAlgorithm(String algorithmVersion) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getLanguage() {
        return null;
    }

    public void setLanguage(String language) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * An empty array rather than null, so callers can read its length without a null check.
     */
    public byte[] getFingerprint() {
        return new byte[0];
    }

    public void setFingerprint(byte[] fingerprint) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * A new empty set per call, as with getAlbumIds and getArtistIds; adding to it stores nothing.
     */
    public Set<AudioId> getTrackIds() {
        return new HashSet<AudioId>();
    }

    public void setTrackIds(Set<? extends AudioId> trackIds) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Throws, as do addAlbumId and addArtistId, so no ID can be attached to this file.
     */
    public boolean addTrackId(AudioId audioId) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Set<AudioId> getAlbumIds() {
        return new HashSet<AudioId>();
    }

    public void setAlbumIds(final Set<? extends AudioId> albumIds) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Set<AudioId> getArtistIds() {
        return new HashSet<AudioId>();
    }

    public void setArtistIds(final Set<? extends AudioId> artistIds) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public boolean addArtistId(AudioId audioId) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Both createAudioId overloads throw, so no ID can be built for this file.
     */
    @Override
    public AudioId createAudioId() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    @Override
    public AudioId createAudioId(final String name, final String artist) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getLyrics() {
        return null;
    }

    public void setLyrics(final String lyrics) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * A new empty list, consistent with getLyrics returning null.
     */
    public List<TermFrequency> getLyricsTermFrequencies() {
        return new ArrayList<TermFrequency>();
    }

    public Integer getTuning() {
        return null;
    }

    public void setTuning(final Integer tuning) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public String getTuningAlgorithm() {
        return null;
    }

    public void setTuningAlgorithm(final String algorithmVersion) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * Fixed 0, and this class declares no setter for it.
     */
    public float getMeasuresPerMinute() {
        return 0;
    }

    /**
     * The mood and time signature setters below throw, and their getters return null.
     */
    public void setMood(Mood mood) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Mood getMood() {
        return null;
    }

    public String getMoodAlgorithm() {
        return null;
    }

    public void setMoodAlgorithm(final String algorithmVersion) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public void setTimeSignature(TimeSignature timeSignature) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public TimeSignature getTimeSignature() {
        return null;
    }

    public String getTimeSignatureAlgorithm() {
        return null;
    }

    public void setTimeSignatureAlgorithm(final String algorithm) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    /**
     * The analysis getters from here on return a boxed null rather than 0, so callers can tell
     * that no value is present.
     */
    public Float getRMSMean() {
        return null;
    }

    public void setRMSMean(final Float loudness) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getRMSStandardDeviation() {
        return null;
    }

    public void setRMSStandardDeviation(final Float loudnessRange) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getSpectralCentroidMean() {
        return null;
    }

    public void setSpectralCentroidMean(final Float brightness) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getSpectralSpreadMean() {
        return null;
    }

    public void setSpectralSpreadMean(final Float sharpness) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getRelativeSpectralEntropyMean() {
        return null;
    }

    public void setRelativeSpectralEntropyMean(final Float entropy) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public void setSpectralNoveltyMean(final Float spectralNovelty) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getSpectralNoveltyMean() {
        return null;
    }

    /**
     * Throws like the other analysis setters; getSpectralFluctuationPeak below always returns
     * null.
     */
    public void setSpectralFluctuationPeak(final Float rhythmPeak) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.audiokern.audiometadata.WAVMetaData");
    }

    public Float getSpectralFluctuationPeak() {
        return null;
    }

}
