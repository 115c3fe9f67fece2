/*
 * Records a single video with the camera library to a path taken from the launching intent, then
 * hands it to a preview screen and reports the outcome to the caller. onCreate resolves the output
 * path, configures the camera view and requests camera and microphone permission, and only the
 * granted callback opens the camera. The record button toggles between starting a capture and
 * stopVideo. The library's onVideoTaken callback then closes the camera and either deletes the
 * file, when the cancel flag is set, or starts the preview under request code 452.
 * onActivityResult finishes with RESULT_OK when the preview accepts, and otherwise deletes the
 * file and finishes with RESULT_CANCELED.
 */
package com.cylara.mobiaudit.videoRecorder;


import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.model.AppSettings;

import app.ui.ConfirmDialog;

import errors.ExceptionFormatter;

import localization.Localizer;

import java.io.File;
import java.util.List;

import app.permission.PermissionCallback;
import app.permission.PermissionHelper;


import u3.FileNameValidator;
import u3.FileStorage;

public class VideoRecorder extends AppCompatActivity implements DialogInterface.OnClickListener {

    private Chronometer chronometer;
    private Button recordButton;
    private Button flipButton;
    private CameraView cameraView;
    /**
     * File path the recording is written to, used again to delete the file and to pass it to the
     * preview; it stays null if the intent carries neither extra.
     */
    private String outputPath;
    /**
     * Set only by a confirmed cancel; onVideoTaken reads it to discard the file instead of opening
     * the preview.
     */
    private boolean cancelled;
    /**
     * True when the path came from the internal-storage filename extra, so that extra is forwarded
     * to the preview.
     */
    private boolean useInternal;
    /**
     * Set once recording has been stopped; after that the back button does nothing, leaving the
     * finish to the video callback.
     */
    private boolean stopped;
    private PermissionHelper permissionHelper;
    /**
     * Records that permissions were granted and the camera opened, so onResume reopens it only in
     * that case.
     */
    private boolean cameraOpened;

    /**
     * Stops capturing first and then sets the flag; the file still arrives through onVideoTaken,
     * which sees the flag and deletes it.
     */
    private void confirmCancel() {
        stopRecording();
        cancelled = true;
    }

