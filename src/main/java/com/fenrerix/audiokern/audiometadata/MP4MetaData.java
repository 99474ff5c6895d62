/*
 * Reads and writes MP4 track metadata on top of the shared AudioMetaData base, combining standard
 * tag fields with free-form reverse-DNS text frames. Custom values such as rating, play count,
 * fractional BPM, the TuneCortex ID, the compilation list and ITunNORM go through
 * setUniqueTextFrame and getUniqueTextFrame, which map a short name onto a field key in one fixed
 * namespace. Each write through setUniqueTextFrame ends with autoCommit, and its failures are
 * wrapped in AudioMetaDataException. Most readers instead log parse errors and fall back to 0,
 * null or the superclass value.
 */
package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioMetaDataException;
import com.fenrerix.audiokern.replaygain.ReplayGain;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4TagByteField;
import org.jaudiotagger.tag.mp4.field.Mp4TagReverseDnsField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MP4MetaData extends AudioMetaData {

    private static final Logger log = LoggerFactory.getLogger(MP4MetaData.class);

    /**
     * Only stores the reference and opens nothing, so an unreadable file shows up on the first tag
     * access, not here.
     */
    public void setFile(File file) throws UnsupportedAudioFileException, IOException {
        this.file = file;
    }

    /**
     * The raw bytes are decoded with the platform default charset, and an encoding failure is
     * logged without appending anything.
     */
    public void dump(TagField field, StringBuilder out) {
        try {
            out.append("Body: ").append(new String(field.getRawContent())).append("\n");
        } catch (UnsupportedEncodingException e) {
            log.error(e.toString(), e);
        }
    }

    public String getSpecification() {
        return null;
    }

    public String getSpecificationVersion() {
        return null;
    }

    public boolean isPartOfGaplessAlbum() {
        final AudioFile audioFile = getAudioFile();
        Mp4Tag tag = (Mp4Tag)audioFile.getTag();
        Mp4TagByteField pogaField = (Mp4TagByteField)tag.getFirstField(Mp4FieldKey.PART_OF_GAPLESS_ALBUM);
        if (pogaField == null)
            return false;
        return false;
    }

    public void setPartOfGaplessAlbum(boolean isPartOfGaplessAlbum) {
    }

    /**
     * The frame holds a fraction that is scaled to 0-100 and truncated, so "0.5" gives 50. An
     * absent or unparsable frame gives 0.
     */
    public int getRating() {
        String rating = getUniqueTextFrame(FMPS_RATING);
        if (rating != null) try {
            return (int)(Float.parseFloat(rating)*100);
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
        }
        return 0;
    }

    /**
     * The range is checked before anything is written, so an out-of-range value leaves the tag
     * untouched. Conversion to the stored fraction is delegated to
     * FreeMediaPlayerList.toFMPSRating.
     */
    public void setRating(int rating) {
        if (rating<0 || rating >100) throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + rating);
        try {
            setUniqueTextFrame(FMPS_RATING, FreeMediaPlayerList.toFMPSRating(rating));
            autoCommit();
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set rating to " + file, e);
        }
    }

    public int getAlbumRating() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
    }

    public void setAlbumRating(int albumRating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
    }

    /**
     * The count is parsed as a float and truncated, so "12.0" gives 12. A missing or malformed
     * frame reads as 0.
     */
    public int getPlayCount() {
        String playCount = getUniqueTextFrame(FMPS_PLAYCOUNT);
        if (playCount != null) try {
            return (int)Float.parseFloat(playCount);
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
        }
        return 0;
    }

    /**
     * Zero is accepted and only negative counts are rejected, before any write.
     */
    public void setPlayCount(int playCount) {
        if (playCount<0) throw new IllegalArgumentException("Playcount must be greater than 0, you tried to set: " + playCount);
        try {
            setUniqueTextFrame(FMPS_PLAYCOUNT, FreeMediaPlayerList.toFMPSFloat(playCount));
            autoCommit();
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set playcount to " + file, e);
        }
    }

    public Date getReleaseDate() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
    }

    public void setReleaseDate(Date date) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
    }

    /**
     * A frame that the ITunNORM constructor cannot parse is logged and reported as absent (null)
     * rather than thrown.
     */
    protected ITunNORM getITunNORM() {
        String tag = getUniqueTextFrame("iTunNORM");
        if (tag != null) {
            try {
                return new ITunNORM(tag);
            } catch (RuntimeException e) {
                log.error(e.toString(), e);
            }
        }
        return null;
    }

    protected void setITunNORM(ITunNORM iTunNORM) {
        if (iTunNORM == null) setUniqueTextFrame("iTunNORM", null);
        else setUniqueTextFrame("iTunNORM", iTunNORM.toTag());
    }

    /**
     * The value derived from ITunNORM is preferred, and the superclass lookup runs only when that
     * yields null. A RuntimeException from either is logged and null is returned.
     */
    public ReplayGain getTrackReplayGain() {
        ReplayGain replayGain = null;
        try {
            if ((replayGain = getTrackReplayGainFromITunNORM()) == null) {
                replayGain = super.getTrackReplayGain();
            }
        } catch (RuntimeException e) {
            log.error("Failure to parse: " + e, e);
        }
        return replayGain;
    }

    /**
     * A missing frame returns null at once. Only a present but unparsable frame, such as "abc",
     * falls through to the superclass value.
     */
    public Long getTuneCortexID() {
        final String strId = getUniqueTextFrame(UFID_TUNECORTEX_COM);
        if (strId == null) return null;
        try {
            return new Long(strId);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        return super.getTuneCortexID();
    }

    /**
     * Writes through the superclass first and then mirrors the ID into the MP4 text frame. Being
     * synchronized, it is not interleaved with the other synchronized writers.
     */
    public synchronized void setTuneCortexID(Long tuneCortexID) {
        super.setTuneCortexID(tuneCortexID);
        // A null ID removes the frame, as it does in the superclass.
        setUniqueTextFrame(UFID_TUNECORTEX_COM, tuneCortexID == null ? null : Long.toString(tuneCortexID));
    }

    /**
     * Two fields are kept. The standard BPM field gets the rounded integer and fBPM keeps the
     * exact float, so 127.6 stores "128" and "127.6". A failure on the first write throws before
     * fBPM is touched.
     */
    public synchronized void setBeatsPerMinute(float bpm) {
        try {
            final AudioFile audioFile = getAudioFile();
            Tag tag = audioFile.getTag();
            tag.setField(tag.createField(FieldKey.BPM, Integer.toString(Math.round(bpm))));
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set rounded BPM to " + file, e);
        }
        setUniqueTextFrame("fBPM", Float.toString(bpm));
    }

    /**
     * Read BPM from tag.
     * The tag doesn't really represent fractal beats per minute. If there is one, use that, otherwise fallback to rounded one.
     *
     * @return BPM
     */
    public float getBeatsPerMinute() {
        // The exact fBPM frame takes precedence. If it is missing or unparsable, the rounded BPM
        // field is used, and an empty or absent one gives 0.
        final String fBpmString = getUniqueTextFrame("fBPM");
        if (fBpmString != null) {
            try {
                return new Float(fBpmString);
            } catch (Exception e) {
                log.error(e.toString(), e);
            }
        }
        try {
            Tag tag = getAudioFile().getTag();
            final String bpm = tag.getFirst(FieldKey.BPM);
            if (bpm != null && bpm.length() > 0) return new Float(bpm);
            return 0f;
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        return 0f;
    }

    public void setGenre(String genre) {
        // mp4 has two genre tags: genre and custom genre;
        // delete both.
        try {
            final AudioFile audioFile = getAudioFile();
            final Mp4Tag tag = (Mp4Tag)audioFile.getTag();
            if (tag.hasField(Mp4FieldKey.GENRE_CUSTOM)) {
                tag.deleteField(Mp4FieldKey.GENRE_CUSTOM);
            }
            if (tag.hasField(Mp4FieldKey.GENRE)) {
                tag.deleteField(Mp4FieldKey.GENRE);
            }
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to delete genre from " + file + " before setting it.", e);
        }
        // With null, the deletions above are only committed. Otherwise the superclass writes the
        // new genre after both old fields are gone, so no stale custom genre remains beside it.
        if (genre == null) {
            try {
                autoCommit();
            } catch (Exception e) {
                throw new AudioMetaDataException("Failed to delete genre from " + file, e);
            }
        } else super.setGenre(genre);
    }

    /**
     * The existing list is parsed and updated under one key, so entries under other keys survive.
     * The result is written back as a single frame.
     */
    public void setCompilation(boolean compilation) {
        super.setCompilation(compilation);
        String tag = getUniqueTextFrame(FMPS_ALBUMS_COMPILATIONS);
        FreeMediaPlayerList fmpList;
        if (tag == null) fmpList = new FreeMediaPlayerList();
        else fmpList = new FreeMediaPlayerList(tag);
        // The second element of the value array carries the type, which isCompilation reads back
        // as strings[1].
        fmpList.put(new String[] {"beaTunes"}, new String[] {"beaTunes", compilation ? "Compilation" : "Album", "no_id"});
        setUniqueTextFrame(FMPS_ALBUMS_COMPILATIONS, fmpList.toString());
    }

    /**
     * The FMPS list is consulted only when the superclass reports false, so it can turn the answer
     * to true but never override a true from the superclass.
     */
    public boolean isCompilation() {
        boolean compilation = super.isCompilation();
        if (!compilation) {
            String tag = getUniqueTextFrame(FMPS_ALBUMS_COMPILATIONS);
            if (tag != null) {
                FreeMediaPlayerList fmpList = new FreeMediaPlayerList(tag);
                final String[] strings = fmpList.getFirst(new String[] {"beaTunes"});
                if (strings != null) {
                    final String type = strings[1];
                    if ("Album".equalsIgnoreCase(type)) compilation = false;
                    else if ("Compilation".equalsIgnoreCase(type)) compilation = true;
                }
            }
        }
        return compilation;
    }

    /**
     * A null value deletes the field and a non-null value replaces it. Either way the change is
     * committed immediately.
     */
    protected synchronized void setUniqueTextFrame(String name, String value) {
        String namespace = "com.apple.iTunes";
        try {
            final AudioFile audioFile = getAudioFile();
            final Mp4Tag mp4Tag = (Mp4Tag)audioFile.getTag();
            // The field id is "----:" + namespace + ":" + name, the same key getReverseDnsFrame
            // builds for lookup, so reads find what this writes; with namespace com.apple.iTunes
            // and name fBPM the key is "----:com.apple.iTunes:fBPM".
            Mp4TagReverseDnsField field = new Mp4TagReverseDnsField("----:" + namespace + ":" + name, namespace, name, value);
            if (value != null) mp4Tag.setField(field);
            else mp4Tag.deleteField(field.getId());
            autoCommit();
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set " + name + " to " + file, e);
        }
    }

    protected String getUniqueTextFrame(String name) {
        return getReverseDnsFrame("com.apple.iTunes", name);
    }

    /**
     * Any exception, including a field of another type failing the cast, is swallowed and logged
     * at debug level, so callers just see null.
     */
    private String getReverseDnsFrame(String namespace, String name) {
        String value = null;
        try {
            final AudioFile audioFile = getAudioFile();
            final Mp4Tag mp4Tag = (Mp4Tag)audioFile.getTag();
            Mp4TagReverseDnsField field = (Mp4TagReverseDnsField)mp4Tag.getFirstField("----:" + namespace + ":" + name);
            value = field == null? null : field.getContent();
            // An empty string is normalised to null, so callers treat an empty frame exactly like
            // a missing one.
            if (value!=null && value.length() == 0) value = null;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.toString(), e);
            }
        }
        return value;
    }

}
