// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the player type whose EventListener the callers implement.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player
{
    interface EventListener extends Player.EventListener
    {
    }
}
