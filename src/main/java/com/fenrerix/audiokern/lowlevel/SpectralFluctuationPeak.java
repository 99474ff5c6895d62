/*
 * Builds a pipeline that turns audio buffers into one Float via the spectral fluctuation peak
 * factory, keyed by getPropertyName and capped at the inherited seconds limit times 44100.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.SpectralFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the peak value of the spectral fluctuation of an audioclip.
 *
 */
public class SpectralFluctuationPeak extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      // Unlike the sibling analyzers, only the property name and the sample cap are passed here,
      // with no extra sizes.
      return SpectralFeaturePipelines.createSpectralFluctuationPeakPipeline(getPropertyName(), getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "SpectralFluctuationPeak";
   }

   public String getPropertyName() {
      return "spectralFluctuationPeak";
   }
}
