package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioMetaDataException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.AbstractID3v2FrameBody;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;
import org.jaudiotagger.tag.id3.framebody.FrameBodyUFID;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for Metadata of MP3 files, stored in an ID3v2 tag.
 * Values without a standard ID3 frame are kept in TXXX frames, keyed by their description; the
 * TuneCortex id is a UFID frame owned by {@link #UFID_TUNECORTEX_COM}, and iTunes' Sound Check
 * value the COMM frame "iTunNORM".
 */
public class MP3MetaData extends AudioMetaData {

    private static final Logger log = LoggerFactory.getLogger(MP3MetaData.class);

    public MP3MetaData() {
    }

    /**
     * Only stores the file; nothing is read here.
     */
    public void setFile(final File file) throws UnsupportedAudioFileException, IOException {
        this.file = file;
    }

    public void dump(final TagField field, final StringBuilder out) {
        out.append("Body: ").append(field).append('\n');
    }

    public String getSpecification() {
        return "ID3";
    }

    public String getSpecificationVersion() {
        // For example, major version 4 gives "2.4". A file with only an ID3v1 tag reports "2.4",
        // because getTag gives it a v2.4 tag.
        return "2." + getID3v2Tag().getMajorVersion();
    }

    /**
     * MP3 headers give the channel mode as text ("Mono", "Stereo", "Joint Stereo", "Dual Channel").
     */
    public int getChannels() {
        // Any other text, including null, counts as 2 channels.
        return "Mono".equalsIgnoreCase(getAudioFile().getAudioHeader().getChannels()) ? 1 : 2;
    }

    private AbstractID3v2Tag getID3v2Tag() {
        // The cast holds because getTag always returns an AbstractID3v2Tag or throws.
        return (AbstractID3v2Tag) getTag();
    }

    /**
     * A file with only an ID3v1 tag gets an ID3v2.4 tag that starts with the ID3v1 values; the
     * ID3v1 tag stays as it is.
     */
    protected Tag getTag() {
        final Tag tag = super.getTag();
        if (tag instanceof AbstractID3v2Tag) return tag;
        final ID3v24Tag id3v2Tag = new ID3v24Tag((AbstractTag) tag);
        // The new tag is attached to the audio file, so later writes go into it.
        getAudioFile().setTag(id3v2Tag);
        return id3v2Tag;
    }

    /**
     * @param type frame id, such as TXXX
     * @return all frames of that type
     */
    @SuppressWarnings("unchecked")
    private List<AbstractID3v2Frame> getFrames(final String type) {
        // getFrame gives one frame, or a List when several frames share the id. Anything else
        // yields an empty list.
        final Object frames = getID3v2Tag().getFrame(type);
        final List<AbstractID3v2Frame> list = new ArrayList<AbstractID3v2Frame>();
        if (frames instanceof AbstractID3v2Frame) list.add((AbstractID3v2Frame) frames);
        else if (frames instanceof List) list.addAll((List<AbstractID3v2Frame>) frames);
        return list;
    }

    /**
     * @return the body of the first frame of that type whose description (or owner) is the given key,
     * or null
     */
    private AbstractID3v2FrameBody findBody(final String type, final String key) {
        for (final AbstractID3v2Frame frame : getFrames(type)) {
            final AbstractID3v2FrameBody body = (AbstractID3v2FrameBody) frame.getBody();
            // Frames whose body has no key never match, since keyOf returns null for them.
            if (key.equals(keyOf(body))) return body;
        }
        return null;
    }

    /**
     * Only these three body types carry a key; every other body gives null.
     */
    private static String keyOf(final AbstractID3v2FrameBody body) {
        if (body instanceof FrameBodyTXXX) return ((FrameBodyTXXX) body).getDescription();
        if (body instanceof FrameBodyCOMM) return ((FrameBodyCOMM) body).getDescription();
        if (body instanceof FrameBodyUFID) return ((FrameBodyUFID) body).getOwner();
        return null;
    }

    /**
     * Replaces the frames of that type with the given key by one with the given body, or removes
     * them if the body is null, and commits.
     */
    private void setBody(final String type, final String key, final AbstractID3v2FrameBody body) {
        try {
            final AbstractID3v2Tag tag = getID3v2Tag();
            final List<TagField> frames = new ArrayList<TagField>();
            // Frames with other keys are kept. All frames with this key are dropped, so duplicates
            // end up as at most one.
            for (final AbstractID3v2Frame frame : getFrames(type)) {
                if (!key.equals(keyOf((AbstractID3v2FrameBody) frame.getBody()))) frames.add(frame);
            }
            if (body != null) {
                final AbstractID3v2Frame frame = tag.createFrame(type);
                frame.setBody(body);
                frames.add(frame);
            }
            // Once no frame of the type remains, the frame id is removed entirely.
            if (frames.isEmpty()) tag.removeFrame(type);
            else tag.setFrame(type, frames);
            autoCommit();
        } catch (Exception e) {
            // Every failure, checked or not, becomes an unchecked AudioMetaDataException naming
            // the type, key and file.
            throw new AudioMetaDataException("Failed to set " + type + " " + key + " to " + file, e);
        }
    }

    protected void setUniqueTextFrame(final String id, final String value) {
        // A null value removes the frame. The TXXX description is the id, and the value is written
        // as UTF-8.
        setBody("TXXX", id, value == null ? null : new FrameBodyTXXX(TextEncoding.UTF_8, id, value));
    }

    protected String getUniqueTextFrame(final String id) {
        final FrameBodyTXXX body = (FrameBodyTXXX) findBody("TXXX", id);
        // An empty value is reported as absent, like in the other formats.
        return body == null || "".equals(body.getText()) ? null : body.getText();
    }

    protected ITunNORM getITunNORM() {
        // The Sound Check value sits in a COMM frame with that description. Text that ITunNORM
        // can't parse is logged and treated as absent.
        final FrameBodyCOMM body = (FrameBodyCOMM) findBody("COMM", FrameBodyCOMM.ITUNES_NORMALIZATION);
        if (body != null) {
            try {
                return new ITunNORM(body.getText());
            } catch (RuntimeException e) {
                log.error(e.toString(), e);
            }
        }
        return null;
    }

    protected void setITunNORM(final ITunNORM iTunNORM) {
        setBody("COMM", FrameBodyCOMM.ITUNES_NORMALIZATION, iTunNORM == null ? null
                : new FrameBodyCOMM(TextEncoding.ISO_8859_1, "eng", FrameBodyCOMM.ITUNES_NORMALIZATION, iTunNORM.toTag()));
    }

    public int getPlayCount() {
        final Float count = getUniqueFloatTextFrame(FMPS_PLAYCOUNT);
        // Stored as float text; intValue truncates, e.g. "3.7" gives 3.
        return count == null ? 0 : count.intValue();
    }

    public void setPlayCount(final int playCount) {
        setUniqueTextFrame(FMPS_PLAYCOUNT, FreeMediaPlayerList.toFMPSFloat(playCount));
    }

    /**
     * FMPS_Rating holds the rating as a fraction, so "0.8" gives 80.
     */
    public int getRating() {
        final Float rating = getUniqueFloatTextFrame(FMPS_RATING);
        // Math.round gives whole percent, e.g. 0.125 gives 12.5, which rounds to 13.
        return rating == null ? 0 : Math.round(rating * 100);
    }

    public void setRating(final int rating) {
        // The range 0 to 100 inclusive is checked before anything is written.
        if (rating < 0 || rating > 100) throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + rating);
        setUniqueTextFrame(FMPS_RATING, FreeMediaPlayerList.toFMPSRating(rating));
    }

    public int getAlbumRating() {
        // Unlike FMPS_Rating, ALBUM_RATING is stored as plain integer text from 0 to 100.
        final Integer rating = getUniqueIntTextFrame("ALBUM_RATING");
        return rating == null ? 0 : rating;
    }

    public void setAlbumRating(final int rating) {
        if (rating < 0 || rating > 100) throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + rating);
        setUniqueTextFrame("ALBUM_RATING", String.valueOf(rating));
    }

    public Long getTuneCortexID() {
        final FrameBodyUFID body = (FrameBodyUFID) findBody("UFID", UFID_TUNECORTEX_COM);
        if (body == null) return null;
        try {
            // The id is stored as ASCII decimal digits. An identifier that isn't a number is
            // logged and read as null.
            return Long.valueOf(new String(body.getUniqueIdentifier(), StandardCharsets.US_ASCII));
        } catch (NumberFormatException e) {
            log.error(e.toString(), e);
            return null;
        }
    }

    public synchronized void setTuneCortexID(final Long id) {
        setBody("UFID", UFID_TUNECORTEX_COM, id == null ? null
                : new FrameBodyUFID(UFID_TUNECORTEX_COM, id.toString().getBytes(StandardCharsets.US_ASCII)));
    }

    public Date getReleaseDate() {
        // This method and the three below always throw for MP3 files.
        throw new UnsupportedOperationException("Method not supported in " + MP3MetaData.class.getName());
    }

    public void setReleaseDate(final Date date) {
        throw new UnsupportedOperationException("Method not supported in " + MP3MetaData.class.getName());
    }

    public boolean isPartOfGaplessAlbum() {
        throw new UnsupportedOperationException("Method not supported in " + MP3MetaData.class.getName());
    }

    public void setPartOfGaplessAlbum(final boolean partOfGaplessAlbum) {
        throw new UnsupportedOperationException("Method not supported in " + MP3MetaData.class.getName());
    }
}
