/*
 * Shows a captured file for approval and returns the choice to the caller. When EXTRA_KEY_IMAGE is
 * true, onCreate decodes a still image and rotates it by its EXIF orientation; otherwise it plays
 * the file as video with playback controls. The OK button returns RESULT_OK with the filename and
 * internal-storage extras copied from the incoming intent, and cancel returns RESULT_CANCELED.
 * Back is ignored, so one of the two buttons must be used.
 */
package com.cylara.mobiaudit.videoRecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.cylara.mobiaudit.R;

import java.io.IOException;

public class VideoRecorderPreview extends AppCompatActivity {

    private VideoView videoView;
    private Bitmap rotatedBitmap;

    /**
     * Maps EXIF orientation to degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180 and 270,
     * and every other value, including a missing tag, gives 0. If the file cannot be read, exif
     * stays null, the read below throws, and the outer catch leaves the result at 0.
     */
    public static int getImageRotation(String path) {
        int rotation = 0;

        try {
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }

    public void buttonClickCancel(View view) {

        setResult(RESULT_CANCELED);
        finish();
    }

    public void buttonClickOk(View view) {

        Intent intent = new Intent();
        intent.putExtra("EXTRA_VIDEO_FILENAME", getIntent().getStringExtra("EXTRA_VIDEO_FILENAME"));
        // The internal-storage extra is copied even when it is absent, in which case a null string
        // is put.
        intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_recorder_preview);

        String videoFilename = getIntent().getStringExtra("EXTRA_VIDEO_FILENAME");

        ImageView previewImage = findViewById(R.id.previewImage);

        videoView = findViewById(R.id.previewVideo);

        boolean isImage = getIntent().getBooleanExtra("EXTRA_KEY_IMAGE", false);

        if (isImage) {

            videoView.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);

            Bitmap scaledBitmap = BitmapFactory.decodeFile(videoFilename);

            int rotation = getImageRotation(videoFilename);

            Matrix matrix = new Matrix();
            // For example, an EXIF ROTATE_90 turns a 4000 by 3000 bitmap into a 3000 by 4000 one,
            // with filtering on.
            matrix.postRotate(rotation);
            rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            previewImage.setImageBitmap(rotatedBitmap);
        } else {

            videoView.setVisibility(View.VISIBLE);
            // The file path is parsed as a Uri, and the prepared listener starts playback as soon
            // as the media is ready.
            videoView.setVideoURI(Uri.parse(videoFilename));
            MediaController mc = new MediaController(this);
            videoView.setMediaController(mc);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            //Show controls immediately
            mc.show(2000);
        }
    }

    @Override
    public void onBackPressed() {

        //Ignore
    }
}
