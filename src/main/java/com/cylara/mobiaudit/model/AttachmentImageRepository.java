/*
 * Keeps each survey's attachments as a JSON map from attachment id to AttachmentImage, in
 * attachments.json inside the survey's profileId/surveyId folder, read and written whole through
 * Gson each time. The profile and survey overloads only pass on the ids. The id-based read and
 * write are synchronized on the single instance, so within this process a read does not overlap a
 * write. The class also turns a stored thumbnail into a data URL, deletes an attachment's files
 * and picks a bitmap decoding sample size.
 */
package com.cylara.mobiaudit.model;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import u3.FileStorage;

/** The attachments of each survey, by id, kept as JSON in the survey's folder. */
public class AttachmentImageRepository {
    private static final AttachmentImageRepository INSTANCE = new AttachmentImageRepository();

    public static AttachmentImageRepository getInstance() {
        return INSTANCE;
    }

    private static File file(String profileId, String surveyId) {
        return FileStorage.getFile(true, profileId + "/" + surveyId + "/attachments.json");
    }

    public synchronized HashMap<String, AttachmentImage> getAttachments(String profileId, String surveyId) {
        // A missing file, or JSON that Gson turns into null, gives an empty map, so callers can
        // add to the result without a null check.
        String json = FileStorage.readText(file(profileId, surveyId).getPath());
        HashMap<String, AttachmentImage> map = json == null ? null
                : new Gson().fromJson(json, new TypeToken<HashMap<String, AttachmentImage>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }

    public HashMap<String, AttachmentImage> getAttachments(Profile profile, Survey survey) {
        return getAttachments(profile.getId(), survey.getId());
    }

    public void storeAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
        saveAttachments(profile, survey, attachments);
    }

    public synchronized void saveAttachments(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
        FileStorage.writeText(file(profileId, surveyId).getPath(), new Gson().toJson(attachments), false);
    }

    public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
        saveAttachments(profile.getId(), survey.getId(), attachments);
    }

    /** The survey page hands over the whole attachment list (JSON of id to attachment). */
    public void setAttachmentsJson(String profileId, String surveyId, String json) {
        HashMap<String, AttachmentImage> map = new Gson().fromJson(json,
                new TypeToken<HashMap<String, AttachmentImage>>() {}.getType());
        // A JSON null is saved as an empty map rather than null.
        saveAttachments(profileId, surveyId, map == null ? new HashMap<>() : map);
    }

    /** An attachment's thumbnail as a data URL, or null when it has none. */
    public String getImageThumb(String profileId, String surveyId, String id) {
        AttachmentImage image = getAttachments(profileId, surveyId).get(id);
        if (image == null || image.getThumbnailFilePath() == null) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(FileStorage.getFile(image.isInternalFile(), image.getThumbnailFilePath()).toPath());
            // NO_WRAP keeps line breaks out of the Base64 text, which a data URL must not contain;
            // an unreadable file gives null.
            return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes an attachment's files. */
    public void delete(AttachmentImage image) {
        // Removes the main, thumbnail and meta files, skipping null paths; the entry in
        // attachments.json is left as it is.
        for (String path : new String[] {image.getFilename(), image.getThumbnailFilePath(), image.getMataFilePath()}) {
            if (path != null) {
                FileStorage.getFile(image.isInternalFile(), path).delete();
            }
        }
    }

    /** The power of two to shrink an image by so it still covers the given size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        // Doubles while halving once more still meets both sizes. A 4000 by 3000 image asked for
        // 1000 by 750 goes 1, 2, 4 and stops there, since 4000/8 = 500 is below 1000, giving 4.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
