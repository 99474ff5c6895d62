/*
 * Wraps one audio file's tag, read and written through jaudiotagger, behind the AudioSong getters
 * and setters. The static get factory picks a format-specific subclass by file extension and hands
 * it the file; subclasses supply the format's own named text frames, the ITunNORM frame and
 * per-field dumping. Reads go through getAudioFile, which caches the parsed file and rereads it
 * when the file's modification time changes, and getTag, which creates an empty tag on demand.
 * Each change made through setTag, setTagValues or the artwork methods ends in autoCommit, which
 * writes the file at once unless beginTransaction has deferred writing until commit or rollback.
 * Analysis values such as fractional BPM, mood, time signature, ReplayGain and spectral statistics
 * are kept as strings in named text frames.
 */
package com.fenrerix.audiokern;

import com.fenrerix.audiokern.audiometadata.ASFMetaData;
import com.fenrerix.audiokern.audiometadata.FLACMetaData;
import com.fenrerix.audiokern.audiometadata.ITunNORM;
import com.fenrerix.audiokern.audiometadata.MP3MetaData;
import com.fenrerix.audiokern.audiometadata.MP4MetaData;
import com.fenrerix.audiokern.audiometadata.OggMetaData;
import com.fenrerix.audiokern.audiometadata.WAVMetaData;
import com.fenrerix.audiokern.key.Key;
import com.fenrerix.audiokern.key.KeyFactory;
import com.fenrerix.audiokern.mood.Mood;
import com.fenrerix.audiokern.replaygain.ReplayGain;
import com.fenrerix.audiokern.spectrum.Spectrum;
import com.fenrerix.audiokern.timesignature.TimeSignature;
import com.fenrerix.core.imageio.ImageLoader;
import com.fenrerix.core.lang.TermFrequency;

import java.awt.Color;
import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Implements the format-neutral part of AudioSong; the members that throw
 * UnsupportedOperationException here have no tag data behind them in this class, so callers must
 * expect that exception unless a subclass overrides them.
 */
