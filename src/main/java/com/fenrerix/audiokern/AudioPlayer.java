package com.fenrerix.audiokern;

import java.beans.PropertyChangeListener;
import java.io.IOException;

/**
 * <p/>
 * AudioPlayer plays audio.
 * </p>
 */
public interface AudioPlayer {

    /**
     * Retrieves the source set on the <code>AudioPlayer</code>.
     * @return source stream
     */
    AudioSong getSong();

    /**
     * Prepares the player for playback.
     * @param song stream to play from
     * @throws IOException
     */
    void open(AudioSong song) throws IOException;

    /**
     * Starts playback.
     * @throws IOException
     */
    void start() throws IOException;

    /**
     * Stops playback.
     * @throws IOException
     */
    void stop() throws IOException;

    /**
     * Returns the play rate of the audio.
     * @return rate, ie. 2x, 0.5x
     * @throws IOException
     */
    float getRate() throws IOException;

    /**
     * Sets the play rate of the audio.
     * @param rate play rate
     * @throws IOException
     */
    void setRate(float rate) throws IOException;
    
    /**
     * Rewind playback.
     * @throws IOException
     */
    void rewind() throws IOException;
    
    /**
     * Fast forward playback.
     * @throws IOException
     */
    void fastForward() throws IOException;
    
    /**
     * Close player, release resources.
     */
    void close();

    /**
     * Rests player to zero.
     * @throws IOException
     */
    void reset() throws IOException;

    /**
     * Returns the current time in playback.
     * @return current playback time in milliseconds
     */
    long getTime() throws IOException;

    /**
     * Sets the playback to the given time in milliseconds.
     * @param time position to position to in milliseconds
     */
    void setTime(long time) throws IOException;
    
    /**
     * Returns the duration of the source stream as milliseconds.
     * @return duration in milliseconds
     */
    long getDuration() throws IOException;
    
    /**
     * Returns whether playback has arrived at the end of the stream.
     * @return <code>true</code> if playback has come to an end, <code>false</code> otherwise
     */
    boolean isDone() throws IOException;
    
    /**
     * Returns whether playback is active.
     * @return <code>true</code> if playback is active, <code>false</code> otherwise
     */
    boolean isPlaying() throws IOException;

    /**
     * Returns volume in range [0;1].
     * @return volume [0;1]
     */
    float getVolume() throws IOException;
    /**
     * Sets volume in range [0;1].
     * @param value volume [0, 1] 
     */
    void setVolume(float value) throws IOException;

    /**
     * Adds a property changle listener for a specific property.
     * @param propertyName name of the property to listen for
     * @param l change listener
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener l);

    /**
     * Removes a property changle listener previously added.
     * @param pcl change listener
     */
    void removePropertyChangeListener(PropertyChangeListener pcl);

    /**
     * Adds a global property changle listener.
     * @param l change listener
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    /**
     * Removes a change listener added for a requested property.
     * @param propertyName name of the property to remove the listener from
     * @param l listener
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener l);
}
