/*
 * Bridges the survey page's JavaScript to the running SurveyActivity: each @JavascriptInterface
 * method is called by the page's script and reads or changes the activity, its Survey, the
 * profile's Inbox from InboxStore, attachments in AttachmentImageRepository and files in
 * SurveyFileStore. Slow work such as raw data set queries, attachment listings and EXIF reading
 * runs in AsyncTasks whose onPostExecute hands a result back to the page through a callback
 * script. Survey and prototype XML reach the page in chunks of up to 524288 characters: the first
 * getter call opens the stream, then getXMLHasMoreInStream refills the shared buffer until it
 * returns false. Most methods use surveyActivity, so none of them may run after manualDestroy.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.CustomPropertyMapping;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.InstanceCustomProperty;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AppSettings;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.AttachmentImageRepository;
import com.cylara.mobiaudit.model.EventLogger;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import audio.AudioPlayer;

import app.storage.EncryptedDatabaseHelper;
import app.sync.AppState;

import callbacks.CallbackScript;

import errors.ExceptionFormatter;

import localization.Language;
import localization.Localizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.DatabaseObjectNotClosedException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateDiffHelper;
import u3.FileStorage;
import util.FileStreams;
import util.GeoUtils;
import util.HtmlText;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Holds per-activity state: the XML stream fields, the audio player, the finish guard and the CSV
 * table flag; the two static name helpers need no instance.
 */
public class MobiAuditJSStuff
{
	private final static String TAG = "com.cylara.mobiaudit.survey.MobiAuditJSStuff";

	/**
	 * Capacity in chars of the XML chunk buffer, so each getSurveyXML, getProtoXML or
	 * getXMLHasMoreInStream read moves at most this many chars.
	 */
	private static final int BUFFER_SIZE = 524288;

	/**
	 * The Unicode byte order mark character as a one-char string.
	 */
	public static final String	UTF8_BOM	= "\uFEFF";

	/**
	 * Meters per mile; getDistanceFromCurrentLocation multiplies a mile distance by it to report
	 * meters.
	 */
	public static final double	METERS_IN_MILE			= 1609.34;

	/**
	 * Owning activity, set by the constructor and cleared by manualDestroy.
	 */
	private SurveyActivity	surveyActivity;

	/**
	 * Shared chunk buffer for whichever XML is being streamed; allocated on the first read and
	 * dropped when the stream ends.
	 */
	private char[]			buf;
	/**
	 * Reader for the survey or proto XML currently being streamed, or null when no stream is open;
	 * both XML getters and getXMLHasMoreInStream share it.
	 */
	private InputStreamReader XMLStream;
	/**
	 * Number of chunks read from the current stream; 0 tells the next getSurveyXML or getProtoXML
	 * call to open a new stream instead of returning the buffer.
	 */
	private int				reads;
	/**
	 * Count of chars the latest read put into buf; the getters return exactly this many, so stale
	 * data past it is never sent.
	 */
	private int				countRead;

	DecimalFormat df;

