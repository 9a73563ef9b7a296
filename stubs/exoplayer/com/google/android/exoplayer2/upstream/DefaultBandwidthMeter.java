// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the bandwidth meter (MediaPlayer adapts on its own).
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter
{
}
