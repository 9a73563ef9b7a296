/*
 * Runs the launch screen. It plays a splash video once on creation, and on every resume it loads
 * the remote config, picks a project (directly if there is one, through a chooser if there are
 * several), loads that project's settings, checks the app version and finally opens HomeActivity.
 * The network steps are chained through ConfigLoadListener and SettingsLoadListener, which call
 * back into chooseProject, checkForUpdate and the error dialogs. The error and update dialogs
 * share the single alertDialog field, so a new one dismisses the one before it. resumeTime and
 * resumed tie the hand-off to the home screen to a minimum splash time and to the activity still
 * being in the foreground.
 */
package co.evrato.fancompanion.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.evrato.fancompanion.BuildConfig;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.util.BeCarefulHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.config.Config;
import co.evrato.mercury.config.ConfigLoader;
import co.evrato.mercury.config.UpdateChecker;
import co.evrato.mercury.tools.AppTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.GooglePlayTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.IOException;
import java.util.List;

import uk.co.evrato.lvis.core.LViS;

public class SplashActivity extends AppCompatActivity {
    /**
     * Also used as the log tag by the load listeners.
     */
    public static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Set on each onResume; showHomeScreen measures the 3000 ms minimum splash time from this
     * moment.
     */
    public long resumeTime;
    /**
     * True between onResume and onPause; while it is false, the delayed home-screen runnable
     * returns without doing anything.
     */
    public boolean resumed;

    /**
     * Created with the no-argument constructor while the activity is built, so the runnables
     * posted in showHomeScreen run on that thread's looper.
     */
    public Handler handler = new Handler();

    public ScalableVideoView videoView;

    /**
     * Shared by all dialog methods and the project chooser; each new dialog overwrites it, and the
     * click handlers dismiss whatever it holds at that moment.
     */
    public AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the Analytics library its context before the lifecycle collection calls in
        // onResume and onPause.
        com.adobe.mobile.Config.setContext(getApplicationContext());
        // Tablets are locked to landscape and phones to portrait; the same flag also picks the
        // splash video and the dialog width.
        if (RMApplication.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_splash);
        videoView = findViewById(R.id.scalable_video_view);

        // The video starts once per creation, while config loading starts in onResume, so both run
        // at the same time.
        playSplashVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        com.adobe.mobile.Config.pauseCollectingLifecycleData();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        com.adobe.mobile.Config.collectLifecycleData(this);

        resumed = true;
        resumeTime = System.currentTimeMillis();

