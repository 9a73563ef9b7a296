// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the selected tracks (MediaPlayer picks them; not reported).
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray
{
}
