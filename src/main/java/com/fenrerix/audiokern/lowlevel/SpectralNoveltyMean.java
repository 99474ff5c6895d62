package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.audioprocessor.HighLevelFeaturePipelines;
import com.fenrerix.audiokern.audioprocessor.NoveltyProcessor;
import com.fenrerix.audiokern.math.FFTSupport;
import com.fenrerix.jipes.SignalProcessor;
import com.fenrerix.jipes.audio.AudioBuffer;
import com.fenrerix.jipes.math.DistanceFunction;

/**
 * Analyzes the average spectral novelty of an audioclip obtained through a cosine distance function with a resolution of 64 bars
 * up to 5 kHz.
 *
 */
public class SpectralNoveltyMean extends LowLevelFeatureAnalyzer<Float> {

   public SignalProcessor<AudioBuffer, Float> createPipeline() {
      // The distance function uses 64 bands and ignores bins above the index for 5000 Hz in a
      // 4096-point transform at 44100 Hz, which is about bin 464 at roughly 10.77 Hz per bin.
      final DistanceFunction distanceFunction = NoveltyProcessor.createCosineDistanceFunction(64, FFTSupport.frequencyToIndex(4096, 44100f, 5000d));
      // Frame and transform size must stay 4096 to match the bin index computed above; the hop is
      // 2048.
      return HighLevelFeaturePipelines.createAverageNoveltyPipeline(getPropertyName(), 4096, 2048, distanceFunction, getFirstXSecondsOfAudio() * 44100);
   }

   public String getName() {
      return "SpectralNoveltyMean";
   }

   public String getPropertyName() {
      return "spectralNoveltyMean";
   }
}
