// Plain stand-in of Google VR's 360 video view (the VR renderer is not available on the JVM): a view
// playing the video flat through android.media.MediaPlayer; load success, errors, completion and taps
// go to the listener. The options' formats and the button and transition settings have nothing to change.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Creates a new MediaPlayer on each loadVideo, prepares it asynchronously, and starts playback
 * once it is both prepared and asked to play, whichever comes first. mPrepared and mPlayRequested
 * carry that state between the calls and the player's callbacks, and shutdown or an error clears
 * mPrepared.
 */
public class VrVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener
{
    public static class Options
    {
        public int inputFormat;
        public int inputType;
    }

    private VrVideoEventListener mListener = new VrVideoEventListener();
    private MediaPlayer mMediaPlayer;
    private boolean mPrepared;
    private boolean mPlayRequested;

    public VrVideoView(Context context)
    {
        super(context);
        setOnClickListener(this);
    }

    public void setEventListener(VrVideoEventListener listener)
    {
        mListener = listener;
    }

    public void setFullscreenButtonEnabled(boolean enabled)
    {
    }

    public void setInfoButtonEnabled(boolean enabled)
    {
    }

    public void setTransitionViewEnabled(boolean enabled)
    {
    }

    public void loadVideo(Uri uri, Options options) throws IOException
    {
        shutdown();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setDataSource(getContext(), uri);
        mMediaPlayer.prepareAsync();
    }

    public void playVideo()
    {
        mPlayRequested = true;
        if (mPrepared)
        {
            mMediaPlayer.start();
        }
    }

    public void pauseVideo()
    {
        mPlayRequested = false;
        if (mPrepared && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
        }
    }

    public void resumeRendering()
    {
    }

    /** Playback stops while nothing is rendered. */
    public void pauseRendering()
    {
        pauseVideo();
    }

    public void shutdown()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mPrepared = true;
        mListener.onLoadSuccess();
        if (mPlayRequested)
        {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        mListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        mPrepared = false;
        mListener.onLoadError("Video error " + what + "/" + extra);
        return true;
    }

    @Override
    public void onClick(View v)
    {
        mListener.onClick();
    }
}
