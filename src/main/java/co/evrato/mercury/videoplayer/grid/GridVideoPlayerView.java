/*
 * Shows one grid cell's video by inflating a layout that holds a texture surface and a mute
 * button. The shared player moves between these views through switchTargetView. While a player is
 * attached, the inner PlayerEventListener gets its events: it sizes the surface, uncovers the
 * video when the first frame renders and restarts playback when it ends. The caller may set
 * shutter and gradient views, which cover the surface whenever the player changes. An optional
 * VideoListener hears of stops and mute toggles, with the title, duration and percent played.
 */
package co.evrato.mercury.videoplayer.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evrato.itv.videoplayer.R;
import co.evrato.mercury.views.AspectRatioTextureView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

public class GridVideoPlayerView extends FrameLayout {
    public final AspectRatioTextureView videoSurfaceView;
    public final ImageView muteView;
    public View shutterView;
    public View bottomGradientView;

    /**
     * Set only through setPlayer; null while the shared player is on another cell.
     */
    public SimpleExoPlayer player;
    public VideoListener videoListener;
    public String videoTitle;

    /**
     * One instance per view, so the object removed in setPlayer is the same one that was
     * registered.
     */
    public final PlayerEventListener eventListener;

    /**
     * Does nothing when both views are the same. The old view is detached first, so it reports its
     * stop and releases the surface while it still holds the player.
     */
    public static void switchTargetView(@NonNull SimpleExoPlayer player,
                                        @Nullable GridVideoPlayerView oldPlayerView,
                                        @Nullable GridVideoPlayerView newPlayerView) {
        if (oldPlayerView != newPlayerView) {
            if (oldPlayerView != null) {
                oldPlayerView.setPlayer(null);
            }
            if (newPlayerView != null) {
                newPlayerView.setPlayer(player);
            }
        }
    }

    /**
     * Showing the covers counts as a stop. With a listener set, this reads duration and position
     * from the attached player.
     */
    public void changeShutterVisibility(boolean isVisible) {
        if (this.shutterView != null) {
            this.shutterView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
        if (this.bottomGradientView != null) {
            this.bottomGradientView.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
        if(isVisible && videoListener!=null) videoListener.onVideoStop(videoTitle, player.getDuration(), computePlaybackPercent());
    }

    public AspectRatioTextureView getVideoSurfaceView() {
        return this.videoSurfaceView;
    }

    public String getVideoTitle() {return this.videoTitle;}

    public GridVideoPlayerView(Context context) {
        this(context, null);
    }

    public GridVideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.grid_video_player_view, this);
        this.eventListener = new PlayerEventListener();
        // The mute button and other children take focus ahead of this view.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // These lookups depend on the inflate call above having already run.
        this.videoSurfaceView = findViewById(R.id.surface_view);
        this.muteView = findViewById(R.id.mute_view);

        this.muteView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                // A non-zero volume means a tap mutes; zero volume means a tap unmutes. The
                // listener is notified. A cell the player has left ignores the tap.
                if (player != null) toggleMute(player.getVolume() != 0, true);
        }
        });
    }

    /**
     * The early return for the same player keeps listeners from being added twice and skips a
     * false stop report. The old player's stop is reported before its listeners and surface are
     * removed, while its position can still be read. The covers are shown on each change, and
     * onRenderedFirstFrame hides them again.
     */
    private void setPlayer(SimpleExoPlayer newPlayer) {
        if (this.player == newPlayer) {
            return;
        }

        if (this.player != null) {
            if(videoListener!=null) videoListener.onVideoStop(videoTitle, this.player.getDuration(), computePlaybackPercent());
            this.player.removeListener(this.eventListener);
            this.player.clearTextOutput(this.eventListener);
            this.player.clearVideoListener(this.eventListener);
            this.player.clearVideoTextureView(this.videoSurfaceView);
        }

        this.player = newPlayer;

        if (this.shutterView != null) {
            this.shutterView.setVisibility(VISIBLE);
        }

        if (this.bottomGradientView != null) {
            this.bottomGradientView.setVisibility(VISIBLE);
        }

        if (newPlayer != null) {
            newPlayer.setVideoTextureView(this.videoSurfaceView);
            newPlayer.setVideoListener(this.eventListener);
            newPlayer.setTextOutput(this.eventListener);
            newPlayer.addListener(this.eventListener);
        }
    }

    /**
     * Example: 15000 ms of 60000 ms gives 25. The division is in float, so a zero duration gives
     * Infinity or NaN rather than an exception.
     */
    public final float computePlaybackPercent() {
        if (player != null) {
            return player.getCurrentPosition() * 100.0f / player.getDuration();
        }
        return 0.0f;
    }

    public void setBottomGradientView(View view) {
        this.bottomGradientView = view;
    }

    public void setShutterView(View view) {
        this.shutterView = view;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    /**
     * Needs an attached player. The volume is set to 0 or full, and the icon shows the resulting
     * state. The listener hears of the change only when notifyListener is set.
     */
    public void toggleMute(boolean mute, boolean notifyListener) {
        this.muteView.setImageResource(mute ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        this.player.setVolume(mute ? 0.f : 1.f);
        if(videoListener != null && notifyListener) videoListener.onToggleMute(videoTitle, mute);
    }

    /**
     * Stops come from detaching, showing the shutter or each loop's end; mute toggles come from
     * taps on the button.
     */
    public interface VideoListener {
        void onVideoStop(String videoTitle, long videoDuration, float playbackPercent);
        void onToggleMute(String videoTitle, boolean mute);
    }

    /**
     * setPlayer registers this one object as the video, text and event listener together.
     */
    public final class PlayerEventListener implements SimpleExoPlayer.VideoListener, TextRenderer.Output, ExoPlayer.EventListener {

        /**
         * Subtitle cues are received but not drawn.
         */
        @Override public void onCues(List<Cue> cues) {
        }

        @Override public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // width*1.0f forces float division. A 1920x1080 video gives 1080/1920 = 0.5625, where
            // integer division would give 0. The cell is then stretched to fill its parent.
            videoSurfaceView.setAspectRatio(height / (width*1.0f));
            setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * A frame is now on screen, so the covers come off and the mute button appears.
         */
        @Override public void onRenderedFirstFrame() {
            if (shutterView != null) {
                shutterView.setVisibility(INVISIBLE);
            }

            if (bottomGradientView != null) {
                bottomGradientView.setVisibility(INVISIBLE);
            }

            muteView.setVisibility(VISIBLE);
        }

        @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override public void onLoadingChanged(boolean isLoading) {

        }

        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Loop the video when playback has ended.
            if (playbackState == SimpleExoPlayer.STATE_ENDED) {
                // Ended playback restarts from the default position and keeps playing. Each loop
                // is reported to the listener as a stop, at the end position before the seek.
                if(videoListener!=null) videoListener.onVideoStop(videoTitle, player.getDuration(), computePlaybackPercent());
                player.seekToDefaultPosition();
                player.setPlayWhenReady(true);
            }
        }

        @Override public void onRepeatModeChanged(int repeatMode) {

        }

        @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override public void onPlayerError(ExoPlaybackException e) {

        }

        @Override public void onPositionDiscontinuity(int reason) {

        }

        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override public void onSeekProcessed() {

        }
    }
}
