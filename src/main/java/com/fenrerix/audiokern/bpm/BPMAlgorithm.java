package com.fenrerix.audiokern.bpm;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

import javax.sound.sampled.AudioFileFormat;

/**
 * BPMAlgorithm.
 */
public abstract class BPMAlgorithm {

    /**
     * The default search range is 70 to 140 BPM.
     */
    private BPMRange range = BPMRange.MEDIUM;
    private float quality = 0f;

    public BPMAlgorithm() {
    }

    public static String getAudioPumpId() {
        return "BPM";
    }

    /**
     * Returns the estimated quality of the engine.
     *
     * @return quality (0f - no good, 1f - excellent)
     */
    public float getQuality() {
        return quality;
    }

    /**
     * Sets the quality.
     *
     * @param quality quality (0f - no good, 1f - excellent)
     */
    public void setQuality(float quality) {
        // The quality must lie within 0 to 1 inclusive; NaN passes this check because both
        // comparisons are false for it.
        if (quality < 0f || quality > 1.0)
            throw new IllegalArgumentException();
        this.quality = quality;
    }

    public void setBPMRange(final BPMRange range) {
        this.range = range;
    }

    public BPMRange getBPMRange() {
        return range;
    }

    /**
     * Creates pipeline for processing the audio file.
     *
     * @param aff audio file
     * @return pipeline
     */
    public abstract SignalProcessor<AudioBuffer, Float> createPipeline(final AudioFileFormat aff);

    /**
     * Returns the required AudioClip. Which part of the audio file will be
     * needed for calculating the tempo.
     *
     * @param aff AudioFileFormat
     * @return AudioClip
     */
    public abstract AudioClip getRequiredClip(final AudioFileFormat aff);

    /**
     * Each constant maps to a concrete subclass that newInstance creates reflectively, so that
     * subclass needs an accessible no-arg constructor.
     */
    public enum BPMAlgorithms {

        RAYSHOOT(Rayshoot.class),
        SIMPLE_SOUND_ENERGY(SimpleSoundEnergy.class);

        private Class<? extends BPMAlgorithm> algorithmClass;

        BPMAlgorithms(final Class<? extends BPMAlgorithm> algorithmClass) {
            this.algorithmClass = algorithmClass;
        }

        public final Class<? extends BPMAlgorithm> getAlgorithmClass() {
            return algorithmClass;
        }
    }

    /**
     * Factory Method.
     *
     * @param algorithm algorithm type
     * @return new BPMAlgorithm instance
     */
    public static BPMAlgorithm newInstance(final BPMAlgorithms algorithm) {
        try {
            // Any reflective failure is rethrown as an Error, so callers cannot recover from a
            // misconfigured algorithm class.
            return algorithm.getAlgorithmClass().newInstance();
        } catch (Exception e) {
            throw new Error(e);
        }
    }
}