public abstract class AudioMetaData implements AudioSong {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AudioMetaData.class);

    /**
     * Maps a lower-case extension without its dot to the reader subclass that get instantiates;
     * filled once in the static block and only read afterwards. The raw Class type is why
     * newInstance needs the cast in get.
     */
    private static final Map<String, Class> readerClassByExtension = new HashMap<String, Class>();
    /**
     * A zero-length array can be handed out repeatedly because it has no elements that anyone
     * could change.
     */
    protected static final Object[] EMPTY_OBJECT_ARRAY = new Object[]{};

    /**
     * Serves both as the text frame id for the numeric id and as the AudioId generator name in
     * getTrackIds and addTrackId, so changing it changes the stored frame and the reported id name
     * together.
     */
    public static final String TUNE_CORTEX = "TuneCortex";
    protected static final String FMPS_RATING = "FMPS_Rating";
    protected static final String FMPS_PLAYCOUNT = "FMPS_Playcount";
    protected static final String FMPS_ALBUMS_COMPILATIONS = "FMPS_Albums_Compilations";

    /**
     * The audio file on disk; getAudioFile compares its modification time with the cached copy,
     * and getKind, getLocation, getName, getSize and getDateModified read its name, length or time
     * directly.
     */
    protected File file;

    public static final String UFID_TUNECORTEX_COM = "http://tunecortex.com";

    /**
     * The only value getTrackType ever reports.
     */
    public static final String TRACKTYPE_FILE = "File";

    static {
        // m4p and m4a share the MP4 reader. get lower-cases the extension before looking it up, so
        // a file ending in ".MP3" also finds this entry.
        readerClassByExtension.put("mp3", MP3MetaData.class);
        readerClassByExtension.put("m4p", MP4MetaData.class);
        readerClassByExtension.put("m4a", MP4MetaData.class);
        readerClassByExtension.put("flac", FLACMetaData.class);
        readerClassByExtension.put("wav", WAVMetaData.class);
        readerClassByExtension.put("wma", ASFMetaData.class);
        readerClassByExtension.put("ogg", OggMetaData.class);

        // remove all handlers from the java.util.logging root logger
        for (final Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            // Removing the root handlers before installing the bridge keeps each java.util.logging
            // record from being printed by the console handler as well as forwarded to SLF4J. This
            // affects the whole JVM and runs once, when the class is first loaded, as does the tag
            // option set below.
            LogManager.getLogManager().getLogger("").removeHandler(h);
        }
        // bridge all java.util.logging messages into slf4j
        SLF4JBridgeHandler.install();

        // keep trailing "\0"s when writing tags
        TagOptionSingleton.getInstance().setRemoveTrailingTerminatorOnWrite(false);
    }


    /**
     * Create a new instance of <code>AudioMetaData</code> for the specified sourceFile.
     *
     * @param file input file
     * @return A new instance of AudioMetaData.
     * @throws javax.sound.sampled.UnsupportedAudioFileException
     *                                        if we don't have specific reader
     * @throws java.io.IOException            if any sort of I/O error prevents a
     *                                        read here
     */
    public static AudioMetaData get(final File file) throws UnsupportedAudioFileException, IOException {
        // The key is everything after the last dot of the whole path, lower-cased:
        // "/music/Song.FLAC" gives "flac". With no dot at all, lastIndexOf returns -1, the whole
        // path is looked up, and no entry matches.
        final String filename = file.toString();
        final Class readerClass = readerClassByExtension.get(filename.substring(filename.lastIndexOf('.') + 1).toLowerCase());
        // An unknown extension fails here, before any reader is created or the file is read.
        if (readerClass == null) throw new UnsupportedAudioFileException(file.toString());

        try {
            // Reflection needs a public no-argument constructor in the reader class. Because the
            // catch below takes every Exception, an IOException thrown by setFile also surfaces as
            // UnsupportedAudioFileException, with the original cause only in the log.
            final AudioMetaData data = (AudioMetaData) readerClass.newInstance();
            data.setFile(file);
            return data;
        } catch (final Exception ex) {
            // in case something went wrong instantiating, just throw an UnsupportedAudioFileException
            logger.error("Failed to create AudioMetaData object: " + ex.toString(), ex);
            throw new UnsupportedAudioFileException(file.toString());
        }
    }

    /**
     * Always returns false.
     *
     * @return false
     */
    public boolean isShared() {
        return false;
    }

    // documented in AudioSong
    public void addPropertyChangeListener(final PropertyChangeListener listener) throws UnsupportedOperationException {
        // Both listener overloads throw, so no caller can observe changes made through this
        // object.
        throw new UnsupportedOperationException("addPropertyChangeListener is not supported by " + getClass());
    }

    // documented in AudioSong
    public void addPropertyChangeListener(final String name, final PropertyChangeListener listener) throws UnsupportedOperationException {
      throw new UnsupportedOperationException("addPropertyChangeListener is not supported by " + getClass());
    }

    /**
     * Parses the supplied sourceFile and sets up internal structures.
     *
     * @param file new audio file
     * @throws javax.sound.sampled.UnsupportedAudioFileException
     *          if the sourceFile is not a recognized audio file
     * @throws java.io.IOException  if any sort of I/O error prevents a read or write operation
     */
    public abstract void setFile(final File file) throws UnsupportedAudioFileException, IOException;

    public File getFile() {
        return file;
    }

    /**
     * Returns a high level textual representation of this AudioMetaData object. Useful for debugging or displaying
     * the contents e.g. in a GUI.
     *
     * @return high level textual representation of this AudioMetaData object
     */
    public String dump() {
        // Lists each tag field's id and raw byte length, then lets dump(TagField, StringBuilder)
        // append the format-specific content. getRawContent can throw an IOException; it is logged
        // and the text built so far is returned.
        final StringBuilder sb = new StringBuilder();
        try {
            final Tag tag = getTag();
            sb.append("File: ").append(getAudioFile().getFile()).append('\n');
            // Walks the fields in the tag's own order; a file with no tag on disk gets the empty
            // tag that getTag creates, so only the file line appears.
            for (final Iterator<TagField> i = tag.getFields(); i.hasNext();) {
                final TagField f = i.next();
                sb.append("id: ").append(f.getId()).append(", ");
                sb.append("raw length: ").append(f.getRawContent().length).append("\n");
                dump(f, sb);
            }
        } catch (final IOException e) {
            logger.error(e.toString(), e);
        }

        return sb.toString();
    }

    /**
     * Returns the tag of the cached AudioFile, creating one if the file has none: MP3 files get an
     * ID3v2.4 tag, other formats jaudiotagger's default for that format. The new tag is attached
     * to the AudioFile but not written, so it reaches disk only with the next writeTag; after a
     * reread of an untagged file a fresh empty tag is created again.
     */
    protected Tag getTag() {
        final AudioFile af = getAudioFile();
        Tag tag = af.getTag();
        if (tag == null) {
            if (af instanceof MP3File) tag = new ID3v24Tag();
            else tag = af.createDefaultTag();
            // When no tag can be made, nothing is attached and null is returned; callers such as
            // getTagValue, getArtworkCount and getTrackNumber check for that case.
            if (tag != null) af.setTag(tag);
        }
        return tag;
    }

    /**
     * Subclass hook that appends a readable form of one field to sb; dump() calls it once per
     * field after writing the id and length line.
     */
    public abstract void dump(final TagField field, final StringBuilder sb);

    //////////////////////////////////////////////////////////////////////////////////////////
    // class AudioObject

    @SuppressWarnings({"unchecked"})
    public <T> T getImplementation(final Class<T> iface) {
        // Answers with this object for any type it is an instance of and with null otherwise; no
        // other delegate is ever consulted.
        if (iface.isInstance(this)) return (T) this;
        else return null;
    }

    /**
     * Builds a new one-element mutable list on every call.
     */
    public List<AudioSong> getImplementations() {
        final List<AudioSong> list = new ArrayList<AudioSong>();
        list.add(this);
        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // interface AudioSong
    
    public Image getImage() {
        // Decodes only the first artwork. A decoding IOException is logged at info level and gives
        // null, the same as having no artwork; any other failure, including reading the file, is
        // wrapped in AudioMetaDataException.
        Image image = null;
        try {
            final Artwork artwork = getTag().getFirstArtwork();
            if (artwork != null && artwork.getBinaryData() != null) {
                try {
                    image = ImageLoader.load(artwork.getBinaryData());
                } catch (final IOException e) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Failed to read image from audio meta data.", e);
                    }
                }
            } else {
                if (logger.isDebugEnabled()) logger.debug("No image found.");
            }
            return image;
        } catch (final Exception e) {
            throw new AudioMetaDataException("Failed to get image from " + file, e);
        }
    }

    public Image[] getImages() {
        // Artworks without data or that fail to decode are skipped, so the array can be shorter
        // than getArtworkCount: three pictures with one unreadable give two images.
        final List<Image> l = new ArrayList<Image>();
        try {
            final List<Artwork> artworks = getTag().getArtworkList();
            if (artworks != null) {
                for (final Artwork artwork : artworks) {
                    if (artwork.getBinaryData() != null) {
                        try {
                            l.add(ImageLoader.load(artwork.getBinaryData()));
                        } catch (final IOException e) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Failed to read image from audio meta data.", e);
                            }
                        }
                    }

                }
            } else {
                if (logger.isDebugEnabled()) logger.debug("No image found.");
            }

        } catch (final Exception e) {
            throw new AudioMetaDataException("Failed to get images from " + file, e);
        }
        return l.toArray(new Image[l.size()]);
    }

    public abstract String getSpecification();

    public abstract String getSpecificationVersion();

    /**
     * Returns the number of channels in this stream.
     *
     * @return number of channels, 0 if unknown
     */
    public int getChannels() {
        // The header reports channels as text; text that Integer.parseInt rejects is logged and
        // yields 0, the same value as unknown. Failures reading the file itself are not caught
        // here and arrive from getAudioFile as AudioMetaDataException.
        int channels = 0;
        try {
            channels = Integer.parseInt(getAudioFile().getAudioHeader().getChannels());
        } catch (final NumberFormatException e) {
            logger.error(e.toString(), e);
        }
        return channels;
    }

    public String getChannelsAsString() {
        return getAudioFile().getAudioHeader().getChannels();
    }

    /**
     * Parsed file cached by getAudioFile; reloadAudioFile replaces it, which discards any edits to
     * the old copy that were not yet written.
     */
    private AudioFile audioFile;
    /**
     * Modification time of the file as of the last read or write; writeTag refreshes it after its
     * own write so that write is not mistaken for an outside change.
     */
    private long lastModifiedTime;
    /**
     * True between beginTransaction and commit or rollback; while set, autoCommit does not write
     * and getAudioFile does not reread.
     */
    private boolean transactional;

    protected AudioFile getAudioFile() {
        try {
            // The cached AudioFile is reused only while the file's modification time matches the
            // one recorded at load; any outside change forces a reread, except within a
            // transaction, whose pending edits stay for commit to check the time.
            if (audioFile == null || (!transactional && file.lastModified() != lastModifiedTime)) {
                reloadAudioFile();
            }
        } catch (final IOException ex) {
            throw new AudioMetaDataException("Failed to read audiofile " + file, ex);
        }
        return audioFile;
    }

    /**
     * The time is recorded only after the read succeeds, so a failed read keeps the old cached
     * file and time. IOException passes through unchanged so beginTransaction and rollback can
     * declare it; every other parsing exception becomes the unchecked AudioMetaDataException.
     */
    private void reloadAudioFile() throws IOException {
        try {
            audioFile = AudioFileIO.read(file);
            lastModifiedTime = file.lastModified();
        } catch (final IOException ex) {
            // e.g. FileNotFound
            throw ex;
        } catch (final Exception ex) {
            throw new AudioMetaDataException("Failed to read audiofile " + file, ex);
        }
    }

    public void setBPMWithDecimals(float bpm) {
        setBeatsPerMinute(bpm);
    }

    /**
     * Maps the 0 that getBeatsPerMinute uses for unknown to null, so a stored tempo of exactly 0
     * is reported as null too.
     */
    public Float getBPMWithDecimals() {
        final float fBeatsPerMinute = getBeatsPerMinute();
        if (fBeatsPerMinute != 0) {
            return fBeatsPerMinute;
        }
        return null;
    }

    /**
     * The frame holds the id as decimal text; a value Long.valueOf rejects, such as "12a", is
     * logged and treated like a missing frame, giving null.
     */
    public Long getTuneCortexID() {
        Long cortexId = null;
        final String id = getUniqueTextFrame(TUNE_CORTEX);
        if (id == null) return cortexId;
        else {
            try {
                cortexId = Long.valueOf(id);
            } catch (final Exception e) {
                logger.error(e.toString(), e);
            }
        }
        return cortexId;
    }

    public synchronized void setTuneCortexID(final Long id) {
        // A null id removes the frame.
        setUniqueTextFrame(TUNE_CORTEX, id == null ? null : Long.toString(id));
    }

    /**
     * Returns the duration in ms.
     *
     * @return duration in ms
     */
    public int getTotalTime() {
     // The header length is a whole number of seconds, so the result is always a multiple of 1000:
     // a 215-second track gives 215000 ms and any fraction of a second is lost.
     final int seconds = getAudioFile().getAudioHeader().getTrackLength();
     return seconds * 1000;
    }

    /**
     * Returns the sample rate of this stream.
     * In unit samples per second.
     *
     * @return sample rate in Hz
     */
    public int getSampleRate() {
        return getAudioFile().getAudioHeader().getSampleRateAsNumber();
    }

    /**
     * Returns the bit rate of this stream.
     * In unit bits per second.
     *
     * @return bit rate in bits per second
     */
    public int getBitRate() {
        // The header's bit rate is a long and is narrowed to int here.
        return (int) getAudioFile().getAudioHeader().getBitRateAsNumber();
    }

    /**
     * Checks only the file system's write permission for the path and gives false when no file is
     * set; unlike writeTag it does not try to open the file.
     */
    public boolean canWrite() {
        final File f = getFile();
        boolean result = false;
        if (f != null) {
            result = f.canWrite();
        }
        return result;
    }

    /**
     * Get number of artworks associated with this audio file.
     *
     * @return number of artworks
     */
    public int getArtworkCount() {
        // Counts pictures of every type; no tag or no artwork list gives 0.
        final Tag tag = getTag();
        if (tag == null) return 0;
        final List artworks = tag.getArtworkList();
        if (artworks == null) return 0;
        else return artworks.size();
    }

    /**
     * Add front cover artwork to this audio file - usually, the number one artwork.
     * @param file image file
     */
    public void addFrontCoverArtwork(final File file) {
        // Adds with the default picture type and keeps existing front covers; setFrontCoverArtwork
        // is the method that replaces them.
        addArtwork(file);
    }

    /**
     * Add back cover image to this audio file.
     * @param file image file
     */
    public void addBackCoverArtwork(final File file) {
        // picture type 4 = back cover
        addArtworkOfType(file, 4);
    }


    /**
     * Set new front cover image.
     *
     * @param file new front cover images
     */
    public void setFrontCoverArtwork(final File ... file) {
        // Calling it with no files removes every artwork of the default type and adds nothing,
        // while pictures of other types stay.
        setArtworkOfType(file, PictureTypes.DEFAULT_ID);
    }

    /**
     * Set new back cover image.
     * @param file new back cover image
     */
    public void setBackCoverArtwork(final File ... file) {
        // picture type 4 = back cover
        setArtworkOfType(file, 4);
    }

    /**
     * Rebuilds the artwork list as every picture whose type differs from pictureType, followed by
     * the new files, all given that type. A stored type of -1 counts as DEFAULT_ID, so untyped
     * pictures are replaced along with front covers. Example: a tag with a front cover and a back
     * cover, called with type 4 and one file, ends with the old front cover and the new back
     * cover.
     */
    private void setArtworkOfType(final File[] file, int pictureType) {
        if (pictureType == -1) pictureType = PictureTypes.DEFAULT_ID;
        try {
            final List<Artwork> artworks = getTag().getArtworkList();
            final List<Artwork> withoutArtworkOfType = new ArrayList<Artwork>();
            for (final Artwork artwork : artworks) {
                int pictureTypeOfCurrentArtwork = artwork.getPictureType();
                if (pictureTypeOfCurrentArtwork == -1) pictureTypeOfCurrentArtwork = PictureTypes.DEFAULT_ID;
                // delete artwork if type matches
                if (pictureTypeOfCurrentArtwork != pictureType) withoutArtworkOfType.add(artwork);
            }
            replaceArtwork(file, pictureType, withoutArtworkOfType);
        } catch (final AudioMetaDataException ex) {
            // An AudioMetaDataException from replaceArtwork is rethrown as is so its message is
            // not wrapped a second time.
            throw ex;
        } catch (final Exception ex) {
            throw new AudioMetaDataException("Failed to set artwork from to " + this.file, ex);
        }
    }


    /**
     * Add artwork to this object.
     * This will not replace other artwork like {@link #setArtwork(java.io.File)} will.
     *
     * @param file image artwork
     */
    public void addArtwork(final File file) {
        // Existing pictures, earlier default-type ones included, are kept, unlike setArtwork.
        addArtworkOfType(file, PictureTypes.DEFAULT_ID);
    }

    /**
     * Set artwork for this object.
     *
     * @param file image artwork
     */
    public void setArtwork(final File file) {
        // Passing null as the list to keep makes replaceArtwork delete every artwork of any type
        // before adding this one; setFrontCoverArtwork, by contrast, keeps the other types.
        replaceArtwork(new File[]{file}, PictureTypes.DEFAULT_ID, null);
    }


    /**
     * Reads the image file through ArtworkFactory, gives it the requested type and appends it;
     * autoCommit then writes unless a transaction is open. Any failure, an unreadable image
     * included, becomes AudioMetaDataException.
     */
    private void addArtworkOfType(final File file, final Integer pictureType) {
        try {
            final Tag tag = getTag();
            final Artwork artwork = ArtworkFactory.createArtworkFromFile(file);
            artwork.setPictureType(pictureType);
            tag.addField(artwork);
            autoCommit();

        } catch (final Exception ex) {
            throw new AudioMetaDataException("Failed to add artwork from " + this.file + " to " + file, ex);
        }
    }

    /**
     * Builds the artwork from bytes in memory, so the caller supplies the MIME type alongside
     * them; the picture type is always the default one.
     */
    public void addArtwork(final byte[] binaryData, final String mimeType) {
        try {
            final Tag tag = getTag();
            final Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(binaryData);
            artwork.setPictureType(PictureTypes.DEFAULT_ID);
            artwork.setMimeType(mimeType);
            tag.addField(artwork);
            autoCommit();
        } catch (final Exception ex) {
            throw new AudioMetaDataException("Failed to add artwork from to " + file, ex);
        }
    }

    /**
     * Deletes all artwork fields first, re-adds the kept pictures, then adds one picture per file,
     * all before a single autoCommit. If creating an artwork from a file fails midway, this call
     * writes nothing and the tag held in memory keeps the pictures added so far.
     */
    private void replaceArtwork(final File[] files, final int pictureType, final List<Artwork> withoutArtworksOfType) {
        try {
            final Tag tag = getTag();

            tag.deleteArtworkField();

            if (withoutArtworksOfType != null) {
                for (final Artwork artwork : withoutArtworksOfType) {
                    tag.addField(artwork);
                }
            }

            if (files != null) {
                for (final File file : files) {
                    final Artwork artwork = ArtworkFactory.createArtworkFromFile(file);
                    artwork.setPictureType(pictureType);
                    tag.addField(artwork);

                }
            }
            autoCommit();
        } catch (final Exception ex) {
            throw new AudioMetaDataException("Failed to set artwork from " + this.file + " to " + files, ex);
        }
    }

    public String getComposer() {
        // An empty composer is reported as null, matching the getTagValue rule used by most
        // getters.
        String s = getTag().getFirst(FieldKey.COMPOSER);
        if ("".equals(s)) s = null;
        return s;
    }

    public String getContentRating() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public Date getDateAdded() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public Date getDateModified() {
        // Comes from the file system, not from any tag field; File.lastModified gives 0 for a
        // missing file, which yields the epoch.
        return new Date(file.lastModified());
    }

    public int getDiscCount() {
        final Tag tag = getTag();
        if (tag == null) return 0;
        // The disc total is parsed as a plain integer; parseTotal decides what empty or malformed
        // text gives.
        return parseTotal(tag.getFirst(FieldKey.DISC_TOTAL));
    }

    public int getDiscNumber() {
        final Tag tag = getTag();
        if (tag == null) return 0;
        return parseNumber(tag.getFirst(FieldKey.DISC_NO));
    }

    /**
     * Null, empty text and the literal text "null" give 0 without logging; anything
     * Integer.parseInt rejects, such as "3/12" or " 3", is logged and also gives 0, so 0 stands
     * for both unset and unreadable.
     */
    private static int parseNumber(final String trackNumber) {
        if (trackNumber == null || trackNumber.length() == 0 || "null".equals(trackNumber)) return 0;
        int number = 0;
        try {
            number = Integer.parseInt(trackNumber);
        } catch (final Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return number;
    }

    public String getEpisode() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public int getEpisodeOrder() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public float getFinish() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public String getGenre() {
        String tagValue = getTag().getFirst(FieldKey.GENRE);
        if ("".equals(tagValue)) tagValue = null;
        return tagValue;
    }

    public void setGenre(final String value) {
        setTag(FieldKey.GENRE, value);
    }

    public String getGrouping() {
        String tagValue = getTag().getFirst(FieldKey.GROUPING);
        if ("".equals(tagValue)) tagValue = null;
        return tagValue;
        
    }

    /**
     * Derives the kind only from the extension, upper-cased: "song.m4a" gives "M4A". The dot is
     * searched in the whole path string, so a path with no dot gives null, and a dot in a
     * directory name counts when the file name itself has none.
     */
    public String getKind() {
        String kind = null;

        // get the file extension
        final File sourceFile = file;
        final String filename = sourceFile.toString();
        final int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0) {
            kind = filename.substring(lastDot + 1);
        }
        if (kind != null) {
            kind = kind.toUpperCase();
        }
        return kind;
        
    }

    public String getLocation() {
        String result = null;
        try {
            result = file.toURI().toURL().toString();
            // use the file://localhost/ form of file URLs
            result = result.replace("file:", "file://localhost");
        } catch (final MalformedURLException e) {
            logger.error(e.toString(), e);
            return null;
        }
        return result;
    }

    public Long getNumericPersistentID() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public String getPath() {
        final File file = getFile();
        return file == null ? null : file.toString();
        
    }

    public String getPersistentID() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public long getPlayDate() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public Date getPlayDateUTC() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public double getPlayFrequency() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public double getPlaySkipRatio() {
        // Plays per skip: 6 plays and 3 skips give 2.0, plays with no skips give positive
        // infinity, and no plays and no skips give 1. It relies on getSkipCount, which throws here
        // unless a subclass overrides it.
        final int skipCount = getSkipCount();
        final int playCount = getPlayCount();
        
        double ratio;
        if (skipCount == 0 && playCount == 0) ratio = 1;
        else if (skipCount == 0) ratio = Double.POSITIVE_INFINITY;
        else ratio = (double) playCount / skipCount;
        return ratio;
    }

    public int getSeason() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public String getShow() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    /**
     * File length in bytes narrowed to int; File.length gives 0 for a missing file.
     */
    public int getSize() {
        return (int) file.length();
        
    }

    public int getSkipCount() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public Date getSkipDate() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public String getSortComposer() {
        // Unlike getComposer, an empty sort composer comes back as "" rather than null.
        return getTag().getFirst(FieldKey.COMPOSER_SORT);
    }

    public String getSortShow() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public float getStart() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public int getStartTime() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public int getStopTime() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public int getTrackCount() {
        final Tag tag = getTag();
        if (tag == null) return 0;
        return parseTotal(tag.getFirst(FieldKey.TRACK_TOTAL));
    }

    /**
     * Same rules as parseNumber: "12" gives 12, "" or "null" give 0 silently, and text like "of
     * 12" is logged and gives 0.
     */
    private static int parseTotal(final String trackTotal) {
        if (trackTotal == null || trackTotal.length() == 0 || "null".equals(trackTotal)) return 0;
        int number = 0;
        try {
            number = Integer.parseInt(trackTotal);
        } catch (final Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return number;
    }

    /**
     * Returns the track number.
     *
     * @return the track number as an integer value
     */
    public int getTrackNumber() {
        final Tag tag = getTag();
        if (tag == null) return 0;
        return parseNumber(tag.getFirst(FieldKey.TRACK));
    }

    public String getTrackType() {
        return TRACKTYPE_FILE;
        
    }

    /**
     * Always 0; setVolumeAdjustment stores nothing, so the pair stays consistent.
     */
    public int getVolumeAdjustment() {
        return 0;
        
    }

    /**
     * Returns the year of this song.
     *
     * @return year as a four digit integer, 0 if
     *         can't be determined.
     */
    public int getYear() {
        // Trace for "2009-05-17": the three patterns with a literal T fail on the missing T,
        // "yyyy-MM-dd" parses, and 2009 is returned. A bare "2009" fails every longer pattern and
        // is parsed by "yyyy".
        final Tag tag = getTag();
        if (tag == null) return 0;
        final String sYear = tag.getFirst(FieldKey.YEAR);

        // New formatter objects are built on each call; SimpleDateFormat keeps parse state, so
        // instances shared between threads would need locking.
        final SimpleDateFormat[] formats = new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"), new SimpleDateFormat("yyyy-MM-dd'T'HH"),
                new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy-MM"), new SimpleDateFormat("yyyy")};

        // Text shorter than four characters, such as "99", is rejected before parsing and gives 0
        // without a log entry.
        if (sYear == null || sYear.length() < 4) {
            return 0;
        }

        // Parsing and reading the year both in UTC keeps "2009", which parses to midnight on 1
        // January, from landing in 2008 in a time zone behind UTC.
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        for (final SimpleDateFormat format : formats) {
            try {
                format.setTimeZone(utc);
                final Date date = format.parse(sYear);
                final Calendar c = Calendar.getInstance(utc);
                c.setTime(date);
                return c.get(Calendar.YEAR);
            } catch (final Exception e) {
                // try the next format
            }
        }
        // Reached only when no pattern matches, for example "circa 1970"; the text is logged and 0
        // returned.
        logger.error("Unparseable date: " + sYear);
        return 0;
    }

    /**
     * Case-sensitive test on the URL string from getLocation, so a name ending in ".M4P" does not
     * count even though get maps m4p to the MP4 reader.
     */
    public boolean hasProtectedFileExtension() {
        boolean result = false;
        final String location = getLocation();
        if (location != null && (location.endsWith(".m4v") || location.endsWith(".m4p") || location.endsWith(".m4b"))) {
            result = true;
        }
        return result;
    }

    
    public boolean isAlbumRatingComputed() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isClean() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isCompilation() {
        // Only the exact text "1" counts as true; "0", "", "true" or a missing field all give
        // false.
        String value = getTag().getFirst(FieldKey.IS_COMPILATION);
        
        return value == null ? false : "1".equals(value) ? true : false;
    }

    public void setCompilation(final boolean value) {
        setTag(FieldKey.IS_COMPILATION, value ? "1" : "0");
    }

    public boolean isDisabled() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isEnabled() {
        // Negates isDisabled, which throws here, so this throws as well unless isDisabled is
        // overridden.
        return isDisabled() ? false : true;
        
    }

    public boolean isExplicit() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isHasVideo() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isHD() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isMovie() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isMusicVideo() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isPodcast() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isProtected() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isPurchased() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isRatingComputed() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isTvShow() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public boolean isUnplayed() {
        // True only for a play count of exactly 0.
        return (getPlayCount() == 0) ? true : false;
        
    }

    public void setClean(final boolean clean) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setComposer(final String composer) {
        setTag(FieldKey.COMPOSER, composer);
    }

    public void setContentRating(final String contentRating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setDisabled(final boolean disabled) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setDiscCount(final int discCount) {
        // 0 is written as the text "0" rather than deleting the field, unlike setYear;
        // setTrackCount and setTrackNumber follow the same rule.
        setTag(FieldKey.DISC_TOTAL, String.valueOf(discCount));
    }

    public void setDiscNumber(final int discNumber) {
        setTag(FieldKey.DISC_NO, String.valueOf(discNumber));
    }


    public String getLyrics() {
        final Tag tag = getTag();
        if (tag == null) return null;
        String result = tag.getFirst(FieldKey.LYRICS);
        if ("".equals(result)) {
            return null;
        }
        else {
            return result;
        }
    }
    
    public void setLyrics(final String lyrics) {
        setTag(FieldKey.LYRICS, lyrics);
    }

    public List<TermFrequency> getLyricsTermFrequencies() {
        return AudioMetaDataNormalizer.getLyricsTermFrequencies(getLyrics());
    }

    public void setEnabled(final boolean enabled) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setEpisode(final String episode) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setEpisodeOrder(final int episodeOrder) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setExplicit(final boolean explicit) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setFinish(final float finish) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setGrouping(final String grouping) {
        setTag(FieldKey.GROUPING, grouping);
    }

    public void setHasVideo(final boolean hasVideo) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setHD(final boolean hd) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setKind(final String kind) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setLocation(final String location) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setMovie(final boolean value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setMusicVideo(final boolean value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setPlayDate(final long playDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setPlayDateUTC(final Date playDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setSeason(final int season) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setShow(final String show) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setSkipCount(final int skipCount) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setSkipDate(final Date skipDate) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setSortComposer(final String name) {
        setTag(FieldKey.COMPOSER_SORT, name);
    }

    public void setSortShow(final String name) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setStart(final float start) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setStartTime(final int startTime) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setStopTime(final int stopTime) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setTrackCount(final int trackCount) {
        setTag(FieldKey.TRACK_TOTAL, String.valueOf(trackCount));
    }

    public void setTrackNumber(final int trackNumber) {
        setTag(FieldKey.TRACK, String.valueOf(trackNumber));
    }

    public void setTrackType(final String trackType) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setTvShow(final boolean value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.core.AudioMetaData");
        
    }

    public void setUnplayed(final boolean unplayed) {
        // Only true has an effect, resetting the play count to 0; false leaves the count
        // unchanged, since no play count follows from it.
        if (unplayed) {
            setPlayCount(0);
        }
    }

    public void setVolumeAdjustment(final int volumeAdjustment) {
    }

    public void setYear(final int year) {
        // 0 is what getYear reports for unknown, so it deletes the field instead of writing "0";
        // any other year is written as plain decimal text such as "1999".
        if (year == 0) {
            setTag(FieldKey.YEAR, null);
            return;
        }
        setTag(FieldKey.YEAR, Integer.toString(year));
    }

    public String getComments() {
        // Returns only the first comment field, with empty text turned into null.
        return getTagValue(FieldKey.COMMENT);
    }

    public void setComments(final String comments) {
        setTag(FieldKey.COMMENT, comments);
    }

    /**
     * The artist as specified in the tag.
     *
     * @return artist
     */
    public String getArtist() {
        return getTagValue(FieldKey.ARTIST);
    }

    public void setArtist(final String artist) {
        setTag(FieldKey.ARTIST, artist);
    }

    public String getAlbumArtist() {
        return getTagValue(FieldKey.ALBUM_ARTIST);
    }

    public void setAlbumArtist(final String artist) {
        setTag(FieldKey.ALBUM_ARTIST, artist);
    }

    public String getSortArtist() {
       return getTagValue(FieldKey.ARTIST_SORT);
    }

    public void setSortArtist(final String artistSort) {
        setTag(FieldKey.ARTIST_SORT, artistSort);
    }

    public String getSortAlbumArtist() {
       return getTagValue(FieldKey.ALBUM_ARTIST_SORT);
    }

    public void setSortAlbumArtist(final String albumArtistSort) {
        setTag(FieldKey.ALBUM_ARTIST_SORT, albumArtistSort);
    }

    public String getSortAlbum() {
        return getTagValue(FieldKey.ALBUM_SORT);
    }

    public void setSortAlbum(final String albumSort) {
        setTag(FieldKey.ALBUM_SORT, albumSort);
    }

    public String getAlbum() {
        return getTagValue(FieldKey.ALBUM);
    }

    public void setAlbum(final String album) {
        setTag(FieldKey.ALBUM, album);
    }

    /**
     * If the baseFile has a title tag, the title tag's value is returned.
     * If not, the filename without the file extension is returned.
     *
     * @return name of the song
     */
    public String getName() {
        // An empty title counts as missing because getTagValue turns "" into null. Fallback
        // example: "/music/track.mp3" gives "track", while a name such as ".hidden" keeps its
        // leading dot because lastDot must be above 0.
        final Tag tag = getTag();
        if (tag != null && getTagValue(FieldKey.TITLE) != null) {
            return getTagValue(FieldKey.TITLE);
        }

        final String filename = file.getName();
        final int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0) {
            return filename.substring(0, lastDot);
        } else {
            return filename;
        }
    }

    public void setName(final String name) {
        setTag(FieldKey.TITLE, name);
    }

    /**
     * Returns the value of the title tag to use for sorting.
     *
     * @return String value of the title tag
     */
    public String getSortName() {
        return getTagValue(FieldKey.TITLE_SORT);
    }

    public void setSortName(final String value) {
        setTag(FieldKey.TITLE_SORT, value);
    }

    public void setMoodKeywords(final String[] moodKeywords) {
        // Each keyword becomes its own MOOD field; null or an empty array removes them all.
        setTagValues(FieldKey.MOOD, moodKeywords);
    }

    public String[] getMoodKeywords() {
       // Empty entries are dropped; null is returned only when there is no tag at all.
       return getTagValues(FieldKey.MOOD);
    }

    public void setISRC(final String value) {
        setTag(FieldKey.ISRC, value);
    }

    public String getISRC() {
        return getTagValue(FieldKey.ISRC);
    }

    public void setASIN(final String value) {
        setTag(FieldKey.AMAZON_ID, value);
    }

    public String getASIN() {
        return getTagValue(FieldKey.AMAZON_ID);
    }

    public String getBarcode() {
        return getTagValue(FieldKey.BARCODE);
    }

    public void setBarcode(final String barcode) {
        setTag(FieldKey.BARCODE, barcode);
    }

    public String getWikipediaReleaseURL() {
        return getTagValue(FieldKey.URL_WIKIPEDIA_RELEASE_SITE);
    }

    public void setWikipediaReleaseURL(final String url) {
        setTag(FieldKey.URL_WIKIPEDIA_RELEASE_SITE, url);
    }

    public String getWikipediaArtistURL() {
        return getTagValue(FieldKey.URL_WIKIPEDIA_ARTIST_SITE);
    }

    public void setWikipediaArtistURL(final String url) {
        setTag(FieldKey.URL_WIKIPEDIA_ARTIST_SITE, url);
    }

    public String getDiscogsArtistURL() {
        return getTagValue(FieldKey.URL_DISCOGS_ARTIST_SITE);
    }

    public void setDiscogsArtistURL(final String url) {
        setTag(FieldKey.URL_DISCOGS_ARTIST_SITE, url);
    }

    public String getDiscogsReleaseURL() {
        return getTagValue(FieldKey.URL_DISCOGS_RELEASE_SITE);
    }

    public void setDiscogsReleaseURL(final String url) {
        setTag(FieldKey.URL_DISCOGS_RELEASE_SITE, url);
    }

    public String getOfficialArtistURL() {
        return getTagValue(FieldKey.URL_OFFICIAL_ARTIST_SITE);
    }

    public void setOfficialArtistURL(final String url) {
        setTag(FieldKey.URL_OFFICIAL_ARTIST_SITE, url);
    }

    public String getOfficialReleaseURL() {
        return getTagValue(FieldKey.URL_OFFICIAL_RELEASE_SITE);
    }

    public void setOfficialReleaseURL(final String url) {
        setTag(FieldKey.URL_OFFICIAL_RELEASE_SITE, url);
    }

    /**
     * Sets the MusicIP PUID Fingerprint.
     *
     * @param value MusicIP FP id (PUID)
     */
    public void setMusicIPPUID(final String value) {
        setTag(FieldKey.MUSICIP_ID, value);
    }

    /**
     * Returns the MusicIP PUID Fingerprint.
     *
     * @return MusicIP FP (PUID)
     */
    public String getMusicIPPUID() {
        return getTagValue(FieldKey.MUSICIP_ID);
    }

    /**
     * Sets the MusicBrainz Artist ID.
     *
     * @param value MusicBrainz Artist ID
     */
    public void setMusicBrainzArtistID(final String value) {
        setTag(FieldKey.MUSICBRAINZ_ARTISTID, value);
    }

    /**
     * Returns the MusicBrainz Artist ID.
     *
     * @return MusicBrainz Artist ID
     */
    public String getMusicBrainzArtistID() {
        return getTagValue(FieldKey.MUSICBRAINZ_ARTISTID);
    }

    /**
     * Sets the MusicBrainz Album ID.
     *
     * @param value MusicBrainz Album ID
     */
    public void setMusicBrainzAlbumID(final String value) {
        setTag(FieldKey.MUSICBRAINZ_RELEASEID, value);
    }

    /**
     * Returns the MusicBrainz Album ID.
     *
     * @return MusicBrainz Album ID
     */
    public String getMusicBrainzAlbumID() {
        return getTagValue(FieldKey.MUSICBRAINZ_RELEASEID);
    }

    /**
     * Sets the MusicBrainz Track ID.
     *
     * @param value MusicBrainz Track ID
     */
    public void setMusicBrainzTrackID(final String value) {
        setTag(FieldKey.MUSICBRAINZ_TRACK_ID, value);
    }

    /**
     * Returns the MusicBrainz Track ID.
     *
     * @return MusicBrainz Track ID
     */
    public String getMusicBrainzTrackID() {
        return getTagValue(FieldKey.MUSICBRAINZ_TRACK_ID);
    }

    /**
     * Collects one AudioId per identifier found: the values of getMusicBrainzTrackID, getISRC and
     * getMusicIPPUID, the TUNE_CORTEX frame and an id carried in the comment. The set cannot be
     * modified, and since SimpleAudioId keeps Object's equals and hashCode, entries are never
     * merged by value.
     */
    public Set<AudioId> getTrackIds() {
        final Set<AudioId> audioIdSet = new HashSet<AudioId>();
        String trackId = getMusicBrainzTrackID();
        if (trackId != null) {
            audioIdSet.add(createAudioId(AudioId.MUSIC_BRAINZ_TRACK, trackId));
        }
        trackId = getISRC();
        if (trackId != null) {
            audioIdSet.add(createAudioId(AudioId.ISRC, trackId));
        }
        trackId = getMusicIPPUID();
        if (trackId != null) {
            audioIdSet.add(createAudioId(AudioId.MUSIC_IP_PUID, trackId));
        }
        final Long tuneCortexId = getTuneCortexID();
        if (tuneCortexId != null) {
            audioIdSet.add(createAudioId(TUNE_CORTEX, tuneCortexId.toString()));
        }
        trackId = getComments();
        if (trackId != null && trackId.startsWith(AudioId.AMAZON_SONG_ID_PREFIX)) {
            // Amazon.com song IDs are stored in the comment field.
            try {
                // The text after the prefix must parse as a long, otherwise no id is added and the
                // error is logged.
                final String amazonSongId = trackId.substring(AudioId.AMAZON_SONG_ID_PREFIX.length()).trim();
                Long.parseLong(amazonSongId);
                // The number is only checked; the id stored is the trimmed text, so "0042" stays
                // "0042".
                final AudioId audioId = createAudioId();
                audioId.setGeneratorName(AudioId.AMAZON_COM);
                // new URL can throw MalformedURLException, which the same catch logs, and the
                // comment id is then left out.
                audioId.setGeneratorURL(new URL(AudioId.AMAZON_COM_GENERATOR_URL));
                audioId.setId(amazonSongId);
                audioIdSet.add(audioId);
            } catch (final Exception e) {
                logger.error(e.toString(), e);
            }
        }
        return Collections.unmodifiableSet(audioIdSet);
    }

    public void setTrackIds(final Set<? extends AudioId> audioIdSet) {
        // Applies each id as addTrackId does and ignores whether anything changed; ids already in
        // the tag but absent from the set are kept, not removed.
        for (final AudioId audioId : audioIdSet) {
            addTrackId(audioId);
        }
    }

    /**
     * Dispatches on the generator name, compared ignoring case, and reports a change when the
     * stored id was absent or differs ignoring case. The setter runs even when nothing changed. A
     * generator name it does not know leaves the tag alone and returns false.
     */
    public boolean addTrackId(final AudioId audioId) {
        boolean changed = false;
        if (AudioId.MUSIC_BRAINZ_TRACK.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getMusicBrainzTrackID();
            // Example: stored "ABC" and new "abc" give changed = false, yet "abc" is still
            // written.
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setMusicBrainzTrackID(audioId.getId());
        } else if (AudioId.ISRC.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getISRC();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setISRC(audioId.getId());
        } else if (AudioId.MUSIC_IP_PUID.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getMusicIPPUID();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setMusicIPPUID(audioId.getId());
        } else if (TUNE_CORTEX.equalsIgnoreCase(audioId.getGeneratorName())) {
            final Long existingId = getTuneCortexID();
            changed = existingId == null || !existingId.toString().equalsIgnoreCase(audioId.getId());
            // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
            // leaves addTrackId.
            setTuneCortexID(Long.parseLong(audioId.getId()));
        }
        //else: comment field => don't know how to write that

        return changed;
    }

    public boolean addTrackIds(final Set<? extends AudioId> audioIdSet) {
        boolean changed = false;
        for (final AudioId audioId : audioIdSet) {
            // |= does not short-circuit, so every id is applied even after one has reported a
            // change.
            changed |= addTrackId(audioId);
        }
        return changed;
    }

    /**
     * Same scheme as getTrackIds for the release URLs, barcode and ASIN; an empty field is skipped
     * because getTagValue turns "" into null.
     */
    public Set<AudioId> getAlbumIds() {
        final Set<AudioId> audioIdSet = new HashSet<AudioId>();
        String id;
        id = getWikipediaReleaseURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.WIKIPEDIA_RELEASE_URL, id));
        }
        id = getOfficialReleaseURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.OFFICIAL_RELEASE_URL, id));
        }
        id = getDiscogsReleaseURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.DISCOGS_RELEASE_URL, id));
        }
        id = getBarcode();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.BARCODE, id));
        }
        id = getASIN();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.ASIN, id));
        }
        return Collections.unmodifiableSet(audioIdSet);
    }

    public void setAlbumIds(final Set<? extends AudioId> audioIdSet) {
        for (final AudioId audioId : audioIdSet) {
            addAlbumId(audioId);
        }
    }

    /**
     * Same comparison and write rules as addTrackId, for release identifiers; an unknown generator
     * name returns false and writes nothing.
     */
    public boolean addAlbumId(final AudioId audioId) {
        boolean changed = false;
        if (AudioId.WIKIPEDIA_RELEASE_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getWikipediaReleaseURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setWikipediaReleaseURL(audioId.getId());
        } else if (AudioId.OFFICIAL_RELEASE_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getOfficialReleaseURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setOfficialReleaseURL(audioId.getId());
        } else if (AudioId.DISCOGS_RELEASE_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getDiscogsReleaseURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setDiscogsReleaseURL(audioId.getId());
        } else if (AudioId.BARCODE.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getBarcode();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setBarcode(audioId.getId());
        } else if (AudioId.ASIN.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getASIN();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setASIN(audioId.getId());
        }
        return changed;
    }

    public boolean addAlbumIds(final Set<? extends AudioId> audioIdSet) {
        boolean changed = false;
        for (final AudioId audioId : audioIdSet) {
            changed |= addAlbumId(audioId);
        }
        return changed;
    }

    /**
     * Same scheme as getAlbumIds for the three artist URL fields.
     */
    public Set<AudioId> getArtistIds() {
        final Set<AudioId> audioIdSet = new HashSet<AudioId>();
        String id;
        id = getDiscogsArtistURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.DISCOGS_ARTIST_URL, id));
        }
        id = getWikipediaArtistURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.WIKIPEDIA_ARTIST_URL, id));
        }
        id = getOfficialArtistURL();
        if (id != null) {
            audioIdSet.add(createAudioId(AudioId.OFFICIAL_ARTIST_URL, id));
        }
        return Collections.unmodifiableSet(audioIdSet);
    }

    public void setArtistIds(final Set<? extends AudioId> audioIdSet) {
        for (final AudioId audioId : audioIdSet) {
            addArtistId(audioId);
        }
    }

    /**
     * Same comparison and write rules as addTrackId, for artist URLs.
     */
    public boolean addArtistId(final AudioId audioId) {
        boolean changed = false;
        if (AudioId.DISCOGS_ARTIST_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getDiscogsArtistURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setDiscogsArtistURL(audioId.getId());
        } else if (AudioId.WIKIPEDIA_ARTIST_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getWikipediaArtistURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setWikipediaArtistURL(audioId.getId());
        } else if (AudioId.OFFICIAL_ARTIST_URL.equalsIgnoreCase(audioId.getGeneratorName())) {
            final String existingId = getOfficialArtistURL();
            changed = existingId == null || !existingId.equalsIgnoreCase(audioId.getId());
            setOfficialArtistURL(audioId.getId());
        }
        return changed;
    }

    public boolean addArtistIds(final Set<? extends AudioId> audioIdSet) {
        boolean changed = false;
        for (final AudioId audioId : audioIdSet) {
            changed |= addArtistId(audioId);
        }
        return changed;
    }

    /**
     * Single place where this class makes AudioId objects; getTrackIds, getAlbumIds and
     * getArtistIds all go through it.
     */
    public AudioId createAudioId() {
        return new SimpleAudioId();
    }

    /**
     * Leaves generator URL and version null.
     */
    public AudioId createAudioId(final String name, final String id) {
        final AudioId audioId = createAudioId();
        audioId.setGeneratorName(name);
        audioId.setId(id);
        return audioId;
    }

    public String getLanguage() {
        return getTagValue(FieldKey.LANGUAGE);
    }

    public void setLanguage(final String language) {
        setTag(FieldKey.LANGUAGE, language);
    }

    /**
     * Returns the encoder used for this song.
     *
     * @return name of the encoder at time of encoding
     */
    public String getEncoder() {
        return getTagValue(FieldKey.ENCODER);
    }

    /**
     * Text that cannot be parsed gives null and is logged only at debug level, so bad key text and
     * a missing key look the same to callers.
     */
    public Key getKey() {
        try {
            return parseKeyString(getTagValue(FieldKey.KEY));
        } catch (final Exception ex) {
            if (logger.isDebugEnabled()) logger.debug(ex.toString(), ex);
        }
        return null;
    }

    public void setKey(final Key key) {
        // Writes the key in the form getTKey returns; null deletes the field.
        setTag(FieldKey.KEY, key == null ? null : key.getTKey());
    }

    /**
     * Get a value for the specified tag field id.
     * If that id can not be found or its value is empty, return null.
     *
     * @param tagFieldKey TagField id
     * @return corresponding value or null
     */
    private String getTagValue(final FieldKey tagFieldKey) {
        // Any runtime exception from the lookup is logged at debug level and reads as null, the
        // same as an absent or empty field.
        try {
            final Tag tag = getTag();
            if (tag == null) return null;
            final String tagValue = tag.getFirst(tagFieldKey);
            if (tagValue != null && tagValue.length() == 0) return null;
            else return tagValue;
        } catch (final KeyNotFoundException ex) {
        // Can't be bothered that this key is not to be found
            if (logger.isDebugEnabled()) logger.debug(ex.toString() + ": " + tagFieldKey);
        } catch (final RuntimeException ex) {
        // Can't be bothered that this key is not to be found
            if (logger.isDebugEnabled()) logger.debug(ex.toString() + ": " + tagFieldKey, ex);
        }
        return null;
    }

    /**
     * Get all non-empty values for the specified tag field id.
     * If that id can not be found, return an empty array.
     *
     * @param tagFieldKey TagField id
     * @return corresponding values, null if there is no tag
     */
    private String[] getTagValues(final FieldKey tagFieldKey) {
        // Returns null only when there is no tag; a lookup failure gives an empty array instead.
        try {
            final List<String> result = new ArrayList<String>();
            final Tag tag = getTag();
            if (tag == null) return null;
            for (final String s : tag.getAll(tagFieldKey)) {
                // Empty values are left out, so the result may be shorter than the number of
                // values.
                if (s != null && s.length() > 0) result.add(s);
            }
            return result.toArray(new String[result.size()]);
        } catch (final KeyNotFoundException ex) {
        // Can't be bothered that this key is not to be found
            if (logger.isDebugEnabled()) logger.debug(ex.toString() + ": " + tagFieldKey);
        } catch (final Exception ex) {
        // Can't be bothered that this key is not to be found
            if (logger.isDebugEnabled()) logger.debug(ex.toString() + ": " + tagFieldKey, ex);
        }
        return new String[0];
    }

    /**
     * Set a value for the specified tag field id.
     * If the value is null, the field will be deleted.
     *
     * @param key   TagField id
     * @param value string to set as tag field content
     */
    protected synchronized void setTag(final FieldKey key, final String value) {
        // Every call ends in autoCommit, so outside a transaction each setter rewrites the file:
        // setting artist, album and title one by one writes three times, while doing it between
        // beginTransaction and commit writes once. Deleting a field that is not present changes
        // nothing but still writes.
        try {
            final Tag tag = getTag();
            if (value == null) {
                if (tag.hasField(key)) tag.deleteField(key);
            } else {
                tag.setField(key, value);
            }

            autoCommit();
        } catch (final Exception e) {
            // Wraps tag errors and write errors alike; if the write fails after setField
            // succeeded, the change stays in the cached tag but not on disk.
            throw new AudioMetaDataException("Failed to set " + key + " from " + file + " to " + value, e);
        }
    }

    /**
     * Set a value for the specified tag field id.
     * If the value is null or empty, the field will be deleted.
     *
     * @param key   TagField id
     * @param values array to set as tag field content
     */
    private synchronized void setTagValues(final FieldKey key, final String[] values) {
        // Old values are removed before the new ones are added, so the field ends with exactly the
        // given values in their order, duplicates included.
        try {
            final Tag tag = getTag();
            if (values == null || values.length == 0) {
                if (tag.hasField(key)) tag.deleteField(key);
            } else {
                if (tag.hasField(key)) tag.deleteField(key);
                for (final String value : values) tag.addField(tag.createField(key, value));
            }

            autoCommit();
        } catch (final Exception e) {
            throw new AudioMetaDataException("Failed to set " + key + " from " + file + " to " + values, e);
        }
    }

    /**
     * Always an empty array; setFingerprint below stores nothing.
     */
    public byte[] getFingerprint() {
        return new byte[0];
    }

    public void setFingerprint(final byte[] fingerprint) {
    }

    public boolean isTransactional() {
        return transactional;
    }

    /**
     * The flag is set before the reload so the freshly read file and its modification time become
     * the baseline that commit checks against. Any unsaved changes in the previously cached file
     * are dropped by the reload.
     */
    public synchronized void beginTransaction() throws IOException {
        this.transactional = true;
        reloadAudioFile();
    }

    public synchronized void commit() throws IOException {
        try {
            // Refuses to write when the file changed on disk since it was read, so another
            // program's edits are not overwritten by this older copy. The flag is cleared in every
            // outcome, so after a refused commit the next getAudioFile sees the newer time and
            // rereads the file, dropping the pending edits.
            if (this.lastModifiedTime != file.lastModified()) {
                throw new IOException("File was modified by another process: " + file.toString());
            }
            writeTag();
        } catch (final CannotWriteException e) {
            // CannotWriteException is turned into IOException to fit the declared signature;
            // unchecked exceptions pass through unchanged.
            throw new IOException(e);
        } finally {
            this.transactional = false;
        }
    }

    /**
     * Replaces the edited cached copy with a fresh read and ends the transaction even when that
     * read fails.
     */
    public synchronized void rollback() throws IOException {
        try {
            reloadAudioFile();
        } finally {
            this.transactional = false;
        }
    }

    /**
     * Called at the end of each tag change; inside a transaction it does nothing and the change
     * waits for commit.
     */
    protected synchronized void autoCommit() throws IOException, CannotWriteException {
        if (!transactional) {
            writeTag();
        }
    }

    /**
     * Waits up to 10 seconds until the file can be opened for writing,
     * then writes the tag.
     *
     * @throws CannotWriteException if it can not be written
     * @throws IOException          touching the file
     */
    private void writeTag() throws IOException, CannotWriteException {
        // Tries to open the file read-write every 100 ms for up to 10 seconds, about 100 attempts,
        // so a file briefly held by another process can still be written. If no attempt succeeds,
        // touchFile runs once more and its FileNotFoundException leaves this method before
        // anything is written.
        final long endTime = System.currentTimeMillis() + 10000;
        File sourceFile = null;
        boolean lockOpen = false;
        // The wait is skipped when the file is missing or not writable; the commit below then runs
        // at once.
        if ((sourceFile = getAudioFile().getFile()) != null && sourceFile.canWrite() && sourceFile.exists()) {
            try {
                while (System.currentTimeMillis() < endTime) {
                    if ((lockOpen = tryOpenForWriting(sourceFile))) {
                        break;
                    }
                    Thread.sleep(100);
                }
                // last attempt, fails with FileNotFoundException if the file still can't be opened
                if (!lockOpen) touchFile(sourceFile);
            } catch (final InterruptedException e) {
                // An interrupt ends the wait early; the commit below still runs.
                logger.error(e.toString(), e);
            }
        }
        getAudioFile().commit();
        // Recording the time of this write keeps the next getAudioFile from treating the new
        // timestamp as an outside change and rereading.
        this.lastModifiedTime = file.lastModified();
    }

    /**
     * Turns a failed open into false with a warning so the caller can retry.
     */
    private boolean tryOpenForWriting(final File sourceFile) {
        boolean lockOpen = false;
        try {
            touchFile(sourceFile);
            lockOpen = true;
        } catch (final FileNotFoundException e) {
            logger.warn("Wasn't able to open file for writing: " + sourceFile, e);
        }
        return lockOpen;
    }

    /**
     * Opening in "rw" mode proves the file can be opened for writing without changing its content;
     * the stream is closed at once and a failure to close is ignored.
     */
    private static void touchFile(final File sourceFile) throws FileNotFoundException {
        final RandomAccessFile stream = new RandomAccessFile(sourceFile, "rw");
        try {
            stream.close();
        } catch (final IOException ignore) {
        }
    }


    /**
     * Builds a six-digit lower-case RGB string without a leading '#', dropping alpha: Color(255,
     * 8, 0) gives "ff" + "08" + "00" = "ff0800", which getColor parses back in base 16.
     */
    protected static String toHex(final Color color) {
        if (color == null) return null;
        final StringBuilder hex = new StringBuilder();
        hex.append(toHexComponent(color.getRed()));
        hex.append(toHexComponent(color.getGreen()));
        hex.append(toHexComponent(color.getBlue()));
        return hex.toString();
    }

    private static String toHexComponent(final int i) {
        final String hex = Integer.toHexString(i);
        // Pads single digits so each component takes exactly two characters; values 0 to 255 never
        // need more.
        if (hex.length() == 1) return "0" + hex;
        else return hex;
    }

    /**
     * Tries the TKEY form first and falls back to a key code only when that gives null; if both
     * fail, null is returned.
     */
    protected Key parseKeyString(final String value) {
        if (value == null || value.length() == 0) return null;
        Key key;
        if ((key = KeyFactory.parseTKEY(value)) == null) { // no match -- we could have a Camelot key
            key = KeyFactory.parseKeyCode(value);
            if (logger.isDebugEnabled()) logger.debug("Camelot key = " + key);
        }
        return key;
    }

    /**
     * Returns the number of measures per minute, computed from the BPM
     * and the numerator of the time signature.
     *
     * @return measures/min, 0 if BPM or time signature is unknown
     */
    public float getMeasuresPerMinute() {
        // Example: 120 BPM in 3/4 gives 120 / 3 = 40 measures per minute. A malformed Meter frame
        // makes getTimeSignature throw, and that exception passes through here.
        final float bpm = getBeatsPerMinute();
        final TimeSignature ts = getTimeSignature();
        if (bpm != 0 && ts != null) {
            return bpm / ts.getNumerator();
        }
        return 0;
    }

    /**
     * Subclass hook storing one named text value in the format's own tag area; callers in this
     * class pass null when the value is to be cleared.
     */
    protected abstract void setUniqueTextFrame(final String id, final String value);

    /**
     * Returns the stored text or null when absent; every typed frame getter below builds on it.
     */
    protected abstract String getUniqueTextFrame(final String id);

    /**
     * Trims before parsing, so " 440 " gives 440; non-numeric text is logged and gives null, the
     * same as a missing frame.
     */
    protected Integer getUniqueIntTextFrame(final String id) {
        final String value = getUniqueTextFrame(id);
        if (value == null) return null;
        else {
            try {
                return new Integer(value.trim());
            } catch (final NumberFormatException e) {
                logger.error(e.toString(), e);
                return null;
            }
        }
    }

    /**
     * Unlike the Integer and Float variants, absent or malformed text gives 0 instead of null.
     */
    protected long getUniqueLongTextFrame(final String id) {
        final String value = getUniqueTextFrame(id);
        if (value == null) return 0;
        else {
            try {
                return new Long(value.trim());
            } catch (final NumberFormatException e) {
                logger.error(e.toString(), e);
                return 0;
            }
        }
    }

    protected Float getUniqueFloatTextFrame(final String id) {
        final String value = getUniqueTextFrame(id);
        if (value == null) return null;
        else {
            try {
                return new Float(value.trim());
            } catch (final NumberFormatException e) {
                logger.error(e.toString(), e);
                return null;
            }
        }
    }

    /**
     * Float.toString yields forms such as "0.25" or "1.0E-5", both of which
     * getUniqueFloatTextFrame parses back.
     */
    protected void setUniqueFloatTextFrame(final String id, final Float value) {
        setUniqueTextFrame(id, value == null ? null : value.toString());
    }

    public Integer getTuning() {
        return getUniqueIntTextFrame("Tuning");
    }

    public void setTuning(final Integer tuning) {
        setUniqueTextFrame("Tuning", tuning == null ? null : Integer.toString(tuning));
    }

    public String getBeatsPerMinuteAlgorithm() {
        return getUniqueTextFrame("BPMAlgorithm");
    }

    public String getKeyAlgorithm() {
        return getUniqueTextFrame("KeyAlgorithm");
    }

    public synchronized void setBeatsPerMinuteAlgorithm(String algorithm) {
        setUniqueTextFrame("BPMAlgorithm", algorithm);
    }

    public synchronized void setKeyAlgorithm(String algorithm) {
        setUniqueTextFrame("KeyAlgorithm", algorithm);
    }

    public String getTuningAlgorithm() {
        return getUniqueTextFrame("TuningAlgorithm");
    }

    public void setTuningAlgorithm(String algorithm) {
        setUniqueTextFrame("TuningAlgorithm", algorithm);
    }

    public void setRelativeSpectralEntropyMean(Float entropyMean) {
        setUniqueFloatTextFrame("RelativeSpectralEntropyMean", entropyMean);
    }

    public Float getRelativeSpectralEntropyMean() {
        return getUniqueFloatTextFrame("RelativeSpectralEntropyMean");
    }

    public void setSpectralSpreadMean(Float value) {
        setUniqueFloatTextFrame("SpectralSpreadMean", value);
    }

    public Float getSpectralSpreadMean() {
        return getUniqueFloatTextFrame("SpectralSpreadMean");
    }

    public void setSpectralCentroidMean(Float value) {
        setUniqueFloatTextFrame("SpectralCentroidMean", value);
    }

    public Float getSpectralCentroidMean() {
        return getUniqueFloatTextFrame("SpectralCentroidMean");
    }

    public void setRMSStandardDeviation(Float value) {
        setUniqueFloatTextFrame("RMSStandardDeviation", value);
    }

    public Float getRMSStandardDeviation() {
        return getUniqueFloatTextFrame("RMSStandardDeviation");
    }

    public void setRMSMean(Float value) {
        setUniqueFloatTextFrame("RMSMean", value);
    }

    public Float getRMSMean() {
        return getUniqueFloatTextFrame("RMSMean");
    }

    public void setSpectralNoveltyMean(Float value) {
        setUniqueFloatTextFrame("SpectralNoveltyMean", value);
    }

    public Float getSpectralNoveltyMean() {
        return getUniqueFloatTextFrame("SpectralNoveltyMean");
    }

    public void setSpectralFluctuationPeak(Float value) {
        setUniqueFloatTextFrame("SpectralFluctuationPeak", value);
    }

    public Float getSpectralFluctuationPeak() {
        return getUniqueFloatTextFrame("SpectralFluctuationPeak");
    }

    /**
     * The frame names differ from the method names: the mean is stored under "SpectralFlux" here
     * and under "SpectralVariability" below, and the matching setters use the same names.
     */
    public Float getSpectralFluxMean() {
       return getUniqueFloatTextFrame("SpectralFlux");
    }

    public Float getSpectralVariabilityMean() {
        return getUniqueFloatTextFrame("SpectralVariability");
    }

    public void setSpectralFluxMean(final Float value) {
        setUniqueFloatTextFrame("SpectralFlux", value);
    }

    public void setSpectralVariabilityMean(final Float value) {
        setUniqueFloatTextFrame("SpectralVariability", value);
    }

    public String getMoodAlgorithm() {
        return getUniqueTextFrame("MoodAlgorithm");
    }

    public void setMoodAlgorithm(final String value) {
        setUniqueTextFrame("MoodAlgorithm", value);
    }

    public String getTimeSignatureAlgorithm() {
        return getUniqueTextFrame("TimeSignatureAlgorithm");
    }

    public void setTimeSignatureAlgorithm(final String value) {
        setUniqueTextFrame("TimeSignatureAlgorithm", value);
    }

    /**
     * Stored as "valence;arousal", so valence 3 and arousal -2 become "3;-2"; null removes the
     * frame.
     */
    public void setMood(final Mood mood) {
        if (mood == null) {
            setUniqueTextFrame("ValenceArousal", null);
            return;
        }
        setUniqueTextFrame("ValenceArousal", mood.getValence() + ";" + mood.getArousal());
    }

    /**
     * The tokenizer accepts space, comma, semicolon or colon between the numbers, so "3,-2" reads
     * like "3;-2". Fewer than two tokens or non-integer text throw, wrapped in
     * AudioMetaDataException, unlike getColor and getSpectrum, which log and return null.
     */
    public Mood getMood() {
        try {
            final String valenceArousalString = getUniqueTextFrame("ValenceArousal");
            if (valenceArousalString == null) return null;
            final StringTokenizer st = new StringTokenizer(valenceArousalString, " ,;:");
            final String valenceToken = st.nextToken();
            final String arousalToken = st.nextToken();
            return new Mood(Integer.parseInt(valenceToken), Integer.parseInt(arousalToken));
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to get valence/arousal from " + file, e);
        }
    }

    /**
     * Written as numerator/denominator, for example "6/8"; null removes the frame.
     */
    public void setTimeSignature(final TimeSignature timeSignature) {
        if (timeSignature == null) {
            setUniqueTextFrame("Meter", null);
            return;
        }
        setUniqueTextFrame("Meter", timeSignature.getNumerator() + "/" + timeSignature.getDenominator());
    }

    /**
     * Accepts slash, hyphen, backslash, space, comma, semicolon or colon as separator, so "6-8"
     * and "6/8" both give 6/8; malformed text throws AudioMetaDataException.
     */
    public TimeSignature getTimeSignature() {
        try {
            final String timeSignatureString = getUniqueTextFrame("Meter");
            if (timeSignatureString == null) return null;
            final StringTokenizer st = new StringTokenizer(timeSignatureString, " ,;:/\\-");
            final String numeratorToken = st.nextToken();
            final String denominatorToken = st.nextToken();
            return new TimeSignature(Integer.parseInt(numeratorToken), Integer.parseInt(denominatorToken));
        } catch (Exception e) {
            throw new AudioMetaDataException("Failed to get time signature from " + file, e);
        }
    }

    /**
     * A null color returns without touching the frame, so, unlike setMood, null cannot clear a
     * stored color.
     */
    public synchronized void setColor(final Color color) {
        if (color == null) return;
        setUniqueTextFrame("beaTunes_COLOR", toHex(color));
    }


    /**
     * Parses the hex digits as one integer and passes it to Color(int), which uses the low 24 bits
     * as RGB with full opacity; text that is not hex is logged and gives null.
     */
    public Color getColor() {
        final String hex = getUniqueTextFrame("beaTunes_COLOR");
        if (hex == null) return null;
        try {
            return new Color(Integer.valueOf(hex, 16));
        } catch (final Exception e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    /**
     * As with setColor, null leaves any stored spectrum in place.
     */
    public synchronized void setSpectrum(final Spectrum spectrum) {
        if (spectrum == null) return;
        setUniqueTextFrame("beaTunes_SPECTRUM", spectrum.toDataString());
    }

    public Spectrum getSpectrum() {
        final String s = getUniqueTextFrame("beaTunes_SPECTRUM");
        if (s == null) return null;
        try {
            return new Spectrum(s);
        } catch (final Exception e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    /**
     * Splits on commas without trimming, so "rock, live" gives "rock" and " live". An empty frame
     * gives a set holding one empty string, a missing frame an empty set. Failures reading the
     * frame are wrapped in AudioMetaDataException; the inner catch covers only the split.
     */
    public Set<String> getTags() {
        try {
            final String tags = getUniqueTextFrame("tags");
            if (tags != null) {
                try {
                    final String[] elements = tags.split(",");
                    final Set<String> tagSet = new HashSet<String>(elements.length);
                    for (final String element : elements) {
                        if (element != null) tagSet.add(element);
                    }
                    return tagSet;
                } catch (final Exception e) {
                    logger.error(e.toString(), e);
                }
            }
            return new HashSet<String>();
        } catch (final Exception e) {
            throw new AudioMetaDataException("Failed to get tags from " + file, e);
        }
    }

    /**
     * Joins the non-null tags with commas in the set's iteration order, so {"a", "b"} may be
     * stored as "a,b" or "b,a". An empty set stores an empty string instead of removing the frame,
     * and a tag containing a comma reads back as two tags.
     */
    public synchronized void setTags(final Set<String> tags) {
        if (tags == null) {
            setUniqueTextFrame("tags", null);
            return;
        }

        final StringBuilder tagsAsString = new StringBuilder();
        for (final String tag : tags) {
            if (tag != null) tagsAsString.append(tag).append(',');
        }
        // remove trailing comma
        setUniqueTextFrame("tags", tagsAsString.toString().endsWith(",")
                ? tagsAsString.substring(0, tagsAsString.length() - 1) : tagsAsString.toString());
    }


    /**
     * 121.6 becomes "122" in the BPM field and "121.6" in fBPM. The BPM field is changed on the
     * tag directly rather than through setTag, so this method calls no autoCommit of its own;
     * whether the file is written depends on setUniqueTextFrame.
     */
    public synchronized void setBeatsPerMinute(float bpm) {
        try {
            // the generic BPM field holds the rounded value, fBPM the exact one
            getTag().setField(FieldKey.BPM, Integer.toString(Math.round(bpm)));
            setUniqueTextFrame("fBPM", Float.toString(bpm));
        } catch (final Exception e) {
            throw new AudioMetaDataException("Failed to set BPM with decimals to " + file, e);
        }
    }

    /**
     * Prefers the exact fBPM frame and falls back to the rounded BPM field when fBPM is missing or
     * unparseable: fBPM "121.6" gives 121.6 even if BPM says "122", and with no fBPM a BPM of
     * "128" gives 128. 0 means unknown.
     */
    public float getBeatsPerMinute() {
        try {
            String bpm = getUniqueTextFrame("fBPM");
            if (bpm != null) {
                try {
                    return new Float(bpm);
                } catch (final Exception eBPM) {
                    logger.error(eBPM.toString(), eBPM);
                }
            }
            
            // parse generic BPM frame
            try {
                bpm = getTag().getFirst(FieldKey.BPM);
                if (bpm == null || bpm.length() <= 0) {
                    return 0;
                }
                return Float.valueOf(bpm);
            } catch (final Exception e) {
                logger.error(e.toString(), e);
                return 0;
            }
        } catch (final Exception ex) {
            if (logger.isDebugEnabled()) logger.debug(ex.toString(), ex);
        }
        return 0;
    }

    /**
     * The ITunNORM tag is a special iTunes tag.
     *
     * @return ITunNORM tag
     */
    protected abstract ITunNORM getITunNORM();

    /**
     * The ITunNORM tag is a special iTunes tag.
     *
     * @param tag ITunNORM tag
     */
    protected abstract void setITunNORM(ITunNORM tag);

    /**
     * ReplayGain value for track as a ReplayGain object.
     *
     * @return replay gain value, if available, else <code>null</code>
     */
    public ReplayGain getTrackReplayGain() {
        // Reads only the text frames; the ITunNORM copy written by setTrackReplayGain is read
        // separately by getTrackReplayGainFromITunNORM.
        return getReplayGainFrames("replaygain_track_gain", "replaygain_track_peak");
    }

    /**
     * ReplayGain value for track.
     *
     * @param replayGain replay gain
     */
    public void setTrackReplayGain(final ReplayGain replayGain) {
        // Writes the same gain in two places, the ITunNORM frame first and then the gain and peak
        // frames; null removes both.
        setTrackReplayGainToITunNORM(replayGain);
        setReplayGainFrames("replaygain_track_gain", "replaygain_track_peak", replayGain);
    }

    /**
     * Reuses an existing ITunNORM and sets only its peak and decibel change before storing it
     * back.
     */
    protected void setTrackReplayGainToITunNORM(final ReplayGain replayGain) {
        if (replayGain == null) {
            setITunNORM(null);
        } else {
            ITunNORM iTunNORM = getITunNORM();
            if (iTunNORM == null) iTunNORM = new ITunNORM();
            iTunNORM.setPeak(replayGain.getPeak());
            iTunNORM.setDecibelChange(replayGain.getDecibelChange());
            setITunNORM(iTunNORM);
        }

    }


    /**
     * ReplayGain value for album as a ReplayGain object.
     *
     * @param replayGain replay gain
     */
    public void setAlbumReplayGain(final ReplayGain replayGain) {
        // Unlike the track version, nothing is written to ITunNORM.
        setReplayGainFrames("replaygain_album_gain", "replaygain_album_peak", replayGain);
    }

    /**
     * ReplayGain value for album as a ReplayGain object.
     *
     * @return replay gain value, if available, else <code>null</code>
     */
    public ReplayGain getAlbumReplayGain() {
        return getReplayGainFrames("replaygain_album_gain", "replaygain_album_peak");
    }

    /**
     * Assumes 16 bits per sample, the same scale setReplayGainFrames uses for the peak; a runtime
     * failure reading the frame is logged and gives null.
     */
    protected ReplayGain getTrackReplayGainFromITunNORM() {
        ReplayGain replayGain = null;
        try {
            final ITunNORM iTunNORM = getITunNORM();
            if (iTunNORM != null) {
                replayGain = new ReplayGain();
                replayGain.setPeak(iTunNORM.getPeak());
                replayGain.setBitsPerSample(16);
                replayGain.setDecibelChange(iTunNORM.getDecibelChange());
           }
        } catch (final RuntimeException e) {
            logger.error("Failed to read iTunNORM: " + e);
        }
        return replayGain;
    }


    /**
     * Both frames must parse for a result; with only one present, null is returned. Trace: gain
     * "-6.5 dB" gives -6.5 from the text before the first space, and peak "0.5" gives 0.5 * -32768
     * * -1 = 16384 as a 16-bit sample peak. Malformed numbers are logged and give null.
     */
    private ReplayGain getReplayGainFrames(final String gainId, final String peakId) {
        ReplayGain replayGain = null;
        try {
            float decibels = Float.NaN;
            float peak = Float.NaN;
            String gainFrame = getUniqueTextFrame(gainId);
            if (gainFrame != null) {
                // value has the form "<number> dB"
                final String[] split = gainFrame.trim().split(" ");
                decibels = Float.parseFloat(split[0]);
            }
            String peakFrame = getUniqueTextFrame(peakId);
            if (peakFrame != null) peak = Float.parseFloat(peakFrame.trim());
            if (!Float.isNaN(decibels) && !Float.isNaN(peak)) {
                replayGain = new ReplayGain();
                // Multiplying by Short.MIN_VALUE and negating scales a peak of 0 to 1 into the
                // 16-bit range, 1.0 becoming 32768.
                replayGain.setPeak((int) (peak * Short.MIN_VALUE * -1));
                replayGain.setDecibelChange(decibels);
                replayGain.setBitsPerSample(16);
            }
        } catch (final RuntimeException e) {
            logger.error("Failure to parse " + gainId + "/" + peakId + ": " + e, e);
        }

        return replayGain;

    }


    /**
     * Formats with Locale.US so the decimal separator is always a point and no grouping appears: a
     * change of -6.54321 dB is written as "-6.5432 dB". The peak is stored as a fraction of full
     * scale: 16384 over a maxValue of 32768 is written as "0.5", which getReplayGainFrames turns
     * back into 16384.
     */
    private void setReplayGainFrames(final String gainId, final String peakId, final ReplayGain replayGain) {
        if (replayGain == null) {
            setUniqueTextFrame(gainId, null);
            setUniqueTextFrame(peakId, null);
        } else {
            // we will generate a string representation of
            // the decibel change, using US locale, so
            // that the overall output will be locale-independent
            final NumberFormat dbNf = NumberFormat.getNumberInstance(Locale.US);
            // set grouping to off
            dbNf.setGroupingUsed(false);
            // set maxFractionDigits to 4
            dbNf.setMaximumFractionDigits(4);
            // let's format that decibel change
            setUniqueTextFrame(gainId, dbNf.format(replayGain.getDecibelChange()) + " dB");
            if (replayGain.getBitsPerSample() != 0) {
                // we will generate a string representation of
                // the peak, using US locale, so that the overall
                // output will be locale-independent
                final NumberFormat peakNf = NumberFormat.getNumberInstance(Locale.US);
                peakNf.setGroupingUsed(false);
                peakNf.setMaximumFractionDigits(8);
                // determine the maxValue (e.g. 32768 for 16 bits) with a bit shift
                final int maxValue = 1 << (replayGain.getBitsPerSample() - 1);
                setUniqueTextFrame(peakId, peakNf.format(replayGain.getPeak() / (float) maxValue));
                // if we do not have the bit size, we can't determine the peak value, so we clear this frame
            } else {
               setUniqueTextFrame(peakId, null);
            }
        }
    }


    /**
     * Very simple AudioId implementation. Just strings and methods, including toString().
     */
    private static class SimpleAudioId implements AudioId {
        
        /**
         * Plain holder for the four AudioId values; it does not override equals or hashCode, so
         * two instances with the same name and id are separate entries in a HashSet.
         */
        private String generatorVersion;
        private URL generatorURL;
        private String generatorName;
        private String id;

        public String getGeneratorName() {
            return generatorName;
        }

        public URL getGeneratorURL() {
            return generatorURL;
        }

        public String getGeneratorVersion() {
            return generatorVersion;
        }

        public String getId() {
            return id;
        }

        public void setGeneratorName(final String value) {
            this.generatorName = value;
        }

        public void setGeneratorURL(final URL url) {
            this.generatorURL = url;
        }

        public void setGeneratorVersion(final String value) {
            this.generatorVersion = value;
        }

        public void setId(final String id) {
            this.id = id;
        }

        public String toString() {
            // Puts the id before the generator name: id "42" with generator name "ISRC" prints as
            // "SimpleAudioId@42:ISRC".
            return "SimpleAudioId@" + id + ":" + generatorName;
        }
    }

   //////////////////////////////////////////////////////////////////////////////////////////
    // main

    public static void main(String[] args) throws UnsupportedAudioFileException, IOException {
        
        // Reads one fixed path and prints its field dump; get throws if the extension is not one
        // of the registered ones.
        AudioMetaData metadata = AudioMetaData.get(new File(
                "/Users/someuser/Music/iTunes/iTunes Music/Music/Phoenix/Alphabetical/03 I'm An Actor.mp3"
        		));
        System.out.println(metadata.dump());
    }


}
