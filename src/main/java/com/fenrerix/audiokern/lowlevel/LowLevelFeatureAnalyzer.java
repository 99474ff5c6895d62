package com.fenrerix.audiokern.lowlevel;

import com.fenrerix.audiokern.AudioClip;
import com.fenrerix.audiokern.SongPropertyAnalyzer;

import javax.sound.sampled.AudioFileFormat;

/**
 * Base class for low level feature analyzers. In order to make this process
 * faster, we only use the first X seconds of a song. Thus, this class has an
 * implementation of the required getRequiredClip method, which simply defines
 * that only the first X seconds are used.
 *
 */
public abstract class LowLevelFeatureAnalyzer<T> implements SongPropertyAnalyzer<T> {

   /**
    * Analysis window length in seconds; subclasses turn it into samples at 44100 Hz.
    */
   private int firstXSecondsOfAudio = 120;

   public int getFirstXSecondsOfAudio() {
      return firstXSecondsOfAudio;
   }

   protected void setFirstXSecondsOfAudio(int firstXSecondsOfAudio) {
      this.firstXSecondsOfAudio = firstXSecondsOfAudio;
   }

   @Override
   public AudioClip getRequiredClip(AudioFileFormat audioFileFormat) {
      // The duration property is in microseconds; dividing by 1000 yields milliseconds, which is
      // the unit the clip bounds use.
      Long duration = (Long)audioFileFormat.properties().get("duration");
      int songDuration = duration != null ? (int)(duration / 1000) : -1;
      if (songDuration > 0) {
         // assumption: this property we only use the beginning of a song
         return new AudioClip(0, Math.min(getFirstXSecondsOfAudio() * 1000, songDuration), songDuration);
      } else {
         // Without a known positive duration no clip is requested.
         return null;
      }
   }

}
