/*
 * Builds a pipeline that turns audio buffers into one Float via the average spectral flux factory,
 * passing 2048, 1024 and the inherited seconds limit times 44100.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the average spectral flux of an audioclip.
 *
 */
public class SpectralFluxMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      return SpectralFeaturePipelines.createAverageSpectralFluxPipeline(getPropertyName(), 2048, 1024, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "SpectralFluxMean";
   }

   public String getPropertyName() {
      // Lower-case form of getName; createPipeline keys the pipeline by this string.
      return "spectralFluxMean";
   }
}
