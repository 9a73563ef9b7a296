// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the view showing the player's video on a TextureView (no on-screen controls in this replacement).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout
{
    private final TextureView mTextureView;
    private SimpleExoPlayer mPlayer;

    public SimpleExoPlayerView(Context context)
    {
        super(context);
        mTextureView = new TextureView(context);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUseController(boolean useController)
    {
    }

    public void setPlayer(SimpleExoPlayer player)
    {
        if (mPlayer != null)
        {
            mPlayer.clearVideoTextureView(mTextureView);
        }
        mPlayer = player;
        if (player != null)
        {
            player.setVideoTextureView(mTextureView);
        }
    }
}
