package com.fenrerix.audiokern;

import java.io.File;

/**
 * A song as players and analyzers see it; {@link AudioMetaData} is one.
 */
public interface AudioSong {

    File getFile();

    /** @return duration in ms */
    int getTotalTime();

    /**
     * MP3MetaData, one implementation, gives 0 when no count is stored.
     */
    int getPlayCount();

    void setPlayCount(int playCount);
}
