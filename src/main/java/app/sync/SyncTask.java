/*
 * Runs one background pass that brings every stored profile's local inbox in line with the server.
 * For each profile it fetches the inbox, recreates or posts surveys held on the device, and
 * downloads changed form definitions (protos), datasets, file resources, survey data and
 * attachments, then quotas and logs. doInBackground calls runSync, which walks the profiles with
 * the current one first and calls the helpers in a fixed order. Later steps rely on the inbox and
 * the surveysByServerId map that earlier steps updated. Failures in one profile's pass are caught
 * and recorded in the caller's errorsByProfileId map. Progress goes through publishProgress to the
 * listener on the UI thread.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.OnboardingResponse;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.AttachmentImageRepository;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.quotas.QuotaManager;
import com.cylara.mobiaudit.quotas.QuotaSet;
import com.cylara.mobiaudit.quotas.QuotaSync;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.survey.AudioAttachmentCapture;
import com.cylara.mobiaudit.survey.VideoAttachmentCapture;
import com.cylara.mobiaudit.sync.EmptyFileException;
import com.cylara.mobiaudit.sync.dao.CorruptedViewStateException;
import com.cylara.mobiaudit.sync.dao.EmptyViewStateException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;

import app.storage.EncryptedDatabaseHelper;
import app.storage.RawDatasetDatabase;
import app.storage.DatasetChangeTracker;

import app.api.FormRow;
import util.DateDiffHelper;
import u3.FileStorage;
import util.HtmlText;
import util.HttpClient;
import com.google.gson.Gson;
import localization.Localizer;
import errors.ExceptionFormatter;
import app.auth.AuthResponse;
import app.auth.ProfileEntry;
import app.progress.ByteProgressListener;
import app.widgets.InboxWidgets;
import app.persistence.StorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask whose background result is always true once runSync returns; the real outcome is
 * carried by errorsByProfileId and the saved inboxes, not by the Boolean.
 */
public class SyncTask extends AsyncTask<Void, ProgressUpdate, Boolean> {
	private SyncCallback progressListener;
	private CompletionListener completionListener;
	private PowerManager.WakeLock wakeLock;
	/**
	 * When enabled, runSync limits the pass to the current profile only; if no flag was set
	 * through setThrottle, runSync creates a default Flag before reading it.
	 */
	private Flag throttle;
	/**
	 * When true, surveys whose ids are in skipSurveyIds are skipped, saved surveys are marked
	 * complete instead of posted, and conflicts resolve to the server copy without asking the
	 * user.
	 */
	private boolean filterBySkipSet;
	/**
	 * Server survey ids excluded from the survey loop; only consulted when filterBySkipSet is
	 * true.
	 */
	private HashSet<String> skipSurveyIds;
	private final String logTag = SyncContext.class.getName();
	/**
	 * Owned by the caller and filled through recordError, so the caller reads the collected errors
	 * from the same map after the task finishes.
	 */
	private final HashMap<String, ArrayList<ErrorEntry>> errorsByProfileId;
	private InboxStore inboxManager;
	private ProfileManager profileManager;
	/**
	 * Working map of surveys keyed by server id for the profile being synced; set by
	 * syncOAuthInbox or the survey loop in runSync, updated by finishSurveySync, and handed to
	 * markMissingSurveysGrayed when a pass fails.
	 */
	HashMap<String, Survey> surveysByServerId;

	/**
	 * Takes the shared error map by reference and binds the profile and inbox singletons used by
	 * every helper.
	 */
	public SyncTask(boolean filterBySkipSet, HashSet<String> skipSurveyIds,//
			HashMap<String, ArrayList<ErrorEntry>> errorsByProfileId) {
		super();
		this.filterBySkipSet = filterBySkipSet;
		this.skipSurveyIds = skipSurveyIds;
		this.errorsByProfileId = errorsByProfileId;
		profileManager = ProfileManager.getInstance();
		inboxManager = InboxStore.getInstance();
	}

	/**
	 * Acquires a partial wake lock once per task so the CPU keeps running while the screen is off;
	 * a second call is a no-op because the lock field is already set.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager tmpPowerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = tmpPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNC: WAKE LOCK!");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	private void addProfileError(Profile profile, String error) {
		recordError(profile.getId(), error, null);
	}

	private void addProfileErrorWithCause(Profile profile, String error, Exception cause) {
		recordError(profile.getId(), error, cause);
	}

	/**
	 * Builds the survey-specific part of the form body that postSurvey appends to the credentials.
	 * Every value starts with "&", so the result is concatenated directly. Generation "3" surveys
	 * send their stored view state compressed and encoded; other generations send geolocations,
	 * parsed XML and skips. An empty or missing view state throws EmptyViewStateException, which
	 * postSurvey and the conflict logger treat as nothing to send.
	 */
	private String buildSurveyParams(Profile profile, Survey survey, boolean generateChunk) throws Exception {
		String url = "";
		url += "&INSTANCE=" + survey.getServerID();
		url += "&PROTO=" + survey.getProtoId();
		url += "&HEAD_DATE=" + survey.getHeadDate();
		url += "&HEAD_TIME=" + survey.getHeadTime();
		if (generateChunk) {
			url += "&useClient=1";
		}
		if (survey.getHeadTimeOut() != null) {
			url += "&HEAD_TIMEOUT=" + survey.getHeadTimeOut();
		}

		// Generation "3" surveys keep their answers as a view state file, so that file is the
		// payload instead of the parsed XML.
		if ("3".equals(survey.getGenerationVersion())) {
			String vs = SurveyFileStore.readViewState(profile.getId(), survey.getId(), profile.isEncrytedFileFormatV2());
			if (vs == null || "".equals(vs)) {
				throw new EmptyViewStateException();
			}
			url += "&vscompressed=true&ViewState=" + compressAndEncode(vs);
		} else {
			ArrayList<GeoLocation> geoEntries = inboxManager.getGeoLocations(profile.getId(), survey.getId());
			String geodata = "&GEOINFO=";
			for (GeoLocation geoLocation : geoEntries) {
				geodata += geoLocation.getGeoString();
			}
			url += geodata;
			url += survey.getParsedXML();
			url += "&SKIPS=" + survey.getSkipped();
		}

		if (survey.getLocalShopperNote() != null && !survey.getLocalShopperNote().equals("")) {
			url += "&NONSURVEYpostNote=" + HtmlText.encode(survey.getLocalShopperNote());
		}

		// Times are stored in milliseconds and sent in seconds. Idle is app time minus active
		// time, floored at zero: for 90,000 ms active and 120,000 ms total, duration is 120 and
		// idle is 30. If active exceeds total, idle becomes 0.
		long spentInSurvey = survey.getActiveTime() / 1000;
		long spentInApp = (survey.getTotalTime() / 1000);
		long diff = (spentInApp - spentInSurvey);
		diff = diff < 0 ? 0 : diff;
		url += "&IN_SURVEY_DURATION=" + spentInApp;
		url += "&IN_SURVEY_IDLE=" + diff;
		url += "&TRACK_VERSION=2";

		return url;
	}

	/**
	 * Asks the server to create an instance for a survey that exists only on the device, using
	 * matrix as the template or previous server id. Returns a successful result with new ids when
	 * stat is "ok". Returns an unsuccessful result when stat is "error", which makes
	 * recoverMissingSurveys drop the survey. Throws for no response, missing ids or any other
	 * stat.
	 */
	private SurveyCreateResult createSurvey(Survey survey, String matrix, boolean generateChunk) throws Exception {
		new StringBuilder().append("E1: createSurvey - sid: ").append(survey.getServerID()).append(" matrix:")//
				.append(matrix).append(" completed: ").append(generateChunk);

		// Profile id and local survey id joined with no separator form the key passed with the
		// creation request, the same shape as the open-survey key compared in runSync.
		String idsColated = survey.getProfile().getId() + survey.getId();
		HttpClient c = ServerApi.requestSurveyCreation(survey.getProfile(), matrix, idsColated, generateChunk);
		String result = c.post();
		if (result == null) {
			ActivityLog.log(survey.getProfile().getId(), //
					survey.getIdForLogs(), "ERROR CRT",
					"Error Creating a survey. HTTP Status!=200 (" + c.getStatusCode() + ") Check for dumps. Matrix:" + matrix
							+ " Comp:" + generateChunk);
			throw new Exception("ERROR_NO_CONNECTION");
		} else {
			String stat = HtmlText.getAttribute(result, "stat");

			if ("ok".equals(stat)) {
				String instanceId = HtmlText.getAttribute(result, "instanceId");
				String versionID = HtmlText.getAttribute(result, "versionId");
				SurveyCreateResult m = null;
				// A stat of "ok" without both ids cannot be stored, so it is treated like a server
				// failure and the survey stays local for the next pass.
				if (instanceId == null || versionID == null) {
					ActivityLog.log(survey.getProfile().getId(), //
							survey.getIdForLogs(), "ERROR CRT",
							"Error Creating a survey. Invalid ids. Resp:" + result + " Matrix:" + matrix + " Comp:"
									+ generateChunk);
					throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
				}

				ActivityLog.log(survey.getProfile().getId(), //
						survey.getIdForLogs(), "CREATE",
						"Survey created on server: " + instanceId + " Resp:" + result + " Matrix:" + matrix + " Comp:"
								+ generateChunk);
				m = new SurveyCreateResult(true, instanceId, versionID);

				return m;
			} else if ("error".equals(stat)) {
				new StringBuilder().append("E1: could not create: ").append(result);
				// Before the survey is discarded, its data is written to the activity log so the
				// answers can still be recovered from the log. An unreadable view state becomes
				// CorruptedViewStateException, which recoverMissingSurveys handles by dropping the
				// survey.
				String data;
				if ("3".equals(survey.getGenerationVersion())) {
					String viewstate;
					try {
						viewstate = SurveyFileStore.readViewState(survey.getProfile().getId(), survey.getId(),
								survey.getProfile().isEncrytedFileFormatV2());
					} catch (RuntimeException e) {
						throw new CorruptedViewStateException(e);
					}
					data = viewstate != null ? compressAndEncode(viewstate) : "";

				} else {
					data = survey.getSkipped() + survey.getParsedXML();
				}
				ActivityLog.log(survey.getProfile().getId(), //
						survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Removing. Resp:" + result + " Matrix:" + matrix + " Comp:"
								+ generateChunk + " Data: " + data);
				return new SurveyCreateResult(false, "", "");
			} else {
				ActivityLog.log(survey.getProfile().getId(), //
						survey.getIdForLogs(), "ERROR CRT",
						"Error Creating a survey. Resp:" + result + " Matrix:" + matrix + " Comp:" + generateChunk);
				throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
			}
		}
	}

