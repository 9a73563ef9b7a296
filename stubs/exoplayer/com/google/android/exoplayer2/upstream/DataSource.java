// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// where media data is read from.
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface DataSource
{
    interface Factory
    {
        /** Points the player at the uri, read the way this factory's sources read it. */
        void setDataSource(MediaPlayer player, Uri uri) throws IOException;
    }
}
