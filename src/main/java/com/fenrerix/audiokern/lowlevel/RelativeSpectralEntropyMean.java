/*
 * Builds a pipeline that turns audio buffers into one Float via the average relative spectral
 * entropy factory, keyed by getPropertyName and capped at the inherited seconds limit times 44100.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the average relative spectral entropy of an audioclip.
 *
 */
public class RelativeSpectralEntropyMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      // 65536 and 32768 are far larger than the 2048 and 1024 the sibling spectral analyzers pass;
      // the default cap is 5,292,000.
      return SpectralFeaturePipelines.createAverageRelativeSpectralEntropyPipeline(getPropertyName(), 65536, 32768, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "RelativeSpectralEntropyMean";
   }

   public String getPropertyName() {
      return "relativeSpectralEntropyMean";
   }
}
