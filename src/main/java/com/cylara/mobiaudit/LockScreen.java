/*
 * Lock screen that guards the app with the first stored profile. An unlocked profile is checked
 * against its stored password on the device, and ten wrong tries lock it. A locked profile must
 * authenticate against the server; on success the profile is rebuilt with the new password and its
 * inbox surveys are rebound to it. Changing user goes through one or two confirmation dialogs, and
 * the static ConfirmDialog tag decides in onClick what each confirmation does. The profile is
 * removed only after a manifest download succeeds. Every outcome ends the activity with a result
 * code: 12 when unlocked, 14 when the user changed, 15 on exit with tracking stopped.
 */
package com.cylara.mobiaudit;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import app.ui.ConfirmDialog;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import t3.InfoDialog;

import app.sync.AppState;
import app.sync.ErrorEntry;
import app.sync.ProfileLoginChecker;

import util.HttpClient;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class LockScreen extends BaseActivity implements DialogInterface.OnClickListener {

	/**
	 * First profile from ProfileManager, set in onCreate; it stays null only when there were no
	 * profiles, and in that case the activity has already finished.
	 */
	private Profile profile = null;
	private EditText passwordField;
	/** Static, so the count survives a rotation or a reopened lock screen until it unlocks. */
	private static int failedAttempts = 0;


	/**
	 * Clears the chosen language, removes the current profile, reserves a tracking stop and
	 * returns result 14. Reached after the manifest check in performUserChange or through
	 * onChangeUserSuccess.
	 */
	private void completeChangeUser() {
		AppSettings.getInstance().setLanguage(null);
		ProfileManager.getInstance().removeProfile(profile.getId());
		GeoTrackingService.reserveStop();
		setResult(14);
		finish();
	}

	/**
	 * Downloads a manifest as a connectivity check before the profile is removed; onPostExecute
	 * dismisses the loading dialog shown here whatever the outcome.
	 */
	private void performUserChange() {

		showLoadingDialog(localize("R.string.message_loading"));

		new AsyncTask<Void, Void, String>() {

			protected String doInBackground(Void... args) {
				HttpClient httpClient = new HttpClient();
				httpClient.setUrl("https://manifest.example/app/SkipsAndTriggers2Execute_manifest.js");
				return httpClient.execute();
			}

			protected void onPostExecute(String response) {
				dismissLoadingDialog();
				// The user is only removed when the server answers with a valid manifest
				if(response == null || 
						!response.matches("\\{[\\n\\r\\s]*?\\\"manifest\\\":[\\S\\s\\r\\n]*")) {
					// The pattern needs the body to open with '{', then optional whitespace, then
					// the "manifest": key. For example '{\n "manifest": [...]' passes, while null,
					// an HTML page or '{"error":1}' all end up in this error branch.
					showError(localize("R.string.message_unlock_change_user_no_internet"), HttpClient.NO_CONNECTION_ERROR);
				} else {
					completeChangeUser();
				}				
				super.onPostExecute(response);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shown when a sync reports an authentication failure; the tag set before showing is what
	 * onClick reads to send a confirmation on to performUserChange.
	 */
	private void showAuthErrorDialog() {
		ConfirmDialog.setTag("CONFIRM_AUTH_ERROR_CHANGE_USER");
		ConfirmDialog dialog = ConfirmDialog.newInstance();
		dialog.setTitle(localize("R.string.title_warning"));
		dialog.setMessage(localize("ma_message_change_user_auth_error"));
		dialog.setNegativeText(localize("string_no"));
		dialog.setPositiveText(localize("string_yes"));
		dialog.show(getSupportFragmentManager(), "CONFIRM_AUTH_ERROR_CHANGE_USER");
		ConfirmDialog.setListener(this);
	}

	/**
	 * Final confirmation before a user change; onClick matches its tag and starts
	 * performUserChange.
	 */
	private void showChangeUserConfirm() {
		ConfirmDialog.setTag("CONFIRM CHANGE USER");
		ConfirmDialog  dialog = ConfirmDialog.newInstance();
		dialog.setTitle(localize("R.string.title_warning"));
		dialog.setMessage(localize("R.string.message_unlock_confirm_change_user"));
		dialog.setNegativeText(localize("R.string.button_cancel"));
		dialog.setPositiveText(localize("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "CONFIRM CHANGE USER");				 
		ConfirmDialog.setListener(this);
	}

	/**
	 * Looks up the loading dialog by the tag showLoadingDialog uses and does nothing when none is
	 * showing, which lets onResume and each callback call it unconditionally.
	 */
	private void dismissLoadingDialog() {
		DialogFragment dialogFragment = (LoadingDialog)getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
		if(dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	/**
	 * Offline check for a profile that is not locked: the typed text is compared with the password
	 * stored on the profile.
	 */
	private void checkPassword() {
		if(passwordField.getText().toString().equals(profile.getPassword())) {
			finishUnlocked();
		} else {
			Toast.makeText(this, localize("R.string.message_unlock_wrong_password"), Toast.LENGTH_SHORT).show();
			passwordField.setText("");
			// Lock the profile after ten wrong attempts
			if(++failedAttempts > 9) {
				// With the > 9 test the tenth miss (counter 10) locks the profile. The lock is
				// saved through ProfileManager and shown at once by updateLockedState, and from
				// then on onUnlockClicked goes to online authentication.
				failedAttempts = 0;
				profile.setLocked(true);
				profile.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
				ProfileManager.getInstance().save();
				updateLockedState();
			}
		}
	}

	/**
	 * Server check for a locked profile, using the typed password together with the stored
	 * username and URL.
	 */
	private void authenticateOnline() {

		showLoadingDialog(localize("R.string.message_loading"));
		
		// Read on the UI thread before the task starts, so doInBackground never touches the view.
		final String password = passwordField.getText().toString();

		new AsyncTask<Void, Void, String>() {

			protected String doInBackground(Void... args) {

				final String username = profile.getUsername();
				final String url = profile.getUrl();
				// A separate Profile carries the candidate credentials to ProfileLoginChecker; the
				// stored profile is not changed here.
				return  ProfileLoginChecker.checkLogin(new Profile(username, password, url));
			}

			protected void onPostExecute(String response) {

				dismissLoadingDialog();
				// A null response is treated as no connection; the early return still calls
				// super.onPostExecute.
				if(response == null) {
					showError(localize("R.string.sync_unable_to_connect_to_server") + " " + localize("R.string.sync_try_again"), HttpClient.NO_CONNECTION_ERROR);
					super.onPostExecute(response);
					return;
				}

				// Failure markers are matched as substrings of the raw response: AccountBlocked
				// with ForcePasswordChange asks for a password change, AccountBlocked alone
				// reports a blocked account, and anything else counts as a wrong password.
				if(response.indexOf("authenticationFailure") > -1) {
					if(response.indexOf("AccountBlocked") > -1) {
						if(response.contains("ForcePasswordChange")) {
							showErrorMessage(localize("ma_message_force_password_change_add_profile"));
						} else {
							showErrorMessage(localize("ma_message_account_blocked"));
						}
					} else {
						showErrorMessage(localize("R.string.sync_wrong_password"));
					}
				} else {
					try {

						// Any other response is parsed as an Inbox. A parse failure or missing
						// details ends in the catch below, with the exception attached to the
						// dialog.
						Inbox inbox = new Gson().fromJson(response, Inbox.class);
						final String language = inbox.getInboxDetails().language;
						// The language is stored even when it is null, before the check below.
						AppSettings.getInstance().setLanguage(language);

						if(language != null) {
							ProfileManager m = ProfileManager.getInstance();
							GeoTrackingService.reserveStop();
							// The replacement keeps the old id and geo-tracking database password
							// but takes the newly verified password. Tracking is stopped before
							// the swap and started again after it.
							Profile newProfile = new Profile(
									profile.getUsername(), 
									password, 
									profile.getUrl(), 
									true);
							newProfile.setId(profile.getId());
							newProfile.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
							m.updateProfile(profile.getId(), newProfile);
							// Pending sync errors held by AppState are cleared once the new
							// profile is in place.
							AppState.getInstance().pendingErrors.clear();

							Inbox inbox1 = InboxStore.getInstance().getInbox(newProfile.getId());
							if(inbox1 != null) {
								ArrayList<Survey> surveys = inbox1.getSurveys();
								if(surveys != null) {
									// Surveys in the stored inbox still reference the old Profile
									// object, so each one is pointed at the replacement.
									for(Survey survey : surveys) {
										survey.setProfile(newProfile);
									}
								}
							}

							GeoTrackingService.reserveStart();
							finishUnlocked();
						} else {
							// A response without a language is reported as a connection problem,
							// and the profile stays locked.
							showError(localize("R.string.sync_unable_to_connect_to_server") + " " + localize("R.string.sync_try_again"), HttpClient.NO_CONNECTION_ERROR);
						}
					} catch (Exception e) {
						showError(localize("R.string.sync_sync_faild") + " " + localize("R.string.sync_try_again"), e);
					}
				}
				super.onPostExecute(response);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows the locked banner with a message for the lock reason; any reason other than
	 * FAILED_ATTEMPTS gets the authentication text. The banner is hidden when the profile is
	 * unlocked.
	 */
	private void updateLockedState() {
		TextView message = (TextView)findViewById(R.id.label_profile_locked_message);
		View view = findViewById(R.id.text_view_profile_locked);
		if(profile.isLocked()) {
			view.setVisibility(View.VISIBLE);
			if(profile.getLockReason() == Profile.LockReason.FAILED_ATTEMPTS) {
				message.setText(localize("R.string.profile_locked_failed_attempts"));
			} else {
				message.setText(localize("R.string.profile_locked_auth"));
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Hints and button labels are set at runtime through localize instead of coming from the
	 * layout.
	 */
	private void setInputHints() {	   

		EditText n = (EditText)findViewById(R.id.edit_text_username);
		n.setHint(localize("R.string.hint_username"));

		n = (EditText)findViewById(R.id.edit_text_password);
		n.setHint(localize("R.string.hint_password"));

		Button b = (Button)findViewById(R.id.button_change_user);
		b.setText(localize("R.string.label_unlock_change_user"));

		b = (Button)findViewById(R.id.button_unlock);
		b.setText(localize("R.string.label_unlock_unlock"));
	}

	private void showErrorMessage(String message) {
		showError(message, null);
	}

	/**
	 * A null error gives a plain message; otherwise the exception is passed to MessageDialog along
	 * with the text.
	 */
	private void showError(String message, Exception error) {

		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(localize("R.string.title_error"));
		dialog.setMessage(message);
		dialog.setException(error);
		dialog.setButtonText(localize("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "message_error");
	}

	/**
	 * Not cancelable, so it stays until dismissLoadingDialog finds it by the "DIALOG_LOADING" tag.
	 */
	private void showLoadingDialog(String message)
	{
		LoadingDialog dialog = new LoadingDialog();
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
	}

	/**
	 * Shared success path: resets the wrong-password counter, clears and saves the
	 * geo-tracking-stopped flag only when it was set, and returns result 12. The null check covers
	 * the exit from onCreate when there is no profile.
	 */
	private void finishUnlocked() {
		failedAttempts = 0;
		if(profile != null && profile.isGeoTrackingIsStoped()) {
			profile.setGeoTrackingIsStoped(false);
			ProfileManager.getInstance().save();
		}
		setResult(12);
		finish();
	}

	/**
	 * During a survey an extra warning comes first; confirming it leads through onClick to
	 * showChangeUserConfirm, so the user confirms twice.
	 */
	protected void onChangeUserClicked() {
		if(getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)) {
			ConfirmDialog.setTag("DIALOG CONFIRM IN SURVEY");
			ConfirmDialog  dialog = ConfirmDialog.newInstance();
			dialog.setTitle(localize("R.string.title_warning"));
			dialog.setMessage(localize("R.string.message_unlcok_userchange_insurvey"));
			dialog.setNegativeText(localize("R.string.button_cancel"));
			dialog.setPositiveText(localize("R.string.button_ok"));
			dialog.show(getSupportFragmentManager(), "DIALOG CONFIRM IN SURVEY");				 
			ConfirmDialog.setListener(this);
		} else {
			showChangeUserConfirm();
		}		
	}

	/**
	 * Locked profiles skip the local password compare and must pass online authentication.
	 */
	protected void onUnlockClicked() {
		if(profile.isLocked()) {
			authenticateOnline();
		} else {
			checkPassword();
		}
	}

	public void showInfoDialog() {
		InfoDialog d = InfoDialog.newInstance();
		d.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dispatches on the tag last set through ConfirmDialog.setTag, not on the dialog object.
		// The in-survey warning leads to the final confirmation, while the change-user and
		// auth-error confirmations both start performUserChange.
		if("DIALOG CONFIRM IN SURVEY".equals(ConfirmDialog.getCurrentTag())) {
			showChangeUserConfirm();
		} else if("CONFIRM CHANGE USER".equals(ConfirmDialog.getCurrentTag())) {
			performUserChange();
		} else if("CONFIRM_AUTH_ERROR_CHANGE_USER".equals(ConfirmDialog.getCurrentTag())) {
			performUserChange();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);
		// getToolbar is non-null only because this layout contains R.id.app_bar, which
		// BaseActivity.setContentView looked up.
		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setLogo(R.drawable.ic_launcher);
		setInputHints();

		passwordField = (EditText)findViewById(R.id.edit_text_password);
		passwordField.setTypeface(Typeface.DEFAULT);

		Button b = (Button)findViewById(R.id.button_unlock);

		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitPassword();
			}   
		});

		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Submits on a hardware Enter key-down or on the keyboard's Done action; returning
				// false leaves the event to the default handling.
				if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						(actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE)) {
					submitPassword();
				}
				return false;
			}
		});

		ArrayList<Profile> profiles = ProfileManager.getInstance().getProfiles();
		// With no stored profile there is nothing to unlock, so the screen exits as unlocked
		// before the username field and change-user button are set up.
		if(profiles == null || profiles.size() < 1) {
			finishUnlocked();
			return;
		}

		// Only the first profile is ever used.
		profile = profiles.get(0);

		EditText e = (EditText)findViewById(R.id.edit_text_username);
		e.setText(profile.getUsername());

		updateLockedState();

		b = (Button)findViewById(R.id.button_change_user);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeUserClicked();
			}   
		});

		// Inside a survey the change-user button is disabled and a localized tip is shown.
		if(getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)) {
			b.setEnabled(false);
			TextView tv = (TextView)findViewById(R.id.textview_lock_screen_tip);
			tv.setText(localize("message_lockscreen_insurvey"));
			tv.setVisibility(View.VISIBLE);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.action_info:
			showInfoDialog();
			break;
		// Stops tracking and closes with result 15; both cases still fall through to
		// super.onOptionsItemSelected.
		case R.id.action_exit_stop_tracking:
			GeoTrackingService.reserveStop();
			setResult(15);
			ActivityLog.log("GEO TR", "Exit/Stop Tracking selected - Lock Screen");
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Detaches this screen from the AppState sync callback while it is not in the foreground.
		AppState.getInstance().setSyncCallback(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// ConfirmDialog keeps one static listener, so it is pointed back at this instance on every
		// resume. Any leftover non-cancelable loading dialog is removed here too.
		ConfirmDialog.setListener(this);
		dismissLoadingDialog();
		super.onResume();
	}

	/**
	 * If any entry's exception message is one of the three authentication-failure strings, both
	 * loops stop and a user change is offered. Otherwise every error is listed in an ErrorsDialog.
	 * Entries with no exception are skipped.
	 */
	public void showSyncErrors(HashMap<String, ArrayList<ErrorEntry>> errors) 
	{
		dismissLoadingDialog();
		boolean hasAuthError = false;
		for(ArrayList<ErrorEntry> list : errors.values())
		{
			for(ErrorEntry entry : list)
			{
				Throwable e = entry.getException();
				if(e != null) {
					if("ERROR_AUTHENTIVATION_FAILURE".equals(e.getMessage()) ||
							"ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(e.getMessage()) ||
							"ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD".equals(e.getMessage())) {
						hasAuthError = true;
						break;
					}
				}
			}
			if(hasAuthError) {
				break;
			}
		}
		if(hasAuthError) {
			showAuthErrorDialog();
		} else {
			ErrorsDialog dialog = ErrorsDialog.newInstance(errors, localize("R.string.sync_errors"));
			dialog.show(getSupportFragmentManager(), "ErrorsDialog");
		}
	}

	/**
	 * Public completion hook that closes the loading dialog and removes the user without the
	 * manifest check done in performUserChange.
	 */
	public void onChangeUserSuccess() {
		dismissLoadingDialog();
		completeChangeUser();
	}

	/**
	 * Single entry point for both the unlock button and the keyboard action.
	 */
	protected void submitPassword() {
		onUnlockClicked();
	}
}
