// Small replacement of ExoPlayer 2.9's API (not served), playback handed to android.media.MediaPlayer:
// the player. prepare sets MediaPlayer's data source and prepares it (BUFFERING), prepared -> READY
// (playing while playWhenReady), completion -> ENDED, a failure -> IDLE and onPlayerError. Listener
// calls are posted to the looper of the thread that made the player. No subtitles are produced.
package com.google.android.exoplayer2;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener,
        TextureView.SurfaceTextureListener
{
    public interface VideoListener
    {
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
        {
        }

        default void onRenderedFirstFrame()
        {
        }
    }

    /** Duration while unknown. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Player.EventListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile MediaPlayer mMediaPlayer;
    private volatile boolean mPrepared;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private float mVolume = 1f;
    private TextureView mTextureView;
    private Surface mSurface;
    private VideoListener mVideoListener;

    SimpleExoPlayer()
    {
    }

    public void addListener(Player.EventListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(Player.EventListener listener)
    {
        mListeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource)
    {
        releaseMediaPlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mMediaPlayer = mediaPlayer;
        try
        {
            mediaSource.dataSourceFactory.setDataSource(mediaPlayer, mediaSource.uri);
            mediaPlayer.setSurface(mSurface);
            mediaPlayer.setVolume(mVolume, mVolume);
            mediaPlayer.prepareAsync();
            setState(STATE_BUFFERING);
        }
        catch (IOException | RuntimeException e)
        {
            fail(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady)
    {
        if (mPlayWhenReady == playWhenReady)
        {
            return;
        }
        mPlayWhenReady = playWhenReady;
        if (mState == STATE_READY)
        {
            if (playWhenReady)
            {
                mMediaPlayer.start();
            }
            else if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.pause();
            }
        }
        notifyState();
    }

    public void seekToDefaultPosition()
    {
        // Before preparation the seek is dropped, unlike ExoPlayer, which keeps a seek made before
        // prepare and applies it.
        if (!mPrepared)
        {
            return;
        }
        mMediaPlayer.seekTo(0);
        if (mState == STATE_ENDED)
        {
            if (mPlayWhenReady)
            {
                mMediaPlayer.start();
            }
            setState(STATE_READY);
        }
    }

    public long getCurrentPosition()
    {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration()
    {
        int duration = mPrepared ? mMediaPlayer.getDuration() : -1;
        return duration < 0 ? TIME_UNSET : duration;
    }

    public void setVolume(float volume)
    {
        mVolume = volume;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume()
    {
        return mVolume;
    }

    public void stop()
    {
        releaseMediaPlayer();
        if (mState != STATE_IDLE)
        {
            setState(STATE_IDLE);
        }
    }

    public void release()
    {
        releaseMediaPlayer();
        setSurface(null);
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mState = STATE_IDLE;
    }

    public void setVideoTextureView(TextureView textureView)
    {
        clearVideoTextureView(mTextureView);
        mTextureView = textureView;
        // A null view throws here, unlike ExoPlayer, where null clears the current view and
        // surface.
        textureView.setSurfaceTextureListener(this);
        if (textureView.isAvailable())
        {
            setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    public void clearVideoTextureView(TextureView textureView)
    {
        if (textureView != null && textureView == mTextureView)
        {
            textureView.setSurfaceTextureListener(null);
            mTextureView = null;
            setSurface(null);
        }
    }

    public void setVideoListener(VideoListener listener)
    {
        mVideoListener = listener;
    }

    public void clearVideoListener(VideoListener listener)
    {
        if (mVideoListener == listener)
        {
            mVideoListener = null;
        }
    }

    public void setTextOutput(TextRenderer.Output output)
    {
    }

    public void clearTextOutput(TextRenderer.Output output)
    {
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mPrepared = true;
        if (mPlayWhenReady)
        {
            mp.start();
        }
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        if (mVideoListener != null && width > 0 && height > 0)
        {
            // Rotation is always passed as 0 and the pixel ratio as 1, unlike ExoPlayer, which
            // reports the video format's values.
            mVideoListener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mVideoListener != null)
        {
            mVideoListener.onRenderedFirstFrame();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }

    private void setSurface(Surface surface)
    {
        if (mSurface != null)
        {
            mSurface.release();
        }
        mSurface = surface;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.setSurface(surface);
        }
    }

    private void releaseMediaPlayer()
    {
        mPrepared = false;
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void fail(Exception cause)
    {
        releaseMediaPlayer();
        setState(STATE_IDLE);
        final ExoPlaybackException error = new ExoPlaybackException(cause);
        mHandler.post(() ->
        {
            for (Player.EventListener listener : mListeners)
            {
                listener.onPlayerError(error);
            }
        });
    }

    private void setState(int state)
    {
        mState = state;
        notifyState();
    }

    private void notifyState()
    {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mState;
        mHandler.post(() ->
        {
            for (Player.EventListener listener : mListeners)
            {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
