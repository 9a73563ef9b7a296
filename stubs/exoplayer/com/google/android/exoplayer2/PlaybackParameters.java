// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// playback speed settings (MediaPlayer plays at normal speed; never changed).
package com.google.android.exoplayer2;

public class PlaybackParameters
{
}
