// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// a media item: its uri and the factory it is read through.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public abstract class MediaSource
{
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory)
    {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
