// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the track selector (MediaPlayer picks the tracks).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector
{
}
