// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the media's timeline (not reported).
package com.google.android.exoplayer2;

public class Timeline
{
}
