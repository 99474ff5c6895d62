/*
 * Builds a pipeline that turns audio buffers into one Float via the average spectral centroid
 * factory, passing 2048, 1024 and the inherited seconds limit times 44100.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the average spectral centroid an an audioclip.
 *
 */
public class SpectralCentroidMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      return SpectralFeaturePipelines.createAverageSpectralCentroidPipeline(getPropertyName(), 2048, 1024, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "SpectralCentroidMean";
   }

   public String getPropertyName() {
      // Starts lower-case, unlike getName; this string, not getName, is what createPipeline passes
      // to the factory.
      return "spectralCentroidMean";
   }

}
