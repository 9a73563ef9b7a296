// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// reads the uri with the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

public class DefaultDataSourceFactory implements DataSource.Factory
{
    private final Context mContext;
    private final String mUserAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter)
    {
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;
    }

    @Override
    public void setDataSource(MediaPlayer player, Uri uri) throws IOException
    {
        player.setDataSource(mContext, uri, Collections.singletonMap("User-Agent", mUserAgent));
    }
}
