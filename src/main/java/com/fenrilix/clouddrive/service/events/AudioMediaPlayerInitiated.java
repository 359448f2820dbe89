package com.fenrilix.clouddrive.service.events;

import com.fenrilix.clouddrive.service.AudioPlayService;

/**
 * Event carrying the audio media player control, used to control the playback.
 */
public class AudioMediaPlayerInitiated {
    /**
     * The control handed out by the service; listeners use it to drive playback.
     */
    private final AudioPlayService.AudioMediaPlayerControl mediaPlayerControl;

    public AudioMediaPlayerInitiated(AudioPlayService.AudioMediaPlayerControl mediaPlayerControl){
        this.mediaPlayerControl = mediaPlayerControl;
    }

    public AudioPlayService.AudioMediaPlayerControl getMediaPlayer (){
        return mediaPlayerControl;
    }
}
