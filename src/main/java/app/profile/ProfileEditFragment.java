/*
 * Edits or deletes the profile whose id is held in the static profileId field, which callers set
 * through setProfileId before the view is created. The form is filled from ProfileManager. Saving
 * applies the same required-field check, URL pattern and https normalization as the add form, then
 * updates the profile, restarts auto sync and opens the inbox list; unlike adding, it makes no
 * login check. Deleting goes through a confirm dialog whose click comes back to this fragment's
 * onClick, which removes the profile and its opportunities and unregisters push in the background.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import app.sync.ProfileLoginChecker;

import app.ui.ConfirmDialog;
import app.ui.Loadable;
import app.ui.MessageDialog;
import app.ui.PageTab;

import localization.Localizer;

public class ProfileEditFragment extends Fragment implements DialogInterface.OnClickListener, PageTab, Loadable {

	private static final String TAG = "ProfileEditFragment";

	private UrlSpinnerHelper formController;

	/**
	 * Records that the confirm dialog was opened for deletion. It is saved and restored with
	 * instance state, so a re-created fragment still treats the confirmation as a delete.
	 */
	boolean deleting = false;
	/**
	 * Static, so the id survives re-creation of this fragment. The saved id is read only when it
	 * is null.
	 */
	static String profileId;

	View rootView;

	private String getMyString(String key) {
		return Localizer.getInstance().getString(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppContext.noteUserActivity();
		setHasOptionsMenu(true);

		// The listener is held statically by ConfirmDialog, so each new instance registers itself
		// here and again in confirmDelete.
		ConfirmDialog.setListener(this);

		View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		// Assigned to the field before populateFields, which reads the views through it.
		this.rootView = rootView;

		setupLayoutStrings(rootView);

		EditText passwordField = (EditText) this.rootView.findViewById(R.id.editProfilePassword);
		passwordField.setTypeface(Typeface.DEFAULT);

		// Without saved state, profileId is whatever setProfileId last stored.
		if (savedInstanceState != null) {
			if (profileId == null) {
				profileId = savedInstanceState.getString("profileId");
			}
			deleting = savedInstanceState.getBoolean("BUNDLEKEY_DELETING");
		}
		// Both populateFields and the spinner setup require that a profile exists for profileId,
		// since getProfile's result is dereferenced directly.
		populateFields();
		Profile selectedProfile = ProfileManager.getInstance().getProfile(profileId);

		formController = new UrlSpinnerHelper();
		formController.setupUrlSpinner(rootView, this, selectedProfile.getUrl());

		return rootView;

	}

	/**
	 * Updates the profile in place under the same id, then restarts auto sync and geo tracking as
	 * profile creation does.
	 */
	private void saveProfileEdits(String username, String password, String url) {
		ProfileManager.getInstance().updateProfile(profileId, username, password, url);
		MobiAudit a = ((MobiAudit) getActivity());
		a.startAutoSync(true);
		a.openInboxList();
		GeoTrackingService.reserveStart();
	}

	private void confirmDelete() {

		FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();
		// Set before the dialog is shown so that onClick treats the answer as a delete.
		deleting = true;
		
		ConfirmDialog.setTag("DIALOG_CONFIRM_DELETE_PROFILE");
		ConfirmDialog cfd = ConfirmDialog.newInstance();
		cfd.setTitle(getMyString("R.string.title_delete_profile"));
		cfd.setMessage(getMyString("R.string.message_delete_profile"));
		cfd.setPositiveText(getMyString("R.string.button_confirm"));
		cfd.setNegativeText(getMyString("R.string.button_cancel"));
		ConfirmDialog.setListener(this);

		cfd.show(fm, "confirmDialog");
	}

	private void submitEdit() {
		String username = ((EditText) rootView.findViewById(R.id.editProfileUsername)).getText().toString();
		String password = ((EditText) rootView.findViewById(R.id.editProfilePassword)).getText().toString();
		String url = ((EditText) rootView.findViewById(R.id.profileUrl)).getText().toString();

		if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
			FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();;

			MessageDialog msd = MessageDialog.newInstance();
			msd.setTitle(getMyString("R.string.title_all_fileds_required"));
			msd.setButtonText(getMyString("R.string.button_ok"));
			msd.setMessage(getMyString("R.string.message_all_fields_required"));
			msd.show(fm, "dialog");
		} else {
			boolean isValidUrl = ProfileAddFragment.isValidUrl(url, (MobiAudit) getActivity());
			if (!isValidUrl) {
				return;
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
			saveProfileEdits(username, password, url);
		}
	}

	public void populateFields() {
		EditText username = (EditText) rootView.findViewById(R.id.editProfileUsername);

		EditText pass = (EditText) rootView.findViewById(R.id.editProfilePassword);
		
		EditText url = (EditText) rootView.findViewById(R.id.profileUrl);
		Profile selectedProfile = ProfileManager.getInstance().getProfile(profileId);
		username.setText(selectedProfile.getUsername());
		pass.setText(selectedProfile.getPassword());
		url.setText(selectedProfile.getUrl());
	}

	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.action_delete).setTitle(getMyString("R.string.button_delete"));
		menu.findItem(R.id.action_save).setTitle(getMyString("R.string.button_save"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_profile, menu);
		setMenuTitles(menu);

		ProfileManager.getInstance().getProfile(profileId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// In tour mode, both save and delete are blocked with a warning.
		if (AppContext.isTourMode()) {
			FragmentManager fm = ((MobiAudit) getActivity()).getSupportFragmentManager();;
			MessageDialog msd = MessageDialog.newInstance();
			msd.setTitle(getMyString("R.string.title_warning"));
			msd.setButtonText(getMyString("R.string.button_ok"));
			msd.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
			msd.show(fm, "dialog");
			return super.onOptionsItemSelected(item);
		}

		if (item.getItemId() == R.id.action_save) {
			submitEdit();
		} else if (item.getItemId() == R.id.action_delete) {
			confirmDelete();
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Acts only when ConfirmDialog's current tag is the delete tag. The profile object is fetched
	 * before removal so the background task can still unregister push for it, and the language
	 * setting is cleared once no profiles remain. When deleting is false, the current field values
	 * go straight to saveProfileEdits.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if ("DIALOG_CONFIRM_DELETE_PROFILE".equals(ConfirmDialog.getCurrentTag())) {
			if (deleting) {
				final Profile profile = ProfileManager.getInstance().getProfile(profileId);
				ProfileManager.getInstance().removeProfile(profileId);
				OpportunityManager.getInstance().removeForProfile(profileId);
				
				if (ProfileManager.getInstance().getProfiles().size() == 0) {
					
					AppSettings.getInstance().setLanguage("");
				}

				MobiAudit ma = ((MobiAudit) getActivity());
				ma.openInboxList();

				// The unregister call runs on the thread pool after navigation, so its network
				// round trip does not hold up the UI.
				@SuppressLint("NewApi")
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {
						String result = ProfileLoginChecker.unregisterPush(profile);
						new StringBuilder().append("GCM: unregister result- ").append(result);
						return null;
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				String username = ((EditText) rootView.findViewById(R.id.editProfileUsername)).getText().toString();
				String password = ((EditText) rootView.findViewById(R.id.editProfilePassword)).getText().toString();
				String url = ((EditText) rootView.findViewById(R.id.profileUrl)).getText().toString();
				saveProfileEdits(username, password, url);
			}
		}

	}

	private void setupLayoutStrings(View view) {

		EditText user = (EditText) view.findViewById(R.id.editProfileUsername);
		user.setHint(getMyString("R.string.hint_username"));

		EditText pass = (EditText) view.findViewById(R.id.editProfilePassword);
		pass.setHint(getMyString("R.string.hint_password"));

		EditText url = (EditText) view.findViewById(R.id.profileUrl);
		url.setHint(getMyString("R.string.hint_server_url_edit"));
	}

	@Override
	public String getTitle() {
		return getMyString("R.string.title_edit_profile");
	}

	@Override
	public int getPageId() {
		return 33;
	}

	/**
	 * Both values are read back in onCreateView, where profileId is taken from the bundle only if
	 * the static field is null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("profileId", profileId);
		outState.putBoolean("BUNDLEKEY_DELETING", deleting);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must be called before the view is created, since onCreateView and onCreateOptionsMenu read
	 * the id.
	 */
	public void setProfileId(String p) {
		profileId = p;
	}

}
