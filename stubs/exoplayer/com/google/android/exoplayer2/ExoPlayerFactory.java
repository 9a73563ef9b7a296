// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// makes the player.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory
{
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector)
    {
        return new SimpleExoPlayer();
    }
}
