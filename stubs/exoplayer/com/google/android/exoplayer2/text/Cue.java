// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// a subtitle cue (none are produced).
package com.google.android.exoplayer2.text;

public class Cue
{
}
