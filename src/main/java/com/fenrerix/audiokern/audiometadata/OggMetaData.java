package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioMetaDataException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for Metadata of Ogg files.
 * Note that this implementation does <i>not</i> support
 * any iTunes tags.
 *
 */
public class OggMetaData extends AudioMetaData {

    /**
     * Vorbis comment keys are upper-cased on every read and write, so a mixed-case name passed in
     * maps to the same field.
     */
    private static final Logger log = LoggerFactory.getLogger(OggMetaData.class);

    public void dump(TagField field, StringBuilder out) {
        try {
            out.append("Body: ").append(new String(field.getRawContent())).append("\n");
        } catch (UnsupportedEncodingException e) {
            log.error(e.toString(), e);
        }
    }

    public void setFile(File file) throws UnsupportedAudioFileException, IOException {
        this.file = file;
    }

    public String getSpecification() {
        return "ogg";
    }

    public String getSpecificationVersion() {
        return null;
    }

    protected void setUniqueTextFrame(String tagID, String text) {
        try {
            final AudioFile audioFile = getAudioFile();
            final VorbisCommentTag ogg = (VorbisCommentTag)audioFile.getTag();
            // Deleting first keeps the field unique; empty or null text leaves it deleted.
            ogg.deleteField(tagID.toUpperCase());
            if (text != null && text.length() > 0) ogg.setField(tagID.toUpperCase(), text);
            autoCommit();
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set " + tagID.toUpperCase() + " to " + file, e);
        }
    }

    protected String getUniqueTextFrame(String tagID) {
        try {
            final String value = getAudioFile().getTag().getFirst(tagID.toUpperCase());
            // An empty value is reported as absent, matching what setUniqueTextFrame does with
            // empty text.
            return "".equals(value)? null : value;
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to get " + tagID.toUpperCase() + " from " + file, e);
        }
    }

    /**
     * This implementation will not return a value, since Ogg does not support any iTunes tags.
     *
     * @return null
     */
    protected ITunNORM getITunNORM() {
        return null;
    }

    /**
     * This implementation will do nothing, since Ogg does not support any iTunes tags.
     */
    protected void setITunNORM(ITunNORM iTunNORM) {
    }

    public int getPlayCount() {
        // Vorbis: PLAYCOUNT is the iTunes standard name for the play count.
        // A value easier accessible by the Free Media Player protocol is stored in FMPS_Playcount
        final String value = getAudioFile().getTag().getFirst("PLAYCOUNT");
        // PLAYCOUNT is an integer string; if it is missing or unparsable, FMPS_PLAYCOUNT is tried.
        if (value != null) try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
        }
        final String fmp = getAudioFile().getTag().getFirst(FMPS_PLAYCOUNT.toUpperCase());
        if (fmp != null) try {
            return (int)Float.parseFloat(fmp);
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
        }
        return 0;
    }

    public void setPlayCount(int playCount) {
        try {
            // Both fields are written, each committing separately, so a failure on the second
            // leaves PLAYCOUNT already updated.
            setUniqueTextFrame("PLAYCOUNT", Integer.toString(playCount));
            setUniqueTextFrame(FMPS_PLAYCOUNT.toUpperCase(), FreeMediaPlayerList.toFMPSFloat(playCount));
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set playcount to " + file, e);
        }
    }

    public Date getReleaseDate() {
        // TODO: implement!
        return null;
    }

    public void setReleaseDate(Date date) {
        // TODO: implement!
    }

    /**
     * Only FMPS_RATING is read, as a fraction scaled to 0-100, so "0.8" gives 80; RATING is
     * written but not read back.
     */
    public int getRating() {
        // Vorbis has no official rating screen value, but iTunes uses RATING as well
        // Let's use FMPS_Rating in order to be consistent with the other codecs
        final String value = getAudioFile().getTag().getFirst(FMPS_RATING.toUpperCase());
        if (value != null) try {
            return (int)(Float.parseFloat(value)*100);
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
        }
        return 0;
    }

    public void setRating(int ratingScreenValue) {
        if (ratingScreenValue<0 || ratingScreenValue >100) throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + ratingScreenValue);
        try {
            // RATING gets the plain 0-100 number and FMPS_RATING gets the FMPS fraction form of
            // the same value.
            setUniqueTextFrame(VorbisCommentFieldKey.RATING.getFieldName(), Integer.toString(ratingScreenValue));
            setUniqueTextFrame(FMPS_RATING.toUpperCase(), FreeMediaPlayerList.toFMPSRating(ratingScreenValue));
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to set rating to " + file, e);
        }
    }

    /**
     * Album rating is not supported, returns 0.
     *
     * @return 0
     */
    public int getAlbumRating() {
        return 0;
    }

    /**
     * Album rating is not supported, does nothing.
     *
     * @param rating unused
     */
    public void setAlbumRating(int rating) {
    }

    /**
     * Returns false. Ogg doesn't have an iTunes-compatible field for this.
     *
     * @return false
     */
    public boolean isPartOfGaplessAlbum() {
        // TODO: how to find out?
        return false;
    }

    /**
     * Does nothing. Ogg doesn't have an iTunes-compatible field for this.
     *
     * @param isPartOfGaplessAlbum unused
     */
    public void setPartOfGaplessAlbum(boolean isPartOfGaplessAlbum) {
    }
}
