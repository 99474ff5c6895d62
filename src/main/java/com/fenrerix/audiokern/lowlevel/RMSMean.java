/*
 * Builds a pipeline that turns audio buffers into one Float via the average root-mean-square
 * factory, keyed by getPropertyName and reading only the inherited seconds limit times 44100
 * samples.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.TemporalFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes a songs average root mean square.
 *
 */
public class RMSMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      // With the default limit of 120 seconds the cap is 120 * 44100 = 5,292,000; raising the
      // limit scales it linearly.
      return TemporalFeaturePipelines.createAverageRootMeanSquarePipeline(getPropertyName(), 2048, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "RMSMean";
   }

   public String getPropertyName() {
      return "RMSMean";
   }

}
