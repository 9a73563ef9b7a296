// Plain stand-in of ScalableVideoView (com.yqritc:android-scalablevideoview is not served): a
// TextureView showing a raw resource video through android.media.MediaPlayer.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * The stub keeps no scale type and never reads the video size, so the TextureView shows the
 * picture unscaled, unlike the library, which scales the video to the view by its ScalableType.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
    private final MediaPlayer mMediaPlayer = new MediaPlayer();

    public ScalableVideoView(Context context)
    {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setRawData(int rawResId) throws IOException
    {
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(getContext(),
                Uri.parse("android.resource://" + getContext().getPackageName() + "/" + rawResId));
    }

    public void setLooping(boolean looping)
    {
        mMediaPlayer.setLooping(looping);
    }

    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException
    {
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.prepareAsync();
    }

    public void start()
    {
        mMediaPlayer.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mMediaPlayer.release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        mMediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }
}
