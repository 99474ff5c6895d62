/*
 * Declares string labels for identifier sources and a bean-style contract for one external
 * identifier: its id text plus the name, version and URL of whatever produced it. Implementations
 * hold the state, each getter pairs with a setter of the same property, and the interface sets no
 * order of calls.
 */
package com.fenrerix.audiokern;

import java.net.URL;

/**
 * <p/>
 * AudioId represents an identifier from an external source such as
 * <ul>
 *  <li>MusicBrainz</li>
 *  <li>TuneCortex</li>
 *  <li>MusicIP</li>
 *  <li>...</li>
 * </ul>
 * </p>
 */
public interface AudioId {

    /**
     * Interface fields are implicitly public static final, so these labels are compile-time
     * constants shared by every implementation; compare them with equals, since a label read at
     * runtime is a different String object.
     */
    String MUSIC_IP_PUID = "MusicIP PUID";
    String TUNE_CORTEX = "TuneCortex";
    String MUSIC_BRAINZ_ARTIST = "MusicBrainz Artist Id";
    String MUSIC_BRAINZ_ALBUM = "MusicBrainz Album Id";
    String MUSIC_BRAINZ_TRACK = "http://musicbrainz.org";
    String ASIN = "ASIN"; // Amazon Standard Identification Number
    String BARCODE = "Barcode"; // The barcode that's on a CD and many DVDs packages.
    String AMAZON_COM = "Amazon.com";
    String ISRC = "ISRC";
    String WIKIPEDIA_RELEASE_URL = "Wikipedia Release URL";
    String WIKIPEDIA_ARTIST_URL = "Wikipedia Artist URL";
    String DISCOGS_RELEASE_URL = "Discogs Release URL";
    String DISCOGS_ARTIST_URL = "Discogs Artist URL";
    String OFFICIAL_RELEASE_URL = "Official Release URL";
    String OFFICIAL_ARTIST_URL = "Official Artist URL";
    String AMAZON_SMALL_IMAGE_URL = "Amazon Small Image URL";
    String AMAZON_MEDIUM_IMAGE_URL = "Amazon Medium Image URL";
    String AMAZON_LARGE_IMAGE_URL = "Amazon Large Image URL";
    String COVER_ART_ARCHIVE_SMALL_THUMB_URL = "Cover Art Archive Small Thumb URL";
    String COVER_ART_ARCHIVE_LARGE_THUMB_URL = "Cover Art Archive Large Thumb URL";
    String COVER_ART_ARCHIVE_IMAGE_URL = "Cover Art Archive Image URL";
    String COVER_ART_ARCHIVE_SMALL_BACK_THUMB_URL = "Cover Art Archive Small Back Thumb URL";
    String COVER_ART_ARCHIVE_LARGE_BACK_THUMB_URL = "Cover Art Archive Large Back Thumb URL";
    String COVER_ART_ARCHIVE_BACK_IMAGE_URL = "Cover Art Archive Back Image URL";
    String AMAZON_SONG_ID_PREFIX = "Amazon.com Song ID: "; // Field contains embedded space
    String AMAZON_COM_GENERATOR_URL = "http://www.amazon.com/";
    String LYRICSFLY_URL = "Lyricsfly URL";
    String LYRICSWEB_ID = "Lyricsfly Id";

    /**
     * The contract places no format or null rule on the id, so what is accepted depends on the
     * implementation.
     */
    String getId();

    void setId(String id);

    String getGeneratorVersion();

    void setGeneratorVersion(String generatorVersion);

    String getGeneratorName();

    void setGeneratorName(String generatorName);

    /**
     * A label string has to be parsed into a java.net.URL before setGeneratorURL can take it, and
     * that parse can throw MalformedURLException.
     */
    URL getGeneratorURL();

    void setGeneratorURL(URL generatorURL);

}