    /**
     * Deleting a missing file just returns false. Any exception, such as the one a null outputPath
     * raises, is printed and ignored, so the cancelled result is still set and the activity still
     * finishes.
     */
    private void discardAndFinish() {

        try {
            new File(outputPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Looks up a display string by key through the shared Localizer instance.
     */
    private String translate(String id) {
        return Localizer.getInstance().getString(id);
    }

    /**
     * Called only from the permission-granted callback.
     */
    private void openCamera() {

        cameraView.open();

        cameraOpened = true;
    }

    /**
     * The static tag set here is what onClick later compares, so it must be set before the dialog
     * is shown; this activity receives the button clicks through the static listener.
     */
    private void showCancelDialog() {
        ConfirmDialog.setTag("DIALOG_CONFIRM_CANCEL");

        final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
        confirmDialog.setTitle(translate("title_warning"));
        confirmDialog.setMessage(translate("message_recording_cancel"));
        confirmDialog.setPositiveText(translate("R.string.string_yes"));
        confirmDialog.setNegativeText(translate("R.string.string_no"));

        ConfirmDialog.setListener(this);
        confirmDialog.show(getSupportFragmentManager(), "confirmDialog");
    }

    /**
     * Stops the timer and the capture, then locks the UI so no second recording can start before
     * onVideoTaken runs.
     */
    private void stopRecording() {
        chronometer.stop();
        cameraView.stopVideo();

        disableControls();

        recordButton.setEnabled(false);

        stopped = true;
    }

    /**
     * Gives the same look as the recording style, but with the button disabled.
     */
    private void disableControls() {

        recordButton.setBackgroundResource(R.drawable.ic_stop_purple);
        recordButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    private void setRecordingStyle() {
        recordButton.setBackgroundResource(R.drawable.ic_stop_purple);
        flipButton.setVisibility(View.GONE);
    }

    private void setIdleStyle() {
        recordButton.setBackgroundResource(R.drawable.ic_capture_purple);
        flipButton.setVisibility(View.VISIBLE);
    }


    /**
     * Forwards every result to the permission helper first, then handles only request code 452,
     * which is the preview started from onVideoTaken.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        permissionHelper.onActivityResult(requestCode, resultCode, data);

        // Result of the preview screen
        if (requestCode == 452) {
            if (resultCode == RESULT_OK) {

                // For internal storage the caller's filename is echoed back in the result, so the
                // caller knows which file was written.
                if (getIntent().hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                    Intent resultData = new Intent();
                    resultData.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    setResult(RESULT_OK, resultData);
                } else {
                    setResult(RESULT_OK);
                }

                finish();
            } else {
                // When the preview is declined or closed without OK, the recording is deleted and
                // RESULT_CANCELED is returned.
                discardAndFinish();
            }
        }
    }

    /**
     * While recording, back asks for confirmation; before recording it just finishes; once
     * stopped, it is ignored.
     */
    @Override
    public void onBackPressed() {

        if (cameraView != null && cameraView.isTakingVideo()) {
            showCancelDialog();
        } else if (!stopped) {
            finish();
        }
    }

    /**
     * Toggles on the library's own recording state rather than on a field, so the button follows
     * what the camera is actually doing.
     */
    public void onCaptureClick(View view) {

        if (cameraView.isTakingVideo()) {
            stopRecording();
            chronometer.stop();
        } else {
            cameraView.takeVideo(new File(outputPath));
            setRecordingStyle();
            chronometer.setVisibility(View.VISIBLE);
            // Setting the base to the current elapsed time makes the display start at zero.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }

    }

    /**
     * The clicked button index is not examined; the action depends only on the current dialog tag
     * matching the cancel dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if ("DIALOG_CONFIRM_CANCEL".equals(ConfirmDialog.getCurrentTag())) {
            confirmCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            String filename = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            FileNameValidator.validate(filename);
            outputPath = FileStorage.getFile(true, filename).getPath();
            useInternal = true;
        } else {
            Parcelable parcelable = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

            if (parcelable != null && parcelable instanceof Uri) {
                outputPath = ((Uri) parcelable).getPath().replace("file://", "");
            }
        }

        setContentView(R.layout.activity_video_recorder);

        recordButton = findViewById(R.id.record);
        flipButton = findViewById(R.id.flip);
        cameraView = findViewById(R.id.camera);
        chronometer = findViewById(R.id.chronometer);

        chronometer.setVisibility(View.GONE);

        // One specific device model keeps the camera library's default video size; all other
        // models use the selector below.
        boolean isHuaweiM2 = "HUAWEI".equals(Build.MANUFACTURER) && "HUAWEI M2-801W".equals(Build.MODEL);
        if (!isHuaweiM2) {
            cameraView.setVideoSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> options) {
                    // Options are first narrowed by the library's biggest selector, and then to
                    // sizes at most 720 wide and 1280 high.
                    List<Size> filtered = SizeSelectors.biggest().select(options);
                    return SizeSelectors.and(SizeSelectors.maxWidth(720), SizeSelectors.maxHeight(1280)).select(filtered);
                }
            });
        }

        cameraView.setAudio(Audio.ON);
        // 90 * 1000 gives 90,000 bits per second of audio, and the next line gives 4,000,000 bits
        // per second of video.
        cameraView.setAudioBitRate(90 * 1000);
        cameraView.setVideoBitRate(4000 * 1000);
        cameraView.setVideoCodec(VideoCodec.H_264);
        cameraView.setPlaySounds(false);

        // Microphone permission is requested along with the camera because audio is turned on
        // above.
        permissionHelper = new PermissionHelper(this, new String[]{
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO //Needed for audio in video files
        });

        // Denial ends the activity without setting a result, so the caller receives the default
        // RESULT_CANCELED.
        permissionHelper.setOnDeniedListener(new PermissionCallback() {
            @Override
            public void onEvent() {

                finish();
            }
        });

        permissionHelper.setOnClosingListener(new PermissionCallback() {
            @Override
            public void onEvent() {

                String message = translate("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name));
                permissionHelper.showMessage(message);
            }
        });

        permissionHelper.setOnGrantedListener(new PermissionCallback() {
            @Override
            public void onEvent() {
                openCamera();
            }
        });

        // If the system reports that a camera rationale should be shown, the helper shows the
        // closing message instead of requesting. Otherwise permissions are requested, and the
        // granted callback opens the camera.
        boolean isAudioEnabled = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);
        if (isAudioEnabled) {
            permissionHelper.showMessage(translate("ma_permissions_video_recorder_closing").replace("%app_name%", getString(R.string.app_name)));
        } else {
            permissionHelper.requestPermissions();
        }

        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);

                // The error result carries the library's reason code and a formatted exception
                // text alongside RESULT_CANCELED.
                Intent data = new Intent();
                data.putExtra("RESULT_EXTRA_ERROR", "CameraException Reason: " + exception.getReason());
                data.putExtra("RESULT_EXTRA_ERROR_EXCEPTION", ExceptionFormatter.format(exception));

                setResult(AppCompatActivity.RESULT_CANCELED, data);
                finish();
            }

            @Override
            public void onOrientationChanged(int state) {
                super.onOrientationChanged(state);
            }

            @Override
            public void onVideoTaken(VideoResult result) {

                // The camera is released as soon as the file exists; failures while closing are
                // printed so the file handling below still runs.
                disableControls();

                recordButton.setEnabled(false);

                try {
                    cameraView.close();
                    cameraView.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cancelled) {

                    discardAndFinish();
                } else {

                    // The preview receives the output path and, for internal storage, the original
                    // filename; its answer returns through onActivityResult with code 452.
                    Intent intent = new Intent(VideoRecorder.this, VideoRecorderPreview.class);
                    intent.putExtra("EXTRA_VIDEO_FILENAME", outputPath);
                    if (useInternal) {
                        intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    }
                    startActivityForResult(intent, 452);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cameraView.destroy();
    }

    public void onFlipClick(View view) {

        if (cameraView.getFacing().equals(Facing.BACK)) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }
    }

    /**
     * Closing on pause and reopening in onResume keeps the camera free while the activity is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The helper first gets a chance to recheck permissions. Then the camera reopens if it was
     * opened before, and the button style is restored from the library's recording state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        permissionHelper.onResume();

        if (cameraOpened) {
            cameraView.open();
        }

        if (cameraView != null && cameraView.isTakingVideo()) {
            setRecordingStyle();
        } else {
            setIdleStyle();
        }
    }
}
