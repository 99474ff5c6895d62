package com.fenrerix.audiokern;

import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

import javax.sound.sampled.AudioFileFormat;

/**
 * Computes one property of a song with a pipeline that the caller feeds the audio of the
 * required clip.
 *
 * @param <T> type of the property
 */
public interface SongPropertyAnalyzer<T> {

    /** @return the part of the file the pipeline needs, or null if it can't be told */
    AudioClip getRequiredClip(AudioFileFormat audioFileFormat);

    /**
     * AnalyzeFile feeds the pipeline the decoded required clip, flushes it, then reads its output.
     */
    SignalProcessor<AudioBuffer, T> createPipeline();

    String getName();

    /** @return name of the property, also the id of the pipeline's result */
    String getPropertyName();
}
