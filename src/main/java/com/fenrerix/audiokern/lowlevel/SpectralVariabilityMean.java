/*
 * Builds a pipeline that turns audio buffers into one Float via the average spectral variability
 * factory, passing 2048, 1024 and the inherited seconds limit times 44100.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the average spectral variability of an audioclip.
 *
 */
public class SpectralVariabilityMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      // With the default 120-second limit the final argument is 5,292,000.
      return SpectralFeaturePipelines.createAverageSpectralVariabilityPipeline(getPropertyName(), 2048, 1024, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "SpectralVariabilityMean";
   }

   public String getPropertyName() {
      return "spectralVariabilityMean";
   }
}
