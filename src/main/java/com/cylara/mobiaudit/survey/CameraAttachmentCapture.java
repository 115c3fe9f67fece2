/*
 * Captures photo and video attachments for the survey page. A capture call stores the page's
 * result and failure formats and a new attachment id and path, then starts the camera app or the
 * recorder. The activity forwards the result to handleActivityResult, which either reports a
 * failure or records the attachment in the repository, updates the survey's image count and inbox,
 * and calls the page back. Only one capture can be pending at a time, because each prepare
 * overwrites the stored id, path and formats.
 */
package com.cylara.mobiaudit.survey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.model.AttachmentImageRepository;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import u3.FileStorage;
import w3.IntentHelper;

/**
 * Photo and video attachments of the survey screen: a photo from a camera app, a video from the
 * app's recorder, saved in the survey's folder and told to the page through its callback formats.
 */
public class CameraAttachmentCapture {
    /**
     * Request codes that handleActivityResult recognises; SurveyActivity sends any other result
     * here too and relies on the false return.
     */
    static final int RQ_IMAGE = 8668;
    static final int RQ_VIDEO = 8669;

    private final SurveyActivity activity;
    private String imageFilename;
    private CaptureAttachmentSettings settings;
    /**
     * The attachment id and profile-relative file path of the capture in progress; they are read
     * back when the result arrives.
     */
    private String pendingId;
    private String pendingPath;
    private String qid;
    private String resultFormat;
    private String failureFormat;

    public CameraAttachmentCapture(SurveyActivity activity) {
        this.activity = activity;
    }

    /** The name the attachment is given ("%ORIGINALFILENAME%" stands for the file's own name). */
    public void setImageFilename(String name) {
        imageFilename = name;
    }

    public void setCaptureSettings(CaptureAttachmentSettings settings) {
        this.settings = settings;
    }

    private void prepare(String resultFormat, String failureFormat, String qid, String extension) {
        this.resultFormat = resultFormat;
        this.failureFormat = failureFormat;
        this.qid = qid;
        // A fresh UUID serves as both the attachment's id and its file name, so captures never
        // overwrite each other.
        pendingId = UUID.randomUUID().toString();
        // Relative path inside app storage, for example "<profile>/<survey>/<uuid>.mp4".
        pendingPath = activity.profileId + "/" + activity.surveyId + "/" + pendingId + extension;
    }

    public void captureImage(String resultFormat, String failureFormat, String qid) {
        // The camera app writes its photo to this path.
        prepare(resultFormat, failureFormat, qid, ".txt");
        File file = FileStorage.getFile(true, pendingPath);
        // The survey folder may not exist yet, and the camera cannot write into a missing
        // directory.
        file.getParentFile().mkdirs();
        // The camera app cannot open a private file directly, so it receives a FileProvider
        // content URI with the package-based authority.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        IntentHelper.setOutputUri(camera, uri);
        activity.startActivityForResult(camera, RQ_IMAGE);
    }

    public void captureVideo(String resultFormat, String failureFormat, String qid) {
        prepare(resultFormat, failureFormat, qid, ".mp4");
        // The recorder is given the same relative path with a leading slash.
        activity.startActivityForResult(new Intent(activity, VideoRecorder.class)
                .putExtra("EXTRA_KEY_USE_INTERNAL", "/" + pendingPath), RQ_VIDEO);
    }

    /** Takes a capture result; false when the request was not this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity know the result was not a capture.
        if (requestCode != RQ_IMAGE && requestCode != RQ_VIDEO) {
            return false;
        }
        File file = FileStorage.getFile(true, pendingPath);
        // A cancelled capture, or one that left no file or an empty file, removes any partial file
        // and reports "user cancel" through the failure format.
        if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0) {
            file.delete();
            activity.runJavascript(String.format(Locale.US, failureFormat, "user cancel"));
            return true;
        }
        boolean image = requestCode == RQ_IMAGE;
        AttachmentImage att = new AttachmentImage();
        att.setId(pendingId);
        att.setType(image ? "image" : "video");
        att.setInternalFile(true);
        att.setFilename(pendingPath);
        // A null question id is stored as an empty string.
        att.setQid(qid == null ? "" : qid);
        // The displayed name is built from the id, not from the stored file name.
        att.setOriginalName(name(image ? ".jpg" : ".mp4"));
        att.setFileSizeInBytes(file.length());
        att.setTimeCreated(System.currentTimeMillis());
        if (image) {
            att.setThumbnailFilePath(thumbnail(file));
        }
        AttachmentImageRepository repo = AttachmentImageRepository.getInstance();
        // Reads the survey's attachment map, adds this one under its id and writes the map back.
        HashMap<String, AttachmentImage> all = repo.getAttachments(activity.profileId, activity.surveyId);
        all.put(pendingId, att);
        repo.saveAttachments(activity.profileId, activity.surveyId, all);
        // The survey's image count rises for videos as well as photos; the inbox is then saved so
        // the count persists.
        activity.survey.addToImageCount(1);
        InboxStore.getInstance().saveInbox(activity.profileId);
        // Fills the result format with the id and kind, for example cb("<uuid>","image").
        activity.runJavascript(String.format(Locale.US, resultFormat, pendingId, image ? "image" : "video"));
        return true;
    }

    private String name(String extension) {
        // Uses the first 8 characters of the UUID, so id "3f2a9c1e-…" gives "IMG_3f2a9c1e.jpg".
        String base = (image(extension) ? "IMG_" : "VID_") + pendingId.substring(0, 8) + extension;
        // With a template, the placeholder is replaced by the base name without its extension and
        // the extension is appended again. "Shelf_%ORIGINALFILENAME%" gives
        // "Shelf_IMG_3f2a9c1e.jpg".
        return imageFilename == null || imageFilename.isEmpty() ? base
                : imageFilename.replace("%ORIGINALFILENAME%", base.substring(0, base.lastIndexOf('.'))) + extension;
    }

    private static boolean image(String extension) {
        return ".jpg".equals(extension);
    }

    /** A small JPEG of the photo beside it (&lt;id&gt;thumb.txt); null when it cannot be read. */
    private String thumbnail(File photo) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // First reads only the image's size, without decoding pixels; an unreadable file leaves
        // outWidth below 1.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), o);
        if (o.outWidth < 1) {
            return null;
        }
        // Picks a power-of-two subsampling so that the decoded bitmap is near 200 by 200 instead
        // of full camera resolution.
        o.inSampleSize = AttachmentImageRepository.calculateInSampleSize(o, 200, 200);
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(photo.getPath(), o);
        // The thumbnail sits beside the photo and is named after the attachment id.
        String path = activity.profileId + "/" + activity.surveyId + "/" + pendingId + "thumb.txt";
        try (FileOutputStream out = new FileOutputStream(FileStorage.getFile(true, path))) {
            // Compresses at JPEG quality 80; a write failure gives null, so the attachment is
            // saved without a thumbnail.
            b.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return path;
        } catch (IOException e) {
            return null;
        }
    }
}