        // The config is loaded again on every resume, so returning to this screen restarts the
        // whole chain from the build's config url.
        loadConfig(BuildConfig.configUrl);
    }

    /**
     * Saves the url in preferences, then starts the async load. When offline, it shows the
     * no-network dialog instead, whose retry calls this method again with the same url; there is
     * no limit on retries. ConfigLoadListener receives the result.
     */
    public final void loadConfig(final String url) {
        PrefsTools.writeString("key_project_config_url", url);
        MLog.d(TAG, "loadConfig url=" + url);
        if (!NetworkTools.isConnected(SplashActivity.this)) {
            showNoNetworkDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadConfig(url);
                }
            });
            return;
        }


        ConfigLoader.loadConfig(url, new ConfigLoadListener(this, url));
    }

    /**
     * Picks the tablet or phone raw resource, disables looping and starts playback only once
     * prepare reports ready. An IOException here leaves the view without video, and the launch
     * flow carries on regardless.
     */
    public final void playSplashVideo() {
        try {
            videoView.setRawData(RMApplication.isTablet ? R.raw.splash_tablet : R.raw.splash_phone);
            videoView.setLooping(false);
            videoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                }
            });
        } catch (IOException e) {
            return;
        }
    }

    /**
     * With exactly one project, settings load at once; with several, the user picks one. With an
     * empty list nothing further happens, and the splash stays up with no dialog.
     */
    public final void chooseProject(Config config) {
        MLog.d(TAG, "chooseProject");
        if (config.lvis.projects.size() > 0) {
            if (config.lvis.projects.size() == 1) {
                loadSettings(config.lvis.projects.get(0));
            } else {
                showProjectChooser(config.lvis.projects);
            }
        }
    }

    /**
     * Offline, it shows the same retry dialog as loadConfig, retrying with this project. Online,
     * it points LViS at the project's host and uuid before requesting settings, so the settings
     * load runs against the selected project. SettingsLoadListener handles the result.
     */
    public final void loadSettings(final Config.LViS.Project project) {

        MLog.d(TAG, "loadSettings project=" + project.name);
        if (!NetworkTools.isConnected(SplashActivity.this)) {
            showNoNetworkDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSettings(project);
                }
            });
            return;
        }


        LViS.getInstance().setProject(project.host, project.uuid);

        LViS.getInstance().loadSettings(new SettingsLoadListener(this, project));

    }

    public final void checkForUpdate() {
        MLog.d(TAG, "checkForUpdate");
        // Only the part before the first hyphen is compared; for example, 2.3.1-debug becomes
        // 2.3.1, and a version with no hyphen is used whole.
        String currentVersion = AppTools.getAppVersion(this).split("-")[0];
        String minVersion = AppSettings.getString("android_min_version");
        String recommendedVersion = AppSettings.getString("android_recommended_version");
        UpdateChecker.UpdateStatus updateStatus = UpdateChecker.checkForUpdate(currentVersion, minVersion, recommendedVersion);
        // MUST_UPDATE and SHOULD_UPDATE each take their configured message. Any other status
        // leaves it null and goes straight to the home screen.
        String updateMessage = null;
        if (updateStatus == UpdateChecker.UpdateStatus.MUST_UPDATE) {
            updateMessage = AppSettings.getString("min_version_upgrade_cta");
        } else if (updateStatus == UpdateChecker.UpdateStatus.SHOULD_UPDATE) {
            updateMessage = AppSettings.getString("recommended_version_upgrade_cta");
        }
        if (updateMessage != null) {
            showUpdateDialog(updateMessage, updateStatus);
        } else {
            showHomeScreen();
        }
    }

    /**
     * Warms the image caches for the inactive AR button and each tab's normal and selected icons.
     * Picasso's fetch only downloads into its cache and shows nothing.
     */
    public final void preloadImages() {
        Picasso.with(this).load(UrlTools.fixUrl(AppSettings.getString("ar_button_non_active"))).fetch();
        for (AppSettings.Tab tab : AppSettings.getTabs()) {
            Picasso.with(this).load(UrlTools.fixUrl(tab.icon)).fetch();
            Picasso.with(this).load(UrlTools.fixUrl(tab.selected_icon)).fetch();
        }

        // The active AR button image is preloaded through Glide with every disk cache strategy,
        // and that request is started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(getApplicationContext()).load(UrlTools.fixUrl(AppSettings.getString("ar_button_active"))).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).preload();
            }
        });
    }

    public final void showHomeScreen() {
        preloadImages();
        // Keeps the splash up for at least 3000 ms after the last resume. For example, if 1200 ms
        // have passed, the delay is 1800 ms; if more than 3000 ms have passed, the negative result
        // is clamped to 0.
        long delayMillis = 3000 - (System.currentTimeMillis() - resumeTime);
        if (delayMillis <= 0) {
            delayMillis = 0;
        }
        MLog.d(TAG, "showHomeScreen delayMillis=" + delayMillis);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the activity was paused during the wait, nothing happens; the next onResume
                // runs the chain again and posts a fresh runnable.
                if (!resumed) {
                    return;
                }
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                // When a restart was requested or LViS has no project, HomeActivity starts in a
                // new task that clears the existing ones.
                if (PrefsTools.readString("key_need_to_restart").equals("true") || LViS.getInstance().getProject() == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // Stores the restart flag as the string false and the grid reset flag as true
                // before leaving, for later readers of these preferences.
                PrefsTools.writeString("key_need_to_restart", String.valueOf(false));
                PrefsTools.writeString("key_reset_grid", String.valueOf(true));
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                BeCarefulHelper.markStateWasSplash();
                // Finishing removes the splash from the back stack, so Back from the home screen
                // does not return here.
                finish();
            }
        }, delayMillis);
    }

    /*******************************/
    /*          <dialogs>          */
    /*******************************/

    public final void showNoNetworkDialog(final View.OnClickListener listener) {

        // Run through runOnUiThread so that it can be called from any thread. It is skipped while
        // the activity is finishing, so no dialog attaches to a closing window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!SplashActivity.this.isFinishing()) {
                    // Dismisses any dialog already in the shared field so only this one stays on
                    // screen.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this);

                    LayoutInflater inflater = SplashActivity.this.getLayoutInflater();

                    // Not cancelable, so the retry button is the only way to close it.
                    dialogBuilder.setCancelable(false);

                    View dialogView = inflater.inflate(R.layout.dialog_error, null);

                    TextView title = dialogView.findViewById(R.id.title);
                    TextView text = dialogView.findViewById(R.id.text);
                    Button button = dialogView.findViewById(R.id.button);

                    title.setText(R.string.network_error);
                    text.setText(R.string.error_no_internet_connection);
                    button.setText(R.string.retry_connection);

                    FontTools.setFont(SplashActivity.this, title, getString(R.string.fontPopupErrorTitle));
                    FontTools.setFont(SplashActivity.this, text, getString(R.string.fontPopupErrorText));
                    FontTools.setFont(SplashActivity.this, button, getString(R.string.fontPopupErrorButton));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismisses before running the retry, so a repeated failure can open a
                            // fresh dialog.
                            alertDialog.dismiss();
                            listener.onClick(view);
                        }
                    });

                    dialogBuilder.setView(dialogView);
                    alertDialog = dialogBuilder.create();

                    alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    alertDialog.show();
                    // Tablets use a fixed dimension, while phones take 87% of the screen width;
                    // for example, 1080 px gives 939 px (939.6 truncated). The layout is set after
                    // show(), keeping the window's current height.
                    int width = RMApplication.isTablet ? getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) : (int) (DeviceTools.getDeviceMetrics(getApplicationContext()).widthPixels * 0.87);
                    alertDialog.getWindow().setLayout(width, alertDialog.getWindow().getAttributes().height);
                }
            }
        });

    }

    public final void showProjectChooser(final List<Config.LViS.Project> projects) {
        MLog.d(TAG, "showProjectChooser");

        // Built on the UI thread, and any exception while building or showing it is caught and
        // printed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!SplashActivity.this.isFinishing()) {
                        // Unlike the error dialogs, this does not replace a dialog that is already
                        // showing; the chooser is simply not shown in that case.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            return;
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                        dialogBuilder.setTitle(R.string.choose_config_set);
                        dialogBuilder.setCancelable(false);
                        // Each row shows the project's name, uuid and host, reusing convertView
                        // when one is given. The dialog-level click listener is null because every
                        // row sets its own.
                        dialogBuilder.setAdapter(new ArrayAdapter<Config.LViS.Project>(SplashActivity.this, R.layout.three_line_list_item, projects) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                final Config.LViS.Project project = projects.get(position);
                                View view = convertView;
                                if (view == null) {
                                    view = LayoutInflater.from(getContext()).inflate(R.layout.three_line_list_item, null);
                                }
                                ((TextView) view.findViewById(R.id.text1)).setText(project.name);
                                ((TextView) view.findViewById(R.id.text2)).setText(project.uuid);
                                ((TextView) view.findViewById(R.id.text3)).setText(project.host);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Closes the chooser, then loads settings for the tapped
                                        // project.
                                        alertDialog.dismiss();
                                        loadSettings(project);
                                    }
                                });
                                return view;
                            }
                        }, null);
                        alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void showGenericErrorDialog(final View.OnClickListener listener) {
        // Uses the same layout, fonts, sizing and replacement rule as the no-network dialog, but
        // with generic error text. The listener passed in runs after the dialog is dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!SplashActivity.this.isFinishing()) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this);

                    LayoutInflater inflater = SplashActivity.this.getLayoutInflater();

                    dialogBuilder.setCancelable(false);

                    View dialogView = inflater.inflate(R.layout.dialog_error, null);

                    TextView title = dialogView.findViewById(R.id.title);
                    TextView text = dialogView.findViewById(R.id.text);
                    Button button = dialogView.findViewById(R.id.button);

                    title.setText(R.string.error);
                    text.setText(R.string.generic_error);
                    button.setText(R.string.retry);

                    FontTools.setFont(SplashActivity.this, title, getString(R.string.fontPopupErrorTitle));
                    FontTools.setFont(SplashActivity.this, text, getString(R.string.fontPopupErrorText));
                    FontTools.setFont(SplashActivity.this, button, getString(R.string.fontPopupErrorButton));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            listener.onClick(view);
                        }
                    });

                    dialogBuilder.setView(dialogView);
                    alertDialog = dialogBuilder.create();

                    alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    alertDialog.show();
                    int width = RMApplication.isTablet ? getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) : (int) (DeviceTools.getDeviceMetrics(getApplicationContext()).widthPixels * 0.87);
                    alertDialog.getWindow().setLayout(width, alertDialog.getWindow().getAttributes().height);
                }
            }
        });

    }

    public final void showUpdateDialog(final String updateMessage, final UpdateChecker.UpdateStatus updateStatus) {
        // Replaces any current dialog with a non-cancelable message dialog; errors while building
        // it are only printed, which leaves the splash on screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!SplashActivity.this.isFinishing()) {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SplashActivity.this, R.style.DialogTheme);

                        dialogBuilder.setMessage(updateMessage);
                        dialogBuilder.setCancelable(false);

                        // Update opens the store listing and closes the dialog. Neither finish nor
                        // showHomeScreen is called, so the splash remains behind it.
                        dialogBuilder.setPositiveButton(R.string.update,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        GooglePlayTools.openInGooglePlay(SplashActivity.this);
                                        dialog.cancel();
                                    }
                                });

                        // A required update offers Close, which finishes the activity. A
                        // recommended one offers Continue, which goes on to the home screen as if
                        // no update were needed.
                        if (updateStatus == UpdateChecker.UpdateStatus.MUST_UPDATE) {
                            dialogBuilder.setNegativeButton(R.string.close,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                        } else {
                            dialogBuilder.setNegativeButton(R.string._continue,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            showHomeScreen();
                                        }
                                    });
                        }
                        alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
