/*
 * Records audio from the microphone into a file, lets the user play it back, and returns the
 * displayed recording time to the caller. A state field moves from recorder-ready to recording,
 * then between player-ready and playing, and onClick branches on it for each of the record, play
 * and stop buttons. The file path is chosen when recording starts: from an internal-storage key, a
 * caller-supplied output Uri or a generated default. RECORD_AUDIO is requested in onCreate through
 * PermissionHelper, which receives the activity's permission and result callbacks and finishes the
 * activity on denial.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.model.AppSettings;

import localization.Localizer;

import java.io.IOException;

import app.permission.PermissionHelper;
import app.permission.PermissionCallback;

import u3.FileNameValidator;
import u3.FileStorage;
import u3.StorageLocation;

import com.cylara.mobiaudit.survey.AudioAttachmentCapture;

public class AudioHandler extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener,
        DialogInterface.OnClickListener {

	/**
	 * Values for state. After onCreate sets the first one, only onClick and onCompletion change
	 * it.
	 */
	private static final int STATE_RECORDER_READY = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_PLAYER_READY = 3;
	private static final int STATE_PLAYING = 4;

	/**
	 * True once a recording went to internal storage under a caller key; finishWithResult then
	 * echoes that key back.
	 */
	private boolean useInternalStorage;

	private int state;
	private Chronometer chronometer;

	/**
	 * Static, so the value is shared by every instance of this activity. The constructor sets a
	 * default, and onClick replaces it before each recording.
	 */
	private static String outputPath;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;

	private ImageButton recordButton = null;
	private ImageButton playButton = null;
	private ImageButton stopButton = null;
	
	private PermissionHelper permissionHelper;

	public AudioHandler() {
		outputPath = StorageLocation.getDirectory().getAbsolutePath();
		outputPath = outputPath + "/audiorecordtest.mp4";
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private void finishWithResult()
	{
		// Create an Intent with the result

		final Intent resultIntent = new Intent();
		CharSequence timeTaken = chronometer.getText();

		// The "length" extra carries the chronometer's text as shown, such as 00:12, not a count
		// of milliseconds.
		resultIntent.putExtra("length", timeTaken);
		
		if(useInternalStorage) {
			Intent intent = getIntent();
			String key = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
			resultIntent.putExtra("EXTRA_KEY_USE_INTERNAL", key);
		}

		setResult(RESULT_OK, resultIntent);

		AudioHandler.this.finish();
	}

	private String localize(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * prepare() is the blocking form, so playback starts only once the file is loaded. The end of
	 * playback is handled in onCompletion, which frees the player.
	 */
	private void startPlayback() {

		player = new MediaPlayer();
		try {
			player.setDataSource(outputPath);
			player.setOnCompletionListener(this);
			player.prepare();

			player.start();
		} catch (IOException e) {
			// Nothing plays; the player is freed.
			releasePlayer();
		}
	}

	/**
	 * MediaRecorder needs source, output format and encoder set in this order, and the output file
	 * set, before prepare and start. Returns true only when start succeeds. On either failure the
	 * recorder is released and nulled, so stopRecording skips it.
	 */
	private boolean startRecording() {
		
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		int samplingRate = 24000;
		recorder.setAudioSamplingRate(samplingRate); 
		// 16 * 2304 = 36864 bits per second, at the 24000 Hz sampling rate set above.
		recorder.setAudioEncodingBitRate(16 * 2304);

		recorder.setOutputFile(outputPath);

		try {
			recorder.prepare();
		} catch (IOException e) {
			recorder.release();
			recorder = null;
			return false;			
		}

		try {
			recorder.start();
			return true;
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			Toast toast = Toast.makeText(getApplicationContext(),
					localize("R.string.audio_handler_already_used"),
					Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
	}

	private void releasePlayer() {
		if (player != null) {			
			player.release();
			player = null;
		}
	}

	/**
	 * Does nothing when no recorder is held, so onBackPressed and onDestroy can both call it.
	 * stop() ends writing, so the file is complete before it is played or returned.
	 */
	private void stopRecording() {
		if (recorder != null) {			
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from screens the helper opened are passed on to it.
		permissionHelper.onActivityResult(requestCode, resultCode, data);		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.audio_handler);

		recordButton = (ImageButton) findViewById(R.id.media_record_start);
		recordButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.media_play_stop);
		stopButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.media_play_start);
		playButton.setOnClickListener(this);

		state = STATE_RECORDER_READY;

		chronometer = (Chronometer) findViewById(R.id.chronometer);

		// A denied request closes the activity through the listener below.
		permissionHelper = new PermissionHelper(this, new String[]{Manifest.permission.RECORD_AUDIO});
		permissionHelper.setOnDeniedListener(new PermissionCallback() {
			@Override
			public void onEvent() {
				finish();
			}
		});
		permissionHelper.setOnClosingListener(new PermissionCallback() {
			@Override
			public void onEvent() {
				permissionHelper.showMessage(localize("ma_permissions_audio_recorder_closing"));
			}
		});
		
		// When Android reports that a rationale should be shown, the closing message is displayed
		// instead of requesting straight away.
		if(androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            permissionHelper.showMessage(localize("ma_permissions_audio_recorder_closing"));
		} else {
            permissionHelper.requestPermissions();
        }
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen any other way than back still frees the microphone and the player.
		releasePlayer();
		stopRecording();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The base class finishes the activity first; the player and recorder are freed right
		// after.
		super.onBackPressed();

		releasePlayer();
		stopRecording();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.media_record_start:
			// A new recording can start from every state except recording. A playing player is
			// released first, and break leads on to the path set-up below.
			switch (state) {
			case STATE_PLAYING:
				releasePlayer();
				break;
			case STATE_PLAYER_READY:
				break;
			case STATE_RECORDER_READY:
				break;
			case STATE_RECORDING:
				// Stop the running recording instead of starting a new one
				recordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
				state = STATE_PLAYER_READY;
				chronometer.stop();
				stopRecording();
				return;
			default:
				return;
			}

			Intent extraIntent = getIntent();
			if(extraIntent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
				String key = extraIntent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
				FileNameValidator.validate(key);			
				outputPath = FileStorage.getFile(true, key).getPath();
				useInternalStorage = true;
			} else {
				Parcelable uriParcel = extraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				
				if(uriParcel == null || !(uriParcel instanceof Uri)) {
					outputPath = AudioAttachmentCapture.getOutputUri(9).toString().replace("file://", "");
				} else {
					Uri uri = (Uri)uriParcel;
					outputPath = uri.getPath().replace("file://", "");
				}
			}

			// Only a successful start moves the state on and resets the chronometer base to now,
			// so the shown time counts from this recording.
			if (startRecording()) {
				state = STATE_RECORDING;

				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				recordButton.setImageDrawable(getResources().getDrawable(
						R.drawable.record_active));
			}
			break;
		case R.id.media_play_start:
			// Play toggles between player-ready and playing. Before any recording, or while
			// recording, it only shows a toast.
			switch (state) {
			case STATE_PLAYING:
				playButton.setImageDrawable(getResources().getDrawable(
						R.drawable.play));

				releasePlayer();

				state = STATE_PLAYER_READY;
				break;
			case STATE_PLAYER_READY:
				// Start Playback
				playButton.setImageDrawable(getResources().getDrawable(
						R.drawable.pause));

				startPlayback();

				state = STATE_PLAYING;
				break;
			case STATE_RECORDER_READY:
				Toast toast = Toast.makeText(getApplicationContext(),
						localize("R.string.audio_handler_record_first"),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case STATE_RECORDING:
				toast = Toast.makeText(getApplicationContext(),
						localize("R.string.audio_handler_already_recording"),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
			break;
		case R.id.media_play_stop:
			// Stopped first so the length that finishWithResult reads is fixed at this moment.
			chronometer.stop();
			switch (state) {
			case STATE_PLAYING:
				releasePlayer();
				finishWithResult();
				break;
			case STATE_PLAYER_READY:
				finishWithResult();
				break;
			// With nothing recorded, the caller gets RESULT_CANCELED and no length.
			case STATE_RECORDER_READY:
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);

				AudioHandler.this.finish();
				break;
			case STATE_RECORDING:
				// The recorder is stopped before the result, so the file is complete when the
				// caller reads it.
				stopRecording();
				finishWithResult();
				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));

		releasePlayer();

		state = STATE_PLAYER_READY;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Forwards the grant results to the helper, which decides whether to proceed or run the
	    // denied listener.
	    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		permissionHelper.onResume();
	}
}
