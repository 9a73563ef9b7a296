/*
 * Plays a queue of videos keyed by VideoType, starting at Sponsor and stepping with next() after
 * each item ends, or playing only Content when the source has no Sponsor URL. Ad types are
 * resolved through VastTools into a VASTModel whose picked media file goes to one shared
 * ExoPlayer. Content plays straight from its URL, in a VrVideoView when the source is 360 and in
 * the ExoPlayer otherwise. Control runs onCreate, bindViews, initFromIntent and
 * prepareCurrentSource; the ended state then loops back to prepareCurrentSource or closes the
 * activity. Along the way it fires VAST impression, tracking, click and error URLs and sends
 * reward points to a ResultReceiver.
 */
package co.evrato.mercury.videoplayer.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import co.evrato.itv.videoplayer.R;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.videoplayer.vast.model.TRACKING_EVENTS_TYPE;
import co.evrato.mercury.videoplayer.vast.model.VASTModel;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements ExoPlayer.EventListener {


    public static final String TAG = VideoPlayerActivity.class.getSimpleName();
    public static final String KEY_VIDEO_PLAYER_SOURCE = "KEY_VIDEO_PLAYER_SOURCE";
    public static final String KEY_POINTS_RECEIVER = "KEY_POINTS_RECEIVER";
    public static final String KEY_VIDEO_POINTS = "KEY_VIDEO_POINTS";
    /**
     * Shared by all instances and installed as the process-wide default CookieHandler, so java.net
     * connections keep cookies between requests; the policy set below accepts cookies only from
     * the server that sent them.
     */
    public static final CookieManager cookieManager = new CookieManager();
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    public Handler handler = new Handler();
    public Timer timer;
    public VrVideoView vrVideoView;
    public SimpleExoPlayerView playerView;
    public ProgressBar progressBar;
    public TextView overlayView;
    public VideoPlayerSource source;
    public SimpleExoPlayer player;
    /**
     * True when the source has a URL for the starting VideoType; it decides whether an ended item
     * advances or closes, and which item earns the points.
     */
    public boolean hasPlaylist;
    /**
     * Whether the next toggleVrPlayback call plays (true) or pauses the 360 video.
     */
    public boolean shouldPlay = true;
    /**
     * Set on an item's first READY and cleared on ENDED.
     */
    public boolean playing;
    public FrameLayout container;
    public VideoType currentType = VideoType.Sponsor;
    /**
     * Parsed models per ad type; a type prepared again reuses its model without refetching and
     * without firing impressions or the fullscreen event again.
     */
    public Map<VideoType, VASTModel> vastModelsByType = new HashMap<>();
    /**
     * Model of the latest VAST ad; each tracking helper reads it and does nothing while it is
     * null.
     */
    public VASTModel vastModel;
    /**
     * Index of the next progress threshold, 0 to 4, advanced on the timer thread and reset to 0
     * when an item ends.
     */
    public int quartile = 0;
    /**
     * Keeps the reward to one send per activity; it stays false when no receiver was passed.
     */
    public boolean pointsSent = false;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public void onBackPressed() {
        if (isAd()) {
            // Fired before releasing, while the ad model is still current; super then runs the
            // default back handling on an activity that is already finishing.
            processTrackingEvent(TRACKING_EVENTS_TYPE.close);
        }
        releaseAndFinish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        setContentView(R.layout.player_activity);
        bindViews();
        // Views must exist before initFromIntent, which puts one of them into the container.
        initFromIntent();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (isContent360()) {
            // 360 content is driven by the VrVideoView alone; onPause sets shouldPlay, so the
            // toggle here resumes playback.
            vrVideoView.resumeRendering();
            toggleVrPlayback();
        } else if (Util.SDK_INT <= 23) {
            // On API 23 and below the ExoPlayer plays from onResume to onPause; from API 24, where
            // multi-window can keep a paused activity visible, onStart and onStop control it
            // instead.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isContent360()) {
            vrVideoView.pauseRendering();
            shouldPlay = true;
        } else if (Util.SDK_INT <= 23) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!isContent360() && Util.SDK_INT > 23) {
            player.setPlayWhenReady(true);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (!isContent360() && Util.SDK_INT > 23) {
            player.setPlayWhenReady(false);

        }

    }

    /**
     * Both video views are created in code and kept for the activity's lifetime;
     * updateContainerView decides which one sits in the container.
     */
    public final void bindViews() {
        container = findViewById(R.id.video_container);
        playerView = new SimpleExoPlayerView(this);
        playerView.setUseController(true);
        playerView.requestFocus();
        vrVideoView = new VrVideoView(this);
        vrVideoView.setFullscreenButtonEnabled(false);
        vrVideoView.setInfoButtonEnabled(false);
        vrVideoView.setTransitionViewEnabled(false);
        vrVideoView.setEventListener(new VrEventListener());
        progressBar = findViewById(R.id.vr_video_progress);

        overlayView = findViewById(R.id.overlay);
        // Each MotionEvent the overlay receives runs the click-through; returning false leaves the
        // event unconsumed.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                processClickThrough();
                return false;
            }
        });
    }

    /**
     * Stops the quartile timer first so its thread stops reading the player, then releases both
     * playback engines before finishing.
     */
    public final void releaseAndFinish() {
        cancelTimer();
        player.release();
        vrVideoView.pauseRendering();
        vrVideoView.shutdown();
        finish();
    }

    public final boolean isAd() {
        return !isContent();
    }

    public final boolean isContent() {
        return currentType == VideoType.Content;
    }

    public final boolean isContent360() {
        // Ads always play in the 2D ExoPlayer; only content flagged 360 uses the VR view.
        return isContent() && source.isVideo360();
    }

    public final SimpleExoPlayer createPlayer() {
        // Built once and reused for every item, so the listener is attached once and each ended
        // event arrives once.
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            player.setPlayWhenReady(true);
            player.addListener(this);
        }
        return player;
    }

    public final VrVideoView.Options createVrOptions(String url) {
        VrVideoView.Options options = new VrVideoView.Options();
        // HLS streams use input format 2, everything else the default format 1; input type 1 is mono
        options.inputFormat = Uri.parse(url).getPath().endsWith(".m3u8") ? 2 : 1;
        options.inputType = 1;
        return options;
    }

    public final MediaSource createMediaSource(String uri) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, VideoPlayerActivity.class.getName()), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        return Uri.parse(uri).getPath().endsWith(".m3u8") ?
                new HlsMediaSource(Uri.parse(uri), dataSourceFactory, null, null) :
                new ExtractorMediaSource(Uri.parse(uri), dataSourceFactory, extractorsFactory, null, null);
    }

    public final void showOverlayText() {
        // Posted so the view work runs on the UI thread; the overlay is shown only for ads whose
        // current model has a non-empty Prompt, and hidden otherwise.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        boolean isAd = isAd();
                        String overlayText = VastTools.getOverlayText(vastModel);
                        if (isAd && !TextUtils.isEmpty(overlayText)) {
                            overlayView.setVisibility(View.VISIBLE);
                            overlayView.setText(overlayText);
                        } else {
                            overlayView.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    public final void initFromIntent() {
        // Throws if the intent carries no extras; every later step reads the source.
        source = (VideoPlayerSource) getIntent().getExtras().get(KEY_VIDEO_PLAYER_SOURCE);
        // The playlist exists only if the first VideoType has a URL. Otherwise playback starts at
        // Content and, with hasPlaylist false, ends the activity instead of advancing.
        hasPlaylist = source.getVideoUrls().get(currentType) != null;
        if (!hasPlaylist) {
            currentType = VideoType.Content;
        }
        // Created here because onStart and onResume, which follow onCreate, call the player on
        // non-360 paths.
        player = createPlayer();
        updateContainerView();
        prepareCurrentSource();
    }

    public final void prepareCurrentSource() {
        if (isContent()) {
            prepareDirectSource();
        } else {
            prepareVastSource();
        }
    }

    public final void prepareVastSource() {

        player = createPlayer();
        playerView.setPlayer(player);


        // Cache hit: the media is prepared at once, with no new impressions or fullscreen event.
        if (vastModelsByType.get(currentType) != null) {

            vastModel = vastModelsByType.get(currentType);
            player.prepare(createMediaSource(vastModel.getPickedMediaFileURL()));
            startProgressTimer();

        } else {

            // Each fetch gets a fresh random value for %%RANDOM%%. The observer runs on the parse
            // thread, so its result is posted to the handler before the player or views are
            // touched.
            VastTools.parseVast(this, VastTools.correctVastUrl(source.getVideoUrls().get(currentType)), new Observer() {
                @Override
                public void update(Observable o, final Object parseVastModel) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed parse delivers a null model: impressions are skipped, and
                            // the exception from getPickedMediaFileURL lands in the catch, is
                            // shown as a toast and closes the player.
                            try {
                                vastModel = (VASTModel) parseVastModel;
                                processImpressions();
                                // Caching happens before the skip check, so a SKIPAD model is
                                // cached as well.
                                vastModelsByType.put(currentType, vastModel);
                                if (VastTools.isSkipVast(vastModel)) {
                                    // A SKIPAD ad moves on as if it had finished playing.
                                    onPlayerStateChanged(true, Player.STATE_ENDED);
                                } else {
                                    player.prepare(createMediaSource(vastModel.getPickedMediaFileURL()));
                                    startProgressTimer();
                                    processTrackingEvent(TRACKING_EVENTS_TYPE.fullscreen);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(VideoPlayerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                releaseAndFinish();
                            }
                        }
                    });

                }
            });

        }

    }

    public final void prepareDirectSource() {
        try {

            String url = source.getVideoUrls().get(currentType);
            // A 360 load keeps the progress bar visible until VrEventListener.onLoadSuccess hides
            // it; any exception here, such as a URL without a path, shows a toast and closes the
            // player.
            if (source.isVideo360()) {
                VrVideoView.Options options = createVrOptions(url);
                vrVideoView.loadVideo(Uri.parse(url), options);
            } else {
                player = createPlayer();
                playerView.setPlayer(player);
                player.prepare(createMediaSource(url));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            releaseAndFinish();
        }
    }

    public final void updateContainerView() {
        // The container holds at most one video view. A Sponsor ad in the ExoPlayer view followed
        // by 360 Content gives is360 true with an ExoPlayer first child, so the container is
        // cleared, the VR view added and the progress bar shown; two 2D items in a row leave it
        // untouched.
        boolean is360 = isContent360();
        View firstChild = container.getChildAt(0);
        boolean replaceView = (firstChild instanceof SimpleExoPlayerView && is360) ||
                (firstChild instanceof VrVideoView && !is360);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (container.getChildCount() == 0 || replaceView) {
            container.removeAllViews();
            container.addView(is360 ? vrVideoView : playerView, params);
            progressBar.setVisibility(is360 ? View.VISIBLE : View.GONE);
        }
    }

    public final void toggleVrPlayback() {
        if (shouldPlay) {
            vrVideoView.playVideo();
        } else {
            vrVideoView.pauseVideo();
        }
        // Flipped after acting, so the next click or resume does the opposite.
        shouldPlay = !shouldPlay;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        // Error URLs are fired only for ads, and every player error then closes the activity.
        if (isAd()) {
            processErrorEvent();
        }

        String errorMessage;
        try {
            // A null cause throws here and falls back to Unknown error.
            errorMessage = error.getCause().getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "Unknown error";
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        releaseAndFinish();
    }

    /**
     * Also called directly for SKIPAD ads and for VR completion, so those paths share the ended
     * handling below.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            case Player.STATE_READY:
                // READY comes again after each rebuffer, so the overlay is refreshed only on an
                // item's first READY.
                if (!playing) {
                    showOverlayText();
                }
                this.playing = true;
                break;
            case Player.STATE_ENDED:
                playing = false;
                quartile = 0;
                overlayView.setVisibility(View.GONE);
                // With a playlist the points go out when the first ad ends, and later items skip
                // this; without one they go out when the content ends. Either way, nothing is sent
                // unless a receiver was supplied.
                if (!pointsSent) {
                    if (hasPlaylist) {
                        if (isAd()) {
                            sendPointsReceiver();
                        }
                    } else {
                        sendPointsReceiver();
                    }
                }
                if (isAd()) {
                    processTrackingEvent(TRACKING_EVENTS_TYPE.complete);
                }
                // Advancing cancels the last item's timer, swaps the view if the 360 state changes
                // and prepares the next item; the last item, or any item without a playlist,
                // closes the activity.
                if (hasPlaylist && currentType.hasNext()) {
                    currentType = currentType.next();
                    cancelTimer();
                    updateContainerView();
                    prepareCurrentSource();
                } else {
                    releaseAndFinish();
                }
                break;
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public final void sendPointsReceiver() {
        ResultReceiver pointsReceiver = getIntent().getParcelableExtra(KEY_POINTS_RECEIVER);
        if (pointsReceiver != null) {
            // The result code carries KEY_VIDEO_POINTS, or 0 when it is absent; pointsSent is set
            // only after a real send.
            pointsReceiver.send(getIntent().getIntExtra(KEY_VIDEO_POINTS, 0), null);
            pointsSent = true;
        }
    }

    public final void processClickThrough() {

        // Does nothing until an ad model exists; click-tracking URLs fire before the click-through
        // URL opens outside the app.
        if (vastModel == null) {
            return;
        }

        MLog.d(TAG, "processClickThroughEvent");
        String url = vastModel.getVideoClicks().getClickThrough();
        VastTools.fireUrls(vastModel.getVideoClicks().getClickTracking());
        UrlTools.openUrlExternally(this, url);

    }


    public final void processErrorEvent() {

        if (vastModel == null) {
            return;
        }

        MLog.d(TAG, "processErrorEvent");
        VastTools.fireUrls(vastModel.getErrorUrl());

    }

    public final void processTrackingEvent(TRACKING_EVENTS_TYPE eventName) {
        if (vastModel == null) {
            return;
        }
        MLog.d(TAG, "processEvent eventName=" + eventName.name());
        // An event with no URLs in the model maps to null, which fireUrls ignores.
        VastTools.fireUrls(vastModel.getTrackingUrls().get(eventName));
    }

    public final void processImpressions() {

        if (vastModel == null) {
            return;
        }

        MLog.d(TAG, "processImpressions");
        VastTools.fireUrls(vastModel.getImpressions());
    }

    /**
     * Runs on the Timer's own thread every 250 ms, starting at once, so tracking requests fire off
     * the UI thread. Percent is position*100/duration: 30 s into a 60 s ad gives 3000000/60000 =
     * 50, which meets the threshold 2*25 at quartile 2, so midpoint fires and quartile becomes 3.
     * At most one threshold is passed per tick, and the 25 percent step fires nothing.
     */
    public final void startProgressTimer() {
        cancelTimer();
        timer = new Timer();
        // Tracks playback quartiles: start at 0%, midpoint at 50%, stops the timer at 75%
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long currentPercent;
                try {
                    long currentTime = player.getCurrentPosition();
                    // Position 0 means playback has not moved yet, so the tick is skipped and
                    // start does not fire early.
                    if (currentTime == 0) return;
                    currentPercent = (currentTime * 100) / player.getDuration();
                } catch (Exception e) {
                    // A duration of 0 divides by zero and lands here; cancel() stops only this
                    // task, and the timer field stays set until cancelTimer runs.
                    e.printStackTrace();
                    cancel();
                    return;
                }
                if (currentPercent >= quartile * 25) {
                    if (quartile == 0) {
                        processTrackingEvent(TRACKING_EVENTS_TYPE.start);
                    } else if (quartile == 1) {
                    } else if (quartile == 2) {
                        processTrackingEvent(TRACKING_EVENTS_TYPE.midpoint);
                    } else if (quartile == 3) {
                        cancelTimer();
                    }
                    quartile++;
                }
            }
        }, 0, 250);
    }

    public final void cancelTimer() {
        // Can be called repeatedly; clearing the field lets startProgressTimer build a new Timer,
        // since a cancelled Timer cannot schedule again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Passes VrVideoView callbacks to the activity: a tap toggles play and pause, a successful
     * load hides the progress bar, a load error shows a toast and closes, and completion reuses
     * the ExoPlayer ended handling.
     */
    public class VrEventListener extends VrVideoEventListener {
        @Override
        public void onClick() {
            toggleVrPlayback();
        }

        @Override
        public void onLoadSuccess() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadError(String errorMessage) {
            Toast.makeText(VideoPlayerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            releaseAndFinish();
        }

        @Override
        public void onCompletion() {
            onPlayerStateChanged(true, Player.STATE_ENDED);
        }
    }

}
