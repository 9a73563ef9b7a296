// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// an HLS stream (MediaPlayer plays HLS; no source events are reported).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsMediaSource extends MediaSource
{
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, Object eventListener)
    {
        super(uri, dataSourceFactory);
    }
}
