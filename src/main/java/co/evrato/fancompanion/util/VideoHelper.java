/*
 * Lazily creates one shared grid video player and opens the full-screen video player activity for
 * a single content URL. The URL is normalized before use, and 360-degree playback is refused with
 * a toast on OS versions below the level DeviceTools.API19() reports.
 */
package co.evrato.fancompanion.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.videoplayer.activity.VideoPlayerActivity;
import co.evrato.mercury.videoplayer.activity.VideoPlayerSource;
import co.evrato.mercury.videoplayer.activity.VideoType;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayer;

import java.util.HashMap;

public class VideoHelper {
    public static GridVideoPlayer gridVideoPlayer;

    /**
     * Creates the player on the first call and returns that same object afterwards, unless the
     * public field is reassigned elsewhere.
     */
    public static GridVideoPlayer getGridVideoPlayer() {
        if (gridVideoPlayer == null) {
            gridVideoPlayer = new GridVideoPlayer();
        }
        return gridVideoPlayer;
    }

    public static void openExternalVideoPlayer(Context context, String videoUrl, boolean topLandscape, boolean is360) {
        // Below the required API level the user sees the error toast and no activity is started.
        if (is360 && Build.VERSION.SDK_INT < DeviceTools.API19()) {
            PopupTools.showToast(context, AppSettings.getString("error_not_supported_os_version"));
            return;
        }
        // A null or empty URL skips normalization and goes into the source unchanged; otherwise
        // spaces become %20 before UrlTools.fixUrl runs.
        if (!TextUtils.isEmpty(videoUrl)) {
            // Fix url with spaces
            videoUrl = videoUrl.replaceAll(" ", "%20");
            videoUrl = UrlTools.fixUrl(videoUrl);
        }

        // The anonymous HashMap initializer can read only an effectively final local, so the URL
        // is copied into one.
        final String finalVideoUrl = videoUrl;
        // The source holds a single VideoType.Content entry and is passed under the
        // KEY_VIDEO_PLAYER_SOURCE extra, which the activity has to read with that same key.
        VideoPlayerSource videoPlayerSource = new VideoPlayerSource(null, new HashMap<VideoType, String>() {{
            put(VideoType.Content, finalVideoUrl);
        }}, is360);

        Intent videoPlayerIntent = new Intent(context, VideoPlayerActivity.class);
        videoPlayerIntent.putExtra("KEY_VIDEO_PLAYER_SOURCE", videoPlayerSource);
        context.startActivity(videoPlayerIntent);
    }
}
