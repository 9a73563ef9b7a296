// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// a progressive file (MediaPlayer reads the container; no source events are reported).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource extends MediaSource
{
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener)
    {
        super(uri, dataSourceFactory);
    }
}
