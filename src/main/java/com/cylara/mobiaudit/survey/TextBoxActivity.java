/*
 * Edits one text answer on a full-screen activity. The intent extras supply the initial value,
 * title, rule type, done label, hint and single-line flag. The rule type chooses the input type,
 * and rule 26 adds voice input, whose successful result replaces the text and finishes the screen.
 * The root layout reports keyboard open and close; a close that follows an open, and is not within
 * one second of a configuration change, finishes the screen. onPause and onResume stop and restart
 * the active-time tracker of the shared SurveyActivity.activeInstance, and pausing while an audio
 * recorder exists stops the recording and delivers the result.
 */
package com.cylara.mobiaudit.survey;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.EventLogger;

import localization.Localizer;
import errors.ExceptionFormatter;
import voice.VoiceInputHelper;
import voice.VoiceResultListener;

/**
 * Edits one text answer. Back, the Done button, the keyboard's Done action and closing the
 * keyboard all return the trimmed text under "EXTRAKEY_VALUE" with RESULT_OK.
 */
public class TextBoxActivity extends AppCompatActivity implements MyLinearLayout.LayoutListener {
	private VoiceInputHelper voiceInput;
	private BiometricPromptLockScreen lockScreen;
	MyEditText editText;
	MyLinearLayout rootLayout;
	private TextView titleView;
	/**
	 * Set by onKeyboardOpened and cleared on any configuration change, so a close counts only
	 * after an open seen since that change.
	 */
	boolean keyboardOpened = false;
	/**
	 * Set by finishWithResult so that onPause does not deliver the result a second time.
	 */
	private boolean resultDelivered;
	private boolean skipSessionPause;
	/**
	 * Uptime in milliseconds of the last configuration change; 0 means none has happened yet.
	 */
	private long lastConfigChangeTime = 0L;
	private boolean resumedFromSubActivity;

