/*
 * Builds a pipeline that turns audio buffers into one Float via the root-mean-square
 * standard-deviation factory, keyed by getPropertyName and capped at the inherited seconds limit
 * times 44100 samples.
 */
package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.TemporalFeaturePipelines;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;

/**
 * Analyzes the standard deviation of a songs root mean squares.
 *
 */
public class RMSStandardDeviation extends LowLevelFeatureAnalyzer<Float> {

   @SuppressWarnings({"unchecked"})
   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      return TemporalFeaturePipelines.createStandardDeviationRootMeanSquarePipeline(getPropertyName(), 2048, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "RMSStandardDeviation";
   }

   public String getPropertyName() {
      // Same string as getName; createPipeline hands this value to the factory, so changing it
      // changes the pipeline's property name.
      return "RMSStandardDeviation";
   }


}
