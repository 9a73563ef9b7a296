/*
 * Hosts an embedded Unity player full screen, passes input, focus, configuration, memory and
 * lifecycle events to it, and relays JSON messages both ways through a bridge singleton and a
 * broadcast receiver. When Unity reports "ready", the setup messages (orientation, debug
 * visibility, config) go out, and the action from the launching intent follows once four state
 * flags are all set. If any flag is still missing, a background scheduler polls every two seconds.
 * Unity can also ask to close, record analytics states, or have a captured file copied into shared
 * storage and indexed. A splash image and spinner cover the player until "ready" arrives.
 */
package co.evrato.fancompanion.ui.ar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridge;
import co.evrato.fancompanion.ui.ar.bridge.UnityBridgeHelper;
import co.evrato.fancompanion.ui.ar.bridge.receiver.UnityAppBridgeReceiver;
import co.evrato.mercury.MLog;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends AppCompatActivity implements UnityBridge.UnityDelegate,
        UnityAppBridgeReceiver.OnUnityAppBridgeListener {

    public final static String TAG = UnityActivity.class.getSimpleName();

    /**
     * Poll interval, in seconds, of the scheduler that waits for the flags before sending
     * mJsonAction.
     */
    public final static long SCHEDULE_PERIOD = 2L;

    /**
     * Intent extra holding the config action JSON, sent to Unity after it reports ready.
     */
    public final static String EXTRA_JSON_ACTION_CONFIG = "extra_json_action_config";

    /**
     * Intent extra holding the action JSON that is sent only after all setup flags are set.
     */
    public final static String EXTRA_JSON_ACTION = "extra_json_action";

    public UnityPlayer mUnityPlayer;

    public RelativeLayout mContainer;

    public ImageView mImageViewSplash;

    public ProgressBar mProgressBarSplash;

    /**
     * Built only on tablets; on phones it stays null and sendOrientation sends nothing.
     */
    public String mJsonActionOrientation;

    public String mJsonActionShowHideDebug;

    public String mJsonActionConfig;

    public String mJsonAction;

    /**
     * These four flags together gate sending mJsonAction; see isNeedWaitParametersForSend.
     */
    public boolean isReadyUnity;

    public boolean isOrientationSent;

    public boolean isShowHideDebugSent;

    public boolean isConfigSent;

    /**
     * Set by a "close" message; a later "sleep" message finishes the activity only when this is
     * true.
     */
    public boolean isCloseUnity;

    /**
     * Replaced on each startScheduledWaitParameters call and shut down by
     * stopScheduledWaitParameters.
     */
    public ScheduledExecutorService scheduler;

    /**
     * Static reference to the live activity, set in onCreate and cleared in onDestroy.
     */
    public static Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        hideNavigationAndStatusBar();
        super.onCreate(savedInstanceState);

        Config.setContext(getApplicationContext());

        // Tablets are locked to landscape and tell Unity so through an orientation action; phones
        // are locked to portrait and send none.
        if (RMApplication.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mJsonActionOrientation = UnityBridgeHelper.createOrientationAction("orientlandscapeleft");
            MLog.d(TAG, "jsonActionOrientation = " + mJsonActionOrientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_unity);
        ctx = this;
        // The first child of the content frame is the root RelativeLayout of activity_unity; the
        // Unity view is added first so the splash views added later sit on top of it.
        mContainer = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mUnityPlayer = new UnityPlayer(this);
        mContainer.addView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        showSplash();

        Intent intent = getIntent();
        mJsonAction = intent.getStringExtra(EXTRA_JSON_ACTION);
        mJsonActionConfig = intent.getStringExtra(EXTRA_JSON_ACTION_CONFIG);

        // Being the delegate routes Unity's messages to onUnityMessage; the receiver delivers
        // app-side messages to onUnityAppBridgeMessage. Both hooks are removed in onDestroy.
        UnityBridge.getInstance().setDelegate(this);
        UnityAppBridgeReceiver.getInstance().registerReceiver(getApplicationContext(), this);

        // Sent once here and again on "ready"; its flag is already set after this first call.
        sendShowHideDebug();
        AppCenter.start(getApplication(), "<APP_CENTER_SECRET>",
                Crashes.class);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE key events go straight to Unity; others take the normal dispatch path,
        // which reaches onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public void onDestroy() {
        // Unity is quit before teardown, then the bridge hooks are dropped so no later message
        // reaches this destroyed activity.
        mUnityPlayer.quit();
        super.onDestroy();

        UnityBridge.getInstance().removeDelegate();
        UnityAppBridgeReceiver.getInstance().unregisterReceiver(getApplicationContext());
        ctx = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        // Pauses Adobe lifecycle collection; onResume restarts it.
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        Config.collectLifecycleData(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MLog.d(TAG, "onLowMemory");
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MLog.d(TAG, "onTrimMemory level = " + level);
        // Only the critical running level triggers Unity's low-memory handling; other levels are
        // just logged.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) mUnityPlayer.lowMemory();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts closing the activity and is still passed on to Unity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeUnity();
        }
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    private void hideNavigationAndStatusBar() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void showSplash() {
        MLog.d(TAG, "showSplash");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageViewSplash = new ImageView(this);
        mImageViewSplash.setLayoutParams(params);
        mImageViewSplash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageViewSplash.setImageResource(R.drawable.splash_unity_background);
        mContainer.addView(mImageViewSplash);

        // Builds an orange indeterminate spinner of the dimen size, centred horizontally at the
        // bottom with the extra margin, above the splash image.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sizeProgress = (int) getResources().getDimension(R.dimen.progress_unity_splash_size);
                int marginProgress = (int) getResources().getDimension(R.dimen.progress_unity_margin);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        sizeProgress, sizeProgress);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mProgressBarSplash = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleLarge);
                mProgressBarSplash.setIndeterminate(true);
                mProgressBarSplash.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(UnityActivity.this, R.color.colorBrightOrange), PorterDuff.Mode.MULTIPLY);
                params.bottomMargin += marginProgress;
                mContainer.addView(mProgressBarSplash, params);
            }
        });
    }

    /**
     * Removes both splash views on the UI thread; does nothing unless both exist and skips any
     * view already detached, so repeated calls are harmless.
     */
    private void hideSplash() {
        MLog.d(TAG, "hideSplash");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageViewSplash != null && mProgressBarSplash != null) {
                    if (mImageViewSplash.getParent() != null) {
                        ((ViewGroup) mImageViewSplash.getParent()).removeView(mImageViewSplash);
                    }
                    if (mProgressBarSplash.getParent() != null) {
                        ((ViewGroup) mProgressBarSplash.getParent()).removeView(mProgressBarSplash);
                    }
                }
            }
        });

    }

    /**
     * True while any of the four conditions is missing; e.g. ready with orientation and debug sent
     * but config not yet sent gives true.
     */
    private boolean isNeedWaitParametersForSend() {
        if (!isReadyUnity) return true;
        if (!isOrientationSent) return true;
        if (!isShowHideDebugSent) return true;
        return !isConfigSent;
    }

    @Override
    public void onUnityMessage(JSONObject json) {

        MLog.d(TAG, "onUnityMessage called | json = " + json);
        try {

            // A message without "action" throws JSONException, which is caught below and only
            // printed.
            String action = json.getString("action");

            // Any action not listed is ignored.
            switch (action) {

                case "close":
                    setCloseUnityState();
                    break;

                // Order matters: mark ready, send the three setup messages (each sets its flag),
                // then try the pending action, which by then passes the gate and is sent at once.
                case "ready":
                    hideSplash();
                    setReadyUnityState();
                    sendOrientation();
                    sendShowHideDebug();
                    sendConfig();
                    trySendMessageToUnity();
                    break;

                case "track":
                    // data[0] is the state name and data[1] a JSON string of context data parsed
                    // into a map; either becomes null when its slot is null.
                    JSONArray dataArray = json.getJSONArray("data");
                    if (dataArray != null) {
                        String name = !dataArray.isNull(0) ? dataArray.getString(0) : null;
                        HashMap<String, Object> data = !dataArray.isNull(1) ?
                                new Gson().fromJson(dataArray.getString(1), new TypeToken<HashMap<String, Object>>(){}.getType()) : null;
                        Log.d("UNITY_TRACK", "Action track: " + name + ", contextData: " + (data != null ? data.toString() : "null"));
                        Analytics.trackState(name, data);
                    }
                    break;

                case "sleep":
                    // Closing waits for a "sleep" after a "close"; a "sleep" on its own does
                    // nothing.
                    if (isCloseUnity) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeUnity();
                            }
                        });
                    }
                    break;

                case "addtogallery":
                    JSONArray jsonArray = json.getJSONArray("data");
                    if (jsonArray == null || jsonArray.isNull(0)) break;
                    String path = jsonArray.getString(0);
                    // The copy is posted to a Handler on the current thread's looper, so it runs
                    // after this message handling returns.
                    Handler handler = new Handler();
                    handler.post(() -> addToGallery(path));
                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the file into the "Screens Up" folder, asks the media scanner to index the copy, then
     * deletes the source. The source is kept when no copy was made.
     */
    private void addToGallery(String path) {

        File deletedFile = new File(path);

        // Destination folder directly under the external storage root.
        String destPath = Environment.getExternalStorageDirectory() + File.separator + "Screens Up" + File.separator;

        File newFile = new File(destPath);
        File file = null;
        try {
            // A path containing "mp4" anywhere is exported as a video, otherwise as a JPEG; an
            // IOException leaves file null.
            file = exportFile(deletedFile, newFile, path.contains("mp4"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file != null) {
            // Asks the media scanner to index the copy so it shows up in gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(file.getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }
        // The source is deleted only after a copy exists.
        if (file != null && deletedFile.exists()) {
            if (deletedFile.delete()) {
                Log.d(TAG, "file Deleted :" + path);
            }
        }
    }

    private File exportFile(File sourceFile, File destinationFile, boolean isVideo) throws IOException {

        // mkdir creates only the last folder; failure returns null, so the caller keeps the
        // source.
        if (!destinationFile.exists()) {
            if (!destinationFile.mkdir()) return null;
        }

        File copiedFile;
        // Names use the current time to the second ("yyyyMMdd_HHmmss"), so two exports of the same
        // kind in one second get the same name and the later copy overwrites the earlier.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (isVideo)
            copiedFile = new File(destinationFile.getPath() + File.separator + "VID_" + timestamp + ".mp4");
        else
            copiedFile = new File(destinationFile.getPath() + File.separator + "IMG_" + timestamp + ".jpg");

        FileChannel inFile = null;
        FileChannel outFile = null;
        try {
            inFile = new FileInputStream(sourceFile).getChannel();
            outFile = new FileOutputStream(copiedFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If either stream can't be opened, the input, if opened, is closed and null is
            // returned.
            if (inFile != null) inFile.close();
            return null;
        }

        try {
            // Copies the whole file in one transferTo call; both channels are closed even if it
            // throws, and the IOException goes up to addToGallery.
            inFile.transferTo(0, inFile.size(), outFile);
        } finally {
            if (inFile != null) inFile.close();
            if (outFile != null) outFile.close();
        }
        return copiedFile;
    }

    @Override
    public void onUnityAppBridgeMessage(String json) {
        MLog.d(TAG, "onUnityAppBridgeMessage jsonAction = " + json);
        // App-side messages are passed straight to Unity without waiting for the ready gate.
        sendMessageToUnity(json);
    }

    private void sendOrientation() {
        // On phones the flag is set without sending, so the gate does not wait on orientation.
        if (!RMApplication.isTablet) {
            setSendOrientationState();
            return;
        }
        sendMessageToUnity(mJsonActionOrientation);
        setSendOrientationState();
    }

    private void sendConfig() {
        // The extra is passed on as read, even when absent, and the flag is set either way.
        sendMessageToUnity(mJsonActionConfig);
        setSendConfigState();
    }

    private void sendShowHideDebug() {
        // The action is rebuilt on every call; each send sets the flag again.
        mJsonActionShowHideDebug = UnityBridgeHelper.createHideDebugAction("hidedebug");
        MLog.d(TAG, "mJsonActionShowDebug = " + mJsonActionShowHideDebug);
        sendMessageToUnity(mJsonActionShowHideDebug);
        setSendShowHideDebugState();
    }

    private void setReadyUnityState() {
        isReadyUnity = true;
    }

    private void setSendOrientationState() {
        isOrientationSent = true;
    }

    private void setSendShowHideDebugState() {
        isShowHideDebugSent = true;
    }

    private void setSendConfigState() {
        isConfigSent = true;
    }

    private void setCloseUnityState() {
        isCloseUnity = true;
    }

    /**
     * Sends the pending action now if all flags are set, otherwise starts polling until they are.
     */
    public void trySendMessageToUnity() {
        if (isNeedWaitParametersForSend()) {
            startScheduledWaitParameters();
        } else {
            sendMessageToUnity(mJsonAction);
        }
    }

    private void sendMessageToUnity(String message) {
        UnityBridge.getInstance().sendMessage(message);
    }

    private ScheduledExecutorService startScheduledWaitParameters() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First check runs at once, then every SCHEDULE_PERIOD seconds on the executor's single
        // thread.
        scheduler.scheduleAtFixedRate(new MyTimerTaskWaitParameters(), 0L, SCHEDULE_PERIOD, TimeUnit.SECONDS);
        return scheduler;
    }

    private void stopScheduledWaitParameters() {
        if (scheduler != null) {
            // shutdown stops further periodic runs of the polling task.
            scheduler.shutdown();
        }
    }

    private void closeUnity() {
        // Closes through the same path as the system back action.
        onBackPressed();
    }

    /**
     * Runs on the scheduler thread; once all flags are set it shuts the scheduler down and calls
     * trySendMessageToUnity, which then sends the action.
     */
    public class MyTimerTaskWaitParameters implements Runnable {

        @Override
        public void run() {
            if (!isNeedWaitParametersForSend()) {
                stopScheduledWaitParameters();
                trySendMessageToUnity();
            }
        }
    }
}
