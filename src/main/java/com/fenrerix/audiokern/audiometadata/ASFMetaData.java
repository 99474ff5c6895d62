/*
 * Adapts ASF audio to the shared metadata API, but apart from reporting the "ASF" specification,
 * remembering the file and dumping fields, every accessor here is inert. Getters return null, 0 or
 * false, and setters ignore their argument. The tag-based logic that the FLAC variant implements
 * has no counterpart here.
 */
package com.fenrerix.audiokern.audiometadata;

import com.fenrerix.audiokern.AudioMetaData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.jaudiotagger.tag.TagField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASFMetaData extends AudioMetaData {

	private static final Logger LOG = LoggerFactory.getLogger(ASFMetaData.class);

	@Override
	public void dump(final TagField f, final StringBuilder info) {
		try {
			// The raw bytes are decoded with the platform default charset. If getRawContent throws
			// UnsupportedEncodingException, the error is logged and nothing is appended.
			info.append("Body: " + new String(f.getRawContent()) + '\n');
		} catch (UnsupportedEncodingException e) {
			LOG.error(e.toString(), e);
		}
	}

	public String getSpecification() {
		return "ASF";
	}

	public String getSpecificationVersion() {
		return null;
	}

	public void setFile(final File file) throws UnsupportedAudioFileException, IOException {
		this.file = file;
	}


	/**
	 * The remaining overrides neither read from nor write to the file, so values set through them
	 * are never observed by the matching getters.
	 */
	protected void setUniqueTextFrame(final String identifier, final String data) {
	}
	protected String getUniqueTextFrame(final String identifier) {
		return null;
	}

	protected ITunNORM getITunNORM() {
		return null;
	}
	protected void setITunNORM(final ITunNORM iTunNORM) {
	}

	public int getPlayCount() {
		return 0;
	}
	public void setPlayCount(final int count) {
	}
	public int getRating() {
		return 0;
	}
	public void setRating(final int rating) {}
	public int getAlbumRating() {
		return 0;
	}
	public void setAlbumRating(final int rating) {}
	public void setTuneCortexID(final Long id) {
	}
	public Long getTuneCortexID() {
		return null;
	}
	public boolean isPartOfGaplessAlbum() {
		return false;
	}
	public void setPartOfGaplessAlbum(final boolean transition) {
	}
	public Date getReleaseDate() {
		return null;
	}
	public void setReleaseDate(final Date date) {
	}
}
