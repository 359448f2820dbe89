package com.fenrilix.clouddrive.service.events;

/**
 * The event is sent out whenever something goes wrong with the audio play service
 */
public class AudioPlayingFailed {
    /**
     * Carries no detail; listeners only learn that playback failed.
     */
    public AudioPlayingFailed(){}
}
