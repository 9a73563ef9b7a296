/*
 * Drives one shared ExoPlayer across the cells of a RecyclerView grid, playing the video of the
 * visible cell that shows the most of itself. maybePlayVideo is the entry point.
 * findMostVisibleVideo scores the visible positions. The winning cell's tag is taken as the media
 * URL and passed to startPlayback, which lazily builds the player, moves it onto that cell's view
 * and prepares a source from createMediaSource. The fields carry state between calls, so picking
 * the same position again only resumes instead of reloading.
 */
package co.evrato.mercury.videoplayer.grid;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class GridVideoPlayer {

    public static final String TAG = "GridVideoPlayer";
    /**
     * Created on first use by ensurePlayer and kept after that; stop halts it but does not drop
     * it.
     */
    public SimpleExoPlayer exoPlayer;
    public GridVideoPlayerView currentVideoView;
    /**
     * Adapter position of the playing cell, or -1 when nothing plays; -1 makes the next pick start
     * a fresh source.
     */
    public int currentIndex = -1;

    /**
     * Returns (-1, null) when no item is visible or no cell qualifies. A cell qualifies when it is
     * more than 15 percent visible and holds a visible video view, among the given ids, with a tag
     * set. Because the comparison is strictly greater, a tie goes to the earlier position, and
     * within one cell to the first matching id. Example: edge cells at 40 and 90 with an inner
     * cell at 100 pick the inner cell.
     */
    public final Pair<Integer, GridVideoPlayerView> findMostVisibleVideo(
            @NonNull GridLayoutManager layoutManager,
            @NonNull int[] videoViewIds) {
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
        int mostVisibleIndex = -1;
        float mostVisiblePercentage = 0f;
        GridVideoPlayerView mostVisibleVideoView = null;

        if (firstVisiblePos >= 0 && lastVisiblePos >= 0) {
            for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
                // Only the first and last positions are measured; every position between them
                // scores 100.
                boolean isEdgeView = (i == firstVisiblePos || i == lastVisiblePos);
                float percentageVisible = visiblePercent(isEdgeView,
                        layoutManager.findViewByPosition(i));
                if (percentageVisible > 15) {
                    for (int videoViewId : videoViewIds) {
                        GridVideoPlayerView videoView = layoutManager
                                .findViewByPosition(i)
                                .findViewById(videoViewId);
                        if (videoView != null
                                && videoView.getVisibility() == View.VISIBLE
                                && videoView.getTag() != null
                                && percentageVisible > mostVisiblePercentage) {
                            mostVisibleIndex = i;
                            mostVisiblePercentage = percentageVisible;
                            mostVisibleVideoView = videoView;
                        }
                    }
                }
            }
        }

        return new Pair<>(mostVisibleIndex, mostVisibleVideoView);
    }

    /**
     * playWhenReady is set only at creation, so a later pause stays in effect until resume is
     * called.
     */
    public final SimpleExoPlayer ensurePlayer(Context context) {
        if (this.exoPlayer == null) {
            this.exoPlayer =
                    ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
            this.exoPlayer.setPlayWhenReady(true);
        }

        return this.exoPlayer;
    }

    /**
     * The type is chosen from the URI path, so a query string does not hide the extension: a path
     * ending in .m3u8 gives an HLS source, and anything else gives an extractor source.
     */
    public final MediaSource createMediaSource(Context context, String mediaUrl) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(context,
                        Util.getUserAgent(context, GridVideoPlayer.class.getSimpleName()),
                        bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri videoUri = Uri.parse(mediaUrl);

        return videoUri.getPath().endsWith(".m3u8")
                ? new HlsMediaSource(Uri.parse(mediaUrl), dataSourceFactory, null, null)
                : new ExtractorMediaSource(Uri.parse(mediaUrl), dataSourceFactory,
                        extractorsFactory, null, null);
    }

    // Edge views are scored by the part of their height inside the parent; inner views count as fully visible.
    public final float visiblePercent(boolean isEdgeView, View view) {
        float viewVisibility = 100;
        if (isEdgeView) {
            float yPos = view.getY();
            float height = view.getHeight();
            // Example: a view 400 px high at y = -100 scores 100 * 300/400 = 75, and so does one at
            // y = 500 in a parent 800 px high.
            viewVisibility = 100*(Math.min(yPos + height, ((View) view.getParent()).getHeight()) - Math.max(yPos, 0))/height;
        }
        return viewVisibility;
    }

    /**
     * switchTargetView must attach the player to the new view before toggleMute, which sets the
     * volume through that view's player field. The previous view is detached and reports its stop.
     * Each new video starts muted without notifying the listener.
     */
    public final void startPlayback(Context context, String videoUrl, GridVideoPlayerView currentVideoView) {
        Log.d(TAG, "play url=" + videoUrl);
        SimpleExoPlayer player = ensurePlayer(context);

        GridVideoPlayerView.switchTargetView(player, this.currentVideoView, currentVideoView);
        currentVideoView.requestFocus();
        currentVideoView.toggleMute(true, false);
        player.prepare(createMediaSource(context, videoUrl));
        // Stored last because switchTargetView still needed the previous view.
        this.currentVideoView = currentVideoView;
    }

    public long getPosition() {
        return this.exoPlayer.getCurrentPosition();
    }

    public void maybePlayVideo(Context context, @NonNull GridLayoutManager layoutManager,
                               @NonNull int[] videoViewIds) {
        Pair<Integer, GridVideoPlayerView> candidate = findMostVisibleVideo(layoutManager, videoViewIds);

        if (candidate.second != null) {
            // An Integer compared with an int is unboxed, so the positions are compared by value.
            if (candidate.first != currentIndex) {
                currentIndex = candidate.first;
                startPlayback(context, (String)candidate.second.getTag(), candidate.second);
            }
            else {
                resume();
            }
        } else {
            // No cell qualifies: playback pauses and the index is cleared, so the same cell
            // reloads when it qualifies again. The shutter covers the last view, which also
            // reports a stop.
            pause();
            currentIndex = -1;
            if(this.currentVideoView != null)
                this.currentVideoView.changeShutterVisibility(true);
        }
    }

    public void pause() {
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * currentIndex is cleared so that the next maybePlayVideo prepares again. currentVideoView
     * stays set, so the player remains attached to it.
     */
    public void stop() {
        pause();
        currentIndex = -1;

        if (this.exoPlayer != null) {
            this.exoPlayer.stop();
        }
        if(this.currentVideoView != null)
            this.currentVideoView.changeShutterVisibility(true);
    }
}
