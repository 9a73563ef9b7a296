// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// a playback failure; its cause tells what failed.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception
{
    public ExoPlaybackException(Throwable cause)
    {
        super(cause);
    }
}