	private String localize(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * Stops the recorder that SurveyActivity shares; failures are printed and logged but not
	 * rethrown, so onPause still goes on to finish.
	 */
	private void stopRecordingOnPause() {
		SilentAudioRecorder recorder = SurveyActivity.audioRecorder;
		if (recorder != null) {
			try {
				recorder.stopRecording();
			} catch (Exception e) {
				e.printStackTrace();
				ActivityLog.log("A RECORD", "Error on stop (pause in comment). " + ExceptionFormatter.format(e));
			}
		}
	}

	private void applyStrings() {
		Button doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setText(localize("R.string.button_done"));
		MyEditText commentBox = (MyEditText) findViewById(R.id.text_box_edit);
		commentBox.setHint(localize("R.string.hint_enter_comment"));
	}

	/**
	 * All exits lead here. Example: "  ok \n" is returned as "ok", and the edit is logged before
	 * the result is set.
	 */
	public void finishWithResult() {
		resultDelivered = true;
		Intent resultIntent = new Intent("RESULT_ACTION");
		resultIntent.putExtra("EXTRAKEY_VALUE", editText.getText().toString().trim());
		editText.logEditEvent();
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public boolean isKeyboardOpen() {
		// Takes an input method subtype mode of "voice" or "keyboard" as open; any exception, such
		// as a null subtype, reads as closed.
		try {
			String mode = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.getCurrentInputMethodSubtype().getMode();
			return mode.equals("voice") || mode.equals("keyboard");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onKeyboardOpened() {
		keyboardOpened = true;
	}

	@Override
	public void onKeyboardClosed() {
		// Example: a configuration change at uptime 10,000 ms clears the open flag; after a new
		// open, a close at 10,800 ms is ignored and one at 11,200 ms finishes the screen.
		if (keyboardOpened && (lastConfigChangeTime == 0L
				|| SystemClock.uptimeMillis() - lastConfigChangeTime > 1000L)) {
			finishWithResult();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 44442, result 14 is passed up and this screen closes; result 12 sets the
		// flag and ends the lock with a new session.
		if (requestCode == 44442) {
			if (resultCode == 12) {
				resumedFromSubActivity = true;
				AppSettings.getInstance().setLocked(false);
				AppContext.onUnlocked();
			} else if (resultCode == 14) {
				setResult(14);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		keyboardOpened = false;
		// Records the time so that onKeyboardClosed can ignore a close reported within 1000 ms of
		// the change.
		lastConfigChangeTime = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.hide();
		setContentView(R.layout.activity_text_box);

		applyStrings();

		Intent intent = getIntent();
		String initialValue = intent.getStringExtra("EXTRAKEY_VALUE");
		String title = intent.getStringExtra("EXTRAKEY_TITLE");
		// Default 0 falls through to plain text. Rule 4 allows signed decimals, while 6 and 21
		// through 25 allow signed whole numbers only.
		int ruleType = intent.getIntExtra("EXTRAKEY_RULETYPE", 0);
		String doneLabel = intent.getStringExtra("EXTRAKEY_STRING_DONE");
		String hint = intent.getStringExtra("EXTRAKEY_STRING_HINT");
		boolean singleLine = intent.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);

		EventLogger.log("C", "");

		titleView = (TextView) findViewById(R.id.title);
		rootLayout = (MyLinearLayout) findViewById(R.id.text_box_root);
		rootLayout.setListener(this);
		titleView.setText(Html.fromHtml(title));
		editText = (MyEditText) findViewById(R.id.text_box_edit);
		editText.setHint(hint);
		switch (ruleType) {
		case 4:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			break;
		case 6:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		default:
			if (singleLine) editText.setSingleLine(singleLine);
		}

		editText.getEditableText().clear();
		// A missing initial value starts the box empty.
		editText.getEditableText().append(initialValue == null ? "" : initialValue);

		try {
			// With a null initial value, length() throws and the catch leaves the cursor where it
			// is.
			editText.setSelection(initialValue.length());
		} catch (Exception e) {
			e.printStackTrace();
		}

		editText.activity = this;
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Returning false lets default editor handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) finishWithResult();
				return false;
			}
		});

		// The keyboard is requested twice, right away below and again 200 ms later; once it opens,
		// onKeyboardOpened arms the close-to-finish path.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 200L);

		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);

		Button doneButton = (Button) findViewById(R.id.button_done);
		// The extra replaces the localized caption set by applyStrings.
		doneButton.setText(doneLabel);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

		resumedFromSubActivity = true;

		if (ruleType == 26) {
			voiceInput = new VoiceInputHelper(this, voiceListener);
		}

		lockScreen = new BiometricPromptLockScreen(this);
	}

	@Override
	protected void onPause() {
		try {
			// Survey active time stops while this screen is paused. Failures, such as a null
			// SurveyActivity.activeInstance, are only printed.
			SurveyActivity.activeInstance.activeTimeTracker.activeTimeStop();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The resultDelivered check keeps this from running after another exit path has already
		// finished the screen.
		if (!resultDelivered && SurveyActivity.audioRecorder != null) {
			stopRecordingOnPause();
			finishWithResult();
		}

		super.onPause();
		// skipSessionPause suppresses exactly one AppContext.noteUserActivity call, then resets.
		if (!skipSessionPause) {
			AppContext.noteUserActivity();
		} else {
			skipSessionPause = false;
		}

		VoiceInputHelper vh = voiceInput;
		if (vh != null) vh.pause();
	}

	@Override
	protected void onResume() {
		// simulate a tap (down, then up) on the edit text
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));

		super.onResume();

		try {
			SurveyActivity.activeInstance.activeTimeTracker.activeTimeStart();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared on every resume; it is set again only by onCreate or by result code 12.
		resumedFromSubActivity = false;

		VoiceInputHelper vh = voiceInput;
		if (vh != null) vh.resume();
	}

	private VoiceResultListener voiceListener = new VoiceResultListener() {
		@Override
		public void onResult(int errorCode, String text) {
			// A nonzero error code is ignored and the current text is kept; on success the
			// recognized text replaces the whole answer and the screen finishes.
			if (errorCode != 0) return;
			try {
				editText.getEditableText().clear();
				editText.getEditableText().append(text);
				finishWithResult();
			} catch (Exception e) {
				// ignored
			}
		}
	};
}
