package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentImageRepository;
import com.cylara.mobiaudit.model.InboxStore;

import org.json.JSONObject;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import localization.Localizer;
import u3.FileNameValidator;
import u3.FileStorage;
import w3.IntentHelper;

/**
 * Offers a survey question a choice of picking or recording audio, then stores the result as a
 * survey attachment with a metadata file. The outcome goes back through the callback formats given
 * to launchAudioPicker.
 */
public class AudioAttachmentCapture {
    /**
     * Used only as the fragment tag when the source dialog is shown.
     */
    private static final String TAG = "com.cylara.mobiaudit.survey.AudioAttachmentCapture";

    private static final int MEDIA_TYPE_AUDIO = 9;
    /**
     * Every launch in this class uses this one request code, so all results arrive through
     * handleActivityResult.
     */
    private static final int RQ_INTENT_GET_MEDIA = 8667;

    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    public SurveyActivity activity;
    String questionId, duration;
    String failureFormat, resultFormat;
    private Uri outputUri;
    private FilenameValidator nameTracker = null;
    private String fileNameTemplate;
    private CaptureAttachmentSettings captureSettings;

    public AudioAttachmentCapture() {
    }

    public AudioAttachmentCapture(SurveyActivity activity, FilenameValidator refToSurveyFilenames) {
        this.activity = activity;
        nameTracker = refToSurveyFilenames;
    }

    /**
     * The name has one-second resolution, so two calls in the same second return the same name.
     */
    private static String generateAudioFileName() {
        String date = timestampFormat.format(new Date());
        return "AUDIO_" + date + ".mp4";
    }

    private String getLocalizedString(String strKeyName) {
        return Localizer.getInstance().getString(strKeyName);
    }

