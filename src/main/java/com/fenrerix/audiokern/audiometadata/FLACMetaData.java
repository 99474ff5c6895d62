/*
 * Reads and writes FLAC Vorbis-comment tags through jaudiotagger, obtaining the tag from the
 * inherited getAudioFile(). Almost all text writes go through setUniqueTextFrame, which
 * upper-cases the key, keeps a single field and then calls autoCommit(). Ratings and play counts
 * are written twice, once as a plain integer field and once in FMPS form. Getters try the integer
 * field first and fall back to the FMPS one. The compilation flag is mirrored into an FMPS list
 * entry keyed "beaTunes".
 */
package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioMetaData;
import com.fenrerix.audiokern.AudioMetaDataException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLACMetaData extends AudioMetaData {

	private static final Logger LOG = LoggerFactory.getLogger(FLACMetaData.class);

	private Map<String, List> fields;
	private String headerInfo;

	public FLACMetaData() {
		fields = new HashMap<String, List>();
	}

	public void setFile(final File file) throws UnsupportedAudioFileException, IOException {
	    this.file = file;
	}

	public void dump(final TagField f, final StringBuilder info) {
		info.append("Body: " + f + '\n');
	}

	public String getSpecification() {
		return "FLAC";
	}

	/**
	 * The header text is cached after the first successful read. On failure the error is logged
	 * and null is returned, and because the cache stays null the next call reads the header again.
	 */
	public String getSpecificationVersion() {
		if (headerInfo == null) {
			try {
				final AudioFile audioFile = getAudioFile();
				headerInfo = audioFile.getAudioHeader().toString();
				LOG.info(headerInfo);
			} catch (Exception e) {
				LOG.error(e.toString(), e);
			}
		}
		return headerInfo;
	}

	/**
	 * Deleting before setting guarantees exactly one value for the key. Passing null data
	 * therefore removes the field entirely. Any failure, including the cast to FlacTag, is
	 * rethrown as AudioMetaDataException.
	 */
	protected void setUniqueTextFrame(final String identifier, final String data) {
		final String upId = identifier.toUpperCase();
		try {
			AudioFile audioFile = getAudioFile();
			final FlacTag fTag = (FlacTag)audioFile.getTag();

			// we want only one, so we remove all occurrences first
			fTag.deleteField(upId);
			if (data != null) {
				fTag.setField(upId, data);
			}
			autoCommit();
		} catch (Exception e) {
			throw new AudioMetaDataException("Failed to set " + upId + " to " + file, e);
		}
	}

	/**
	 * An empty first value is reported as null, so callers cannot tell a missing field from an
	 * empty one.
	 */
	protected String getUniqueTextFrame(final String identifier) {
		try {
			AudioFile audioFile = getAudioFile();
			final Tag tag = audioFile.getTag();
			final String s = tag.getFirst(identifier.toUpperCase());
			return "".equals(s)?null:s;
		} catch (Exception e) {
			throw new AudioMetaDataException("Failed to get " + identifier.toUpperCase() + " from " + file, e);
		}
	}

	protected ITunNORM getITunNORM() {
		return null;
	}

	protected void setITunNORM(final ITunNORM iTunNORM) {
	}

	/**
	 * Non-numeric text is logged and yields 0, just like an absent field.
	 */
	public int getAlbumRating() {
		AudioFile audioFile = getAudioFile();
		final Tag tag = audioFile.getTag();
		final String ratingString = tag.getFirst("ALBUM_RATING");
		if (ratingString != null) {
			try {
				return Integer.parseInt(ratingString);
			} catch (NumberFormatException e) {
				LOG.error(e.toString(), e);
				return 0;
			}
		}
		return 0;
	}

	public void setAlbumRating(final int rating) {
		if (rating < 0 || rating > 100)
			throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + rating);
		try {
			setUniqueTextFrame("ALBUM_RATING", String.valueOf(rating));
		} catch (Exception e) {
			throw new AudioMetaDataException("Failed to set rating to " + file, e);
		}
	}

	/**
	 * Both forms are written so readers of either field agree. For example, 75 is stored as RATING
	 * "75" and as FMPS "0.75", and 100 becomes "1.0".
	 */
	public void setRating(final int rating) {
		if (rating < 0 || rating > 100)
			throw new IllegalArgumentException("Rating must be 0-100, you tried to set: " + rating);
		try {
			setUniqueTextFrame(VorbisCommentFieldKey.RATING.getFieldName(), String.valueOf(rating));
			setUniqueTextFrame(FMPS_RATING.toUpperCase(), FreeMediaPlayerList.toFMPSRating(rating));
		} catch (Exception e) {
			throw new AudioMetaDataException("Failed to set rating to " + file, e);
		}
	}

	/**
	 * The integer RATING field takes precedence. If it is missing or unparsable, the FMPS fraction
	 * is scaled by 100, so "0.75" gives 75. The result is truncated toward zero.
	 */
	public int getRating() {
		AudioFile audioFile = getAudioFile();
		final Tag tag = audioFile.getTag();
		final String ratingString = tag.getFirst(FieldKey.RATING);
		if (ratingString != null) {
			try {
				return Integer.parseInt(ratingString);
			} catch (NumberFormatException e) {
				LOG.error(e.toString(), e);
			}
		}
		// it may also be stored in the FMPS format!
		final String floatRatingString = tag.getFirst(FMPS_RATING.toUpperCase());
		if (floatRatingString != null) {
			try {
				return (int)(Float.parseFloat(floatRatingString) * 100);
			} catch (NumberFormatException e) {
				LOG.error(e.toString(), e);
			}
		}
		return 0;
	}

	/**
	 * Same precedence as getRating. The FMPS value is truncated, so "12.0" gives 12.
	 */
	public int getPlayCount() {
		final Tag tag = getAudioFile().getTag();
		String s = tag.getFirst("PLAYCOUNT");
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				LOG.error(e.toString(), e);
			}
		}
		s = tag.getFirst(FMPS_PLAYCOUNT.toUpperCase());
		if (s != null) {
			try {
				return (int)Float.parseFloat(s);
			} catch (NumberFormatException e) {
				LOG.error(e.toString(), e);
			}
		}
		return 0;
	}

	/**
	 * A count of 12 is written as PLAYCOUNT "12" and as FMPS "12.0".
	 */
	public void setPlayCount(final int count) {
		try {
			setUniqueTextFrame("PLAYCOUNT", String.valueOf(count));
			setUniqueTextFrame(FMPS_PLAYCOUNT.toUpperCase(), FreeMediaPlayerList.toFMPSFloat(count));
		} catch (Exception e) {
			throw new AudioMetaDataException("Failed to set playcount to " + file, e);
		}
	}

	public int getTotalTime() {
		final AudioHeader header = getAudioFile().getAudioHeader();
		if (header instanceof GenericAudioHeader) {
			final GenericAudioHeader genericAudioHeader = (GenericAudioHeader) header;
			// getPreciseTrackLength is in seconds; for example 3.5 s gives 3500 ms.
			return (int)(genericAudioHeader.getPreciseTrackLength() * 1000);
		}
		return super.getTotalTime();
	}

	/**
	 * Other entries in the FMPS list are preserved. put replaces the entry whose first field is
	 * "beaTunes", or appends one. A fresh list serializes to "beaTunes::Compilation::no_id".
	 */
	public void setCompilation(final boolean compilation) {
		super.setCompilation(compilation);
		final String s = getUniqueTextFrame("FMPS_ALBUMS_COMPILATIONS");
		FreeMediaPlayerList list;
		if (s == null)
			list = new FreeMediaPlayerList();
		else
			list = new FreeMediaPlayerList(s);
		list.put(new String[] {"beaTunes"}, new String[] {"beaTunes", compilation?"Compilation":"Album", "no_id"});
		setUniqueTextFrame("FMPS_ALBUMS_COMPILATIONS", list.toString());
	}

	/**
	 * The inherited flag wins when true. Otherwise the second field of the "beaTunes" entry
	 * decides, and any other token counts as false.
	 */
	public boolean isCompilation() {
		if (super.isCompilation())
			return true;
		final String s = getUniqueTextFrame("FMPS_ALBUMS_COMPILATIONS");
		if (s != null) {
			final FreeMediaPlayerList list = new FreeMediaPlayerList(s);
			final String[] strings = list.getFirst(new String[] {"beaTunes"});
			if (strings != null) {
				final String token = strings[1];
				if ("Album".equalsIgnoreCase(token))
					return false;
				if ("Compilation".equalsIgnoreCase(token))
					return true;
			}
		}
		return false;
	}

	/**
	 * The release date and gapless getters and setters below always throw
	 * UnsupportedOperationException.
	 */
	public Date getReleaseDate() {
		throw new UnsupportedOperationException("Method not supported in " + FLACMetaData.class.getName());
	}

	public void setReleaseDate(final Date date) {
		throw new UnsupportedOperationException("Method not supported in " + FLACMetaData.class.getName());
	}

	public boolean isPartOfGaplessAlbum() {
		throw new UnsupportedOperationException("Method not supported in " + FLACMetaData.class.getName());
	}

	public void setPartOfGaplessAlbum(final boolean transition) {
		throw new UnsupportedOperationException("Method not supported in " + FLACMetaData.class.getName());
	}

	/**
	 * The text presence check makes an absent ID return null before the long-valued read is
	 * attempted.
	 */
	public Long getTuneCortexID() {
		if (getUniqueTextFrame("TUNECORTEX_TRACKID") == null) {
			return null;
		}
		return getUniqueLongTextFrame("TUNECORTEX_TRACKID");
	}

	/**
	 * Null removes the field, because setUniqueTextFrame deletes it and writes nothing.
	 */
	public void setTuneCortexID(final Long tuneCortexID) {
		if (tuneCortexID == null) {
			setUniqueTextFrame("TUNECORTEX_TRACKID", null);
		} else {
			setUniqueTextFrame("TUNECORTEX_TRACKID", String.valueOf(tuneCortexID));
		}
	}

	/**
	 * Calls getSpecificationVersion, so the first call may read the file header.
	 */
	public String toString() {
		return "FLACMetaData: " + getSpecification() + " " + getSpecificationVersion() + ", " + fields;
    }

}
