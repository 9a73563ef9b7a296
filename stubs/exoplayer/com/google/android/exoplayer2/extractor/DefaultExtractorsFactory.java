// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the container readers (MediaPlayer reads the container).
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory
{
}