	/**
	 * Wires the audio player so the activity is told when attachment playback completes, and
	 * caches the default shared preferences and the Localizer used by the display-mode and string
	 * lookups.
	 */
	public MobiAuditJSStuff(final SurveyActivity activity)
	{
		reads = 0;
		df = new DecimalFormat("#.##");

		surveyActivity = activity;
		audioPlayer = new AudioPlayer();
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				activity.onAudioCompleted(mp);
			}
		});
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		strings = Localizer.getInstance();
	}

	/**
	 * Set by the first finish() call so later calls skip the teardown; nothing resets it, so one
	 * instance finishes at most once.
	 */
	private boolean finishedCalled;

	/**
	 * Copies every field of the record by index into a new array; an empty record yields an empty
	 * array.
	 */
	private String[] CSVRecordToArray(CSVRecord record)
	{
		int size = record.size();
		String[] result = new String[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = record.get(i);
		}
		return result;
	}

	/**
	 * Compares the name with each attachment's original name minus its last extension, so 'photo'
	 * matches 'photo.jpg' and 'a.b' matches 'a.b.png'; entries without an original name never
	 * match, and a null set means nothing is taken.
	 */
	private static boolean attachmenNameTaken(String name, Set<Map.Entry<String, AttachmentImage>> images)
	{
		if (images == null)
			return false;
		for (Map.Entry<String, AttachmentImage> entry: images)
		{
			String imageName = entry.getValue().getOriginalName();
			if (imageName != null)
			{
				int dot = imageName.lastIndexOf('.');
				String imageNameWithoutExtension = dot < 0 ? imageName : imageName.substring(0, dot);
				if (imageNameWithoutExtension.equals(name))
					return true;
			}
		}

		return false;
	}

	/**
	 * Tries the bare base name first and then numbered variants; e.g. with 'img' and 'img_1'
	 * already used, index runs 0, 1, 2 and 'img_2' is returned. Attachments marked deleted still
	 * count, since the whole map is searched.
	 */
	public static String getFirstFreeAttachmentName(String baseName, String profileId, String surveyId)
	{
		Set<Map.Entry<String, AttachmentImage>> images = AttachmentImageRepository.getInstance()
				.getAttachments(profileId, surveyId).entrySet();
		int index = 0;
		String name;
		// appends _1, _2, ... until the name is not used by another attachment
		do
		{
			name = baseName + (index > 0 ? "_" + index : "");
			index++;
		}
		while (attachmenNameTaken(name, images));
		return name;
	}

	/**
	 * Looks the resource up in the current profile's inbox; throwing instead of returning null
	 * lets the raw data set tasks report a missing resource through their error callback.
	 */
	private Resource checkResourceExists(String resourceName) throws Exception {
		Inbox inbox = InboxStore.getInstance().getInbox(surveyActivity.profileId);
		Resource resource = inbox.getResource(resourceName);

		if (null == resource) {
			throw new Exception("No such resource.");
		} else {
			return resource;
		}
	}

	/**
	 * Tells dbInsertRow whether the target table exists yet; dbLoadCSV resets it to false before
	 * each load so the first inserted row creates the table.
	 */
	boolean	dbTableCreated	= false;

	/**
	 * Builds one TEXT column per value of the first row, named ROW0, ROW1 and so on, so a
	 * three-field row gives columns ROW0, ROW1 and ROW2; only the number of values matters, not
	 * their content.
	 */
	private void createTable(SQLiteDatabase db, String tableName, String[] firstRow)
	{
		dbTableCreated = true;

		String SQL = "CREATE TABLE " + tableName + " ( ";
		boolean first = true;
		int i = 0;
		for (String x : firstRow)
		{
			if (!first)
				SQL += " , ";
			if (first)
				first = false;
			SQL += "ROW" + i + " TEXT ";
			i++;
		}
		SQL += " )";
		db.execSQL(SQL);
	}

	/**
	 * Doubles single quotes so the value can sit inside a single-quoted SQL literal, e.g. O'Brien
	 * becomes O''Brien.
	 */
	private String dbEscate(String s)
	{
		return s.replace("'", "''");
	}

	/**
	 * Creates the table from the first row it sees, then inserts every field as a quoted text
	 * literal in column order; because VALUES lists no columns, each later row must have the same
	 * number of fields as that first row or execSQL throws.
	 */
	private void dbInsertRow(SQLiteDatabase db, String tableName, String[] record)
	{
		if (!dbTableCreated)
			createTable(db, tableName, record);

		String SQL = "INSERT INTO " + tableName + " VALUES ( ";
		boolean first = true;
		for (String x : record)
		{
			SQL += (first ? " '" : " , '") + dbEscate(x) + "'";
			first = false;
		}
		SQL += " )";
		db.execSQL(SQL);
	}

	/**
	 * Records a page action in EventLogger's session; saveSessionData later writes the session for
	 * this profile and survey.
	 */
	@JavascriptInterface
	public void putSessionAction(String action, String info)
	{
		EventLogger.putSessionAction(action, info);

	}

	/**
	 * Failures are only printed, so the page's script carries on whether or not the session was
	 * written.
	 */
	@JavascriptInterface
	public void saveSessionData()
	{
		try
		{
			EventLogger.saveSessionData(surveyActivity.profileId, surveyActivity.surveyId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Serialised on this object so two calls cannot run the teardown at once; stop handling is
	 * checked on every call, but recorder stop, practice cleanup, logging and closing the activity
	 * run only on the first.
	 */
	@JavascriptInterface
	public void finish()
	{
		synchronized (MobiAuditJSStuff.this)
		{
			if (!surveyActivity.stopHandled)
			{
				surveyActivity.handleStop();
			}

			if (finishedCalled)
				return;
			finishedCalled = true;
			// Runs before the practice branch below deletes the survey files, so the recorder has
			// stopped writing by then.
			stopAudioRecording();

			try
			{
				// A practice run leaves nothing behind: its survey is logged, its files deleted,
				// it is removed from the inbox, the inbox saved, and result code 3455 is set for
				// the launching screen.
				if (surveyActivity.isPracticeMode())
				{
					InboxStore inboxStore = InboxStore.getInstance();
					Inbox inbox = inboxStore.getInbox(getProfileId());
					Survey survey = inbox.getSurveyById(getSurveyId());
					ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "PR END", "Practice ended.");
					survey.deleteSurveyFiles();
					inbox.surveys.remove(survey);
					inboxStore.saveInbox(getProfileId());

					surveyActivity.setResult(3455);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Runs even if the practice cleanup failed, because that block catches its own
			// exceptions.
			try
			{
				if (!surveyActivity.isPracticeMode())
				{
					ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "CLOSE",
							"Survey saved locally.");
				}
				AppState.getInstance().setActiveSurvey(null);

				// Closing the activity must happen on the UI thread, while JavaScript interface
				// methods are called on a WebView background thread.
				surveyActivity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						hideLoadingDialog();
						// Marks the activity as closed by the page's script rather than by the
						// user.
						surveyActivity.closedByScript = true;

						// surveyRunning is cleared here only when stop handling has not already
						// run by the time this runs on the UI thread.
						if (!surveyActivity.stopHandled)
							SurveyActivity.surveyRunning = false;

						surveyActivity.finish();
					}
				});
				// Runs on the calling thread, so playback may stop before the posted close runs.
				audioPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Default preferences read for the navigation and display modes.
	 */
	SharedPreferences sharedPreferences;
	private Localizer strings;

	/**
	 * Parses a JSON object of options, using a default for each absent key (startTime 0, every
	 * flag true, callback null, whatToDoInTheEnd closeActivity), and starts VideoPlayerActivity
	 * for result with request code 10101. Returns null in every case; a missing or empty filePath
	 * starts nothing, and malformed JSON is only printed.
	 */
	@JavascriptInterface
	public String playVideo(String params)
	{
		try {
			JSONObject paramsJSON = new JSONObject(params); // sets input JSON

			if (!paramsJSON.has("filePath") || paramsJSON.getString("filePath") == null || paramsJSON.getString("filePath").isEmpty()) {
				return null;
			}

			String filePath = paramsJSON.getString("filePath");

			Intent intent = new Intent(surveyActivity, VideoPlayerActivity.class);

			new StringBuilder().append("MobiAudit video player filePath: ").append(filePath);

			int startTime = 0;
			if (paramsJSON.has("startTime")) {
				startTime = paramsJSON.getInt("startTime");
				new StringBuilder().append("MobiAudit video player startTime: ").append(startTime);
			}

			boolean showMediaController = true;
			if (paramsJSON.has("showMediaController")) {
				showMediaController = paramsJSON.getBoolean("showMediaController");
				new StringBuilder().append("MobiAudit video player showMediaController: ").append(showMediaController);
			}

			boolean shouldHaveFF = true;
			if (paramsJSON.has("shouldHaveFF")) {
				shouldHaveFF = paramsJSON.getBoolean("shouldHaveFF");
				new StringBuilder().append("MobiAudit video player shouldHaveFF: ").append(shouldHaveFF);
			}

			boolean canBeStopped = true;
			if (paramsJSON.has("canBeStopped")) {
				canBeStopped = paramsJSON.getBoolean("canBeStopped");
				new StringBuilder().append("MobiAudit video player canBeStopped: ").append(canBeStopped);
			}

			boolean showInFullScreen = true;
			if (paramsJSON.has("showInFullScreen")) {
				showInFullScreen = paramsJSON.getBoolean("showInFullScreen");
				new StringBuilder().append("MobiAudit video player showInFullScreen: ").append(showInFullScreen);
			}

			boolean showInImmersiveMode = true;
			if (paramsJSON.has("showInImmersiveMode")) {
				showInImmersiveMode = paramsJSON.getBoolean("showInImmersiveMode");
				new StringBuilder().append("MobiAudit video player showInImmersiveMode: ").append(showInImmersiveMode);
			}

			boolean showLoading = true;
			if (paramsJSON.has("showLoading")) {
				showLoading = paramsJSON.getBoolean("showLoading");
				new StringBuilder().append("MobiAudit video player showLoading: ").append(showLoading);
			}

			String callback = null;
			if (paramsJSON.has("callback")) {
				callback = paramsJSON.getString("callback");
				new StringBuilder().append("MobiAudit video player callback: ").append(callback);
			}

			String whatToDoInTheEnd = "closeActivity";
			if (paramsJSON.has("whatToDoInTheEnd")) {
				whatToDoInTheEnd = paramsJSON.getString("whatToDoInTheEnd");
				new StringBuilder().append("MobiAudit video player whatToDoInTheEnd: ").append(whatToDoInTheEnd);
			}

			// All ten extras are always put, defaults included, so the player receives a value for
			// every key.
			intent.putExtra("startTime", startTime);
			intent.putExtra("filePath", filePath);
			intent.putExtra("showMediaController", showMediaController);
			intent.putExtra("shouldHaveFF", shouldHaveFF);
			intent.putExtra("canBeStopped", canBeStopped);
			intent.putExtra("showInFullScreen", showInFullScreen);
			intent.putExtra("showInImmersiveMode", showInImmersiveMode);
			intent.putExtra("showLoading", showLoading);
			intent.putExtra("callback", callback);
			intent.putExtra("whatToDoInTheEnd", whatToDoInTheEnd);

			surveyActivity.startActivityForResult(intent, 10101);
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@JavascriptInterface
	public boolean getAllowPickingVideoDefault()
	{
		// Reports the app-wide default for picking existing videos, before any per-call settings
		// are merged.
		return AppConfig.defaultCaptureSettings.allowPickingVideo;
	}

	@JavascriptInterface
	public void startVideoRecorder() {
		// The recording becomes an attachment of the survey; the page hears of it through onVideoRecorded.
		surveyActivity.imageCaptureHelper.captureVideo("onVideoRecorded(\"%s\",\"%s\")", "onVideoRecorded(null,\"%s\")", "");
	}

	/**
	 * Same as captureAttachmentWithName with no file name.
	 */
	@JavascriptInterface
	public void captureImage(final String callback, final String qid, final String resourceId) {
		captureAttachmentWithName(callback, qid, resourceId, null);
	}

	/**
	 * Passes null settings, so only the app defaults and the forced settings shape the capture.
	 */
	@JavascriptInterface
	public void captureAttachmentWithName(final String callback, final String qid, final String resourceId, final String imageFilename) {
		captureAttachmentWithNameAndSettings(callback, qid, resourceId, imageFilename, null);
	}

	/**
	 * @param settings json-string with CaptureAttachmentSettings, or null if no settings provided
	 */
	@JavascriptInterface
	public void captureAttachmentWithNameAndSettings(final String callback, final String qid, final String resourceId, final String imageFilename, final String settings) {
		// The same merged settings and file name go to both the image and the media capture
		// helpers before capture starts, so photo, audio and video paths follow one configuration.
		CaptureAttachmentSettings captureSettings = parseSettings(settings);

		surveyActivity.imageCaptureHelper.setImageFilename(imageFilename);
		surveyActivity.imageCaptureHelper.setCaptureSettings(captureSettings);
		surveyActivity.mediaCaptureHelper.setFileNameTemplate(imageFilename);
		surveyActivity.mediaCaptureHelper.setCaptureSettings(captureSettings);
		surveyActivity.captureAttachment(callback, qid, resourceId, captureSettings);
	}

	/**
	 * Starts from a copy of the app defaults, merges the page's settings, then merges the forced
	 * settings, in that order. A null or empty string makes Gson return null for the page's
	 * settings.
	 */
	private CaptureAttachmentSettings parseSettings(final String settingsStr) {
		final CaptureAttachmentSettings globalSettings = new CaptureAttachmentSettings(AppConfig.defaultCaptureSettings);

		final CaptureAttachmentSettings passedSettings = new Gson().fromJson(settingsStr, CaptureAttachmentSettings.class);
		// When the page asks to capture to internal storage, all three third-party capture options
		// are switched off before merging.
		if (passedSettings != null && passedSettings.captureToInternal != null && passedSettings.captureToInternal == true)
		{
			passedSettings.allow3rdPartyImageCapture = false;
			passedSettings.allow3rdPartyAudioRecorders = false;
			passedSettings.allow3rdPartyVideoRecorders = false;
		}
		globalSettings.merge(passedSettings);
		globalSettings.merge(AppConfig.forcedCaptureSettings);
		return globalSettings;
	}

	@JavascriptInterface
	public void captureAudio(String callback, String questionID, String resourceID) { }

	/**
	 * Sets each attachment's WebView URL to the content provider URL followed by /attachment/, the
	 * profile id, the survey id and the attachment id, then serialises the whole map keyed by id;
	 * any failure returns an empty string.
	 */
	@JavascriptInterface
	public String getAttachmentKeysJSON()
	{
		try
		{
			Map<String, AttachmentImage> attachmentMap = AttachmentImageRepository.getInstance().getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
			for (AttachmentImage attachmentImage : attachmentMap.values())
			{
				String urlForSurveyWebView = AppContext.getContentProviderUrl() + "/attachment/"+surveyActivity.profileId+"/"+surveyActivity.surveyId+ "/" + attachmentImage.getId();
				attachmentImage.setUrlForSurveyWebView(urlForSurveyWebView);
			}
			Gson jsonMapper = new Gson();
			String json = jsonMapper.toJson(attachmentMap);
			new StringBuilder().append("SAK: ").append(json);
		  return json;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	@JavascriptInterface
	public void setAttachmentKeysJSON(String attachments)
	{
		// Hands the page's attachment JSON to the repository for the current profile and survey.
		AttachmentImageRepository.getInstance().setAttachmentsJson(surveyActivity.profileId, surveyActivity.surveyId, attachments);
	}

	@JavascriptInterface
	public String getImageThumb(String id)
	{
	  // Thumbnail lookup by attachment id within the current survey.
	  String imageThumb = AttachmentImageRepository.getInstance().getImageThumb(surveyActivity.profileId, surveyActivity.surveyId, id);
		new StringBuilder().append("SAK: req ").append(id);
		return imageThumb;
	}

	@JavascriptInterface
	public String getAudioMeta(String id)
	{
		// Metadata lookup shared with getVideoMeta; both read the same media helper by id.
		return surveyActivity.mediaCaptureHelper.getMetadata(id);
	}

	@JavascriptInterface
	public String getVideoMeta(String id)
	{
		return surveyActivity.mediaCaptureHelper.getMetadata(id);
	}

	/**
	 * Marks the attachment deleted rather than removing it, saves the map, then sets
	 * hasAttachments from whether any entry is still undeleted and lowers the image count by one.
	 * The id must exist in the current survey's attachments.
	 */
	@JavascriptInterface
	public void deleteImage(String id)
	{
		AttachmentImageRepository attachmentImageRepository = AttachmentImageRepository.getInstance();
		HashMap<String, AttachmentImage> attachmentMap = attachmentImageRepository.getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage attachmentImage = attachmentMap.get(id);
		attachmentImage.setDeleted(true);
		attachmentImageRepository.saveAttachments(surveyActivity.profileId, surveyActivity.surveyId, attachmentMap);

		boolean hasAttachments = false;
		for (String str : attachmentMap.keySet())
		{
			if (!attachmentMap.get(str).isDeleted())
			{
				hasAttachments = true;
				break;
			}
		}
		surveyActivity.survey.setHasAttachments(hasAttachments);
		surveyActivity.survey.addToImageCount(-1);
	}

	/**
	 * Single player for attachment playback, created in the constructor; manualDestroy detaches
	 * its completion listener.
	 */
	private AudioPlayer	audioPlayer	= null;

	@JavascriptInterface
	public int getSDKInt()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Resolves the attachment's file in internal or external storage according to its flag and
	 * starts playback; the id must exist in the current survey's attachment map.
	 */
	@JavascriptInterface
	public void playAudio(String id)
	{
	  Map<String, AttachmentImage> attachmentMap = AttachmentImageRepository.getInstance().getAttachments(surveyActivity.profileId, surveyActivity.surveyId);
	  AttachmentImage attachmentImageProperties = attachmentMap.get(id);
		File file = FileStorage.getFile(attachmentImageProperties.isInternalFile(), attachmentImageProperties.getFilename());
		audioPlayer.setDataSource(file.getPath());
		audioPlayer.play();
	}

	@JavascriptInterface
	public void stopAudio()
	{
		audioPlayer.stop();
	}

	/**
	 * Stops and clears the recorder shared through SurveyActivity; the field is cleared even when
	 * stopping throws, so a new recording can start afterwards.
	 */
	@JavascriptInterface
	public void stopAudioRecording()
	{
		try {
			if (SurveyActivity.audioRecorder != null) {
				SurveyActivity.audioRecorder.stopRecording();
				SurveyActivity.audioRecorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "A RECORD",
					"Error on stop. " + ExceptionFormatter.format(e));
			SurveyActivity.audioRecorder = null;
		}
	}

	@JavascriptInterface
	public synchronized boolean startAudioRecording(String filename)
	{
		// Records with no question id.
		return startAudioRecording(filename, null);
	}

	/**
	 * Synchronized so two calls cannot both see no recorder and start one each. Refuses when
	 * settings are locked, the filename is invalid, audio permission is missing (it is requested,
	 * so a later call may succeed) or a recording is active; otherwise returns whether the new
	 * recorder started.
	 */
	@JavascriptInterface
	public synchronized boolean startAudioRecording(String filename, String qid) {
		if (AppSettings.getInstance().isLocked())
			return false;

		if (FilenameValidator.isInvalidFilename(filename)) {
			ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R",
					"Invalid filename: " + filename);
			return false;
		} else if(!surveyActivity.audioPermission.isGranted()) {
			surveyActivity.audioPermission.requestPermissions();
			return false;
		} else if (SurveyActivity.audioRecorder != null) {
			ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R",
					"Already recording. Filename requested: " + filename);
			return false;
		} else {
			try {
				SurveyActivity.audioRecorder = new SilentAudioRecorder(surveyActivity.survey, filename, qid);
				// A recording error is logged and the shared recorder dropped, so the next
				// startAudioRecording call is not refused as already recording.
				SurveyActivity.audioRecorder.setErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R",
								"Error during recording: " + what + " " + extra);
						SurveyActivity.audioRecorder = null;
					}
				});
				return SurveyActivity.audioRecorder.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), "AUDIO R",
						"Error on start. " + ExceptionFormatter.format(e));
				SurveyActivity.audioRecorder = null;
				return false;
			}
		}
	}

	/**
	 * Non-numeric input is only printed and the stored warnings count stays as it was.
	 */
	@JavascriptInterface
	public void setWarningsCount(final String warningsCount)
	{
		try
		{
			surveyActivity.survey.setWarnings(Integer.parseInt(warningsCount));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the next chunk into buf for the next getSurveyXML or getProtoXML call, which returns
	 * it without reading because reads is non-zero. At end of stream or on a read error it closes
	 * the reader and resets reads and buf, so the next getter call opens a fresh stream.
	 */
	@JavascriptInterface
	public boolean getXMLHasMoreInStream()
	{
		if (XMLStream == null)
		{
			return false;
		}

		try
		{
			countRead = XMLStream.read(buf);
			// A short chunk gets a zero after its last char; the getters return only countRead
			// chars, so this zero is never sent.
			if (countRead > 0)
			{
				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;
				reads++;
				return true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			XMLStream.close();
			XMLStream = null;
			reads = 0;
			buf = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * With reads at 0 it opens the survey XML (through FileStreams when the app uses encrypted
	 * files, else a plain reader), allocates buf and reads the first chunk; otherwise it returns
	 * the chunk already in buf. E.g. a 1,200,000-char file arrives as 524288, 524288 and 151424
	 * chars when each read fills the buffer, with getXMLHasMoreInStream called between the getter
	 * calls.
	 */
	@JavascriptInterface
	public String getSurveyXML()
	{

		if (reads == 0)
		{
			if (AppContext.getInstance().usesEncryptedFiles())
			{
				try
				{
					XMLStream = new InputStreamReader(FileStreams.toInputStream(SurveyFileStore.getEncryptedSurveyXml(getProfileId(), getSurveyId())), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				XMLStream = SurveyFileStore.getSurveyXmlReader(getProfileId(), getSurveyId());
			}
			buf = new char[BUFFER_SIZE];

			try
			{
				countRead = XMLStream.read(buf);
				// An empty file gives an empty string and reads stays 0.
				if (countRead == -1)
				{
					return "";
				}

				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			reads++;
		}

		return new String(buf, 0, countRead);
	}

	/**
	 * Same chunked protocol as getSurveyXML but for the prototype XML of protoId; both share buf,
	 * XMLStream and reads, so only one of the two documents can be streamed at a time.
	 */
	@JavascriptInterface
	public String getProtoXML()
	{

		if (reads == 0)
		{
			if (AppContext.getInstance().usesEncryptedFiles())
			{
				try
				{
					XMLStream = new InputStreamReader(FileStreams.toInputStream(SurveyFileStore.getEncryptedProtoXml(getProfileId(), getProtoId())), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				XMLStream = SurveyFileStore.getProtoXmlReader(getProfileId(), getProtoId());
			}
			buf = new char[BUFFER_SIZE];

			try
			{
				countRead = XMLStream.read(buf);
				if (countRead == -1)
				{
					return "";
				}

				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			reads++;
		}

		return new String(buf, 0, countRead);
	}

	@JavascriptInterface
	public String getSurveySummary()
	{
		// Summary text as stored for the current profile and survey.
		return SurveyFileStore.getSurveySummary(getProfileId(), getSurveyId());
	}

	@JavascriptInterface
	public String getSurveyParameter()
	{
		return surveyActivity.getSurveyParameter();
	}

	@JavascriptInterface
	public String getSurveyNavigationMode()
	{
		// The pref_swipes preference defaults to on, so 'buttons' is returned only when it was
		// switched off.
		return sharedPreferences.getBoolean("pref_swipes", true) ? "swipes" : "buttons";
	}

	@JavascriptInterface
	public String getSurveyDisplayMode()
	{
		// Falls back to the display mode in the app's string resources when the preference was
		// never set.
		return sharedPreferences.getString("pref_survey_display", surveyActivity.getString(R.string.default_survey_display));
	}

	/**
	 * Stops the survey's active and total timers before saving, so the stored times include the
	 * session so far.
	 */
	@JavascriptInterface
	public void saveInbox()
	{
		surveyActivity.survey.activeTimeStop();
		surveyActivity.survey.totalTimeStop();
		InboxStore.getInstance().saveInbox(getProfileId());
	}

	/**
	 * Reads title, message, three button labels and a callback name from JSON; each missing label
	 * falls back to its own key name and the callback to console.log. The message is shown as HTML
	 * and the dialog cannot be cancelled, so it closes only through a button. Malformed JSON is
	 * only printed.
	 */
	@JavascriptInterface
	public void confirmThreeOptions(String optionsJSON)
	{
		try
		{
			JSONObject options = new JSONObject(optionsJSON);
			String title = options.optString("title", "title");
			String message = options.optString("message", "message");
			String positive = options.optString("positive", "positive");
			String neutral = options.optString("neutral", "neutral");
			String negative = options.optString("negative", "negative");
			final String callback = options.optString("callback", "console.log");

			AlertDialog.Builder builder = new AlertDialog.Builder(surveyActivity, R.style.AlertDialogTheme);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final String answer;
					switch (which)
					{
					case DialogInterface.BUTTON_NEUTRAL:
						answer = "neutral";
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						answer = "negative";
						break;
					case DialogInterface.BUTTON_POSITIVE:
						answer = "positive";
						break;
					default:
						answer = null;
					}
					surveyActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// E.g. callback onPick and the neutral button run onPick("neutral") in
							// the page.
							surveyActivity.runJavascript(callback + "(\"" + answer + "\")");
						}
					});
					dialog.dismiss();
				}
			};
			builder.setMessage(Html.fromHtml(message)).setCancelable(false).setTitle(title)
					.setNegativeButton(negative, listener).setPositiveButton(positive, listener)
					.setNeutralButton(neutral, listener);
			builder.create().show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens TextBoxActivity for result on the UI thread and stores the callback on the activity.
	 * Options JSON may set ruleType (default 0), doneString, hintString and singleLine (default
	 * false); null or empty options mean all defaults.
	 */
	@JavascriptInterface
	public void textBox(final String text, final String title, final String callback, final String optionsJSON)
	{
		surveyActivity.runOnUiThread(new Runnable()
		{
			@Override
			@SuppressLint("NewApi")
			public void run()
			{
				try
				{
					// The open flag is checked and set on the UI thread, so a second request while
					// a box is open is dropped.
					if (surveyActivity.textBoxOpened)
						return;

					String options = "{}";
					if (optionsJSON != null && !"".equals(optionsJSON))
						options = optionsJSON;

					JSONObject optionsJO = new JSONObject(options);

					surveyActivity.textBoxOpened = true;
					surveyActivity.textBoxCallback = callback;

					Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
					intent.putExtra("EXTRAKEY_VALUE", text);
					intent.putExtra("EXTRAKEY_TITLE", title);

					intent.putExtra("EXTRAKEY_RULETYPE", optionsJO.optInt("ruleType", 0));
					intent.putExtra("EXTRAKEY_STRING_DONE", optionsJO.optString("doneString", ""));
					intent.putExtra("EXTRAKEY_STRING_HINT", optionsJO.optString("hintString", ""));
					intent.putExtra("EXTRAKEY_SINGLE_LINE", optionsJO.optBoolean("singleLine", false));

					// Publishes this activity as the active instance before the text box starts.
					SurveyActivity.activeInstance = surveyActivity;

					surveyActivity.startActivityForResult(intent, TEXTBOX_REQUEST_CODE);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same as textBoxAtC with text size and input type 0.
	 */
	@JavascriptInterface
	public void textBoxAt(final int left, final int top, final int width, final int height, final String text,
			final String title, final int rule, final String callback, final String button, final String info)
	{
		textBoxAtC(left, top, width, height, 0, 0, text, title, rule, callback, button, info);
	}

	/**
	 * Launches the same text box as textBox from positional arguments: hint becomes the title
	 * extra, rule the rule type, button the done label and info the hint; the open flag blocks a
	 * second box in the same way.
	 */
	@JavascriptInterface
	public void textBoxAtC(final int left, final int top, final int width, final int height, final int textSize,
			final int inputType, final String text, final String hint, final int rule, final String callback,
			final String button, final String info)
	{
		surveyActivity.runOnUiThread(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run()
			{
				try
				{
					if (surveyActivity.textBoxOpened)
						return;

					surveyActivity.textBoxOpened = true;
					surveyActivity.textBoxCallback = callback;

					Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
					intent.putExtra("EXTRAKEY_VALUE", text);
					intent.putExtra("EXTRAKEY_TITLE", hint);

					intent.putExtra("EXTRAKEY_RULETYPE", rule);
					intent.putExtra("EXTRAKEY_STRING_DONE", button);
					intent.putExtra("EXTRAKEY_STRING_HINT", info);

					SurveyActivity.activeInstance = surveyActivity;

					surveyActivity.startActivityForResult(intent, TEXTBOX_REQUEST_CODE);

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns null while the tracker has no fix, else the fix formatted by locationToJSON.
	 */
	@JavascriptInterface
	public String getLocation()
	{
		Location lastLocation = AppContext.getInstance().locationTracker.getCurrentLocation();
		if (lastLocation == null)
		{
			return null;
		}
		else
		{
			return locationToJSON(lastLocation);
		}
	}

	/**
	 * Builds a JavaScript object literal with unquoted keys, e.g.
	 * {latitude:52.1,longitude:21.0,accuracy:8.0,timestamp:123456}; strict JSON parsers reject
	 * unquoted keys, so the page has to read it as script. A fix whose time is 0 is stamped with
	 * the current time.
	 */
	public String locationToJSON(Location location)
	{
		return new StringBuilder().append("{latitude:").append(location.getLatitude()).append(",longitude:")
				.append(location.getLongitude()).append(",accuracy:").append(location.getAccuracy())
				.append(",timestamp:")
				.append(location.getTime() == 0L ? System.currentTimeMillis() : location.getTime()).append("}")
				.toString();
	}

	/**
	 * Request code used by both text box launches.
	 */
	private final static int TEXTBOX_REQUEST_CODE = 34448;

	@JavascriptInterface
	public String getUserAgent()
	{
		return AppContext.getUserAgent();
	}

	@JavascriptInterface
	public String getTheme()
	{
		return "";
	}

	@JavascriptInterface
	public String getContentProviderURL()
	{
		return AppContext.getContentProviderUrl();
	}

	@JavascriptInterface
	public boolean isWebdebuggingEnabled()
	{
		return AppContext.isWebDebuggingEnabled();
	}

	@JavascriptInterface
	public String getThemeCss()
	{
		// The theme file is themeUpdate.css inside the app files path under the storage root.
		String fileName = AppContext.getFilesPath() + "themeUpdate.css";
		File file = new File(FileStorage.getRootDir(), fileName);

		// A fresh random UUID as query string makes every returned URL different, so the WebView
		// fetches the file again instead of reusing a cached copy.
		return AppContext.getContentProviderUrl() + file.getPath() + "?" + UUID.randomUUID().toString();
	}
	
	/**
	 * Opens the resource file in an external viewer through the app's FileProvider, granting read
	 * access to the URI; returns false when the resource is unknown or no app handles its content
	 * type.
	 */
	@JavascriptInterface
	public boolean viewResource(String resourceName)
	{
		Profile profile = surveyActivity.survey.getProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		Resource resource = inbox.getResource(resourceName);
		if (resource == null)
			return false;

		File file = new File(FileStorage.getRootDir(), "/" + resource.getFilename());
		Uri uri = FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getPackageName() + ".provider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, resource.getContentType());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			surveyActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Converts a row-major 3x3 rotation matrix given as 9 floats into an angle in radians and an
	 * axis. A nearly symmetric matrix means 0 or 180 degrees; otherwise the axis is the
	 * antisymmetric part divided by its length and the angle is acos((trace-1)/2). E.g. a 90
	 * degree turn about z, rows (0,-1,0),(1,0,0),(0,0,1), gives trace 1, angle acos(0) = pi/2, s =
	 * 2 and axis (0,0,1).
	 */
	public AxisAngle toAxisAngle(float[] m) {
		float[][] m2 = new float[3][3];
		for (int i = 0; i < 9; i++) {
			m2[i / 3][i % 3] = m[i];
		}
		// to axis-angle
		double epsilon = 0.01; // margin to allow for rounding errors
		double epsilon2 = 0.1; // margin to distinguish between 0 and 180 degrees
		if ((Math.abs(m2[0][1] - m2[1][0]) < epsilon) && (Math.abs(m2[0][2] - m2[2][0]) < epsilon) && (Math.abs(m2[1][2] - m2[2][1]) < epsilon)) {
			// singularity found
			// check for axisAngles of 0 degrees
			if ((Math.abs(m2[0][1] + m2[1][0]) < epsilon2) && (Math.abs(m2[0][2] + m2[2][0]) < epsilon2) && (Math.abs(m2[1][2] + m2[2][1]) < epsilon2) && (Math.abs(m2[0][0] + m2[1][1] + m2[2][2] - 3) < epsilon2)) {
				// this singularity is identity matrix so angle = 0
				return new AxisAngle(0, 1, 0, 0);
			}
			// otherwise this singularity is angle = 180
			double angle3 = Math.PI;
			// For a 180 degree turn each axis component squared is (diagonal+1)/2; the largest is
			// taken by square root and the others are found by dividing the off-diagonal sums by
			// it, which avoids dividing by a value near zero.
			double xx = (m2[0][0] + 1) / 2;
			double yy = (m2[1][1] + 1) / 2;
			double zz = (m2[2][2] + 1) / 2;
			double xy = (m2[0][1] + m2[1][0]) / 4;
			double xz = (m2[0][2] + m2[2][0]) / 4;
			double yz = (m2[1][2] + m2[2][1]) / 4;
			double x,y,z;
			if ((xx > yy) && (xx > zz)) { // m2[0][0] is the largest diagonal term
				// When even the largest term is below epsilon a fixed fallback axis is returned
				// instead of dividing by it.
				if (xx< epsilon) {
					x = 0;
					y = 0.7071;
					z = 0.7071;
				} else {
					x = Math.sqrt(xx);
					y = xy/x;
					z = xz/x;
				}
			} else if (yy > zz) { // m2[1][1] is the largest diagonal term
				if (yy< epsilon) {
					x = 0.7071;
					y = 0;
					z = 0.7071;
				} else {
					y = Math.sqrt(yy);
					x = xy/y;
					z = yz/y;
				}
			} else { // m2[2][2] is the largest diagonal term so base result on this
				if (zz< epsilon) {
					x = 0.7071;
					y = 0.7071;
					z = 0;
				} else {
					z = Math.sqrt(zz);
					x = xz/z;
					y = yz/z;
				}
			}
			return new AxisAngle(angle3, x, y, z); // return 180 deg rotation
		}
		// no singularities, so handle normally
		double s = Math.sqrt((m2[2][1] - m2[1][2]) * (m2[2][1] - m2[1][2])
				+ (m2[0][2] - m2[2][0]) * (m2[0][2] - m2[2][0])
				+ (m2[1][0] - m2[0][1]) * (m2[1][0] - m2[0][1])); // used to normalise
		if (Math.abs(s) < 0.001) {
			s = 1;
		} 
		// prevent divide by zero
		double angle = Math.acos((m2[0][0] + m2[1][1] + m2[2][2] - 1) / 2);
		double x = (m2[2][1] - m2[1][2]) / s;
		double y = (m2[0][2] - m2[2][0]) / s;
		double z = (m2[1][0] - m2[0][1]) / s;
		return new AxisAngle(angle, x, y, z);
	}

	/**
	 * For each {propertyID, value} item, sets the value on the first matching survey custom
	 * property, and updates the first matching instance property or appends a new one named from
	 * the survey's property mapping (null when the id is not mapped). Nothing is saved here; a
	 * malformed item stops the loop with earlier items already applied.
	 */
	@JavascriptInterface
	public void updateCustomProperties(String customProperties) {
		try {
			JSONArray arrCustomProperties = new JSONArray(customProperties);

			List<CustomProperty> surveyCustomProperties = surveyActivity.survey.getCustomProperties();

			List<InstanceCustomProperty> instanceCustomProperties = surveyActivity.survey.getInstanceCustomProperties();

			List<CustomPropertyMapping> customPropertyMaping = surveyActivity.survey.getCustomPropertyMapping();

			Map<String, String> nameLookup = new HashMap<>();

			for (CustomPropertyMapping cp: customPropertyMaping) {
				nameLookup.put(cp.getPropertyId(), cp.getPropertyName());
			}

			for (int i = 0; i < arrCustomProperties.length(); i++) {
				JSONObject item = arrCustomProperties.getJSONObject(i);

				String propertyId = item.getString("propertyID");
				String value = item.getString("value");

				for (CustomProperty cp: surveyCustomProperties) {
					if (cp.getId() != null && cp.getId().equals(propertyId)) {
						cp.setValue(value);
						break;
					}
				}

				boolean existing = false;
				for (InstanceCustomProperty cp: instanceCustomProperties) {
					if (cp.getId() != null && cp.getId().equals(propertyId)) {
						cp.setValue(value);
						existing = true;
						break;
					}
				}

				if (!existing) {
					InstanceCustomProperty newCp = new InstanceCustomProperty();
					newCp.setId(propertyId);
					newCp.setValue(value);
					newCp.setName(nameLookup.get(propertyId));
					instanceCustomProperties.add(newCp);
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result holder of toAxisAngle: angle in radians and the axis components.
	 */
	class AxisAngle {
		double angle, x, y, z;
		public AxisAngle(double angle, double x, double y, double z) {
			this.angle = angle;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	@JavascriptInterface
	public String getUILanguage()
	{
		// Null when the Localizer has no language set.
		Language lang = Localizer.getInstance().getLanguage();
		if (lang == null)
			return null;

		return lang.getCode();
	}

	@JavascriptInterface
	public String getUsersLanguage()
	{
		String lang = AppSettings.getInstance().getLanguage();
		// Lower-cased with the US locale so the result does not depend on the device's locale
		// rules; an unset language gives an empty string.
		return (lang != null) ? lang.toLowerCase(Locale.US) : "";
	}
	
	@JavascriptInterface
	public String getStringInLang(String key, String lang) {
		// second param is language code
		String ret = strings.getStringInLang(key, lang);
		// Falls back to the key itself when no translation exists, so the page always has text to
		// show.
		return (ret != null) ? ret : key;
	}
	
	@JavascriptInterface
	public String getStringFromRes(String key)
	{
		String ret = strings.getString(key);
		// Same key fallback as getStringInLang, using the current language.
		return (ret != null) ? ret : key;
	}

	@JavascriptInterface
	public void setAlertOkButton(String label)
	{
		surveyActivity.setAlertOkButton(label);
	}

	@JavascriptInterface
	public void setAlertTitle(String msg)
	{
		surveyActivity.setAlertTitle(msg);
	}

	@JavascriptInterface
	public void setAllowPickFileAttachment(boolean allow)
	{
		surveyActivity.setAllowPickFileAttachment(allow);
	}

	@JavascriptInterface
	public void setDefaultScanner(String scanner)
	{
		surveyActivity.setDefaultScanner(scanner);
	}

	@JavascriptInterface
	public void writeToBlackBox(String userAction, String detail)
	{
		// Writes the page's action and detail to the activity log under this survey's log id.
		ActivityLog.log(getProfileId(), surveyActivity.survey.getIdForLogs(), userAction, detail);
	}

	/**
	 * Stores the code on the activity and also assigns it to swipes.onSwipeLeft in the page; the
	 * code is passed through HtmlText.jsEscape and the page's unescape so it travels inside a
	 * quoted string literal.
	 */
	@JavascriptInterface
	public void setOnSwipeLeftCallback(final String code)
	{
		surveyActivity.swipeLeftCallback = code;
		surveyActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				surveyActivity.runJavascript("swipes.onSwipeLeft=unescape(\""+HtmlText.jsEscape(code)+"\")");
			}
		});

	}

	/**
	 * Same as setOnSwipeLeftCallback for right swipes.
	 */
	@JavascriptInterface
	public void setOnSwipeRightCallback(final String code)
	{
		surveyActivity.swipeRightCallback = code;
		surveyActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				surveyActivity.runJavascript("swipes.onSwipeRight=unescape(\""+HtmlText.jsEscape(code)+"\")");
			}
		});
	}

	@JavascriptInterface
	public void setOrientationChangeCallback(String callback)
	{
		// Stored on the activity for its orientation handling.
		surveyActivity.orientationChangeCallback = callback;
	}

	/**
	 * Only sets result code 3452 with the survey and profile ids as extras; the activity keeps
	 * running until something finishes it.
	 */
	@JavascriptInterface
	public void decline()
	{
		Intent result = new Intent();
		result.putExtra("EXTRAKEY_SURVEY_ID", surveyActivity.surveyId);
		result.putExtra("EXTRAKEY_PROFILE_ID", surveyActivity.profileId);
		surveyActivity.setResult(3452, result);
	}

	@JavascriptInterface
	public String getVersionCode()
	{
		// Version code as a string, since the page expects text.
		return "" + AppContext.getVersionCode();
	}

	@JavascriptInterface
	public String getApplicationUID()
	{
		return AppContext.getInstance().getApplicationUid();
	}

	@JavascriptInterface
	public String getAppDir()
	{
		return AppContext.getFilesPath();
	}

	@JavascriptInterface
	public void showLoadingDialog(final String message)
	{
		surveyActivity.showLoadingDialog(message);
	}

	@JavascriptInterface
	public void hideLoadingDialog()
	{
		surveyActivity.hideLoadingDialog();
	}

	@JavascriptInterface
	public void hideSoftKeyboard()
	{
		surveyActivity.hideSoftKeyboard();
	}

	@JavascriptInterface
	public void testCrash()
	{
		surveyActivity.finish();
	}

	@JavascriptInterface
	public String getUsername()
	{
		return surveyActivity.survey.getProfile().getUsername();
	}

	@JavascriptInterface
	public String getProtoId()
	{
		return surveyActivity.protoId;
	}

	@JavascriptInterface
	public String getSurveyId()
	{
		return surveyActivity.surveyId;
	}

	@JavascriptInterface
	public String getProfileId()
	{
		return surveyActivity.profileId;
	}

	/**
	 * The profile must be known to ProfileManager.
	 */
	@JavascriptInterface
	public String getProfileURL()
	{
		Profile profile = ProfileManager.getInstance().getProfile(getProfileId());
		return profile.getUrl();
	}

	@JavascriptInterface
	public boolean getShouldDisplayV3SurveySummary() {
		return true;
	}

	@JavascriptInterface
	public String getTempleteSurveyId()
	{
		return surveyActivity.survey.getTempleteSurveyId();
	}

	@JavascriptInterface
	public String getShopperEmail()
	{
		return InboxStore.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().email;
	}

	@JavascriptInterface
	public String getShopperLogin()
	{
		return InboxStore.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().login;
	}

	@JavascriptInterface
	public String getShopperName()
	{
		InboxDetails details = InboxStore.getInstance().getInbox(surveyActivity.profileId).getInboxDetails();
		// Joins first and last name with a space; a missing part appears as the text null, as Java
		// string concatenation gives.
		return details.fName + " " + details.lName;
	}

	@JavascriptInterface
	public String getReasonablyPastDateCriteria()
	{
		return InboxStore.getInstance().getInbox(surveyActivity.profileId).getInboxDetails().dateReasonablyPastCriteria;
	}

	/**
	 * Scanner failures are only printed; the page gets no error.
	 */
	@JavascriptInterface
	public void scanBarcode(String code)
	{
		try
		{
			surveyActivity.scanBarcode(code);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void showDatePicker(final String callback, final int year, final int monthOfYear, final int dayOfMonth) {
		surveyActivity.showDatePicker(callback, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Defaults to the current hour and minute in the device time zone.
	 */
	@JavascriptInterface
	public void showTimePicker(final String callback) {
		Calendar c = Calendar.getInstance();
		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		showTimePicker(callback, hourOfDay, minute);
	}

	@JavascriptInterface
	public void showTimePicker(final String callback, final int hourOfDay, final int minute) {
		surveyActivity.showTimePicker(callback, hourOfDay, minute);
	}

	/**
	 * Defaults to today; the month is 0-based as Calendar.MONTH gives it, so January reaches the
	 * other overload as 0.
	 */
	@JavascriptInterface
	public void showDatePicker(final String callback) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		showDatePicker(callback, year, month, day);
	}

	/**
	 * Status -2 means no current fix; -1 means a fix but no survey centre or an accuracy flag
	 * other than G; otherwise the distance is set in meters and the status keeps its default. E.g.
	 * 0.5 miles becomes 0.5 * 1609.34 = 804.67 meters. The location is included whenever a fix
	 * exists.
	 */
	@JavascriptInterface
	public String getDistanceFromCurrentLocation()
	{
		LocationWithDistance result = new LocationWithDistance();

		Gson jsonMapper = new Gson();

		Location currentBestLocation = AppContext.getInstance().locationTracker.getCurrentLocation();
		if (currentBestLocation == null)
		{
			result.setStatus(-2);
			return jsonMapper.toJson(result);
		}
		{
			result.setLocation(currentBestLocation);
			LatLng protoCenter = surveyActivity.survey.getLatLng();
			String locationAccuracyFlag = surveyActivity.survey.getAccuracy();
			if (protoCenter != null && "G".equals(locationAccuracyFlag))
			{
				double distance = GeoUtils.distanceInMiles(currentBestLocation, protoCenter);
				result.setDistance(Math.abs(distance * METERS_IN_MILE));
				return jsonMapper.toJson(result);
			}
		}

		result.setStatus(-1);
		return jsonMapper.toJson(result);
	}

	@JavascriptInterface
	public void getAccurateLocationFix(final int codeSuccess, final int codeFailed, final int callByFlag)
	{
		// The activity performs the fix and reports back with one of the two given codes.
		surveyActivity.getAccurateLocationFix(codeSuccess, codeFailed, callByFlag);
	}

	/**
	 * Runs the script CallbackScript builds from the action code and results; the async bridge
	 * calls use it from onPostExecute with true plus data, or false plus a formatted error.
	 */
	public void executeOSMCallback(int code, Object... results)
	{
		surveyActivity.runJavascript(CallbackScript.build(code, results));
	}

	/** Reads the GPS coordinates from the EXIF data of the given comma-separated attachments
	 * and passes them as JSON to the callback script. */
	@JavascriptInterface
	public String fetchAttachmentsExifData(String params, final String callbackJavascriptCode)
	{
	  // Runs on AsyncTask's default executor and returns null at once; the result reaches the page
	  // through the callback script. The JSON maps each requested id to {lat, lon} in signed
	  // degrees, both null when the photo has no GPS tags, or to null when the id is unknown or
	  // its EXIF cannot be read or converted. E.g. params 'a,b' with b unknown gives
	  // {"a":{"lat":...,"lon":...},"b":null}.
	  new AsyncTask<Void, Void, Void>()
		{
			private Exception error;
			private String result;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					JsonObject jObj = new JsonObject();
					String[] ids = params.split(",");

					Map<String, AttachmentImage> attachmentMap = AttachmentImageRepository.getInstance().getAttachments(getProfileId(), getSurveyId());

					for (String id: ids)
					{
						AttachmentImage att = attachmentMap.get(id);

						JsonObject exifObj = new JsonObject();

						if (att == null) {
							jObj.add(id, JsonNull.INSTANCE);
							continue;
						}

						File file = FileStorage.getFile(att.isInternalFile(), att.getFilename());
						String lat = null;
						String lon = null;
						String latRef = null;
						String lonRef = null;
						try {
							ExifInterface exifInterface = new ExifInterface(file.getPath());

							lat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							lon = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
							latRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
							lonRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
						} catch (Exception e) {
							jObj.add(id, JsonNull.INSTANCE);
							continue;
						}

						try {
							if (lat != null && lon != null) {
								// South latitudes and west longitudes are made negative, e.g. 40.5
								// degrees with ref S gives -40.5.
								exifObj.addProperty("lat", ("S".equals(latRef) ? -1 : 1) * ExifGpsCoordinate.toDegrees(lat));
								exifObj.addProperty("lon", ("W".equals(lonRef) ? -1 : 1) * ExifGpsCoordinate.toDegrees(lon));
							} else {
								exifObj.add("lat", JsonNull.INSTANCE);
								exifObj.add("lon", JsonNull.INSTANCE);
							}
						} catch (Exception e) {
							jObj.add(id, JsonNull.INSTANCE);
							continue;
						}

						jObj.add(id, exifObj);
					}

					this.result = jObj.toString();
				} catch (Exception e) {
					error = e;
					return null;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				String res;

				// An error anywhere in the background step sends an empty string instead of
				// partial results.
				if (error != null) {
					res = "";
				} else if (this.result != null) {
					res = this.result;
				} else {
					res = "";
				}

				try {
					// The callback must contain the literal "%s" with its quotes; it is replaced
					// by unescape('...') around the escaped JSON, e.g. show("%s") becomes
					// show(unescape('...')). Failures while running the script are swallowed.
					String script = callbackJavascriptCode.replace("\"%s\"", "unescape('" + HtmlText.jsEscape(res) + "')");
					surveyActivity.runJavascript(script);
				} catch (Exception e) { e.toString(); }
			}
		}.execute();

		return null;
	}


	@JavascriptInterface
	public void setLoadPredefinedOnly(boolean val)
	{
		// Saved to the inbox at once, so the flag survives closing the survey.
		surveyActivity.survey.setLoadPredefinedOnly(val);
		InboxStore.getInstance().saveInbox(getProfileId());
	}

	@JavascriptInterface
	public boolean isLoadPredefinedOnly()
	{
		return surveyActivity.survey.isLoadPredefinedOnly();
	}

	@JavascriptInterface
	public void setLocalShopperNote(String note)
	{
		// Saved to the inbox at once, like setLoadPredefinedOnly.
		surveyActivity.survey.setLocalShopperNote(note);
		InboxStore.getInstance().saveInbox(getProfileId());
	}

	@JavascriptInterface
	public String getLocalShopperNote()
	{
		String localShopperNote = surveyActivity.survey.getLocalShopperNote();
		// A missing note reads as an empty string.
		return localShopperNote == null ? "" : localShopperNote;
	}

	@JavascriptInterface
	public boolean isQuotasSupport()
	{
		return InboxStore.getInstance().getInbox(getProfileId()).isQuotasSupport();
	}

	@JavascriptInterface
	public String isStartDatePassed() {

		// Returned as the strings true or false rather than a boolean.
		return surveyActivity.survey.isStartDatePassed() ? "true" : "false";
	}
	
	@JavascriptInterface
	public String isPlannedDatePassed()
	{
		return surveyActivity.survey.isPlannedDatePassed() ? "true" : "false";
	}

	@JavascriptInterface
	public void setBackButtonPressedCallback(String callback) {
		// Stored on the activity, which decides when to run it.
		surveyActivity.backButtonPressedCallback = callback;
	}


	/** Set callback function to be called when volume changes are detected
	 *  @param vName name of the function to call when volume changes are detected */
	@JavascriptInterface
	public void setOnVolumeKeyCallback(String vName)
	{
		surveyActivity.volumeKeyCallback = vName;
	}

	/** Clears the callback function set with setOnVolumeKeyCallback */
	@JavascriptInterface
	public void clearOnVolumeKeyCallback()
	{
		surveyActivity.volumeKeyCallback = "";
	}

	@JavascriptInterface
	public void debugSync()
	{
		// Turns on sync debugging in the app state.
		AppState.getInstance().setDebugSync(true);
	}

	/** returns inbox for current survey with geolocations in InboxFile obj */
	@JavascriptInterface
	public String getInboxJSON()
	{
		 // Builds a new Inbox holding only the inbox details and the current survey, so the JSON
		 // carries this one survey plus all of the profile's geolocations rather than the whole
		 // inbox.
		 InboxStore inboxStore = InboxStore.getInstance();
		Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
	  Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		InboxFile inboxFile = new InboxFile();
		ArrayList<GeoLocation> geoLocations = inboxStore.getProfileGeoLocations(surveyActivity.profileId);

		Inbox inboxLocal = new Inbox();
		inboxFile.setGeoLocations(geoLocations);

		inboxLocal.setInboxDetails(inbox.getInboxDetails());
		inboxLocal.surveys.add(survey);
		inboxFile.setInboxJSONLocal(inboxLocal);

		Gson jsonMapper = new Gson();
	  String json = jsonMapper.toJson(inboxFile);

		return json;
	}
	/** receives json string with ArrayList of GeoLocations and save them locally */
	@JavascriptInterface
	public void setGeoLocations(String json)
	{
		// Malformed JSON is only printed and the stored locations are left as they were.
		try {
			Gson jsonMapper = new Gson();
		  ArrayList<GeoLocation> r = jsonMapper.fromJson(json, new TypeToken<ArrayList<GeoLocation>>(){}.getType());
			InboxStore inboxStore = InboxStore.getInstance();
			inboxStore.setGeoLocations(getProfileId(), getSurveyId(), r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Replaces the stored survey data for the current profile and survey with the given XML;
	 * discardSurvey clears it through the same call with an empty string.
	 */
	@JavascriptInterface
	public void setSurveyXML(String xml)
	{
	  InboxStore inboxStore = InboxStore.getInstance();
	  Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
	  Survey survey = inbox.getSurveyById(surveyActivity.surveyId);

		SurveyFileStore.writeSurveyData(getProfileId(), getSurveyId(), xml);
	}

	@JavascriptInterface
	public String getDateShouldBeReasonablyPastDaysCount()
	{
		// Text value from the inbox, passed through as is.
		return InboxStore.getInstance().getInbox(getProfileId()).getDateShouldBeReasonablyPastDaysCount();
	}

	@JavascriptInterface
	public boolean shouldCheckIfAfterStartDate()
	{
		return InboxStore.getInstance().getInbox(getProfileId()).getShouldCheckIfAfterStartDate();
	}

	@JavascriptInterface
	public String isInPracticeMode()
	{
		// Returned as the strings true or false.
		return surveyActivity.isPracticeMode() ? "true" : "false";
	}

	/**
	 * Detaches the completion listener so the player no longer calls into the activity, then drops
	 * the activity reference; bridge methods that use surveyActivity cannot be called afterwards.
	 */
	public void manualDestroy()
	{
		audioPlayer.setOnCompletionListener(null);
		surveyActivity = null;
	}

	/**
	 * Asks the activity to open the other survey, then runs the normal finish teardown for this
	 * one.
	 */
	@JavascriptInterface
	public void openSurvey(String profileId, String surveyId, boolean practice)
	{
		surveyActivity.openSurvey(profileId, surveyId, practice);
		finish();
	}

	/**
	 * When the inbox holds a different Survey object for this id than the activity does, the
	 * activity's object takes its place in the list, so later inbox saves store the activity's
	 * copy.
	 */
	@JavascriptInterface
	public void restoreSurvey()
	{
	  InboxStore inboxStore = InboxStore.getInstance();
		Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
		Survey currentSurvey = inbox.getSurveyById(surveyActivity.surveyId);
		if (surveyActivity.survey != currentSurvey)
		{
			ArrayList<Survey> surveys = inbox.surveys;
			int currentSurveyIndex = surveys.indexOf(currentSurvey);
			Survey other = surveyActivity.survey;
			surveys.set(currentSurveyIndex, other);
		}
	}
	
	@JavascriptInterface
	public String getGeoLocationsJSON()
	{
		ArrayList<GeoLocation> gLocations = InboxStore.getInstance().getGeoLocations(getProfileId(), getSurveyId());
		// Serialised as a JSON array of the stored locations for this survey.
		return new Gson().toJson(gLocations);
	}
	
	@JavascriptInterface
	public String getInboxDetails()
	{
		InboxStore inboxStore = InboxStore.getInstance();
		Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
		InboxDetails details = inbox.getInboxDetails();
		Gson jsonMapper = new Gson();
		// All inbox details for the profile as JSON.
		return jsonMapper.toJson(details);
	}
	
	/**
	 * Changes the inbox's survey object, not necessarily the activity's copy, and does not save
	 * the inbox; a logging failure is only printed.
	 */
	@JavascriptInterface
	public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted)
	{
	  InboxStore inboxStore = InboxStore.getInstance();
		Inbox inbox = inboxStore.getInbox(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		survey.setShouldSubmitOnCompleted(shouldSubmitOnCompleted);

		try {
			ActivityLog.log(survey.getProfile().getId(), survey.getIdForLogs(), "DONE",
					"Setting completed to " + shouldSubmitOnCompleted);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the SQL on the profile's encrypted database and returns all rows as a JSON array of
	 * arrays: float columns as double, integer columns as long, others read with getString. E.g.
	 * SELECT 1, 'a', 2.5 gives [[1,"a",2.5]]. Any failure returns an empty string; finally closes
	 * cursor, database and helper.
	 */
	@JavascriptInterface
	public String dbExec(String SQL)
	{
		SQLiteDatabase db = null;
		EncryptedDatabaseHelper sdbh = null;
		Cursor c = null;
		try
		{
			sdbh = new EncryptedDatabaseHelper(AppContext.getContext(), getProfileId());
			db = sdbh.openReadable();
			ArrayList<Object[]> allResults = new ArrayList<Object[]>();

			c = db.rawQuery(SQL, null);
			if (c.moveToFirst())
			{
				int cc = c.getColumnCount();
				do
				{
					Object[] currentRow = new Object[cc];

					for (int i = 0; i < cc; i++)
					{
						switch (c.getType(i))
						{
						case Cursor.FIELD_TYPE_FLOAT:
							currentRow[i] = c.getDouble(i);
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							currentRow[i] = c.getLong(i);
							break;
						default:
							currentRow[i] = c.getString(i);
						}
					}

					allResults.add(currentRow);
				}
				while (c.moveToNext());
			}
			c.close();
			db.close();

			return new Gson().toJson(allResults);
		}
		catch (DatabaseObjectNotClosedException dbe)
		{
			dbe.printStackTrace();
			return "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
		finally
		{
			try
			{
				if (c != null) c.close();
				if (db != null) db.close();
				if (sdbh != null) sdbh.close();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}

	// returns "ok" if all are ok
	@JavascriptInterface
	public String dbLoadCSV(final String resourceName, final String filterParamsJSON, final String tableName)
	{
		// Filter JSON maps a column index to a required value; a row is kept only when every
		// listed field equals its value exactly, e.g. {"0":"PL"} keeps rows whose first field is
		// PL. An empty or absent filter keeps every row.
		SQLiteOpenHelper mOpenHelper = null;
		SQLiteDatabase db = null;
		CSVParser csvr = null;

		Map<Integer, String> filterParams = null;
		if (filterParamsJSON != null && !filterParamsJSON.equals("") )
		{
			Gson jsonMapper = new Gson();
			filterParams = jsonMapper.fromJson(filterParamsJSON, new TypeToken<HashMap<Integer, String>>(){}.getType());
		}
		Set<Map.Entry<Integer, String>> filter = filterParams == null ? null : filterParams.entrySet();
		Profile profile = surveyActivity.survey.getProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		Resource res = inbox.getResource(resourceName);
		if (res == null) {
			// a missing resource is reported to the caller as an exception
			throw null;
		}

		try
		{
	    FileInputStream fis = FileStorage.openFile("/" + res.getFilename());
	    // No quote character is set, so quotes are ordinary text and backslash is the escape; the
	    // fixed header names do not skip a line, so the file's first row is read as data too.
	    CSVFormat csvf = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);

			// A detected byte order mark is skipped and selects the charset; without one the file
			// is read as UTF-8.
			BOMInputStream in = new BOMInputStream(fis);
			ByteOrderMark det = in.getBOM();

			final String cs = det == null ? "UTF-8" : det.getCharsetName();
			final Reader r = new InputStreamReader(in, cs);

			csvr = new CSVParser(r, csvf, 0L, 0L);

			List<String[]> csv = new ArrayList<String[]>();

			EncryptedDatabaseHelper databaseHelper = new EncryptedDatabaseHelper(AppContext.getContext(), getProfileId());
			mOpenHelper = databaseHelper;
			db = databaseHelper.openWritable();

			// All inserts share one transaction that is marked successful only after the whole
			// file is read, so an exception ends it in finally without success and rolls back this
			// load, table creation included.
			db.beginTransaction();

			// Reset so the first kept row creates the table, with as many columns as that row has
			// fields.
			dbTableCreated = false;
			outer:
			for (CSVRecord record : csvr)
			{
				if (filter != null && filter.size() != 0)
				{
					for (Map.Entry<Integer, String> param : filter)
					{
						// A filter index beyond a row's fields throws, which aborts the whole load
						// and returns an empty string.
						if (!record.get(param.getKey()).equals(param.getValue()))
							continue outer;
					}
					dbInsertRow(db, tableName, CSVRecordToArray(record));
				}
				else
				{
					dbInsertRow(db, tableName, CSVRecordToArray(record));
				}
			}

			csvr.close();

			db.setTransactionSuccessful();
			db.endTransaction();

			return "ok";
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return "";
		}
		finally
		{
			try {
				if (csvr != null) csvr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (db != null)
				db.close();
			if (mOpenHelper != null)
				mOpenHelper.close();
		}

	}

	/**
	 * Same parsing and filter rules as dbLoadCSV, but returns the kept rows as a JSON array of
	 * string arrays instead of loading a table; an unknown resource or any error gives an empty
	 * string.
	 */
	@JavascriptInterface
	public String readCSVResource(String resourceId, String filterParamsJSON) {
		CSVParser parser = null;
		try {
			Map<Integer, String> filterParams = null;
			if (filterParamsJSON != null && !filterParamsJSON.equals("") )
			{
			  Gson jsonMapper = new Gson();
				filterParams = jsonMapper.fromJson(filterParamsJSON, new TypeToken<HashMap<Integer, String>>(){}.getType());
			}

			Set<Map.Entry<Integer, String>> filter = (filterParams == null ? null : filterParams.entrySet());

			Profile profile = surveyActivity.survey.getProfile();
			Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
			Resource resource = inbox.getResource(resourceId);

			if (resource == null) {
				return "";
			}

			FileInputStream fileInputStream = FileStorage.openFile("/" + resource.getFilename());
			CSVFormat format = CSVFormat.DEFAULT.withHeader("Header", "dsf").withEscape('\\').withQuote(null).withQuoteMode(QuoteMode.NONE);
			BOMInputStream bomStream = new BOMInputStream(fileInputStream);

			ByteOrderMark bom = bomStream.getBOM();
			final String cs = bom == null ? "UTF-8" : bom.getCharsetName();
			final Reader reader = new InputStreamReader(bomStream, cs);

			parser = new CSVParser(reader, format, 0L, 0L);
			List<String[]> rawCsv = new ArrayList<String[]>();

			outer:
			for (CSVRecord record : parser)
			{
				if (filter != null && filter.size() != 0)
				{
					for (Map.Entry<Integer, String> param : filter)
					{
						if (!record.get(param.getKey()).equals(param.getValue()))
							continue outer;
					}
					rawCsv.add(CSVRecordToArray(record));
				}
				else
				{
					rawCsv.add(CSVRecordToArray(record));
				}
			}
			parser.close();
			return new Gson().toJson(rawCsv);
		} catch(Exception e) {
			e.printStackTrace();
			try {
				if (parser != null) parser.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			return "";
		}
	}

	@JavascriptInterface
	public void rawDatasetTestInsert(final int actionCode, final String resourceName, final int howMuchRows) {
		// Runs on the thread pool; the long returned by testInsert is reported as JSON, or the
		// formatted error with false.
		new AsyncTask<Void,Void,Void>() {
			// error and result are written in doInBackground and read in onPostExecute; AsyncTask
			// makes the background writes visible to onPostExecute.
			public Exception error;
			public String result;

			@Override
			protected Void doInBackground(Void... urls) {
				try {
					long ir = surveyActivity.getRawDataSetHelper().testInsert(resourceName, howMuchRows);

					result = new Gson().toJson(ir);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, this.result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void rawDatasetInsert(final int actionCode, final String resourceName, final String data) {
		// Resolves the resource on a pool thread, so a missing one becomes the error result, then
		// inserts the data; success reports JSON true.
		new AsyncTask<Void, Void, Void>()
		{
			public Exception error;
			public String result;

			@Override
			protected Void doInBackground(Void... urls)
			{
				try {
					Resource resource = checkResourceExists(resourceName);

					surveyActivity.getRawDataSetHelper().insert(resource, data);
					result = new Gson().toJson(true);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void rawDatasetSelect(final int actionCode, final String resourceName, final String where, final String sort)
	{
		// Selected rows, each a map of column name to value, are sent as a JSON array.
		new AsyncTask<Void, Void, Void>()
		{
			public Exception error;
			public String result;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					Resource resource = checkResourceExists(resourceName);

					List<HashMap<String, Object>> res = surveyActivity.getRawDataSetHelper().select(resource, where, sort);
					result = new Gson().toJson(res);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void rawDatasetUpdate(final int actionCode, final String resourceName, final String data, final String where) {
		// The updated-row count from the helper is passed to the callback as an Integer, not as
		// JSON text.
		new AsyncTask<Void, Void, Void>()
		{
			public Exception error;
			public Integer result;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					Resource resource = checkResourceExists(resourceName);

					result = surveyActivity.getRawDataSetHelper().update(resource, data, where);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void rawDatasetDelete(final int actionCode, final String resourceName, final String where) {
		// Reports the helper's delete result as an Integer, or the formatted error with false.
		new AsyncTask<Void, Void, Void>()
		{
			private Integer result;
			private Exception error;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					Resource resource = checkResourceExists(resourceName);

					result = surveyActivity.getRawDataSetHelper().delete(resource, where);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void rawDatasetGetColumns(final int actionCode, final String resourceName) {
		// Column names are sent in the resource's column order as a JSON string array.
		new AsyncTask<Void, Void, Void>()
		{
			public Exception error;
			public String result;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					Resource resource = checkResourceExists(resourceName);

					List<RawDataSetColumn> cols = resource.getColumns();
					List<String> colNames = new ArrayList<String>();

					for (Iterator<RawDataSetColumn> iterator = cols.iterator(); iterator.hasNext(); ) {
						colNames.add(iterator.next().getName());
					}

					result = new Gson().toJson(colNames);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(actionCode, false, res);
				} else {
					executeOSMCallback(actionCode, true, result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * For each comma-separated id, looks first among server survey ids and then internal ids,
	 * skips unknown surveys and those without attachments, and lists every entry of the attachment
	 * map as InboxAPIAttachment JSON, whatever its deleted flag. A null or empty id list reports
	 * an error.
	 */
	@JavascriptInterface
	public void getAttachments(final int callback, final String surveys) {
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			public String result = null;
			public Exception error = null;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					InboxStore store = InboxStore.getInstance();
					Inbox inbox = store.getInbox(getProfileId());

					HashMap<String, Survey> surveysById = inbox.getSurveysByServerSurveyId();
					HashMap<String, Survey> surveysByInternalID = inbox.getSurveysById();

					if (null == surveys || "".equals(surveys))
						throw new Exception("Invalid argument!");

					String[] sids = surveys.split(",");
					List<InboxAPIAttachment> result = new ArrayList<InboxAPIAttachment>();

					for (String sid: sids) {
						Survey survey = surveysById.get(sid);
						if (survey == null)
							survey = surveysByInternalID.get(sid);

						if (survey == null)
							continue;

						HashMap<String, AttachmentImage> attachmentMap = AttachmentImageRepository.getInstance().getAttachments(getProfileId(), survey.getId());

						if (attachmentMap == null || attachmentMap.size() == 0)
							continue;

						for (AttachmentImage attachmentImage: attachmentMap.values()) {
							InboxAPIAttachment attachment = new InboxAPIAttachment();

							attachment.setSurveyInstanceID(survey.getServerID());
							attachment.setAttachmentID(attachmentImage.getId());
							String originalName = attachmentImage.getOriginalName();
							String fileName = originalName;
							String filePath = attachmentImage.getOriginalName();
							String contentType = attachmentImage.getAttachmentMimeType();
							String password = attachmentImage.getPassword();
							String qid = attachmentImage.getQid();
							String ext = "";

							// Splits at the last dot only when a dot follows the first char, e.g.
							// 'shot.final.jpg' gives name 'shot.final' and extension 'jpg', while
							// '.hidden' keeps the whole name and an empty extension.
							if (originalName != null && originalName.indexOf('.') > 0) {
								fileName = fileName.substring(0, fileName.lastIndexOf('.'));
								ext = originalName.substring(originalName.lastIndexOf('.') + 1);
							}

							attachment.setFileName(fileName);
							attachment.setFilePath(filePath);
							attachment.setContentType(contentType);
							attachment.setPassword(password);
							attachment.setAttachmentPosition(attachmentImage.getAttachmentPosition());
							attachment.setInternalIDFull(qid);
							attachment.setProtoQuestionID(qid);
							attachment.setFileSizeInBytes(attachmentImage.getFileSizeInBytes());
							attachment.setFileExtension(ext);
							// A creation time of 0 leaves the attached date unset rather than
							// formatting the epoch.
							if (attachmentImage.getTimeCreated() != 0)
							{
								attachment.setDateAttached(DateDiffHelper.formatUtc(new Date(attachmentImage.getTimeCreated())));
							}

							attachment.setSurveyImageWidth(attachmentImage.getSurveyImageWidth());
							attachment.setSurveyImageHeight(attachmentImage.getSurveyImageHeight());

							result.add(attachment);
						}
					}

					this.result = new Gson().toJson(result);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(callback, false, res);
				} else {
					executeOSMCallback(callback, true, this.result);
				}
			}
		};

		at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public void getSurveys(final int callback) {
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			public String result = null;
			public Exception error = null;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					InboxStore store = InboxStore.getInstance();
					Inbox inbox = store.getInbox(getProfileId());
					// All surveys of the profile's inbox, serialised on a pool thread.
					result = new Gson().toJson(inbox.getSurveys());
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(callback, false, res);
				} else {
					executeOSMCallback(callback, true, this.result);
				}
			}
		};

		at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Same id lookup as getAttachments; each instance property becomes an InboxAPICustomProperty
	 * carrying the id exactly as requested. Property ids must parse as integers, or the whole call
	 * reports an error.
	 */
	@JavascriptInterface
	public void getCustomProperties(final int callback, final String surveys) {
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			public String result = null;
			public Exception error = null;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try {
					InboxStore store = InboxStore.getInstance();
					Inbox inbox = store.getInbox(getProfileId());

					HashMap<String, Survey> surveysById = inbox.getSurveysByServerSurveyId();
					HashMap<String, Survey> surveysByInternalID = inbox.getSurveysById();

					if (null == surveys || "".equals(surveys))
						throw new Exception("Invalid argument!");

					String[] sids = surveys.split(",");
					List<InboxAPICustomProperty> result = new ArrayList<InboxAPICustomProperty>();

					for (String sid: sids) {
						Survey survey = surveysById.get(sid);
						if (survey == null)
							survey = surveysByInternalID.get(sid);

						if (survey == null)
							continue;

						List<InstanceCustomProperty> props = survey.getInstanceCustomProperties();

						if (props == null || props.size() == 0)
							continue;

						for (InstanceCustomProperty p: props) {
							InboxAPICustomProperty ap = new InboxAPICustomProperty(
									Integer.parseInt(p.getId()),
									p.getValue(),
									sid,
									p.getName()
							);
							result.add(ap);
						}
					}

					this.result = new Gson().toJson(result);
				} catch (Exception e) {
					error = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				if (error != null) {
					String res = ExceptionFormatter.format(error);
					executeOSMCallback(callback, false, res);
				} else {
					executeOSMCallback(callback, true, this.result);
				}
			}
		};

		at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	@JavascriptInterface
	public String getCustomPropertiesMapping()
	{
		// Null and empty mappings both give an empty string.
		List<CustomPropertyMapping> mapping = surveyActivity.survey.getCustomPropertyMapping();
		if (mapping != null && mapping.size() != 0)
		{
			return new Gson().toJson(mapping);
		}
		return "";
	}

	@JavascriptInterface
	public String getCommentReturnValue()
	{
		// Value stored on the activity, returned as is.
		return surveyActivity.commentReturnValue;
	}

	@JavascriptInterface
	public void appendViewState(String viewState)
	{
	  // The profile's file format flag decides whether the view state is written encrypted.
	  final boolean isEncrypted = surveyActivity.survey.getProfile().isEncrytedFileFormatV2();
	  SurveyFileStore.appendViewState(getProfileId(), getSurveyId(), viewState, isEncrypted);
	}

	@JavascriptInterface
	public void overwriteViewState(String viewState)
	{
		// Clearing first turns the append into a full replacement.
		SurveyFileStore.clearViewState(getProfileId(), getSurveyId());

	  final boolean isEncrypted = surveyActivity.survey.getProfile().isEncrytedFileFormatV2();
	  SurveyFileStore.appendViewState(getProfileId(), getSurveyId(), viewState, isEncrypted);
	}

	@JavascriptInterface
	public String getViewState()
	{
	  // Read with the same encryption flag the append methods use.
	  final boolean isEncrypted = surveyActivity.survey.getProfile().isEncrytedFileFormatV2();
	  return SurveyFileStore.readViewState(getProfileId(), getSurveyId(), isEncrypted);
	}

	@JavascriptInterface
	public void incrementSuspendCounter()
	{
		// Counts one more suspension on the survey; the inbox is not saved here.
		surveyActivity.survey.incrementSuspendCount();
	}

	@JavascriptInterface
	public String getStartUtcAsLocalString()
	{
	  Survey survey = surveyActivity.survey;
	  Date date = survey.getStartUtcDate();
		// The survey's start time in UTC, formatted in local time.
		return DateDiffHelper.toLocalString(date);
	}

	@JavascriptInterface
	public String formatDateString(String isoDate)
	{
	  // Parses the ISO date and reformats it with DateDiffHelper's display format.
	  Date dateObj = DateDiffHelper.parseDate(isoDate);
		return DateDiffHelper.formatDate(dateObj);
	}

	@JavascriptInterface
	public String formatTimeString(String isoTime)
	{
	  // Time counterpart of formatDateString.
	  Date dateObj = DateDiffHelper.parseTime(isoTime);
		return DateDiffHelper.formatTime(dateObj);
	}

	@JavascriptInterface
	public String getResource(String name) {
		Profile profile = surveyActivity.survey.getProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
	  Resource resource = inbox.getResource(name);

		// An unknown resource name gives an empty string instead of JSON.
		if (resource == null)
			return "";

	  final String response = new Gson().toJson(resource);
		return (response == null) ? "" : response;
	}

	@JavascriptInterface
	public String getResources() {
		Profile profile = surveyActivity.survey.getProfile();
		Inbox inbox = InboxStore.getInstance().getInbox(profile.getId());
		ArrayList<Resource> resources = inbox.getResources();

		// An inbox without a resource list gives an empty string.
		if (resources == null)
			return "";

		final String response = new Gson().toJson(resources);
		return (response == null) ? "" : response;
	}

	/**
	 * Logs, then on the UI thread credits the screen-out to the template survey (marked saved)
	 * when this non-practice survey is or was temporary and names a template, otherwise to this
	 * survey; it then saves the inbox and discards this survey's data without counting a discard.
	 */
	@JavascriptInterface
	public void screenOut()
	{
		ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "SCREENOUT",
				"Survey is screened out.");

		surveyActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((surveyActivity.survey.isTemp() || surveyActivity.survey.wasTemp())
							&& surveyActivity.survey.getTempleteSurveyId() != null && !surveyActivity.survey.isPractice()
							&& !"".equals(surveyActivity.survey.getTempleteSurveyId()))
					{

						InboxStore inboxStore = InboxStore.getInstance();
						Inbox inbox = inboxStore.getInbox(getProfileId());
						Survey templS = inbox.getSurveyById(surveyActivity.survey.getTempleteSurveyId());
						templS.addScreenOut();
						templS.saved = true;
					}
					else
					{
						surveyActivity.survey.addScreenOut();
					}
					saveInbox();
					discardSurvey(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void discard()
	{
		// Logged on the calling thread before the discard is posted to the UI thread.
		ActivityLog.log(surveyActivity.survey.getProfile().getId(), surveyActivity.survey.getIdForLogs(), "DISCARD",
				"Survey is discarded.");

		surveyActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				discardSurvey(true);
			}
		});
	}

	/**
	 * Practice surveys are left alone. A survey that is or was temporary is removed from the inbox
	 * and its files deleted; a formerly temporary one also has its server id added to the
	 * profile's discarded list. Any other survey stays in the inbox but is reset and marked saved.
	 */
	public void discardSurvey(boolean incrementDiscardStats)
	{
		try
		{
			InboxStore inboxStore = InboxStore.getInstance();

			if (surveyActivity.survey.isPractice())
				return;

			Survey survey = surveyActivity.survey;

			if (survey.isTemp() || survey.wasTemp())
			{
				if (!survey.isTemp())
				{
					Profile profile = survey.getProfile();
					profile.discardedAdd(survey.getServerID());
					ProfileManager.getInstance().save();
				}
				InboxStore.getInstance().getInbox(getProfileId()).removeSurvey(survey);
				// The inbox is saved without the survey before its files are deleted.
				saveInbox();
				survey.deleteSurveyFiles();
			}
			else
			{
				survey.setParsedXML("");
				// The page's answers are kept in the survey's view-state and XML files.
				SurveyFileStore.clearViewState(getProfileId(), getSurveyId());
				SurveyFileStore.writeSurveyData(getProfileId(), getSurveyId(), "");

				// removes geo locations
				ArrayList<GeoLocation> gList = new ArrayList<GeoLocation>();
				inboxStore.setGeoLocations(getProfileId(), getSurveyId(), gList);

				AttachmentImageRepository attachmentImageRepository = AttachmentImageRepository.getInstance();
				Profile profile = survey.getProfile();
			  HashMap<String, AttachmentImage> attachmentMap = attachmentImageRepository.getAttachments(profile, survey);
				Set<String> attachmentKeySet = attachmentMap.keySet();
			  String[] attachmentKeys = attachmentKeySet.toArray(new String[]{});
				// Attachments are marked deleted rather than removed, then stored in one call.
				for (String attachmentKey: attachmentKeys)
				{
					AttachmentImage attachmentImage = attachmentMap.get(attachmentKey);
					attachmentImage.setDeleted(true);
				}

				attachmentImageRepository.storeAttachments(profile, survey, attachmentMap);
				survey.hasAttachments = false;

				List<CustomPropertyMapping> mapping = survey.getCustomPropertyMapping();
				if (mapping != null)
				{
					// Only properties named in the mapping are blanked; other custom properties
					// keep their values.
					Set<String> ids = new HashSet<String>();
					for (CustomPropertyMapping map : mapping)
					{
						ids.add(map.getPropertyId());
					}

					List<CustomProperty> surveyProperties = survey.getCustomProperties();

					if (surveyProperties != null)
					{
						for (CustomProperty prop : surveyProperties)
						{
							if (ids.contains(prop.getId()))
							{
								prop.setValue("");
							}
						}
					}
				}

				survey.setWork(null);
				survey.setWarnings(0);
				survey.setSaved(true);
				// screenOut passes false, so a screen-out is not also counted as a discard.
				if (incrementDiscardStats)
				{
					survey.addDiscard();
				}
				saveInbox();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