	/**
	 * Compresses text with raw deflate (no zlib header, because nowrap is true) and writes the
	 * bytes as unpadded-line, URL-safe Base64, so the result can sit in a form body. Any failure
	 * is rethrown as ERROR_INTERNAL_SERVER_ERROR with the cause attached.
	 */
	private String compressAndEncode(String data) throws Exception {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Base64OutputStream b64Out = new Base64OutputStream(out, Base64.NO_WRAP | Base64.URL_SAFE);
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

			// The streams are chained so bytes flow from deflate into Base64 into memory; closing
			// the deflate stream first flushes the last compressed block before the Base64 stream
			// is finished.
			DeflaterOutputStream gzos = new DeflaterOutputStream(b64Out, deflater);
			gzos.write(data.getBytes("UTF-8"));
			gzos.flush();
			gzos.close();

			b64Out.flush();
			b64Out.close();

			String result = new String(out.toByteArray());

			new StringBuilder().append("VSS: compressAndBase64, size: ").append(result.length());
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR", e);
		}
	}

	/**
	 * Downloads a location logo into the images directory once; a file already present under the
	 * name derived from the URL is not fetched again. Blank URLs are ignored, and failures are
	 * only printed, so a missing logo never stops the sync.
	 */
	private void downloadLocationLogo(Profile profile, String logoURL) {
		try {
			if (logoURL != null && !logoURL.trim().equals("")) {
				// Relative logo paths are resolved against the profile's server URL: with a
				// profile URL ending in "/x" and the logo "/a.png", the fetched URL becomes
				// "/x/a.png" appended to that base.
				if (!logoURL.startsWith("http://") && !logoURL.startsWith("https://")) {
					logoURL = profile.getUrl() + logoURL;
				}
				String fileName = SurveyFileStore.getFileNameForUrl(logoURL);
				File file = new File(FileStorage.getImagesDir(), fileName);
				if (!file.exists()) {

					HttpClient c = ServerApi.requestFile(profile, logoURL);
					if (c.saveTo(fileName)) {
						new StringBuilder().append("SY: image downloaded: ").append(logoURL);
					} else {
						new StringBuilder().append("SY: image download failed: ").append(logoURL);
					}
				}
			}
		} catch (Exception e) {
			profile.getProfileStringInbox();
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a form definition as raw bytes into the proto file for this profile and proto; the
	 * boolean from saveTo tells runSync whether to abort the profile.
	 */
	private boolean downloadProto(Profile profile, Proto proto) {
		HttpClient client = ServerApi.requestProto(profile, proto.getProtoSurveyID(), proto.getGenerationVersion());
		String fileName = SurveyFileStore.getProtoFilename(profile, proto);
		client.setRawDownload(true);
		return client.saveTo(fileName);
	}

	/**
	 * Replaces the local data of an open survey with the server copy, then reconciles its
	 * attachments and logo. Closed surveys are left untouched. A null fetch throws
	 * ERROR_NO_CONNECTION with the last HTTP error as cause.
	 */
	private void downloadSurvey(Profile profile, Survey survey) throws Exception {
		if (survey.isClosed()) {
			return;
		}

		new StringBuilder().append("SYNC: survey ").append(survey.getName()).append(" ").append(survey.getId())
				.append(" ").append(survey.getProtoId());
		String surveyData = ServerApi.fetchSurvey(profile, survey.getServerID(), survey.getGenerationVersion());
		if (surveyData == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
		}
		if ("3".equals(survey.getGenerationVersion())) {
			// the survey data and the view state are separated by a marker of 44 characters
			int firstIndex = surveyData.indexOf("vsssb0b75eb7-82fe-4f2d-b05c-e466f3f12df0vsss");
			// Without the marker, the whole response is survey data and any existing view state
			// file is left as it was.
			if (firstIndex < 0) {
				SurveyFileStore.writeSurveyData(profile.getId(), survey.getId(), surveyData);
			} else {
				SurveyFileStore.writeSurveyData(profile.getId(), survey.getId(), surveyData.substring(0, firstIndex));
				String vs = surveyData.substring(firstIndex + 44);
				SurveyFileStore.writeViewState(profile.getId(), survey.getId(),//
						vs);
			}
		} else {
			SurveyFileStore.writeSurveyData(profile.getId(), survey.getId(), surveyData);
		}
		// A survey the server reports with no images has its local attachment records removed, so
		// stale files do not stay linked to it.
		if (survey.getImageCount() > 0) {
			syncAttachments(profile, survey);
		} else {
			survey.setHasAttachments(false);
			removeAttachments(profile, survey);
		}
		downloadLocationLogo(profile, survey.getLocationLogoUnescaped());
		survey.initLocationLogoLocalURL();
	}

	/**
	 * Records the generic sync error and a localized message naming the survey, then throws so
	 * postSurvey stops before the survey body is sent.
	 */
	private void failAttachmentRejected(Profile profile, Survey survey, String errorSource) throws Exception {
		addProfileError(profile, profile.getProfileStringSyncError());
		addProfileError(
				profile,
				String.format(getLocalizedString("ma_sync_error_attachment_rejected"), survey.getId(),
						survey.getEscapedName(), survey.getEscapedLocation()));
		throw new Exception("ERROR_MEDIA_HUB_ATTACHMENT_REJECTED " + errorSource);

	}

	/**
	 * Fetches the inbox JSON for a profile and maps failure markers in the response text to the
	 * error codes that handleSyncError understands. A null response means no connection;
	 * "authenticationFailure" with "AccountBlocked" means blocked unless "ForcePasswordChange" is
	 * present, which means a forced password change.
	 */
	private Inbox fetchInbox(Profile currentProfile) throws Exception {
		String result = ServerApi.getInbox(currentProfile);
		if (result == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
		} else if (result.indexOf("authenticationFailure") > -1) {
			if (result.indexOf("AccountBlocked") > -1) {
				if (!result.contains("ForcePasswordChange")) {
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE_BLOCKED");
				} else {
					// On a forced password change, the activity's close callback runs only when
					// the failing profile is the one currently selected.
					if (ProfileManager.getInstance().getCurrentProfile() == currentProfile) {
						MobiAudit audit = SyncContext.getInstance().getActivity();
						if (audit != null) {
							audit.runCloseCallback();
						}
					}
					throw new Exception("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD");
				}
			} else {
				throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
			}
		} else {
			return new Gson().fromJson(result, Inbox.class);
		}
	}

	private String getLocalizedString(String key) {
		return Localizer.getInstance().getString(key);
	}

	/**
	 * Reports whether any server survey has a location id (locid) absent from the local surveys.
	 * runSync passes the result to syncResources so datasets with filtering are reloaded when new
	 * locations appear. For local locids {A, B} and server {B, C}, the result is true.
	 */
	private boolean hasNewLocations(Survey[] oldSrv, ArrayList<Survey> newSrv) {
		HashSet<String> oldIds = new HashSet<String>();
		for (Survey entry : oldSrv) {
			oldIds.add(entry.getLocid());
		}

		int length = newSrv.size();
		for (int i = 0; i < length; i++) {
			Survey entry = newSrv.get(i);
			if (!oldIds.contains(entry.getLocid())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Logs the exception to the profile's activity log and turns it into two user-facing errors:
	 * the profile's generic sync error and a localized explanation chosen from the exception
	 * message. Connection, authentication, blocked and password-change codes each get their own
	 * text; any other message, or none, gets the plain failure text.
	 */
	private void handleSyncError(Profile currentProfile, Exception e) {
		if (currentProfile != null) {
			ActivityLog.log(currentProfile.getId(), //
					"", "SYNC ERROR", ExceptionFormatter.format(e));
		}

		if (e.getMessage() != null) {
			if (e.getMessage().equals("ERROR_NO_CONNECTION")) {
				addProfileError(currentProfile, currentProfile.getProfileStringSyncError());
				addProfileErrorWithCause(currentProfile, getLocalizedString("R.string.sync_sync_faild") + " "
						+ getLocalizedString("R.string.sync_unable_to_connect_to_server") + " "
						+ getLocalizedString("R.string.sync_try_again"), e);
			} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE")
					|| e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")
					|| e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")) {
				addProfileError(currentProfile, currentProfile.getProfileStringSyncError());
				String prefix = getLocalizedString("R.string.sync_sync_faild") + " ";
				String messageSuffix = null;

				if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")) {
					messageSuffix = getLocalizedString("ma_message_account_blocked");
				} else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD")) {
					messageSuffix = getLocalizedString("ma_message_force_password_change");
				} else {
					messageSuffix = getLocalizedString("R.string.sync_wrong_password");
				}

				addProfileErrorWithCause(currentProfile, prefix + messageSuffix, e);
			} else {
				addProfileError(currentProfile, currentProfile.getProfileStringSyncError());
				addProfileErrorWithCause(currentProfile, getLocalizedString("R.string.sync_sync_faild"), e);
			}
		} else {
			e.printStackTrace();
			addProfileError(currentProfile, currentProfile.getProfileStringSyncError());
			addProfileErrorWithCause(currentProfile, getLocalizedString("R.string.sync_sync_faild"), e);
		}
	}

	/**
	 * After a failed pass, adds server surveys that the local map does not yet hold, marked
	 * grayed, and saves the inbox. The survey loop in runSync re-downloads grayed surveys on a
	 * later pass. With no fetched result (for example no connection) there is nothing to compare,
	 * so nothing changes.
	 */
	private void markMissingSurveysGrayed(Profile profile, Inbox inbox, Inbox result, HashMap<String, Survey> smap) {
		if (result == null) {
			// no connection, we have nothing to compare surveys with
			return;
		}
		if (smap == null) {
			smap = inbox.getSurveysByServerSurveyId();
		}
		// The id set from result is modified by removeAll, which relies on getSurveyServerIds
		// returning a set the caller may change.
		Set<String> ids = result.getSurveyServerIds();
		ids.removeAll(smap.keySet());
		HashMap<String, Survey> resultSmap = result.getSurveysByServerSurveyId();
		String[] ids2insert = ids.toArray(new String[0]);
		for (String sid : ids2insert) {
			Survey checkDupe = resultSmap.get(sid);
			checkDupe.grayed = true;
			smap.put(sid, checkDupe);
		}
		inbox.setSurveys(smap);
		saveInbox(profile);
	}

	/**
	 * Used instead of posting when filterBySkipSet is set: the server copy is marked synced and
	 * complete and keeps the local attachment flags, so runSync can store it in place of the local
	 * survey.
	 */
	private void markSurveyComplete(Profile profile, Survey localSurvey, Survey remoteSurvey) {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		remoteSurvey.setSync(true);
		remoteSurvey.setStat("complete");

		if (localSurvey != null) {
			remoteSurvey.setAllowAttachments(localSurvey.isAllowAttachments());
			remoteSurvey.setHasAttachments(localSurvey.isHasAttachments());
		}
	}

	private void onSyncStart(Profile profile) {
	}

	/**
	 * Appends an error to the profile's list, creating the list on the first error, and puts it
	 * back under the same profile id.
	 */
	private void recordError(String profileId, String message, Exception e) {
		ArrayList<ErrorEntry> errors = errorsByProfileId.get(profileId);
		if (errors == null) {
			errors = new ArrayList<ErrorEntry>();
		}

		ErrorEntry error = new ErrorEntry(message, e);
		errors.add(error);
		errorsByProfileId.put(profileId, errors);
	}

	/**
	 * Refreshes account data and profile entries for the current profile only, whatever profile
	 * runSync is iterating. An empty response is treated as a server error and an
	 * "authenticationFailure" marker as a wrong password.
	 */
	private void refreshProfileData() throws Exception {
		Profile profile = ProfileManager.getInstance().getCurrentProfile();
		if (profile == null) {
			return;
		}
		String result = ServerApi.getAccountData(profile);
		if (result == null || "".equals(result)) {
			throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
		} else if (result.indexOf("authenticationFailure") > -1) {
			throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
		} else {

			AuthResponse response = AuthResponse.parse(result);
			ProfileManager.getInstance().setAccount(response.getAccount());
			ArrayList<ProfileEntry> profiles = response.getProfiles();
			ProfileManager.getInstance().setProfileEntries(profiles);
		}
	}

	/**
	 * Fetches onboarding status for the current profile and, when it is a version error, version
	 * warning or onboarding request, stores it in the inbox details and shows the onboarding
	 * screen on the UI thread. Every failure is swallowed so onboarding never blocks the sync.
	 */
	private void checkOnboarding() {
		Profile profile = ProfileManager.getInstance().getCurrentProfile();
		if (profile == null) {
			return;
		}
		try {
			String result = ServerApi.getOnboarding(profile);
			OnboardingResponse response = new Gson().fromJson(result, OnboardingResponse.class);
			if (response == null) {
				return;
			}
			Inbox tmpInbox = inboxManager.getInbox(profile.getId());
			if ("versionError".equals(response.getStatus()) || "versionWarning".equals(response.getStatus())
					|| "onboarding".equals(response.getStatus())) {
				// Version statuses record the app version they were seen with, so the stored
				// status can later be compared with the running version.
				if ("versionError".equals(response.getStatus()) || "versionWarning".equals(response.getStatus())) {
					response.versionAtSync = AppContext.getVersionName();
				}

				tmpInbox.getInboxDetails().onboarding = response;
				saveInbox(profile);
				if (SyncContext.getInstance().getActivity() != null) {
					SyncContext.getInstance().getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							SyncContext.getInstance().getActivity().showOnboarding();

						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the lock only while it is held and clears the field, so acquireWakeLock can take a
	 * new one on a later call.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Drops the local table of a dataset resource. Resources of any other node type are stored in
	 * the encrypted helper database and are cleared by clearResourceData. Errors are printed and
	 * ignored, and both handles are closed in finally.
	 */
	private void clearDatasetData(final Resource resource, final Profile profile) {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			clearResourceData(resource, profile);

			return;
		}

		SQLiteDatabase db = null;
		RawDatasetDatabase rawDataSetDatabase = null;

		try {

			rawDataSetDatabase = new RawDatasetDatabase(AppContext.getContext(), profile.getId());
			db = rawDataSetDatabase.openWritable();

			// Remove the stored data of this resource
			RawDatasetDatabase.dropTable(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the database if it was opened
			if (db != null) {
				db.close();
			}

			// Close the reference to the database
			if (rawDataSetDatabase != null) {
				rawDataSetDatabase.close();
			}
		}
	}

	/**
	 * Drops a resource's table from the encrypted per-profile database; used for datasets of the
	 * other node type. Errors are ignored, and handles opened before a failure are still closed.
	 */
	private void clearResourceData(final Resource resource, final Profile profile) {
		SQLiteDatabase db = null;
		EncryptedDatabaseHelper resoursesDataSetDatabase = null;

		try {

			resoursesDataSetDatabase = new EncryptedDatabaseHelper(AppContext.getContext(), profile.getId());
			db = resoursesDataSetDatabase.openWritable();

			// Remove the stored data of this resource
			EncryptedDatabaseHelper.dropTable(db, resource.getGuid());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close the database if it was opened
			if (db != null) {
				db.close();
			}

			// Close the reference to the database
			if (resoursesDataSetDatabase != null) {
				resoursesDataSetDatabase.close();
			}
		}
	}

	/**
	 * Tells the server about every survey the user discarded on the device. An id is removed from
	 * the profile's discard list only when the server call succeeds, so failed ones are retried on
	 * the next sync.
	 */
	private void removeDiscardedSurveys(Profile profile) {
		if (profile.getDiscardedSurvey() == null) {
			return;
		}
		// Iterating a copied array lets discardedRemove change the underlying collection during
		// the loop.
		Object[] list = profile.getDiscardedSurvey().toArray();
		for (Object object : list) {
			String serverSurveyId = (String) object;
			if (ServerApi.discardSurvey(profile, serverSurveyId)) {
				profile.discardedRemove(serverSurveyId);
			}
		}
	}

	/**
	 * Deletes every stored attachment of a survey and saves the emptied map; when there are none,
	 * nothing is written.
	 */
	private void removeAttachments(Profile profile, Survey survey) {
		AttachmentImageRepository imageRepo = AttachmentImageRepository.getInstance();
		HashMap<String, AttachmentImage> attachments = imageRepo.getAttachments(profile, survey);
		Set<String> ids = new HashSet<String>();
		ids.addAll(attachments.keySet());
		String[] removeList = ids.toArray(new String[0]);
		if (removeList.length > 0) {
			for (String key : removeList) {
				imageRepo.delete(attachments.get(key));
				attachments.remove(key);
			}
			imageRepo.saveAttachments(profile, survey, attachments);
		}
	}

	/**
	 * Storage failures are recorded as profile errors instead of being thrown, so a failed save
	 * does not end the profile's pass.
	 */
	private void saveInbox(Profile profile) {
		try {
			InboxStore.getInstance().saveInbox(profile.getId());
		} catch (StorageException e) {
			addProfileError(profile, profile.getProfileStringSyncError());
			addProfileErrorWithCause(profile, getLocalizedString("error_writing_file"), e);
		}
	}

	/**
	 * Fetches the field definition of a form through the API and stores it as the proto file under
	 * the proto's id; the matrixJson argument is not used.
	 */
	private static void saveProtoFromForm(String matrixJson, Profile profile, String formName, Proto proto) {
		String result = ApiQueries.fetchFormFields(ApiQueries.requestToken(profile.getId()), profile, formName);
		SurveyFileStore.writeProto(profile.getId(), proto.getProtoSurveyID(), result);
	}

	/**
	 * Shows the clock warning when an activity is attached; returns true only if it was shown
	 * without an exception.
	 */
	private boolean showTimeWarning() {
		if (SyncContext.getInstance().getActivity() != null) {
			try {
				SyncContext.getInstance().getActivity().showClockInaccurate();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Rebuilds a survey's attachment records from the server list. Local records missing on the
	 * server are deleted. Only records not yet stored locally are fetched: images are downloaded
	 * and thumbnailed, audio is downloaded with a metadata file, and video keeps only an online
	 * URL. The survey's hasAttachments flag is true only if at least one attachment has a
	 * supported type.
	 */
	private void syncAttachments(Profile profile, Survey survey) {
		List<InboxAPIAttachment> attachments = ServerApi.getAttachments(profile, survey.getServerID());
		HashMap<String, AttachmentImage> imageMap = new HashMap<String, AttachmentImage>();
		boolean hasAttachments = false;
		for (InboxAPIAttachment attachment : attachments) {
			AttachmentImage image = new AttachmentImage();
			String id = attachment.getAttachmentID();
			// Every attachment is stored as profileId/surveyId/attachmentId.txt regardless of its
			// real extension; the extension only decides the type.
			String localFilename = profile.getId() + "/" + survey.getId() + "/" + id + ".txt";
			String ext = attachment.getFileExtension();
			image.setId(id);
			image.setPassword(attachment.getPassword());
			// Generation "3" surveys link an attachment to its question by the full internal id;
			// older ones use the proto question id. A missing link becomes an empty string.
			if ("3".equals(survey.getGenerationVersion())) {
				image.setQid(attachment.getInternalIDFull());
			} else {
				image.setQid(attachment.getProtoQuestionID());
			}
			if (image.getQid() == null) {
				image.setQid("");
			}
			image.setAttachmentPosition(attachment.getAttachmentPosition());
			if (ext != null) {

				ext = ext.toLowerCase(Locale.US).trim();
				if (ext.length() > 1) {
					image.setOriginalName(profile.getId() + "/" + survey.getId() + "/" + id + "." + ext);
				}

				Date d = DateDiffHelper.parseAttachmentDate(attachment.getDateAttached());
				if (d != null) {
					image.setTimeCreated(d.getTime());
				}
				image.setFileSizeInBytes(attachment.getFileSizeInBytes());
				image.setOriginalName(attachment.getFilePath());

				image.setSurveyImageWidth(attachment.getSurveyImageWidth());
				image.setSurveyImageHeight(attachment.getSurveyImageHeight());

				// The type is chosen in order: a "video/" content type wins, then image
				// extensions, then audio extensions; anything else is "nosupported" and does not
				// count toward hasAttachments. For example "MP3 " becomes "mp3" and is audio. With
				// no extension at all, the attachment is treated as an image.
				if (attachment.getContentType() != null && attachment.getContentType().startsWith("video/")) {
					image.setType("video");
				} else if ("png".equals(ext) || "jpg".equals(ext) || "gif".equals(ext) || "bmp".equals(ext)
						|| "pgpeg".equals(ext) || "tiff".equals(ext) || "jpeg".equals(ext) || "tif".equals(ext)) {
					image.setType("image");
				} else if ("3gp".equals(ext) || "3gpp".equals(ext) || "amr".equals(ext) || "mp3".equals(ext)
						|| "mpeg".equals(ext) || "wav".equals(ext) || "x-ms-wma".equals(ext) || "aac".equals(ext)
						|| "x-wav".equals(ext) || "mp4".equals(ext)) {

					image.setType("audio");
				} else {
					image.setType("nosupported");
				}
			} else {
				image.setType("image");
			}
			image.setSynced(true);
			image.setDeleted(false);
			image.setFilename(localFilename);
			imageMap.put(id, image);
			if (!"nosupported".equals(image.getType())) {
				hasAttachments = true;
			}
		}
		survey.setHasAttachments(hasAttachments);
		AttachmentImageRepository imageRepo = AttachmentImageRepository.getInstance();
		// Local records are compared by attachment id: ids stored locally but absent from the
		// server map are deleted, and the map is saved after each removal.
		HashMap<String, AttachmentImage> attachments2 = imageRepo.getAttachments(profile, survey);
		// remove the local attachments that are no longer on the server
		Set<String> ids = new HashSet<String>();
		ids.addAll(attachments2.keySet());
		ids.removeAll(imageMap.keySet());
		String[] removeList = ids.toArray(new String[0]);
		if (removeList.length > 0) {
			for (String key : removeList) {
				imageRepo.delete(attachments2.get(key));
				attachments2.remove(key);
				imageRepo.saveAttachments(profile, survey, attachments2);
			}
		}

		// Ids on the server but not stored locally are the only ones downloaded; already stored
		// attachments are kept as they are.
		HashSet<String> downloadList = new HashSet<String>();
		downloadList.addAll(imageMap.keySet());
		downloadList.removeAll(attachments2.keySet());
		for (String id : downloadList) {
			try {
				boolean downloaded = false;
				AttachmentImage tmpImage = imageMap.get(id);
				if ("image".equals(tmpImage.getType())) {
					// Images are requested at the larger display side, clamped to 400..2000
					// pixels. A 1080x2340 screen asks for 2000, and a 320x240 screen asks for 400.
					int pixSize = Math.max(AppContext.displayWidth, AppContext.displayHeight);
					if (pixSize < 400) {
						pixSize = 400;
					}
					if (pixSize > 2000) {
						pixSize = 2000;
					}
					HttpClient attdownload = ServerApi.downloadImage(profile, tmpImage.getId(), tmpImage.getPassword(),
							pixSize);
					// A failed download or an undecodable file skips the record with continue, so
					// it is not stored and will be retried on the next sync.
					downloaded = attdownload.saveToFile(true, tmpImage.getFilename());
					if (!downloaded) {
						continue;
					}
					String fileNameFull = FileStorage.getFile(true, tmpImage.getFilename()).getPath();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the bounds; a width below 1 means the file is
					// not a readable image.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fileNameFull, options);
					if (options.outWidth < 1) {
						continue;
					}
					// The thumbnail is decoded with a sample size fitted to the display and
					// written as 85-quality JPEG to a file named after the attachment id with a
					// "thumb.txt" suffix.
					options.inSampleSize = AttachmentImageRepository.calculateInSampleSize(options,
							AppContext.displayWidth, AppContext.displayHeight);
					options.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(fileNameFull, options);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
					String thumbFile = "/" + profile.getId() + "/" + survey.getId() + "/" + tmpImage.getId()
							+ "thumb.txt";
					File file = FileStorage.getFile(true, thumbFile);
					FileOutputStream outStream = new FileOutputStream(file);
					stream.writeTo(outStream);

					stream.flush();
					stream.close();
					outStream.flush();
					outStream.close();
					tmpImage.setInternalFile(true);
					tmpImage.setThumbnailFilePath(thumbFile);
					tmpImage.setSynced(true);
				} else if ("audio".equals(tmpImage.getType())) {
					// A metadata file is written even when the audio download failed; the record
					// is then skipped and retried on the next sync.
					HttpClient attdownload = ServerApi.downloadAudio(profile, tmpImage.getId(), tmpImage.getPassword());
					downloaded = attdownload.saveToFile(true, tmpImage.getFilename());
					String filePath = FileStorage.getFile(true, tmpImage.getFilename()).getPath();
					long size = FileStorage.getFileSize(filePath);
					String metaInfo = "";
					if ("video".equals(tmpImage.getType())) {
						metaInfo = new VideoAttachmentCapture(null, null).buildMetadataJson(filePath, size, null);
					} else {
						metaInfo = new AudioAttachmentCapture().buildMetadataJson(filePath, size, null);
					}
					String metaFile = "/" + profile.getId() + "/" + survey.getId() + "/" + tmpImage.getId()
							+ "meta.txt";
					FileStorage.writeText(true, metaFile, metaInfo, false);

					tmpImage.setInternalFile(true);
					tmpImage.setMataFilePath(metaFile);
					if (!downloaded) {
						continue;
					}
					tmpImage.setSynced(true);
				} else if ("video".equals(tmpImage.getType())) {
					// Videos are not downloaded; the record keeps a server URL and a size of zero.
					String url = ServerApi.getVideoUrl(profile, tmpImage.getId(), tmpImage.getPassword());
					tmpImage.setOnlineURL(url);
					tmpImage.setSynced(true);
					tmpImage.setFileSizeInBytes(0L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached for every attachment that did not hit continue, including ones whose
			// download threw, so a failed image is still stored and not retried.
			attachments2.put(id, imageMap.get(id));
			imageRepo.saveAttachments(profile, survey, attachments2);
		}
	}

	/**
	 * Uploads local edits of datasets of the given node type and reloads each uploaded dataset
	 * from the server. A dataset without tracked changes is skipped. A dataset the server no
	 * longer lists is only logged, and its changes stay tracked. A failed upload throws
	 * ERROR_ERROR_DETASET_SYNC, ending the profile's pass.
	 */
	private void syncDatasetChanges(Profile profile, Inbox inbox, Inbox result) throws Exception {

		RawDatasetDatabase rawDatasetDatabase = new RawDatasetDatabase(AppContext.getContext(), profile.getId());
		DatasetChangeTracker changeTracker = new DatasetChangeTracker(rawDatasetDatabase);
		String patch = null;
		try {
			for (Resource resource : inbox.getResources()) {
				if (!"dataset".equals(resource.getContentType())) {
					continue;
				}

				if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
					continue;
				}

				try {
					patch = changeTracker.getChanges(resource);
				} catch (Exception e) {
					ActivityLog.log(profile.getId(), "", "ERROR DBR",
							"Error getting dataset changes:  " + ExceptionFormatter.format(e));
					e.printStackTrace();
					throw e;
				}

				// A null patch means there are no local changes for this dataset, so nothing is
				// sent.
				if (patch == null) {
					continue;
				}

				// Make sure the server is also aware of the dataset
				Resource locatedResource = null;
				for (Resource r : result.getResources()) {
					if (resource.getGuid().equals(r.getGuid())) {
						locatedResource = r;
						break;
					}
				}

				if (locatedResource != null) {

					// The hash is computed before clearChanges, so it matches the patch being
					// sent.
					String patchHash = changeTracker.getChangesHash(resource);

					if (ServerApi.uploadDatasetChanges(profile, OpportunityManager.getInstance().getIdentityAlias(profile),
							resource.getGuid(), 2, patchHash, patch) == false) {
						throw new Exception("ERROR_ERROR_DETASET_SYNC", HttpClient.lastError);
					}
					// Changes are cleared only after a successful upload, then the table is
					// reloaded from the server and the server resource's timestamps are updated.
					changeTracker.clearChanges(resource);
					syncDatasetResource(resource, profile, locatedResource);
					saveInbox(profile);

				} else {
					ActivityLog.log(profile.getId(), "", "ERROR DBR", "DB Resource missing on the server. Data not sent: "
							+ patch);
				}
			}
		} finally {
			rawDatasetDatabase.close();
		}
	}

	/**
	 * Downloads a dataset and rebuilds its local table in one transaction: drop if present, create
	 * from the schema columns, insert every row. Resources of other node types go to
	 * syncDatasetResourceLegacy. The manifest timestamps are saved on the resource and on
	 * localResource when given, so syncResources can detect later changes. Returns true or throws.
	 */
	private boolean syncDatasetResource(final Resource resource, final Profile profile, final Resource localResource)
			throws Exception {
		if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
			return syncDatasetResourceLegacy(resource, profile);
		}

		RawDatasetDatabase rawDataSetDatabase = null;
		SQLiteDatabase db = null;

		String response = "";

		try {

			HttpClient c = new HttpClient();
			String alias = OpportunityManager.getInstance().getIdentityAlias(profile);
			String url = String.format(
					Locale.US,
					"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
					profile.getUrl(), alias);

			// The dataset name is escaped into a JSON request, which is then form-encoded as the
			// "post" field of the body.
			String json = String
					.format(Locale.US, "{\"action\":\"exec\","
							+ "\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",//
							HtmlText.escape(resource.getOriginalFilename()));
			try {

				json = "post=" + URLEncoder.encode(json, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			c.setUrl(url);
			c.setBody(json);
			c.setCookieStore(profile.getCookieStore());
			response = c.post();
			if (response == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
			}

			JSONObject jsonObject = new JSONObject(response);
			JSONObject dataset = jsonObject.getJSONObject("dataset");
			JSONArray columns = dataset.getJSONObject("schema").getJSONArray("columns");
			JSONObject manifest = dataset.getJSONObject("schema").getJSONObject("manifest");

			String LastDateTimeRawDataSetSecurityIsModified = manifest
					.getString("LastDateTimeRawDataSetSecurityIsModified");
			String LastDateTimeRawDataSetDataIsModified = manifest.getString("LastDateTimeRawDataSetDataIsModified");
			String LastDateTimeSchemaIsModified = manifest.getString("LastDateTimeSchemaIsModified");

			ArrayList<RawDataSetColumn> headers = new ArrayList<RawDataSetColumn>();
			for (int c2 = 0; c2 < columns.length(); c2++) {
				JSONObject colObject = columns.getJSONObject(c2);
				headers.add(new RawDataSetColumn(colObject.getInt("ColumnID"), colObject.getString("name"), colObject
						.getString("datatype")));

				// A column whose filtering type id is 3 marks the resource as filtered;
				// syncResources then reloads it whenever new locations appear.
				if (colObject.getInt("RawDataSetFilteringTypeID") == 3) {
					resource.setHasFiltering(true);
				}

			}

			rawDataSetDatabase = new RawDatasetDatabase(AppContext.getContext(), profile.getId());
			db = rawDataSetDatabase.openWritable();
			// The whole rebuild runs in one transaction, so a failure before
			// setTransactionSuccessful leaves the old table contents in place.
			db.beginTransaction();
			if (RawDatasetDatabase.tableExists(db, resource.getGuid())) {
				RawDatasetDatabase.dropTable(db, resource.getGuid());
			}
			RawDatasetDatabase.createTable(db, resource.getGuid(), headers);

			JSONArray data = dataset.getJSONArray("data");
			for (int r = 0, n = data.length(); r < n; r++) {
				RawDatasetDatabase.insertRow(db, resource.getGuid(), headers, data.getJSONArray(r));
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			resource.setLastDateTimeRawDataSetDataIsModified(DateDiffHelper.parseDateTime(LastDateTimeRawDataSetDataIsModified));
			resource.setLastDateTimeRawDataSetSecurityIsModified(DateDiffHelper
					.parseDateTime(LastDateTimeRawDataSetSecurityIsModified));
			resource.setLastDateTimeSchemaIsModified(DateDiffHelper.parseDateTime(LastDateTimeSchemaIsModified));

			if (localResource != null) {
				localResource.setLastDateTimeRawDataSetDataIsModified(DateDiffHelper
						.parseDateTime(LastDateTimeRawDataSetDataIsModified));
				localResource.setLastDateTimeRawDataSetSecurityIsModified(DateDiffHelper
						.parseDateTime(LastDateTimeRawDataSetSecurityIsModified));
				localResource.setLastDateTimeSchemaIsModified(DateDiffHelper.parseDateTime(LastDateTimeSchemaIsModified));
			}

			resource.setColumns(headers);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}

			if (rawDataSetDatabase != null) {
				rawDataSetDatabase.close();
			}
		}

		return true;
	}

	/**
	 * Rebuilds a dataset in the encrypted helper database using column names only. Unlike the new
	 * path, the old table is dropped and recreated before the row transaction starts, and no
	 * timestamps are recorded. Returns true or throws.
	 */
	private boolean syncDatasetResourceLegacy(final Resource resource, final Profile profile) throws Exception {

		SQLiteDatabase db = null;
		EncryptedDatabaseHelper resoursesDataSetDatabase = null;
		String response = "";

		try {

			resoursesDataSetDatabase = new EncryptedDatabaseHelper(AppContext.getContext(), profile.getId());
			db = resoursesDataSetDatabase.openWritable();

			HttpClient c = new HttpClient();

			String alias = OpportunityManager.getInstance().getIdentityAlias(profile);

			String url = String.format(
					Locale.US,
					"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true",
					profile.getUrl(), alias);

			String json = String
					.format(Locale.US, "{\"action\":\"exec\","
							+ "\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}",//
							HtmlText.escape(resource.getOriginalFilename()));
			try {

				json = "post=" + URLEncoder.encode(json, "ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			c.setUrl(url);
			c.setBody(json);
			c.setCookieStore(profile.getCookieStore());
			response = c.post();
			if (response == null) {
				throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
			}

			if (EncryptedDatabaseHelper.tableExists(db, resource.getGuid())) {
				EncryptedDatabaseHelper.dropTable(db, resource.getGuid());
			}
			JSONObject jsonObject = new JSONObject(response);
			JSONObject dataset = jsonObject.getJSONObject("dataset");
			JSONArray columns = dataset.getJSONObject("schema").getJSONArray("columns");

			ArrayList<String> headers = new ArrayList<String>();
			for (int c2 = 0; c2 < columns.length(); c2++) {
				JSONObject colObject = columns.getJSONObject(c2);
				headers.add(colObject.getString("name"));
			}
			EncryptedDatabaseHelper.createTable(db, resource.getGuid(), headers);

			db.beginTransaction();
			JSONArray data = dataset.getJSONArray("data");
			for (int r = 0, n = data.length(); r < n; r++) {
				JSONArray rowData = data.getJSONArray(r);

				EncryptedDatabaseHelper.insertRow(db, resource.getGuid(), rowData);
			}
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (db != null) {
				db.close();
			}

			if (resoursesDataSetDatabase != null) {
				resoursesDataSetDatabase.close();
			}
		}

		return true;
	}

	/**
	 * Reports each recorded discard time to the server as a "MOBIAUDIT.DISCARD" event with a UTC
	 * "yyyy-MM-dd HH:mm:ss" timestamp. A date is removed only when its report got a response, so
	 * failed reports are retried on the next sync.
	 */
	private void syncDiscards(Survey survey) {
		ArrayList<Date> discards = survey.getDiscards();
		if (discards.size() < 1) {
			return;
		}
		Profile profile = survey.getProfile();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Date entry : discards) {
			String reportText = format.format(entry);
			if (ServerApi.reportEvent(profile, survey.getServerID(), "MOBIAUDIT.DISCARD", "", reportText, "0") != null) {
				survey.removeDiscard(entry);
			}
		}
	}

	/**
	 * Builds the inbox of an OAuth profile from API queries instead of the inbox endpoint. It
	 * collects the form and location ids used by the returned rows, fetches those forms and
	 * locations, creates protos for forms not yet known, and adds a new generation "3" survey for
	 * every row not already on the device. Each new survey gets an empty data file.
	 */
	private void syncOAuthInbox(final Profile profile) {
		// start fetching forms
		publishProgress(new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_getting_inbox")).setDetail(""));
		List<FormRow> apiResults = ApiQueries.querySurveys(ApiQueries.requestToken(profile.getId()), profile);

		// fetch all unique forms and locations
		HashSet<String> allFormIds = new HashSet<String>();
		// Sets remove duplicate ids, so each form and location is queried once even when many rows
		// share it.
		HashSet<String> allLocationNums = new HashSet<String>();
		for (FormRow apiResult : apiResults) {
			allFormIds.add(apiResult.getReferenceId("SurveyForm"));
			allLocationNums.add(apiResult.getReferenceId("Location"));
		}

		Map<String, FormRow> formsResultById = ApiQueries.queryForms(ApiQueries.requestToken(profile.getId()), profile,//
				allFormIds.toArray(new String[0]));

		String matrix = ApiQueries.requestToken(profile.getId());

		Map<String, FormRow> locationsResultByNumber = ApiQueries.queryLocations(matrix, profile,//
				allLocationNums.toArray(new String[0]));

		// just figuring out the list of distinct clients for the passed set of
		// locations
		HashSet<String> allClientIds = new HashSet<String>();
		for (Map.Entry<String, FormRow> entry : locationsResultByNumber.entrySet()) {
			FormRow locationEntry = entry.getValue();
			allClientIds.add(locationEntry.getReferenceId("Client"));
		}

		Inbox currentInbox = inboxManager.getInbox(profile.getId());
		HashMap<String, Proto> existingProtos = currentInbox.getProtoById();

		// Only forms with no stored proto are fetched; a proto already present is kept even if its
		// form changed.
		for (Map.Entry<String, FormRow> entry : formsResultById.entrySet()) {
			FormRow formRowEntry = entry.getValue();
			if (!existingProtos.containsKey(formRowEntry.getId())) {
				existingProtos.remove(formRowEntry.getId());
				Proto pr = new Proto();
				pr.setProtoSurveyID(formRowEntry.getId());
				pr.setProtoSurveyVersion(formRowEntry.getReferenceId("Form"));
				pr.setGenerationVersion("3");
				saveProtoFromForm(matrix, profile, formRowEntry.getReferenceId("Form"), pr);
				existingProtos.put(formRowEntry.getId(), pr);
			}
		}
		currentInbox.setProtos(existingProtos);
		saveInbox(profile);

		// now that we have all the relevant info, lets build the survey items
		surveysByServerId = currentInbox.getSurveysByServerSurveyId();
		// surveysByServerId is also the map runSync uses later, so the OAuth surveys become the
		// working map for this profile.
		for (FormRow formRow : apiResults) {

			Survey tmpSurvey = surveysByServerId.get(formRow.getId());
			if (tmpSurvey != null) {
				// A survey already on the device keeps its state and its answers.
				continue;
			}
			FormRow locationsEntry = locationsResultByNumber.get(formRow.getReferenceId("Location"));
			FormRow formsEntry = formsResultById.get(formRow.getReferenceId("SurveyForm"));

			Survey tmpSurvey2 = new Survey();
			tmpSurvey2.id = formRow.getId();
			tmpSurvey2.name = formRow.getDisplayValue("SurveyForm");
			tmpSurvey2.protoId = formRow.getReferenceId("SurveyForm");
			tmpSurvey2.payRate = formRow.getValue("PayRate");
			tmpSurvey2.payCurrency = formRow.getDisplayValue("PayCurrency");
			String dueDate = formRow.getValue("DueDate");
			// Due dates become the end of that local day: "2024-05-10" gives dueLocal
			// "2024-05-10T23:59:00.000". dueInMinutes stores local due time minus now in
			// milliseconds, as text; due one hour ahead gives "3600000".
			if (dueDate != null && !dueDate.equals("")) {
				tmpSurvey2.dueLocal = dueDate + "T23:59:00.000";
				Date localDate = DateDiffHelper.parseLocal(tmpSurvey2.dueLocal);
				if (localDate != null) {
					tmpSurvey2.dueUtc = DateDiffHelper.formatUtc(localDate);
					Date utc = new Date();

					long diff = localDate.getTime() - utc.getTime();
					String val = diff + "";
					tmpSurvey2.dueInMinutes = val;
				}
			}

			tmpSurvey2.packageID = formRow.getCode("PackageID");
			// Flags are stored as "1"/"0" text from the display values; acceptanceRequired is "1"
			// only when acceptance is required and not yet given.
			tmpSurvey2.isNotDecline = "Can Decline".equals(formRow.getDisplayValue("DeclineMode")) ? "1" : "0";
			tmpSurvey2.isReturnedToShopper = "Yes".equals(formRow.getDisplayValue("IsReturnedToShopper")) ? "1" : "0";
			boolean isAcceptanceRequired = "Yes".equals(formRow.getDisplayValue("IsAcceptanceRequired"));
			boolean isAccepted = "Yes".equals(formRow.getDisplayValue("IsAccepted"));
			tmpSurvey2.acceptanceRequired = (isAcceptanceRequired && !isAccepted) ? "1" : "0";
			tmpSurvey2.allowSendIncomplete = "Yes".equals(formRow.getDisplayValue("IsAllowIncomplete")) ? "1" : "0";
			tmpSurvey2.inboxVisibility = "Yes".equals(formRow.getDisplayValue("IsVisibleInInbox")) ? "1" : "0";
			String plannedStart = formRow.getValue("StartDate");
			if (plannedStart != null && !plannedStart.equals("")) {
				tmpSurvey2.startLocal = plannedStart + "T00:00:00.000";
				Date localDate = DateDiffHelper.parseLocal(tmpSurvey2.startLocal);
				if (localDate != null) {
					tmpSurvey2.startUtc = DateDiffHelper.formatUtc(localDate);
				}
			}

			String plannedDate = formRow.getValue("ScheduledDate");
			if (plannedDate != null && !plannedDate.equals("")) {
				tmpSurvey2.plannedDate = plannedDate + "T11:59:59.000";
			}

			tmpSurvey2.isTemplateField = "Yes".equals(formRow.getDisplayValue("IsReplicable")) ? "1" : "0";

			String tmpLocationString = locationsEntry.getValue("Latitude");
			String tmpLocationString2 = locationsEntry.getValue("Longitude");
			// Coordinates are written as a WKT point with longitude first: latitude 40.1 and
			// longitude -3.2 give "POINT (-3.2 40.1)". Without both values, no geography is set.
			if (tmpLocationString != null && tmpLocationString2 != null) {
				tmpSurvey2.setGeography("POINT (" + tmpLocationString2 + " " + tmpLocationString + ")");
			}
			tmpSurvey2.state = locationsEntry.getCode("StateRegion");
			tmpSurvey2.setAccuracy(locationsEntry.getValue("GeocodeAcquired"));

			tmpSurvey2.locationName = locationsEntry.getValue("Name");
			tmpSurvey2.locid = locationsEntry.getValue("StoreID");
			tmpSurvey2.country = locationsEntry.getDisplayValue("Country");
			tmpSurvey2.address2 = locationsEntry.getValue("Address2");
			tmpSurvey2.zip = locationsEntry.getValue("PostalCode");
			tmpSurvey2.address = locationsEntry.getValue("Address");
			tmpSurvey2.setLocationLogo(locationsEntry.getValue("LocationPhotoURL"));
			tmpSurvey2.setMystLocationID(locationsEntry.getId());
			tmpSurvey2.setGenerationVersion("3");
			tmpSurvey2.stat = "incomplete";
			tmpSurvey2.setCertIDsCSV("");
			surveysByServerId.put(formRow.getId(), tmpSurvey2);
			SurveyFileStore.writeSurveyData(profile.getId(), formRow.getId(), "");
		}
		currentInbox.setSurveys(surveysByServerId);
		saveInbox(profile);

		apiResults.toString();

	}

	/**
	 * Posts the profile's pending quota data and applies the server response to the local quota
	 * set through QuotaSync.
	 */
	private void syncQuotas(Profile profile) {

		QuotaSet quotaSet = QuotaManager.getInstance().getQuotaSet(profile.getId());

		// get server json for sync
		String response = ServerApi.postQuotas(profile, quotaSet.getSyncData());
		QuotaSync sync = new QuotaSync(profile, quotaSet);
		sync.apply(response);

	}

	/**
	 * Compares the server resource list with the local one and sorts each resource into delete,
	 * update, new-dataset or new-file lists. These are then processed in that order, saving the
	 * inbox after each group that changed. With no server list, nothing is touched. New-file
	 * download failures are collected into one ErrorAggregate and thrown at the end, after
	 * successful files have been saved.
	 */
	private void syncResources(final Profile profile, final Inbox inbox, final Inbox result,//
			final boolean shouldSyncDatasets) throws Exception {

		final ArrayList<Resource> serverResources = result.getResources();
		final ArrayList<Resource> localResources = inbox.getResources();

		final HashMap<String, Resource> serverResourcesKeys = result.getResourcesKeysWithDate();
		final HashMap<String, Resource> localResourcesKeys = inbox.getResourcesKeysWithDate();

		if (serverResources == null) {
			return;
		}

		// Handle the server list vs the local list
		final ArrayList<Resource> deleteResources = new ArrayList<Resource>();
		final ArrayList<Resource> addResources = new ArrayList<Resource>();
		final ArrayList<Resource> updateResources = new ArrayList<Resource>();
		final ArrayList<Resource> rdsNewDatasetResources = new ArrayList<Resource>();

		// Local resources missing from the server are deleted. Those still present are updated
		// when their content changed: for the listed dataset node type, a different node type or
		// timestamp, or filtering while shouldSyncDatasets is true; for other resources, a
		// differing last-modified value.
		for (Resource resource : localResources) {
			if (serverResourcesKeys.containsKey(resource.getGuid()) == false) {

				// Delete the resource if necessary
				deleteResources.add(resource);
			} else {
				final Resource curResource = serverResourcesKeys.get(resource.getGuid());

				// Checks if the resource should be updated
				if ("dataset".equals(resource.getContentType())
						&& "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(curResource.getNodeTypeGUID())) {

					// A local resource of a different node type is first overwritten with the
					// server resource, so the dataset is rebuilt under the new type.
					if (!curResource.getNodeTypeGUID().equals(resource.getNodeTypeGUID())) {
						resource.update(curResource);
						updateResources.add(resource);
					} else if (HtmlText.equal(resource.getLastDateTimeRawDataSetDataIsModified(),//
							curResource.getLastDateTimeRawDataSetDataIsModified()) == false//
							|| HtmlText
									.equal(resource.getLastDateTimeRawDataSetSecurityIsModified(),//
											curResource.getLastDateTimeRawDataSetSecurityIsModified()) == false//
							|| HtmlText.equal(resource.getLastDateTimeSchemaIsModified(),//
									curResource.getLastDateTimeSchemaIsModified()) == false//
							|| shouldSyncDatasets && resource.isHasFiltering()) {
						updateResources.add(resource);
					}
				} else // Consider files
				if (resource.getLastModified() != null//
						&& resource.getLastModified()//
								.equals(serverResourcesKeys.get(resource.getGuid())//
										.getLastModified()) == false) {
					updateResources.add(resource);
				}
			}
		}

		// Server resources absent locally are new: datasets are built immediately, and other files
		// go to the batched downloader.
		for (Resource resource : serverResources) {
			if (localResourcesKeys.containsKey(resource.getGuid()) == false) {

				if ("dataset".equals(resource.getContentType())) {
					rdsNewDatasetResources.add(resource);
				} else {
					addResources.add(resource);
				}
			}
		}

		// One tracker counts every resource across all four groups, so the "n of total" detail
		// runs continuously from the first deletion to the last download.
		ProgressTracker progressTracker = new ProgressTracker(deleteResources.size()//
				+ rdsNewDatasetResources.size()//
				+ updateResources.size()//
				+ addResources.size());
		// Byte progress from single file downloads is published as current/total without a title.
		ByteProgressListener listener = new ByteProgressListener() {

			@Override
			public void onProgress(long current, long total) {

				publishProgress(new ProgressUpdate().setCurrent(current).setTotal(total));
			}
		};

		// Delete resources
		for (Resource resource : deleteResources) {
			progressTracker.advance();
			// The resource does not exist on the server anymore
			if ("dataset".equals(resource.getContentType())) {
				clearDatasetData(resource, profile);
			} else {
				SurveyFileStore.deleteResource(profile, resource);
			}
			inbox.removeResource(resource);

		}

		if (deleteResources.size() > 0) {
			saveInbox(profile);
		}

		// Update resources
		for (Resource resource : updateResources) {
			progressTracker.advance();
			if ("dataset".equals(resource.getContentType())) {

				// Resource metadata is updated from the server only after the dataset rebuilt
				// successfully; on failure syncDatasetResource throws and the old metadata stays.
				if (syncDatasetResource(resource, profile, null)) {
					resource.update(serverResourcesKeys.get(resource.getGuid()));
				}
			} else {
				// The file name is reset to the current storage path before the download. A failed
				// download throws ERROR_NO_CONNECTION and ends the profile's pass.
				resource.setFilename(SurveyFileStore.getResourceFilename(profile, resource));

				if (!ServerApi.downloadResource(profile, resource, listener)) {
					throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
				}

				resource.update(serverResourcesKeys.get(resource.getGuid()));
			}
		}

		if (updateResources.size() > 0) {
			saveInbox(profile);
		}

		// Add RDS resources
		boolean rdsResourcesAdded = false;
		// Only datasets that rebuilt successfully are added to the inbox; syncDatasetResource
		// throws on failure, which ends the pass.
		for (Resource resourceS : rdsNewDatasetResources) {
			progressTracker.advance();

			if ("dataset".equals(resourceS.getContentType())) {
				if (syncDatasetResource(resourceS, profile, null)) {
					rdsResourcesAdded = true;
					inbox.addResource(resourceS);
				}
			}
		}

		if (rdsResourcesAdded) {
			saveInbox(profile);
		}

		// collects the download failures; a placeholder stack trace is used for the error reports
		Exception error = new ErrorAggregate();
		// The empty frame replaces a real stack trace on the aggregate and on each collected
		// cause, so the error reports carry only the messages.
		error.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });
		int cancelledDownloads = 0;
		boolean failed = false;
		boolean addedResult = false;
		if (addResources.size() > 0) {
			ResourceDownloader downloader = new ResourceDownloader();
			downloader.setProgressTracker(progressTracker);

			for (ResourceDownloader.Result downloadResult : downloader.download(profile, addResources)) {
				if (downloadResult.isSuccess()) {
					addedResult = true;
					inbox.addResource(downloadResult.getResource());
				} else {
					failed = true;
					// Suppressed exceptions need API 19, so on older devices a failed download
					// only sets failed and the thrown aggregate carries no details.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Throwable throwable = downloadResult.getError();
						if (throwable instanceof ResourceDownloader.Result.CancelledException) {
							++cancelledDownloads;
						} else {
							throwable.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });
							error.addSuppressed(throwable);
						}
					}
				}
			}
		}

		// Cancelled downloads are counted rather than collected and are reported as one summary
		// exception, for example "Canceled downloades: 3".
		if (cancelledDownloads > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Exception cancelledDownloadError = new Exception("Canceled downloades: " + cancelledDownloads);
			cancelledDownloadError
					.setStackTrace(new StackTraceElement[] { new StackTraceElement("", "", "", 0) });
			error.addSuppressed(cancelledDownloadError);
		}

		if (addedResult) {
			saveInbox(profile);
		}
		// Thrown after the inbox with the successful downloads was saved, so those files stay
		// registered.
		if (failed) {
			throw error;
		}
	}

	/**
	 * Reports each screen-out time as a "SCREENOUT" event with a UTC timestamp; dates are removed
	 * only after a response, so failures are retried on the next sync.
	 */
	private void syncScreenOuts(Survey survey) {
		ArrayList<Date> screenOuts = survey.getScreenOuts();
		if (screenOuts.size() < 1) {
			return;
		}
		Profile profile = survey.getProfile();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Date entry : screenOuts) {
			String reportText = format.format(entry);
			if (ServerApi.reportEvent(profile, survey.getServerID(), "SCREENOUT", "", reportText, "0") != null) {
				survey.removeScreenOut(entry);
			}
		}
	}

	/**
	 * Reports the survey's suspend count as one "MOBIAUDIT.SUSPEND" event (for example "4") and
	 * resets it to 0 only when the server responded.
	 */
	private void syncSuspendCount(Survey survey) {
		if (survey.getSuspendCount() < 1) {
			return;
		}
		int count = survey.getSuspendCount();
		if (ServerApi.reportEvent(survey.getProfile(), survey.getServerID(),//
				"MOBIAUDIT.SUSPEND", "", Integer.toString(count, 10), "0") != null) {
			survey.setSuspendCount(0);
		}
	}

	/**
	 * Uploads a saved survey. First it deletes attachments flagged as deleted, then uploads
	 * unsynced attachments oldest first, then posts the credentials plus buildSurveyParams.
	 * Returns false only when the server reports the instance deactivated, which makes
	 * finishSurveySync drop the local copy. Returns true when posted or when there was nothing to
	 * send. A 500 throws ServerException; other failures throw error codes handled by runSync.
	 */
	private boolean postSurvey(Profile profile, Survey survey, Survey remoteSurvey, boolean generateChunk,//
			boolean sendViewStateAnyway) throws Exception {
		// Templates always count as sending their view state, which suppresses the chunk-discarded
		// conflict handling further down.
		if (survey.isTemplate()) {
			sendViewStateAnyway = true;
		}

		new StringBuilder().append("SYNC: post ").append(survey.getName()).append(" ").append(survey.getId())
				.append(" ").append(survey.getProtoId());

		AttachmentImageRepository imageRepo = AttachmentImageRepository.getInstance();
		HashMap<String, AttachmentImage> images = imageRepo.getAttachments(profile, survey);

		// A deleted attachment is removed from the map whatever the server answered, so a failed
		// server delete is only left in memory and not retried.
		for (String id : images.keySet().toArray(new String[0])) {
			AttachmentImage current = images.get(id);
			if (current.isDeleted()) {
				String deleteResult = ServerApi.deleteAttachment(profile, current.getId());
				if (deleteResult != null && deleteResult.startsWith("<Response stat=\"ok\"/>")) {

				} else {
					new StringBuilder().append("IMAGE DELETE ERROR: ").append(deleteResult);
				}
				images.remove(id);
			}
		}
		imageRepo.saveAttachments(profile, survey, images);

		String[] ids = images.keySet().toArray(new String[0]);
		List<AttachmentImage> imagesToSync = new ArrayList<AttachmentImage>(images.values());
		// Sorting by creation time uploads attachments in the order they were taken.
		Collections.sort(imagesToSync, new Comparator<AttachmentImage>() {

			@Override
			public int compare(AttachmentImage image1, AttachmentImage image2) {
				return Long.compare(image1.getTimeCreated(), image2.getTimeCreated());
			}

		});
		for (AttachmentImage image : imagesToSync) {
			if (!image.isSynced()) {
				uploadAttachmentImage(image, survey, remoteSurvey, profile, images, imageRepo);
			}
		}
		imageRepo.saveAttachments(profile, survey, images);

		// Credentials are sent in the form body with every post, so the server can open a session
		// for this request.
		String url = String
				.format(Locale.US,
						"username=%s&password=%s&genVersion=%s"//
								+ "&keepalive=true&usesession=true",
						HtmlText.encode(profile.getUsername()), HtmlText.encode(profile.getPassword()), HtmlText
								.encode(survey.getGenerationVersion()));
		try {
			url += buildSurveyParams(profile, survey, generateChunk);
		} catch (EmptyViewStateException e) {

			// An empty view state still reports pending events, and the server copy is marked
			// synced so runSync replaces the local survey with it.
			syncSuspendCount(survey);

			syncScreenOuts(survey);
			syncDiscards(survey);

			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "EMPTY VS", "Empty viewstate, nothing to send.");

			remoteSurvey.setSync(true);
			return true;

		} catch (RuntimeException e) {
			// Any other failure while reading survey data skips this survey. An error is recorded,
			// and the server copy is marked saved so finishSurveySync downloads it and the pass
			// goes on.
			addProfileError(profile, profile.getProfileStringSyncError());
			addProfileErrorWithCause(
					profile,
					getLocalizedString("message_sync_survey_skipped_error").replace("%instanceID%",
							survey.getIdForLogs()), e);

			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "VSAAPPEND", "Survey Instance Skipped!");

			remoteSurvey.saved = true;
			return true;
		}

		// sendSurvey returns the client and c.post sends the request; a null result means a
		// non-200 status, which is then classified by status code.
		HttpClient c = ServerApi.sendSurvey(profile, url);
		String result = c.post();
		if (result == null) {
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR POST",
					"Error posting a survey. HTTPSTAT!=200 (" + c.getStatusCode() + ") Check for dumps.");
			// A 500 becomes ServerException so the survey loop in runSync can skip just this
			// survey with continue instead of failing the whole profile.
			if (c.getStatusCode() == 500) {
				ServerException e = new ServerException(c.getStatusCode(), c.getResponseText());

				addProfileError(profile, profile.getProfileStringSyncError());
				addProfileErrorWithCause(
						profile,
						getLocalizedString("ma_message_sync_survey_skipped_server_error").replace("%instanceID%",
								survey.getIdForLogs()), e);

				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR POST",
						"Survey Instance Skipped! Server error 500: " + e.getBody());

				throw e;
			} else {
				throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
			}
		} else {
			String stat = HtmlText.getAttribute(result, "stat");
			// "deactivated" means the instance no longer accepts data; returning false makes
			// finishSurveySync delete the local files and remove it from the map.
			if ("deactivated".equals(stat)) {
				new StringBuilder().append("E1: survey removed (9G): ").append(survey.getServerID());
				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "DEACTIVAT",
						"Survey was send to 9G table");
				return false;
			}

			if (!"ok".equals(stat)) {

				ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR POST",
						"Error posting a survey. Resp: " + result);
				throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
			}

		}

		// After a successful post, local pending data is cleared: the view state file, the note,
		// the inbox survey data and the time counters, so none of it is sent twice.
		if ("3".equals(survey.getGenerationVersion())) {
			SurveyFileStore.clearViewState(profile.getId(), survey.getId());
		}

		survey.clearLocalShopperNote();

		ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "POST", "Survey posted. Resp: "//
				+ result);

		inboxManager.clearSurveyData(profile.getId(), survey.getId());

		syncSuspendCount(survey);
		syncScreenOuts(survey);
		syncDiscards(survey);
		survey.setTotalTime(0L);
		survey.setActiveTime(0L);

		// When the server discarded the posted chunk, submit-on-complete is turned off on both
		// copies and the activity shows the conflict dialog; a missing activity is ignored.
		if (!sendViewStateAnyway && result.contains("chunkDiscarded=\"true\"")) {
			survey.setShouldSubmitOnCompleted(false);
			remoteSurvey.setShouldSubmitOnCompleted(false);
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "POST CONF",
					"Chunk discarded: " + survey.getId());
			try {
				SyncContext.getInstance().getActivity().showConflictDialog(survey);
			} catch (Exception e) {

			}
		}

		// The new version id is read from the response text: 9 is the length of version=". For a
		// response containing version="abc123", the substring between the quotes is "abc123".
		int idindex = result.indexOf("version=\"");
		if (idindex > -1) {
			idindex += 9;
			remoteSurvey.setVersionid(result.substring(idindex, result.indexOf('"', idindex)));
		}

		remoteSurvey.setProfile(survey.getProfile());

		// completed=" is 11 characters long; "true" sets the server copy to complete and any other
		// value to incomplete. Without the attribute, the status is unchanged.
		idindex = result.indexOf("completed=\"");
		if (idindex > -1) {
			idindex += 11;
			String completed = result.substring(idindex, result.indexOf('"', idindex));
			if ("true".equals(completed)) {
				remoteSurvey.setStat("complete");
			} else {
				remoteSurvey.setStat("incomplete");
			}
		}

		remoteSurvey.setSync(true);

		return true;
	}

	/**
	 * Runs the whole pass over all profiles and always returns true. For each profile it calls the
	 * helpers in order, and every step can rely on the inbox, protos and resources updated by the
	 * steps before it. Any exception ends only the current profile's pass and is recorded through
	 * handleSyncError when the profile is active.
	 */
	private Boolean runSync() {

		// get ready...
		if (throttle == null) {
			// A default flag is created only when setThrottle was not called.
			throttle = new Flag();
		}

		// The lock is released only at the end of the loop below.
		acquireWakeLock();

		// the skip rules are only updated while no survey is open
		if (SyncContext.getInstance().getOpenSurveyKey() == null) {

			// The skip script is refreshed before any profile is synced.
			updateSkipsScript();
		}

		ArrayList<Profile> allProfiles = profileManager.getProfiles();
		Profile selectedProfile = profileManager.getCurrentProfile();

		if (selectedProfile != null) {
			// Move the current profile to the top of the list
			allProfiles.remove(selectedProfile);
			allProfiles.add(0, selectedProfile);
		}

		// When throttled, the reordered list is replaced by the current profile alone; with no
		// current profile the full list stays.
		if (throttle.getEnabled()) {
			Profile primary = profileManager.getCurrentProfile();
			if (primary != null) {
				allProfiles = new ArrayList<Profile>();
				allProfiles.add(primary);
			}
		}

		final int size = allProfiles.size();

		// Onboarding is checked once per pass for the current profile, before any profile's inbox
		// is fetched.
		checkOnboarding();

		for (int i = 0; i < size; i++) {
			final Profile currentProfile = allProfiles.get(i);
			publishProgress(new ProgressUpdate(getLocalizedString("R.string.sync_profile") + "<br/>"
					+ "<font color='#9F9F9F' size='14sp'>" + currentProfile.getProfileStringSync() + "</font>")//
					.setTitle("").setDetail(""));
			// OAuth profiles have their own inbox builder and skip every later step of the loop,
			// including notifications and logs.
			if (currentProfile.isOAuth()) {
				try {
					syncOAuthInbox(currentProfile);

				} catch (Exception e) {
					e.printStackTrace();

					if (currentProfile.getActive()) {
						SyncContext.getInstance().currentSyncKey = null;
						handleSyncError(currentProfile, e);
					}
				}
				continue;
			}

			// Notifications and logs are handled before the inbox fetch, so they still run when
			// the inbox part of the pass fails.
			registerForNotifications(currentProfile);

			syncLogs(currentProfile, currentProfile.getId());

			// Profiles without a local inbox are skipped entirely.
			Inbox inbox = inboxManager.getInbox(currentProfile.getId());
			if (inbox == null) {

				continue;
			}

			// Cleared so an earlier profile's map is not passed to markMissingSurveysGrayed if
			// this profile fails before the map is rebuilt.
			surveysByServerId = null;

			publishProgress(new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_getting_inbox")).setDetail(""));
			Inbox result = null;
			try {

				// These profile kinds only refresh account data; continue skips the rest of the
				// pass, including the final log upload.
				if (currentProfile.isMAJ() || currentProfile.isMAJLogedOut()) {
					refreshProfileData();
					continue;
				}
				// Pending discards are sent first so the fetched inbox no longer lists them.
				removeDiscardedSurveys(currentProfile);
				result = fetchInbox(currentProfile);

				if (SyncContext.getInstance().getActivity() != null) {
					InboxWidgets.update(SyncContext.getInstance().getActivity(), currentProfile, result);
				}
				inbox.blocks = result.blocks;
				// Recreating local-only surveys changes the server inbox, so it is fetched again
				// to include the new instances.
				boolean needUpdateInbox = recoverMissingSurveys(inbox, result);
				if (needUpdateInbox) {
					result = fetchInbox(currentProfile);
				}
				// Only the first profile in the list may show the clock warning; the others only
				// log the skew.
				boolean checkTime = i == 0;
				checkClockSkew(currentProfile, result, checkTime);

				// The inbox language is applied only from the first profile, only when it is
				// active and only when the user has not locked the language.
				if (!AppContext.isLanguageLocked() && currentProfile.getActive() && i == 0) {
					AppSettings.getInstance().setLanguage(result.getInboxDetails().language);
					AppContext.getInstance().reloadLanguage();
				}

				currentProfile.isFirstSync = false;

				onSyncStart(currentProfile);

				// Server ids on the device but no longer in the fetched inbox are removed, except
				// the survey currently open and temporary surveys. For the open survey, its proto
				// is remembered so the proto is not deleted under it.
				Set<String> idsToRemove = inbox.getSurveyServerIds();
				idsToRemove.removeAll(result.getSurveyIds());
				HashMap<String, Survey> localSurveysByServerId = inbox.getSurveysByServerSurveyId();

				// filter the now inaccessible surveys
				String loggedInClosedProto = null;
				for (String sid : idsToRemove) {
					Survey removeMe = localSurveysByServerId.get(sid);
					// The open survey is identified by profile id joined to local survey id, the
					// same key format stored as currentSyncKey.
					if ((removeMe.getProfile().getId() + removeMe.getId()).equals(SyncContext.getInstance().getOpenSurveyKey())) {
						loggedInClosedProto = removeMe.getProtoId();
						continue;
					}
					if (removeMe.isTemp()) {
						continue;
					}
					removeMe.deleteSurveyFiles();
					inbox.surveys.remove(removeMe);
				}

				// Protos absent from the server are deleted only when no remaining local survey
				// uses them and they do not belong to the open survey.
				HashSet<String> inboxProtoIds = new HashSet<String>();
				for (Survey tmp : inbox.surveys) {
					inboxProtoIds.add(tmp.protoId);
				}
				idsToRemove = inbox.getProtoIds();
				idsToRemove.removeAll(result.getProtoIds());
				HashMap<String, Proto> protos = inbox.getProtoById();

				// remove the protos no longer used by any survey
				for (String pid : idsToRemove) {
					if (pid.equals(loggedInClosedProto)) {
						continue;
					}
					if (inboxProtoIds.contains(pid)) {
						continue;
					}
					SurveyFileStore.deleteProto(currentProfile, pid);
					inbox.protos.remove(protos.get(pid));
				}

				inbox.setQuotasSupport("True".equals(result.inboxDetails.quotasSupport));

				inbox.setShouldCheckIfAfterStartDate("True".equals(result.getInboxDetails()
						.shouldCheckIfAfterStartDate));
				inbox.setDateShouldBeReasonablyPastDaysCount(result.getInboxDetails().dateShouldBeReasonablyPastDaysCount);

				saveInbox(currentProfile);

				// Protos of closed server surveys are never downloaded in the loop below.
				HashSet<String> closedProtoIds = new HashSet<String>();

				for (Survey closedSurvey : result.surveys) {
					if (closedSurvey.isClosed()) {
						closedProtoIds.add(closedSurvey.getProtoId());
					}
				}

				// a changed inbox language forces all protos to be downloaded again
				boolean logoutNow;
				// With no stored inbox details, or a language different from the server's, every
				// proto is downloaded again.
				InboxDetails inboxDetails = inbox.inboxDetails;
				if (inboxDetails != null) {
					String language = inboxDetails.language;
					logoutNow = !(language != null && language.equals(result.inboxDetails.language));
				} else {
					logoutNow = true;
				}

				final HashMap<String, Proto> protosInInbox = inbox.getProtoById();
				// A trailing null proto entry from the parsed inbox is dropped so the count in the
				// progress detail is correct.
				if (result.protos.size() > 0 && result.protos.get(result.protos.size() - 1) == null) {
					result.protos.remove(result.protos.size() - 1);
				}

				final int protoCount = result.protos.size();
				for (int b = 0; b < protoCount; b++) {
					if (result.protos.get(b) == null) {
						continue;
					}
					publishProgress(//
							new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_getting_forms"))//
									.setDetail(String.format(getLocalizedString("R.string.sync_n_of_n"), b + 1, protoCount))//
									.setCurrent(b).setTotal(protoCount));

					String protoId = result.protos.get(b).getProtoSurveyID();
					Proto localProto = result.protos.get(b);

					// A proto is downloaded when the local inbox has none, lacks this id, has a
					// different version or generation, or the language changed, and the proto is
					// not used by a closed survey. For example, a stored version "5" against
					// server version "6" is downloaded again.
					if ((protosInInbox.size() == 0
							|| !protosInInbox.containsKey(protoId)
							|| !protosInInbox.get(protoId).getProtoSurveyVersion()
									.equals(localProto.getProtoSurveyVersion())//
							|| logoutNow//
							|| !protosInInbox.get(protoId).getGenerationVersion()
									.equals(localProto.getGenerationVersion()))
							&& !closedProtoIds.contains(localProto.getProtoSurveyID())) {
						// protos of closed surveys are not synced
						protosInInbox.remove(protoId);
						new StringBuilder().append("SYNC: proto ").append(protoId);
						boolean downloadResult = downloadProto(currentProfile, localProto);
						if (!downloadResult) {
							ActivityLog.log(currentProfile.getId(), "", "ERROR DP",
									"Error downloading proto: "//
											+ localProto.getProtoSurveyID());
							throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpClient.lastError);
						}
						protosInInbox.put(protoId, localProto);
					}
				}

				// The inbox details are replaced by the server's only after all protos downloaded,
				// so a failed download keeps the old language and the protos are retried next
				// time.
				inbox.setProtos(protosInInbox);
				inbox.setInboxDetails(result.getInboxDetails());
				inbox.getInboxDetails().versionAtSync = AppContext.getVersionName();

				// The version check result is shown only when an activity is attached and the
				// server sent a non-empty result.
				if (SyncContext.getInstance().getActivity() != null
						&& inbox.getInboxDetails().versionCheckResult != null
						&& !"".equals(inbox.getInboxDetails().versionCheckResult)) {
					SyncContext.getInstance()
							.getActivity()
							.showVersionCheckResult(currentProfile, inbox.getInboxDetails().versionCheckResult,
									HtmlText.escape(inbox.getInboxDetails().versionCheckMessage));
				}

				saveInbox(currentProfile);

				publishProgress(new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_getting_resource_data"))
						.setDetail(""));

				// Local dataset edits are uploaded before syncResources compares timestamps, so
				// uploaded datasets are reloaded and not sent twice.
				syncDatasetChanges(currentProfile, inbox, result);
				surveysByServerId = inbox.getSurveysByServerSurveyId();
				// New locations force filtered datasets to reload, since their rows may depend on
				// the locations assigned.
				boolean hasNewLocations = hasNewLocations(//
						surveysByServerId.values().toArray(new Survey[0]), result.surveys);

				syncResources(currentProfile, inbox, result, hasNewLocations);

				final int surveyCount = result.surveys.size();
				// Each server survey is handled as one of these cases: new to the device, reopened
				// after being closed, the same version as the local copy, or changed on the
				// server.
				for (int b = 0; b < surveyCount; b++) {
					final Survey serverSurvey = result.surveys.get(b);
					if (serverSurvey == null) {
						continue;
					}
					// Surveys in the caller's skip set are left completely untouched.
					if (filterBySkipSet && skipSurveyIds.contains(serverSurvey.getId()) == true) {
						continue;
					}

					// check that this survey/serverID is not the
					// one we are actually filling!
					String cmpkeyLoggedin = currentProfile.getId() + serverSurvey.getId();
					// currentSyncKey names the survey being synced and is cleared after the loop
					// or on error; the survey open on screen is never synced.
					SyncContext.getInstance().currentSyncKey = cmpkeyLoggedin;
					if (cmpkeyLoggedin.equals(SyncContext.getInstance().getOpenSurveyKey())) {
						continue;
					}

					final Survey localSurvey = surveysByServerId.get(serverSurvey.getId());
					// Surveys that load only predefined data are left as they are locally.
					if (localSurvey != null && localSurvey.isLoadPredefinedOnly()) {
						continue;
					}

					// A local survey created as temporary keeps its local and server ids on the
					// new server copy, so it stays the same entry in the map.
					if (localSurvey != null) {
						if (localSurvey.wasTemp()) {
							serverSurvey.setId(localSurvey.id);
							serverSurvey.setServerID(localSurvey.getServerID());
						}

						if (localSurvey.getTimestamp() != null) {
							serverSurvey.setTimestamp(localSurvey.getTimestamp());
						}

						serverSurvey.setMoreVisible(localSurvey.isMoreVisible());

						// A proto mismatch takes the server proto if the local survey is a
						// template or holds no saved or synced data; otherwise the local proto
						// wins so saved answers keep matching their form.
						if (localSurvey.protoId.equals(serverSurvey.protoId) == false) {
							boolean newSurvey = localSurvey.isTemplate();
							if (newSurvey || !(localSurvey.saved || localSurvey.sync)) {
								localSurvey.protoId = serverSurvey.protoId;
							} else {
								serverSurvey.protoId = localSurvey.protoId;
							}
						}
					}
					String detail = String.format(getLocalizedString("R.string.sync_n_of_n"), b + 1, surveyCount);

					publishProgress(new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_getting_survey"))//
							.setDetail(detail).setCurrent(b).setTotal(surveyCount));

					if (localSurvey != null) {
						serverSurvey.setWarnings(localSurvey.getWarnings());
					}

					if (localSurvey == null) {
						downloadSurvey(currentProfile, serverSurvey);
						surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);
					} else if (localSurvey.isClosed() && !serverSurvey.isClosed()) {
						// A survey closed locally but open on the server is downloaded again,
						// keeping the temporary-survey attributes when it was one.
						downloadSurvey(currentProfile, serverSurvey);
						if (localSurvey.wasTemp()) {
							serverSurvey.copyWasTempAtributesFrom(localSurvey);
						}
						surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);
					} else if (localSurvey.versionid.equals(serverSurvey.versionid)
							&& localSurvey.getGenerationVersion().equals(serverSurvey.getGenerationVersion())) {
						// Same version and generation: saved local work is posted, grayed entries
						// are downloaded in full, and otherwise the local survey only takes the
						// server's updated fields and a changed logo.
						if (localSurvey.saved) {
							publishProgress(new ProgressUpdate()//
									.setTitle(getLocalizedString("R.string.sync_posting_survey")));

							if (filterBySkipSet == false) {
								try {

									finishSurveySync(currentProfile, localSurvey, serverSurvey, false, false);
								} catch (ServerException e) {
									// A server 500 already recorded its error in postSurvey; this
									// survey is skipped and the loop continues.
									continue;
								} catch (RuntimeException e) {
									// Corrupted stored data skips just this survey with an error;
									// any other runtime failure ends the profile's pass.
									if (e.getCause() instanceof StreamCorruptedException) {
										addProfileError(currentProfile, currentProfile.getProfileStringSyncError());
										addProfileErrorWithCause(currentProfile,
												"Corrupted Survey! Survey data can't be sent to the server: "
														+ localSurvey.getId() + " "
														+ localSurvey.getServerID(), e);
										continue;
									} else {
										throw e;
									}
								}
							} else {
								// When filtering by the skip set, nothing is posted; the server
								// copy is marked complete and replaces the local one.
								markSurveyComplete(currentProfile, localSurvey, serverSurvey);
								surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);
							}
						} else if (localSurvey.grayed) {

							downloadSurvey(currentProfile, serverSurvey);
							surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);
						} else {
							localSurvey.UpdateWithRemoteOnSync(serverSurvey);
							surveysByServerId.put(serverSurvey.getServerID(), localSurvey);
							String oldlogo = localSurvey.getLocationLogoUnescaped();
							String newlogo = serverSurvey.getLocationLogoUnescaped();
							if (!TextUtils.equals(oldlogo, newlogo)) {
								localSurvey.setLocationLogo(serverSurvey.getLocationLogo());
								downloadLocationLogo(currentProfile, serverSurvey.getLocationLogoUnescaped());
							}
						}
					} else {
						// the survey changed on the server
						boolean updateSurvey = false;
						// The server version differs: unsaved local copies are replaced by the
						// server copy, and saved ones need a conflict decision.
						if (localSurvey.saved) {
							AppContext.setConflictChoice(null);
							int choice = R.id.conflict_server;
							// The task publishes both surveys to the UI and blocks until another
							// thread sets the conflict choice and notifies on the application
							// context. Without that notify the background thread waits forever.
							// When filtering, the choice is the server copy without asking.
							if (filterBySkipSet == false) {
								// ask the user and wait for the answer
								publishProgress(new ProgressUpdate().setLocalSurvey(localSurvey).setServerSurvey(serverSurvey));
								Context context = AppContext.getContext();
								synchronized (context) {
									while (AppContext.getConflictChoice() == null) {
										context.wait();
									}
								}
								choice = AppContext.getConflictChoice();
							}
							// The local survey is put back under its own server id first, so it
							// stays in the map if the choice is neither server nor local.
							surveysByServerId.put(localSurvey.getServerID(), localSurvey);
							switch (choice) {
							case R.id.conflict_server:
								try {
									ActivityLog.log(currentProfile.getId(), localSurvey.getIdForLogs(),
											"CONF", "Conflict resolved: SERVER");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Before the local data is replaced, it is written to the activity
								// log, so the discarded answers remain recoverable.
								try {
									// just dump whatever is in
									// localdata for debugging
									String data = buildSurveyParams(currentProfile,//
											localSurvey, false);
									ActivityLog.log(localSurvey.getProfile().getId(),
											localSurvey.getIdForLogs(), "CONF", "Discarded data: Matrix:"
													+ localSurvey.getTempleteSurveyId() + " Comp:"
													+ localSurvey.isShouldSubmitOnCompleted() + " Data: " + data);
								} catch (EmptyViewStateException e) {
									ActivityLog.log(localSurvey.getProfile().getId(),
											localSurvey.getIdForLogs(), "CONF", "Discarded data: Matrix:"
													+ localSurvey.getTempleteSurveyId() + " Comp:"
													+ localSurvey.isShouldSubmitOnCompleted()
													+ " Data: Empty viewstate, nothing to send.");
								} catch (RuntimeException e) {
									ActivityLog.log(localSurvey.getProfile().getId(),//
											localSurvey.getIdForLogs(), "CONF",
											"Error while getting survey data: " + ExceptionFormatter.format(e));
								}
								// Older generations are replaced by a fresh download. Generation
								// "3" surveys are posted with sendViewStateAnyway set, so the
								// server's discarded-chunk answer does not open the conflict
								// dialog again.
								if (!"3".equals(localSurvey.getGenerationVersion())) {
									downloadSurvey(currentProfile, serverSurvey);
									if (localSurvey.wasTemp()) {
										serverSurvey.copyWasTempAtributesFrom(localSurvey);
									}
									surveysByServerId.put(serverSurvey.getServerID(),//
											serverSurvey);
								} else {
									try {
										finishSurveySync(currentProfile, localSurvey,//
												serverSurvey, false, true);
									} catch (ServerException e) {
										continue;
									}

								}
								break;
							// Choosing the local copy posts it below with the first flag true,
							// which postSurvey receives as generateChunk and sends as
							// "&useClient=1".
							case R.id.conflict_android:
								try {
									ActivityLog.log(currentProfile.getId(), localSurvey.getIdForLogs(),
											"CONF", "Conflict resolved: LOCAL");
								} catch (Exception e) {
									e.printStackTrace();
								}
								updateSurvey = true;
								break;
							default:
								// Any other choice leaves the local survey unchanged and marks a
								// conflict as still pending.
								SyncContext.getInstance().conflictPending = true;
								break;
							}
						} else {
							downloadSurvey(currentProfile, serverSurvey);
							if (localSurvey.wasTemp()) {
								serverSurvey.copyWasTempAtributesFrom(localSurvey);
							}
							surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);
						}
						if (updateSurvey) {
							publishProgress(//
									new ProgressUpdate().setTitle(getLocalizedString("R.string.sync_posting_survey")));

							try {
								finishSurveySync(currentProfile, localSurvey, serverSurvey, true, false);
							} catch (ServerException e) {
								continue;
							}
						}
					}
				}

				// The working map becomes the inbox survey list and is saved before quotas, so
				// quota failures do not lose the survey changes.
				SyncContext.getInstance().currentSyncKey = null;
				inbox.setSurveys(surveysByServerId);
				saveInbox(currentProfile);
				if (inbox.isQuotasSupport()) {
					publishProgress(new ProgressUpdate().setTitle(getLocalizedString("sync_syncing_quotas")).setDetail(""));
					syncQuotas(currentProfile);
				}

				// Inactive profiles are unregistered from push on every successful pass; the
				// result is not checked.
				if (!currentProfile.getActive()) {
					// remove registration
					String unregResult = ServerApi.unregisterPushId(currentProfile);
					new StringBuilder().append("GCM: unregister result- ").append(unregResult);
				}

			} catch (Exception e) {

				e.printStackTrace();

				if (currentProfile.getActive()) {
					SyncContext.getInstance().currentSyncKey = null;

					// Server surveys the device never received are added as grayed entries, so
					// they appear and are downloaded on a later pass.
					markMissingSurveysGrayed(currentProfile, inbox, result, surveysByServerId);

					handleSyncError(currentProfile, e);
				}
			}

			// Logs are uploaded again after the pass, so entries written during this profile's
			// sync are sent now.
			syncLogs(currentProfile, currentProfile.getId());
		}
		releaseWakeLock();

		return true;
	}

	/**
	 * Compares device time with the server time from the inbox details and logs an offset beyond
	 * five minutes, showing the warning only when showAlert is true. For example, a device 7
	 * minutes ahead gives 420,000 ms, over the 300,000 ms limit, so it is logged. A 2 minute
	 * offset is ignored.
	 */
	private void checkClockSkew(Profile profile, Inbox inbox, boolean showAlert) {
		if (inbox == null || inbox.getInboxDetails() == null //
				|| inbox.getInboxDetails().currentTime == null) {
			return;
		}
		Date serverDate = DateDiffHelper.parseServerTime(inbox.getInboxDetails().currentTime);
		if (serverDate == null) {
			return;
		}
		long diff = (new Date()).getTime() - serverDate.getTime();
		if (diff > 5 * 60 * 1000 || diff < -5 * 60 * 1000) {
			boolean showResult = false;
			if (showAlert) {
				showResult = showTimeWarning();
			}
			ActivityLog.log(profile.getId(), "0", "DT INACC", "Inaccurate date time, offset: " + diff + ", alert: "//
					+ showResult);
		}
	}

	/**
	 * Registers the device's push id with the server for active profiles when push and inbox
	 * notifications are on. It skips registration when the profile already stores the same id, so
	 * each change is registered once. The id is stored on the profile and saved even if the server
	 * call returned an error result. All failures are only printed.
	 */
	private void registerForNotifications(Profile currentProfile) {

		if (!AppContext.pushEnabled || !currentProfile.getActive()) {

			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

		try {

			if (prefs.getBoolean("pref_inbox_notifications", true)) {
				String gcmId = MobiAudit.getRegistrationId(AppContext.getContext());
				if (gcmId != null && !"".equals(gcmId)) {
					// already registered (either by the user or previously in
					// a sync)
					if (gcmId.equals(currentProfile.getGCMRegistrationId())) {
						return;
					}

					publishProgress(new ProgressUpdate()//
							.setTitle(getLocalizedString("R.string.sync_subscribing_for_notifications")).setDetail(""));

					String registerResult = ServerApi.registerPushId(currentProfile, gcmId);

					currentProfile.setGCMRegistrationId(gcmId);

					ProfileManager.getInstance().save();

					new StringBuilder().append("GCM: register result- ").append(registerResult);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads only the daily log of the profile.
	 */
	private void syncLogs(final Profile profile, final String profileId) {
		uploadLog(profile, profileId, true);
	}

	/**
	 * Sends the daily or full activity log. The local log is cleared only when the server returned
	 * a result, so a failed upload is retried with the same entries. A null log means there is
	 * nothing to send.
	 */
	private void uploadLog(Profile profile, String profileId, boolean daily) {

		try {
			String log;
			if (daily) {
				log = ActivityLog.getDailyLog(profileId);
			} else {
				log = ActivityLog.getLog(profileId);
			}

			if (log == null) {
				return;
			}

			publishProgress(new ProgressUpdate().setTitle(getLocalizedString("message_sync_uploading_sync_log")).setDetail(""));

			String result = ServerApi.sendLog(profile, log);
			if (result != null) {
				if (daily) {
					ActivityLog.clearDailyLog(profileId);
				} else {
					ActivityLog.clearLog(profileId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the manifest of the shared skip and trigger script. If it names the expected
	 * script and differs from the stored manifest, the script is downloaded. An empty or
	 * unexpected manifest leaves the stored files as they are.
	 */
	private void updateSkipsScript() {
		HttpClient c;
		c = new HttpClient();
		String url = "https://scripts.survey-platform.example/open/data.asp"//
				+ "?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D";
		c.setUrl(url);
		String manifest = c.get();
		if (manifest == null || "".equals(manifest)) {
			return;
		}
		manifest = HtmlText.cleanText(manifest.trim());
		String manifestCheck = "\"manifest\": \"" + "SkipsAndTriggers2Execute_manifest.js" + "\"";
		if (manifest.indexOf(manifestCheck) == -1) {
			return;
		}
		String manifestFile = AppContext.getFilesPath() + "SkipsAndTriggers2Execute_manifest.js";
		String oldManifest = FileStorage.readText(manifestFile);
		// An identical manifest means the stored script is current, so the script download is
		// skipped.
		if (manifest.equals(oldManifest)) {
			return;
		}
		c = new HttpClient();
		c.setUrl("https://scripts.survey-platform.example/mobiaudit/SkipsAndTriggers2Execute.js");
		String script = c.get();
		if (script == null || "".equals(script)) {
			return;
		}
		manifestFile = AppContext.getFilesPath() + "SkipsAndTriggers2Execute.js";
		// The script is written before the manifest; if the script download fails, the old
		// manifest stays and the next pass tries again.
		FileStorage.writeText(manifestFile, script, false);
		manifestFile = AppContext.getFilesPath() + "SkipsAndTriggers2Execute_manifest.js";
		FileStorage.writeText(manifestFile, manifest, false);
	}

	/**
	 * Creates server instances for local surveys that the server inbox lacks. Temporary surveys
	 * are created from their template id. Saved surveys missing from the server are created from
	 * their old server id. Unsaved or present surveys are skipped. Returns true when any instance
	 * was created, so runSync fetches the inbox again.
	 */
	private boolean recoverMissingSurveys(Inbox inbox, Inbox result) throws Exception {
		SurveyCreateResult createResult;
		Set<String> remoteSids = new HashSet<String>();
		for (Survey entry : result.surveys) {
			remoteSids.add(entry.id);
		}
		boolean resyncInbox = false;
		ArrayList<Survey> localSurveys = new ArrayList<Survey>(inbox.getSurveys());

		// The loop runs over a copy because surveys may be removed from the inbox inside it.
		for (int i = 0; i < localSurveys.size(); i++) {
			Survey localSurvey = localSurveys.get(i);
			try {
				if (localSurvey.isTemp()) {
					createResult = createSurvey(localSurvey, localSurvey.getTempleteSurveyId(),//
							localSurvey.isShouldSubmitOnCompleted());
				} else if (remoteSids.contains(localSurvey.getServerID()) || !localSurvey.saved) {
					continue;
				} else {
					ActivityLog.log(localSurvey.getProfile().getId(),//
							localSurvey.getIdForLogs(),//
							"CRT MISS",//
							"Instance is in the user's mailbox on the device, but not on the server. Attempting to recover from this scenario.");
					createResult = createSurvey(localSurvey, localSurvey.getServerID(),//
							localSurvey.isShouldSubmitOnCompleted());
				}
			} catch (CorruptedViewStateException e) {
				// Corrupted view state drops the survey and its files after recording an error
				// with the original cause.
				addProfileError(localSurvey.getProfile(), //
						localSurvey.getProfile().getProfileStringSyncError());
				addProfileErrorWithCause(//
						localSurvey.getProfile(), //
						getLocalizedString("message_sync_survey_skipped_error").replace("%instanceID%",//
								localSurvey.getIdForLogs()),
						(Exception) e.getCause());

				ActivityLog.log(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "VSAAPPEND", "Survey Instance Skipped on CreateSurvey!");
				inbox.removeSurvey(localSurvey);
				localSurvey.deleteSurveyFiles();
				saveInbox(localSurvey.getProfile());
				continue;
			}

			if (createResult.isSuccess()) {
				localSurvey.setServerID(createResult.getInstanceId());
				// The returned version id is stored without dashes: "ab-12-cd" becomes "ab1
				localSurvey.setVersionid(createResult.getVersionId().replace("-", ""));
				resyncInbox = true;
				localSurvey.saved = true;
				localSurvey.setTemp(false);
				saveInbox(localSurvey.getProfile());
			} else {
				// The server answered "error", so the survey cannot be created and is removed from
				// the inbox; its data was already written to the log in createSurvey.
				inbox.removeSurvey(localSurvey);
				saveInbox(localSurvey.getProfile());
			}
		}

		return resyncInbox;
	}

	/**
	 * Posts a local survey and merges the result. On success the fresh server copy is downloaded
	 * and replaces the local one; on deactivation the local files and map entry are removed. The
	 * fourth and fifth arguments go to postSurvey as generateChunk and sendViewStateAnyway.
	 */
	private void finishSurveySync(Profile profile, Survey localSurvey, Survey serverSurvey, boolean forceReset,//
			boolean generateChunk) throws Exception {
		boolean postSurveyResult = false;
		postSurveyResult = postSurvey(profile, localSurvey, serverSurvey, forceReset, generateChunk);
		// Custom properties and work are copied from the local survey to the server copy before
		// the result is checked, so the copy stored in the map keeps them.
		serverSurvey.setCustomProperties(localSurvey.getCustomProperties());
		serverSurvey.setInstanceCustomProperties(localSurvey.getInstanceCustomProperties());
		serverSurvey.setWork(localSurvey.getWork());
		if (postSurveyResult) {

			downloadSurvey(profile, serverSurvey);

			surveysByServerId.put(serverSurvey.getServerID(), serverSurvey);

		} else {
			localSurvey.deleteSurveyFiles();
			surveysByServerId.remove(localSurvey.getServerID());
		}
	}

	/**
	 * Uploads one attachment and updates its record. A missing or empty file records an error but
	 * still marks the record synced. A rejected type or virus stops the survey. Other media hub
	 * errors, unless the status is "ok", count as a lost connection and throw.
	 */
	private void uploadAttachmentImage(AttachmentImage image, Survey survey,//
			Survey remoteSurvey, Profile profile, HashMap<String, AttachmentImage> images,//
			AttachmentImageRepository imageRepo) throws Exception {
		MHUploadAttachmentResponse response = null;
		Exception imageNotFound = null;
		try {
			response = uploadAttachment(profile, survey, image);
		} catch (FileNotFoundException e) {
			imageNotFound = e;
		} catch (EmptyFileException e) {
			imageNotFound = e;
		} catch (MediaHubResponseException e) {
			throw new Exception("ERROR_MEDIA_HUB_RESPONSE_INVALID", e);
		}
		new StringBuilder().append("SAR: IMAGE POSTED RESULT: ").append(response);

		// Check if the medial hub has rejected the file
		if (response != null) {
			// An error with status "ok" is only logged and the attachment is treated as uploaded;
			// a file type or virus rejection fails the survey; any other error clears the response
			// and is handled as a connection failure below.
			if (response.getError() != null) {

				String errorSource = "";
				if (response.getError().getSource() != null) {
					errorSource = response.getError().getSource();
				}

				if ("ok".equals(response.getStatus())) {
					ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR ATT",
							"Attachment upload failed. Media hub has rejected the attachment: " + errorSource);
				} else if ("file_type_not_supported".equals(errorSource)
						|| "file_contains_a_virus".equals(errorSource)) {
					failAttachmentRejected(profile, survey, errorSource);
				} else {
					response = null;
				}
			}
		}

		if (response == null && imageNotFound == null) {
			throw new Exception("ERROR_NO_CONNECTION", HttpClient.lastError);
		} else if (imageNotFound != null) {
			addProfileError(profile, profile.getProfileStringSyncError());
			addProfileErrorWithCause(profile, String.format(getLocalizedString("R.string.message_sync_attach_error"),
					survey.getEscapedName(), survey.getEscapedLocation()), imageNotFound);
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR ATT",
					"Attachment upload failed with: " + ExceptionFormatter.format(imageNotFound));
		} else {
			// The record is moved to the server attachment id, so the map key and the record id
			// stay equal for later deletes and syncs.
			String id = response.getAttachmentID();
			images.remove(image.getId());
			image.setId(id);
			images.put(id, image);
		}
		// Marked synced and counted on the server copy in every non-throwing case, including a
		// missing file, so such files are not uploaded again.
		image.setSynced(true);
		remoteSurvey.setImageCount(remoteSurvey.getImageCount() + 1);
		imageRepo.saveAttachments(profile, survey, images);
	}

	/**
	 * Passes the stored attachment's question id, file name, original name, MIME type and
	 * silent-recording flag to the upload call; I/O and media hub failures are left for
	 * uploadAttachmentImage to classify.
	 */
	private MHUploadAttachmentResponse uploadAttachment(Profile profile, Survey survey,//
													   AttachmentImage image) throws IOException, MediaHubResponseException {
		String fileName = image.getOriginalName();
		String accuracy = image.getAttachmentMimeType();
		boolean isSilent = image.isSilentAudioRecording();
		return ServerApi.sendAttachment(profile, //
				survey.getServerID(), //
				image.getQid(), //
				image.isInternalFile(), //
				image.getFilename(), //
				fileName, //
				accuracy, //
				isSilent);
	}

	public void setCompletionListener(CompletionListener listener) {
		completionListener = listener;
	}

	public void setProgressListener(SyncCallback listener) {
		progressListener = listener;
	}

	/**
	 * Lets the caller supply the flag that limits the pass to the current profile; it must be set
	 * before the task runs.
	 */
	public void setThrottle(Flag throttle) {
		this.throttle = throttle;
	}

	/**
	 * Runs on the background thread; the listeners are only called through onProgressUpdate and
	 * onPostExecute, which run on the UI thread.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return runSync();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (completionListener != null) {
			completionListener.onComplete();

		}
	}

	@Override
	protected void onProgressUpdate(ProgressUpdate... vals) {
		// Only the first update of a batch is forwarded; every publishProgress call in this class
		// passes exactly one.
		ProgressUpdate values = vals[0];
		if (progressListener != null) {
			progressListener.onProgress(values);
		}
	}

	/**
	 * Publishes "n of total" progress for resource work, with the detail numbered from 1. With
	 * total 4, the first advance shows "1 of 4" and the fourth shows "4 of 4". Current and total
	 * are sent as zero so no byte bar is shown.
	 */
	class ProgressTracker {
		int total = 0, done = 0;
		String title;
		String countFormat;

		public ProgressTracker(int total) {
			this.title = getLocalizedString("R.string.sync_getting_resource_data");
			this.countFormat = getLocalizedString("R.string.sync_n_of_n");
			this.total = total;
		}

		/**
		 * The count is published before it is incremented, so the detail names the item about to
		 * be processed.
		 */
		public void advance() {
			publishProgress(new ProgressUpdate().setTitle(title)//
					.setDetail(String.format(countFormat, (done + 1), total))//
					.setCurrent((long) 0).setTotal((long) 0));
			done++;
		}
	}
}