    /**
     * Only MEDIA_TYPE_AUDIO yields a file, placed in the public ringtones directory. Any other
     * type returns null.
     */
    private static File getOutputFile(int type) {
        if (type == MEDIA_TYPE_AUDIO) {
            File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_RINGTONES
            );
            return new File(mediaStorageDir.getPath() + File.separator + generateAudioFileName());
        }
        return null;
    }

    public static Uri getOutputUri(int type) {
        return Uri.fromFile(getOutputFile(type));
    }

    /**
     * With a template, %ORIGINALFILENAME% becomes the base name without its extension, and the
     * original extension is put back afterwards. Example: "/x/rec.m4a" with
     * "Q1_%ORIGINALFILENAME%" gives "Q1_rec", made free, then "Q1_rec.m4a". The path must contain
     * a '.' when a template is set.
     */
    private String resolveFileName(String pathName) {
        String fileName;
        if (fileNameTemplate != null) {
            String originalFileName = fileNameTemplate;
            if (fileNameTemplate.indexOf("%ORIGINALFILENAME%") >= 0) {
                fileName = pathName.substring(pathName.lastIndexOf("/") + 1);
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                originalFileName = fileNameTemplate.replace("%ORIGINALFILENAME%", fileName);
            }
            fileName = MobiAuditJSStuff.getFirstFreeAttachmentName(originalFileName, activity.profileId, activity.surveyId);
            nameTracker.validateFilename(fileName);

            // add the suffix from the original file to the custom name
            fileName += pathName.substring(pathName.lastIndexOf("."));

        } else {
            fileName = pathName.substring(pathName.lastIndexOf("/") + 1);
            nameTracker.validateFilename(fileName);
        }
        return fileName;
    }

    /**
     * The list must not be empty. A single intent is launched as is. Otherwise the first intent is
     * the chooser target and the rest become initial intents.
     */
    private Intent createChooserIntent(List<Intent> recorders, String title) {
        //wrap it a bit
        final int count = recorders.size();
        Intent chooser = null;
        if (count == 1) {
            chooser = recorders.get(0);
        } else {
            chooser = Intent.createChooser(recorders.get(0), title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, recorders.subList(1, count).toArray(new Parcelable[]{}));
        }
        return chooser;
    }

    /**
     * Failures are reported only after launchAudioPicker has set a failure format.
     */
    void reportFailure(String msg) {
        if (failureFormat != null) {
            activity.runJavascript(String.format(Locale.US, failureFormat, msg));
        }
    }

    /**
     * Turns a picker or recorder result into a source path and saves it. Null data means a
     * recording written to outputUri. The internal extra holds a path relative to the internal
     * root. A content Uri gives a "_data" file path, or is streamed under its display name.
     * Returns the attachment id, or null after reporting a failure.
     */
    public String getAudioPath(Intent data) {
        String selectedImagePath = null;
        boolean copy = false;
        String fileName = null;
        boolean internal = false;

        if (data == null) {
            // if null, then it's a new recording, use outputUri which points
            // to a local file if somehow the provider didn't return a Uri

            if (outputUri == null) {
                outputUri = getOutputUri(MEDIA_TYPE_AUDIO);
            }
            selectedImagePath = outputUri.getPath();

        } else {

            if (data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                internal = true;
                selectedImagePath = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");

            } else {

                Uri selectedImage = data.getData();

                if (selectedImage == null) { // use the previous uri
                    // Relies on the outputUri set by launchAudioPicker.
                    selectedImagePath = outputUri.getPath();
                } else {

                    Cursor cursor = activity.getContentResolver().query(selectedImage, null, null, null, null);

                    if (cursor != null) {

                        cursor.moveToFirst();

                        if (cursor.getColumnIndex("_data") > -1) {

                            selectedImagePath = cursor.getString(cursor.getColumnIndex("_data"));

                        } else if (cursor.getColumnIndex("_display_name") > -1) {

                            copy = true;
                            selectedImagePath = selectedImage.toString();
                            fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                        }

                        cursor.close();

                    } else {
                        // Without a cursor, the Uri path is treated as a plain file path.
                        copy = false;
                        selectedImagePath = selectedImage.getPath();
                    }
                }
            }
        }

        if (selectedImagePath != null) {
            try {
                return saveAudio(selectedImagePath, internal, copy, fileName);
            } catch (Exception e) {

                e.printStackTrace();
                reportFailure("something strange happened");
            }
        } else {

            reportFailure("no audio selected");
        }

        return null;

    }

    /**
     * The duration field is overwritten when the file carries a duration. Otherwise it keeps the
     * value from handleActivityResult. A non-null fileName always replaces the title.
     */
    @SuppressLint("NewApi")
    public String buildMetadataJson(String filePath, long fileSize, String fileName) {

        String fileStats = "{}";

        boolean isOK = false;

        try {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);

            String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (strDuration != null) {
                duration = strDuration;
            }

            String strTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (strTitle == null) {
                strTitle = filePath.substring(filePath.lastIndexOf("/") + 1);
            }

            String strCreationDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (strCreationDate == null) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                strCreationDate = sdf.format(cal.getTime());
            }

            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            retriever.release();

            if (fileName != null) {
                strTitle = fileName;
            }

            fileStats = "{" +
                    "\"date\": \"" + strCreationDate + "\"," +
                    "\"duration\": \"" + duration + "\"," +
                    "\"mimetype\": \"" + mimeType + "\"," +
                    "\"title\": " + JSONObject.quote(strTitle) + "," +
                    "\"size\": \"" + fileSize + "\"" +
                    "}";

            isOK = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If reading the metadata fails, the fallback has no mimetype and the date is now. Its
        // title keeps the leading '/': "/rec.mp4", not "rec.mp4".
        if (!isOK) {

            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String strCreationDate = sdf.format(cal.getTime());

            String strTitle = filePath.substring(filePath.lastIndexOf("/"));
            if (fileName != null) {
                strTitle = fileName;
            }

            fileStats = "{" +
                    "\"date\": \"" + strCreationDate + "\"," +
                    "\"duration\": \"" + duration + "\"," +
                    "\"title\": " + JSONObject.quote(strTitle) + "," +
                    "\"size\": \"" + fileSize + "\"" +
                    "}";
        }

        return fileStats;
    }

    /**
     * mediaId must name an existing attachment of the current survey. Without a stored meta path,
     * the path is derived from the file name. Example: "p/s/abc.txt" becomes "p/s/abcmeta.txt". A
     * missing file reads as "{}".
     */
    public String getMetadata(String mediaId) {

        AttachmentImageRepository repository = AttachmentImageRepository.getInstance();
        HashMap<String, AttachmentImage> attachedImages = repository.getAttachments(activity.profileId, activity.surveyId);
        AttachmentImage attachment = attachedImages.get(mediaId);

        String metadata = "{}";

        if (attachment.getMataFilePath() != null) {

            boolean internal = attachment.isInternalFile();

            metadata = FileStorage.readText(
                    internal,
                    attachment.getMataFilePath());

        } else {

            metadata = FileStorage.readText(
                    AppContext.getFilesPath() + attachment.getFilename().replace(".txt", "meta.txt")
            );
        }

        if (metadata == null) {
            metadata = "{}";
        }

        return metadata;

    }

    /**
     * setCaptureSettings must be called first. The formats and the question id are kept for the
     * result that arrives later.
     */
    void launchAudioPicker(
            final String resultFormat,
            final String failureFormat,
            final String questionId) {

        this.outputUri = null;
        this.failureFormat = failureFormat;
        this.resultFormat = resultFormat;
        this.questionId = questionId;

        // hit the gallery

        final Intent galleryAudio = new Intent();
        galleryAudio.setAction(Intent.ACTION_PICK);
        galleryAudio.setType("vnd.android.cursor.dir/audio");
        galleryAudio.setData(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        final Intent picky = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picky.addCategory(Intent.CATEGORY_OPENABLE);
        picky.setType("audio/*");

        final Intent thirdPartyRecorder = new Intent();
        thirdPartyRecorder.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        outputUri = getOutputUri(MEDIA_TYPE_AUDIO);
        IntentHelper.setOutputUri(thirdPartyRecorder, outputUri);

        // hit the internal recorder

        Intent cameraActivity = new Intent();
        cameraActivity.setComponent(new ComponentName(AppContext.getContext().getPackageName(),
                "com.cylara.mobiaudit.audio.AudioHandler"));
        cameraActivity.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        // From Android 11 on, capture always goes to internal storage. This changes the shared
        // settings object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            captureSettings.captureToInternal = true;
        }

        if (captureSettings.captureToInternal) {

            // The path is relative. saveAudio prefixes it with the internal root and checks that
            // it stays inside.
            cameraActivity.putExtra(
                    "EXTRA_KEY_USE_INTERNAL",
                    "/" + activity.profileId + "/" +
                            activity.surveyId + "/" + generateAudioFileName());
        } else {

            outputUri = getOutputUri(MEDIA_TYPE_AUDIO);
            cameraActivity.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }

        // special case
        // add third party recorder as payload if neeeded

        List<Intent> payload = new ArrayList<>();
        List<Intent> gallery = new ArrayList<>();

        if (captureSettings.allow3rdPartyAudioRecorders) {

            IntentHelper.addResolvedIntents(payload, thirdPartyRecorder);
        }

        // the internal recorder goes into the payload; the recorder intent used from here on
        // points to a placeholder component
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            payload.add(cameraActivity);
            cameraActivity = new Intent();
            cameraActivity.setComponent(new ComponentName(AppContext.getContext().getPackageName(),
                    "com.cylara.mobiaudit.fake.intent"));
            cameraActivity.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }
        // special case end

        Intent theIntent;

        boolean done = false;

        if (captureSettings.allowRecordingAudio) {

            theIntent = cameraActivity;

            if (captureSettings.allowPickingAudio) {

                theIntent = picky;

                // On KitKat and later the document picker is the primary target. Below M the
                // recorder is added as an extra option, because from M on it is already in the
                // payload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    // special case
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        payload.add(cameraActivity);
                    }

                } else {

                    theIntent = cameraActivity;
                }

                IntentHelper.addResolvedIntents(gallery, galleryAudio);

                // invoke selection screen
                int chooserCount = payload.size() + gallery.size();

                // On Q and later with three or more options, a two-button dialog comes first
                // instead of a single long chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && chooserCount >= 3) {

                    done = true;
                    final Intent chooser = Intent.createChooser(theIntent, getLocalizedString("R.string.title_getaudio_select_source"));

                    AudioSourceDialogFragment dlg = new AudioSourceDialogFragment();
                    dlg.setShowIcons(true);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (view.getId()) {
                                case R.id.btn_choose:
                                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, gallery.toArray(new Parcelable[]{}));
                                    activity.startActivityForResult(chooser, RQ_INTENT_GET_MEDIA);
                                    dlg.dismiss();
                                    break;

                                case R.id.btn_capture:
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                        Intent chooser = createChooserIntent(payload, getLocalizedString("R.string.title_getaudio_select_source"));
                                        activity.startActivityForResult(chooser, RQ_INTENT_GET_MEDIA);
                                    } else {
                                        // On these versions the payload ends with the internal
                                        // recorder, so it becomes the chooser target in place of
                                        // the document picker. The remaining recorders stay as
                                        // extras.
                                        chooser.putExtra(Intent.EXTRA_INTENT, payload.remove(payload.size() - 1));
                                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, payload.toArray(new Parcelable[]{}));
                                        activity.startActivityForResult(chooser, RQ_INTENT_GET_MEDIA);
                                    }

                                    dlg.dismiss();
                                    break;
                            }
                        }
                    };
                    dlg.setClickListener(listener);
                    dlg.show(activity.getSupportFragmentManager(), TAG);
                }
            }

            if (!done) {
                // Fallback: one chooser that lists gallery apps and recorders alongside the
                // primary intent.
                payload.addAll(gallery);
                final Intent chooser = Intent.createChooser(theIntent, getLocalizedString("R.string.title_getaudio_select_source"));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, payload.toArray(new Parcelable[]{}));
                activity.startActivityForResult(chooser, RQ_INTENT_GET_MEDIA);
            }
        } else {

            // Recording is not allowed, so only picking is offered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                List<Intent> tempList = new ArrayList<>();

                IntentHelper.addResolvedIntents(tempList, galleryAudio);

                Intent chooser = Intent.createChooser(picky, getLocalizedString("R.string.title_getaudio_select_source"));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, tempList.toArray(new Parcelable[]{}));
                activity.startActivityForResult(chooser, RQ_INTENT_GET_MEDIA);

            } else {

                activity.startActivityForResult(galleryAudio, RQ_INTENT_GET_MEDIA);
            }
        }
    }

    /**
     * Copies the source into survey storage where needed, writes its metadata, and registers the
     * attachment. Returns the new attachment id, or null for an empty file.
     */
    String saveAudio(
            String saveFileNameString,
            boolean internal,
            boolean copy,
            String customName) throws IOException {

        String originalPath = saveFileNameString;

        if (internal) {
            String internalRoot = FileNameValidator.getInternalRoot();
            saveFileNameString = internalRoot + saveFileNameString;
            // Canonical paths resolve "..", so a relative path that climbs out of the internal
            // root is rejected.
            if (!isInsideFolder(new File(internalRoot), new File(saveFileNameString))) {
                throw new InvalidFilenameException();
            }
        }

        String savedTo = saveFileNameString;

        // A display name from the provider wins, and the template is not applied to it.
        String requestedFileName = customName != null ? customName : resolveFileName(saveFileNameString);
        if (requestedFileName.indexOf('.') < 0) {
            // Example: "voice" becomes "voice.mp3".
            requestedFileName += ".mp3";
        }

        String imageFileUUID = UUID.randomUUID().toString();

        // For internal recordings the stored file name stays the relative path given by the
        // recorder.
        String mediaPath = originalPath;

        if (!internal) {
            // Copies are stored as "<uuid>.txt" whatever the audio type. The readable name is kept
            // in originalName.
            mediaPath = activity.profileId + "/" + activity.surveyId + "/" + imageFileUUID + ".txt";
        }

        if (!internal) {

            FileStorage.createFile(true, mediaPath);

            if (copy) {
                InputStream is = activity.getContentResolver().openInputStream(Uri.parse(saveFileNameString));
                FileUtils.copyInputStreamToFile(is, FileStorage.getFile(true, mediaPath));
                // Only streamed copies redirect savedTo. A file copy leaves savedTo at the source,
                // so size and metadata are read from the source.
                savedTo = FileStorage.getFile(true, mediaPath).getPath();
            } else {

                File f = new File(saveFileNameString);
                FileUtils.copyFile(f, FileStorage.getFile(true, mediaPath));
            }
        }

        long fileSize = FileStorage.getFileSize(savedTo);

        // An empty file is reported, and no attachment or metadata is recorded.
        if (fileSize < 1) {
            reportFailure("Empty file.");
            return null;
        }

        // build json metadata for this file
        String metaData = buildMetadataJson(savedTo, fileSize, null);

        String metaDataPath = "/" + activity.profileId + "/" +
                activity.surveyId + "/" + imageFileUUID + "meta.txt";

        FileStorage.writeText(true, metaDataPath, metaData, false);

        // ---- add the attachment reference

        Survey survey = InboxStore.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
        survey.setHasAttachments(true);

        AttachmentImageRepository repository = AttachmentImageRepository.getInstance();
        HashMap<String, AttachmentImage> attachedImages = repository.getAttachments(activity.profileId, activity.surveyId);

        AttachmentImage image = new AttachmentImage();
        image.setFileSizeInBytes(fileSize);
        image.setOriginalName(requestedFileName);
        image.setDeleted(false);
        image.setInternalFile(true);
        image.setMataFilePath(metaDataPath);
        image.setFilename(mediaPath);
        image.setId(imageFileUUID);
        image.setQid(questionId);
        image.setType("audio");
        image.setSynced(false);
        // Keyed by a fresh UUID, so saving the same source twice creates two attachments.
        attachedImages.put(imageFileUUID, image);
        repository.saveAttachments(activity.profileId, activity.surveyId, attachedImages);

        survey.addToImageCount(1);

        return imageFileUUID;
    }

    /**
     * Duration starts from the recorder's "length" extra, or "00:00". buildMetadataJson may
     * replace it with the duration stored in the file.
     */
    public void handleActivityResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            CharSequence clength = data != null ? data.getCharSequenceExtra("length") : null;
            if (clength != null) {
                duration = clength.toString();
            } else {
                duration = "00:00";
            }

            String imageId = getAudioPath(data);
            if (imageId != null) {
                activity.runJavascript(String.format(Locale.US, resultFormat, imageId, "audio"));
            }

        } else {

            reportFailure("user cancel");
        }
    }

    /**
     * A separator is appended so that "/data/files2" does not count as inside "/data/files".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    public void setActivity(SurveyActivity activity) {
        this.activity = activity;
    }

    public void setFileNameTemplate(String fileName) {
        this.fileNameTemplate = fileName;
    }

    public void setCaptureSettings(CaptureAttachmentSettings captureSettings) {
        this.captureSettings = captureSettings;
    }

}
