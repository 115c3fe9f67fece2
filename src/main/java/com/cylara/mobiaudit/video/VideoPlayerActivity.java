/*
 * Plays one video in landscape, configured entirely by Intent extras, and reports the outcome to
 * the caller through setResult, always echoing the caller's "callback" string. onCreate reads the
 * options, sets up the window, an optional MediaController, and listeners for preparation,
 * completion and errors. onPause records the position and pauses; onResume seeks back and starts,
 * so playback begins in the first onResume at startTime. A back press returns the current position
 * only when canBeStopped is set. Completion returns a result only for "closeActivity", and errors
 * return RESULT_CANCELED.
 */
package com.cylara.mobiaudit.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

public class VideoPlayerActivity extends Activity {

    private static final String TAG = VideoPlayerActivity.class.getCanonicalName();

    // UI references.
    private VideoView videoView;
    private MediaController mediaController;
    private ProgressBar loadingBar;

    /**
     * Playback position in milliseconds. It is seeded from startTime and refreshed in onPause so
     * onResume can continue from it.
     */
    private int savedPosition;
    private int startTime;
    private String filePath;
    private boolean showMediaController;
    private boolean fastForwardEnabled;
    private boolean canBeStopped;
    private boolean showInFullScreen;
    private boolean showInImmersiveMode;
    private boolean showLoading;
    private String endAction;
    private String callback;
    private boolean mediaControllerAutoHide = true;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("deprecation")
    public void toggleImmersiveMode() {
        // XOR flips each listed flag, so two calls restore the original visibility.
        int options = getWindow().getDecorView().getSystemUiVisibility();
        int newOptions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newOptions = options ^ (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            newOptions = options ^ (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
        getWindow().getDecorView().setSystemUiVisibility(newOptions);
    }

    /**
     * GONE removes the controller from layout rather than merely hiding it.
     */
    public void setMediaControllerVisible(boolean visible) {
        if (visible)
            mediaController.setVisibility(View.VISIBLE);
        else
            mediaController.setVisibility(View.GONE);
    }

    public void toggleMediaController() {
        if (mediaController.isShowing()) {
            setMediaControllerVisible(false);
        } else {
            setMediaControllerVisible(true);
        }
    }

    /**
     * When canBeStopped is false the back press is swallowed and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (canBeStopped == true) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "onBackPressed");
            // Position in milliseconds, returned so the caller can resume from it.
            int currentPosition = videoView.getCurrentPosition();
            returnIntent.putExtra("currentPosition", currentPosition);
            returnIntent.putExtra("callback", callback);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // always show in landscape as the video fills most
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // get settings passed to Activity via Intent
        Intent intent = getIntent();
        // Missing extras fall back to the defaults given; startTime is a millisecond offset.
        startTime = intent.getIntExtra("startTime", 0);
        filePath = intent.getStringExtra("filePath");
        showMediaController = intent.getBooleanExtra("showMediaController", false);
        mediaControllerAutoHide = intent.getBooleanExtra("mediaControllerAutoHide", true);
        fastForwardEnabled = intent.getBooleanExtra("shouldHaveFF", false);
        canBeStopped = intent.getBooleanExtra("canBeStopped", false);
        showInFullScreen = intent.getBooleanExtra("showInFullScreen", false);
        showInImmersiveMode = intent.getBooleanExtra("showInImmersiveMode", false);
        showLoading = intent.getBooleanExtra("showLoading", false);
        // Selects the completion behaviour; a null value takes the default branch.
        endAction = intent.getStringExtra("whatToDoInTheEnd");
        callback = intent.getStringExtra("callback");

        if (showInFullScreen) {
            // The title feature must be requested before setContentView, which follows.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_video_player);
        if (showInImmersiveMode) {
            toggleImmersiveMode();
        }

        videoView = (VideoView) findViewById(R.id.videoView);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);

        Uri videoUri = Uri.parse(filePath);
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        videoView.seekTo(startTime);
        // onResume runs after onCreate, seeks to this value again and starts playback; onCreate
        // itself never calls start.
        savedPosition = startTime;

        if (showMediaController) {
            // The second argument enables the fast-forward and rewind buttons. When auto-hide is
            // off, show(0) keeps the controller up with no timeout, replacing the hide.
            mediaController = new MediaController(this, fastForwardEnabled) {
                        @Override
                        public void hide() {
                            if (mediaControllerAutoHide == true) {
                                super.hide();
                            } else {
                                show(0);
                            }
                        }
                    };
            if (mediaControllerAutoHide == true) {
                mediaController.setVisibility(View.GONE);
                // Returns false so the touch is not consumed and VideoView still handles it.
                videoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        toggleMediaController();
                        return false;
                    }
                });
            } else {
                mediaController.setVisibility(View.VISIBLE);
                mediaController.show();
            }
            videoView.setMediaController(mediaController);
        }

        if (showLoading) {
            loadingBar.setVisibility(ProgressBar.VISIBLE);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Hide the progress bar once the video is ready
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
             @Override
             public void onCompletion(MediaPlayer mp) {
                 // "closeActivity" returns RESULT_OK and finishes, and "restartVideo" calls start
                 // again. Any other value, or null, calls start then pause, which leaves the
                 // player paused instead of finished.
                 switch(endAction == null ? "" : endAction) {
                     case "closeActivity":
                         Intent returnIntent = new Intent();
                         returnIntent.putExtra("result", "onCompletionListener");
                         returnIntent.putExtra("callback", callback);
                         setResult(Activity.RESULT_OK, returnIntent);
                         finish();
                         break;

                     case "restartVideo":
                         videoView.start();
                         break;

                     default:
                         videoView.start();
                         videoView.pause();
                         break;
                 }
             }
         });

        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int error, int extra) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", "onErrorListener");
                returnIntent.putExtra("error", error);
                returnIntent.putExtra("extra", extra);
                returnIntent.putExtra("callback", callback);

                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Any exception while reading the position or pausing is ignored so the lifecycle call
        // always completes.
        try {
            if (videoView != null) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        } catch (Exception ex) {
            // nothing to be done
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Seeks before start so playback continues from the saved or initial position; failures
        // are ignored as in onPause.
        try {
            if (videoView != null) {
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        } catch (Exception ex) {
            // nothing to be done
        }
    }
}
