/*
 * Collects a username, password and server URL for a new profile, checks the login against the
 * server, and only then stores the profile. Submission starts from the save menu item or from the
 * URL field's enter or done key, and goes through submitForm, which guards with syncInProgress.
 * Then validateAndSubmit normalizes the URL, and syncProfile runs the login check on a background
 * task. A successful response stores country, language and server URL in app settings and asks the
 * activity for permissions. The permission callback then creates the profile and navigates to the
 * inbox. When no profile exists yet, a bottom panel offers tour mode and hides while the soft
 * keyboard is open.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.UrlListModel;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import app.sync.ProfileLoginChecker;

import app.ui.LoadingDialog;
import app.ui.Loadable;
import app.ui.MessageDialog;
import app.ui.PageTab;

import localization.Localizer;

import app.permission.PermissionCallback;

import util.HttpClient;

import com.google.gson.Gson;

import app.inbox.InboxChecker;

import java.util.UUID;
import java.util.regex.Pattern;

public class ProfileAddFragment extends Fragment implements PageTab, Loadable {

	/**
	 * Inflated layout; the submit path reads the three input fields back from it.
	 */
	View rootView;
	/**
	 * Argument keys a caller may set to prefill the username field and the URL spinner.
	 */
	public static String usernamePrefillKey = "ARG_USERNAME_PREFILL";
	public static String urlPrefillKey = "ARG_URL_PREFILL";
	private boolean isFirstProfile;
	/**
	 * Looked up only when no profile exists yet and null otherwise, in which case hideBottomPanel
	 * and showBottomPanel do nothing.
	 */
	private View bottomPanel;
	private UrlSpinnerHelper formController;
	private boolean demoMode;
	/**
	 * Login check in flight, kept so onPause can cancel it.
	 */
	private AsyncTask<Void, Void, String> syncTask;
	private int keyboardThreshold;
	/**
	 * Set when a submission starts and cleared on every failure path or after the profile is
	 * created, so repeated enter keys or menu taps during a check are ignored.
	 */
	private boolean syncInProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppContext.noteUserActivity();

		rootView = inflater.inflate(R.layout.fragment_add_profile, container, false);

		setupLayoutStrings(rootView);

		EditText passwordField = (EditText) rootView.findViewById(R.id.profilePassword);
		passwordField.setTypeface(Typeface.DEFAULT);

		// Counted once per view creation; the tour panel is shown and wired only when this is
		// true.
		isFirstProfile = ProfileManager.getInstance().getCount() == 0;

		if (isFirstProfile) {
			bottomPanel = rootView.findViewById(R.id.bottomPanel);
			bottomPanel.setVisibility(View.VISIBLE);
			Button tourMode = (Button) rootView.findViewById(R.id.tour_mode_button);
			tourMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					((MobiAudit) getActivity()).confirmTourMode();
				}
			});
		}

		String urlToPrefill = null;
		Bundle args = getArguments();
		if (args != null && args.containsKey(urlPrefillKey)) {
			urlToPrefill = args.getString(urlPrefillKey);
		}
		if (args != null && args.containsKey(usernamePrefillKey)) {
			EditText e = (EditText) rootView.findViewById(R.id.profileUsername);
			e.setText(args.getString(usernamePrefillKey));
		}

		formController = new UrlSpinnerHelper();
		formController.setupUrlSpinner(rootView, this, urlToPrefill);

		UrlListModel.getInstance().reload();

		EditText e = (EditText) rootView.findViewById(R.id.profileUrl);
		setupEnterKeyListener(e);
		setHasOptionsMenu(true);

		// Pixel amount by which the root view may exceed the content view before the keyboard is
		// treated as open.
		keyboardThreshold = getResources().getDimensionPixelSize(R.dimen.keyboard_threshold);

		final View contentView = rootView.findViewById(R.id.content);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// A large height difference means the soft keyboard is shown
				int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
				// Example: a root height of 1920 px and a content height of 1100 px gives 820, so
				// with any threshold below 820 the panel is hidden. The listener runs on every
				// layout pass, so the panel follows the keyboard both ways.
				if (heightDiff > keyboardThreshold) {
					hideBottomPanel();
				} else {
					showBottomPanel();
				}
			}
		});

		return rootView;
	}

	private void hideBottomPanel() {
		if (bottomPanel != null) {
			bottomPanel.setVisibility(View.GONE);
		}
	}

	private void showBottomPanel() {
		if (bottomPanel != null) {
			bottomPanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defers creation until the activity's permission request reports back. The callback creates
	 * the profile and then unregisters itself, so a later permission event cannot create a second
	 * profile. syncInProgress stays set until then.
	 */
	private void saveProfileWhenReady(final String username, final String password, final String url) {

		final MobiAudit activity = (MobiAudit) getActivity();
		activity.setPermissionCallback(new PermissionCallback() {

			@Override
			public void onEvent() {
				createProfileAndReset(username, password, url);
				activity.setPermissionCallback(null);
			}
		});
		activity.requestPermissions();
	}

	/**
	 * Adds the profile under a random UUID, logs it, starts auto sync and navigates. The count is
	 * read before addProfile, so 0 means this is the first profile: the drawer is then asked to
	 * close and the inbox is shown; otherwise the inbox list opens. A set demo flag marks only
	 * this profile and is then cleared.
	 */
	private void createProfile(String username, String password, String url) {

		int initialProfileCount = ProfileManager.getInstance().getCount();

		Profile newProfile = new Profile(username, password, url);
		UUID id = UUID.randomUUID();
		newProfile.setId(id.toString());
		if (demoMode) {
			demoMode = false;
			newProfile.setMobalyticsDemo(true);
		}
		ProfileManager.getInstance().addProfile(newProfile);

		ActivityLog.log(newProfile.getId(), "0", "PRF CRT", "Profile Created.");
		MobiAudit a = ((MobiAudit) getActivity());
		a.startAutoSync(true);

		if (initialProfileCount > 0) {
			
			a.openInboxList();
		} else {
			
			a.drawerCloseRequested = true;
			a.showInbox(true);

		}
		GeoTrackingService.reserveStart();

	}

	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.action_instructions).setTitle(getMyString("R.string.button_instructions"));
		menu.findItem(R.id.action_save).setTitle(getMyString("R.string.button_add"));
	}

	private void showErrorMessage(String messageContent) {
		showErrorDialog(messageContent, null);
	}

	/**
	 * The exception may be null; it is passed to the dialog together with the message.
	 */
	private void showErrorDialog(String messageContent, Exception exception) {
		MessageDialog msd = MessageDialog.newInstance();
		msd.setTitle(getMyString("R.string.title_error"));
		msd.setMessage(messageContent);
		msd.setException(exception);
		msd.setButtonText(getMyString("R.string.button_ok"));
		msd.show(getActivity().getSupportFragmentManager(), "message_error");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.add_profile, menu);
		// Titles are set before the instructions item is removed, because setMenuTitles looks that
		// item up with findItem, which returns null once it is gone.
		setMenuTitles(menu);
		menu.removeItem(R.id.action_instructions);

	}

	public static boolean isValidUrl(String url, MobiAudit activity) {
		Pattern pattern = Pattern.compile("^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$");

		if (!pattern.matcher(url).matches()) {

			FragmentManager fm = activity.getSupportFragmentManager();
			MessageDialog msd = MessageDialog.newInstance();
			msd.setTitle(Localizer.getInstance().getString("title_error"));
			msd.setButtonText(Localizer.getInstance().getString("R.string.button_ok"));
			msd.setMessage(Localizer.getInstance().getString("ma_sync_wrong_url"));
			msd.show(fm, "dialog");
			return false;
		}
		return true;
	}

	private void setupEnterKeyListener(EditText field) {
		// Bind the enter key to the submit button. Surely there is a way to do
		// this from the auto-generated layout xml?
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on an Enter key-down event or on the IME done action. Returning false
				// leaves the event to default handling. If both trigger, the syncInProgress guard
				// in submitForm absorbs the second call.
				if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					submitForm();
				}
				return false;
			}
		});
	}

	private String getMyString(String key) {
		return Localizer.getInstance().getString(key);
	}

	private void setupLayoutStrings(View view) {

		EditText user = (EditText) view.findViewById(R.id.profileUsername);
		user.setHint(getMyString("R.string.hint_username"));

		EditText pass = (EditText) view.findViewById(R.id.profilePassword);
		pass.setHint(getMyString("R.string.hint_password"));

		EditText url = (EditText) view.findViewById(R.id.profileUrl);
		url.setHint(getMyString("R.string.hint_server_url"));

		TextView bp = (TextView) view.findViewById(R.id.tourMessage);
		bp.setText(getMyString("R.string.message_add_profile_take_a_tour"));

		Button tour = (Button) view.findViewById(R.id.tour_mode_button);
		tour.setText(getMyString("R.string.title_tour_mode"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_save) {
			submitForm();
		} else if (item.getItemId() == R.id.action_instructions) {
			openTour();
		}
		return super.onOptionsItemSelected(item);
	}

	private void createProfileAndReset(String username, String password, String url) {
		createProfile(username, password, url);
		syncInProgress = false;
	}


	private void openTour() {
		((MobiAudit) getActivity()).showInfoDialog();
	}

	/**
	 * Only one submission runs at a time. validateAndSubmit returns true once syncProfile has
	 * started; from then on the sync task or profile creation is responsible for clearing the
	 * flag.
	 */
	private void submitForm() {
		if (syncInProgress) {
			return;
		}
		syncInProgress = true;
		boolean success = validateAndSubmit();
		if (!success) {
			syncInProgress = false;
		}
	}


	/**
	 * Returns false without starting anything in tour mode, when any field is empty, or when the
	 * URL fails isValidUrl; each case shows its own dialog.
	 */
	private boolean validateAndSubmit() {
		if (AppContext.isTourMode()) {
			FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();;
			MessageDialog msd = MessageDialog.newInstance();
			msd.setTitle(getMyString("R.string.title_warning"));
			msd.setButtonText(getMyString("R.string.button_ok"));
			msd.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
			msd.show(fm, "dialog");
			return false;
		}
		// Hides the soft keyboard before any dialog or the loading screen appears.
		if (rootView != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
		}
		String username = ((EditText) rootView.findViewById(R.id.profileUsername)).getText().toString();
		String password = ((EditText) rootView.findViewById(R.id.profilePassword)).getText().toString();
		String url = ((EditText) rootView.findViewById(R.id.profileUrl)).getText().toString();

		if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
			final FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();;
			MessageDialog msd = MessageDialog.newInstance();
			msd.setTitle(getMyString("R.string.title_all_fileds_required"));
			msd.setButtonText(getMyString("R.string.button_ok"));
			msd.setMessage(getMyString("R.string.message_all_fields_required"));
			msd.show(fm, "dialog");
		} else {
			boolean isValidUrl = isValidUrl(url, (MobiAudit) getActivity());
			if (!isValidUrl) {
				return false;
			}

			if (url.startsWith("http://")) {
				url = "https://" + url.substring(7);
			} else if (!url.startsWith("https://")) {
				url = "https://" + url;
			}
			// A trailing "..." is shorthand for the default host
			if (url.endsWith("...")) {
				String begining = url.substring(0, url.length() - 2);
				url = begining + "audithost.example";
			}

			syncProfile(username, password, url);

			return true;
		}
		return false;
	}

	/**
	 * Runs ProfileLoginChecker.checkLogin on the thread pool behind the loading dialog and
	 * interprets the returned string on the main thread. null means no connection, and the last
	 * HTTP exception is shown. A response containing authenticationFailure splits into blocked
	 * with a forced password change, blocked, or wrong password. Anything else is parsed as an
	 * Inbox.
	 */
	@SuppressLint("NewApi")
	private void syncProfile(final String username, final String password, final String url) {
		showLoadingDialog(getMyString("R.string.message_loading"));
		syncTask = new AsyncTask<Void, Void, String>() {

			private Profile profile;

			@Override
			protected String doInBackground(Void... unused) {
				profile = new Profile(username, password, url);
				return ProfileLoginChecker.checkLogin(profile);
			}

			@Override
			protected void onPostExecute(String result) {
				dismissLoadingDialog();
				if (result == null) {
					showErrorDialog(getMyString("R.string.sync_unable_to_connect_to_server") + " " + getMyString("R.string.sync_try_again"), HttpClient.lastException);
					syncInProgress = false;
				} else {
					if (result.indexOf("authenticationFailure") > -1) {
						if (result.indexOf("AccountBlocked") > -1) {
							if (result.contains("ForcePasswordChange")) {
								showErrorMessage(getMyString("ma_message_force_password_change_add_profile"));
							} else {
								showErrorMessage(getMyString("ma_message_account_blocked"));
							}

							syncInProgress = false;
						} else {
							showErrorMessage(getMyString("R.string.sync_wrong_password"));
							syncInProgress = false;
						}
					} else {
						try {
							Inbox inbox = new Gson().fromJson(result, Inbox.class);
							// When InboxChecker.validate returns true, the flow stops here:
							// nothing is saved and the form can be submitted again.
							boolean isResponseValid = InboxChecker.validate(ProfileAddFragment.this, profile, inbox);
							if (isResponseValid) {
								syncInProgress = false;
								return;
							}
							// The server's language and country, together with the normalized URL,
							// go into app settings before the profile exists.
							String language = inbox.getInboxDetails().language;
							String country = inbox.getInboxDetails().country;
							AppSettings.getInstance().setCountry(country);
							AppSettings.getInstance().setServerUrl(url);
							AppSettings.getInstance().setLanguage(language);
							saveProfileWhenReady(username, password, url);

						} catch (Exception e) {
							e.printStackTrace();
							showErrorDialog(getMyString("R.string.sync_sync_faild") + " " + getMyString("R.string.sync_try_again"), e);
							syncInProgress = false;
						}
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		};
		syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	@Override
	public void onPause() {
		// A cancelled AsyncTask skips onPostExecute, so the dialog and the flag are reset here;
		// otherwise the form would stay locked on return.
		if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
			syncTask.cancel(true);
			dismissLoadingDialog();
			syncInProgress = false;
		}

		super.onPause();
	}

	/**
	 * Finds the dialog by the tag that showLoadingDialog uses. dismissAllowingStateLoss lets this
	 * run after state has been saved. Any exception, such as one from having no activity, is only
	 * printed.
	 */
	public void dismissLoadingDialog() {
		try {
			LoadingDialog frag = ((LoadingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING"));
			if (frag != null) {
				frag.dismissAllowingStateLoss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not cancelable, so the user cannot dismiss it while the login check runs; it closes only
	 * through dismissLoadingDialog.
	 */
	public void showLoadingDialog(String message) {
		LoadingDialog loadingDialog = new LoadingDialog();

		loadingDialog.setMessage(message);
		loadingDialog.setCancelable(false);
		loadingDialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
	}

	

	@Override
	public String getTitle() {
		return getMyString("R.string.title_add_profile");
	}

	@Override
	public int getPageId() {
		return 32;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		new StringBuilder().append("AA").append(data);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
